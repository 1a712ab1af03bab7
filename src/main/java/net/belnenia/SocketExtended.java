/*
 * Forwards queued byte messages to a socket's output stream on its own thread. Producers call
 * addToList, which stores each message with a start offset in two parallel lists and wakes the run
 * loop if it is waiting on forwait. run writes each message from its offset onward, calls
 * jwsc.addConfirm after every PacketMax writes, and otherwise waits up to ten seconds for work.
 * tryClose sets triedtoflush so the loop drains what is left, closes the socket and streams
 * through tryCloseMe, and exits.
 */
package net.belnenia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

public class SocketExtended implements  Runnable{

	public int packetsreceived = 0;
	public JWSClient jwsc = null;
	private int PacketMax = 0;
	/**
	 * Set by tryClose; chanClose reads it to skip channels that are already closing.
	 */
	volatile boolean wasclosed = false;
	JW jsh = null;
	String myip = "";
	int myport = -1;
	InputStream sk_in = null;
	OutputStream sk_out = null;
	Socket sk = null;
	String channum = "";
	String channumjc = "";
	String channumonly = "";
	/**
	 * Once true, the run loop stops waiting for new messages, drains the queue, closes and exits.
	 */
	volatile boolean triedtoflush = false;
	volatile boolean triedtoclose = false;
	volatile boolean closed = false;
	/**
	 * True only while run waits on forwait, so addToList and unSleep notify only in that state.
	 */
	volatile boolean sleeping = false;
	/**
	 * al holds the messages and alsizeholder the matching start offsets in the same order; both
	 * are changed together under forsync so entries stay paired.
	 */
	public LinkedList al;
	public LinkedList alsizeholder;
	Object forsync = new Object();
	Object forwait = new Object();
	boolean startlistener = true;
	boolean jc = false;
	boolean http = false;
	int id = 0;
	byte[] arrjc = null;
	String maindo = "";
	public int maxtreshold = 0;
	public volatile boolean running = false;
	
	public void setSk(Socket sk) { this.sk = sk;};

	public void setIS(InputStream is) { sk_in = is;};

	public void setOS(OutputStream os) {sk_out = os;};

	public void setJWSC(JWSClient jwsc) {  this.jwsc = jwsc; };

	
	public SocketExtended(){};

	/**
	 * Used for an already connected socket: if fetching the streams fails the error is ignored and
	 * the streams stay null, and the channel number is whatever jsh.addSocket returns for this
	 * object.
	 */
	public SocketExtended(Socket sk, JW jsh) {

			startlistener = false;
			this.sk = sk;
			try{
				sk_in = 	sk.getInputStream();
				sk_out = 	sk.getOutputStream();
			} catch(Exception u) {
				
			}
			channum = String.valueOf(jsh.addSocket(this));
			al = new LinkedList();
			alsizeholder  = new LinkedList();
			this.jsh = jsh;
			PacketMax = JW.PacketMax;
	}


	public String getChannum() {
		return channum;
	}


	public void setSocketExtended(String myip,int myport) {
		this.myip = myip;
		this.myport = myport;
	}

	public void newConnection() throws Exception {
		sk = new Socket(myip,myport);
		sk_in = sk.getInputStream();
		sk_out = sk.getOutputStream();
		setDelays();

	}
	public InputStream getIS() {
			return sk_in;
	}

	public OutputStream getOS() {
			return sk_out;
	}

	public Socket getSk() {
			return sk;
	}

	/**
	 * TCP_NODELAY sends small writes at once, and a timeout of 0 lets reads block without limit.
	 */
	private void setDelays() {
		if(sk != null) {
				try {
				sk.setTcpNoDelay(true);
				sk.setSoTimeout(0);
				} catch(Exception ed) {
				System.out.println("Socket delay-timeout setting error by msg_conn: "+ed.getMessage());
				}
		}

	}

	/**
	 * A null sk throws inside the try, so this returns false.
	 */
	public boolean isConnected() {
		try {
			return sk.isConnected();
		}
		catch(Exception eu) {
			return false;
		}
	}	


	public boolean isClosed() {
		try {
			return sk.isClosed();
		}
		catch(Exception eu) {
			return false;
		}
	}	
	
	public void close() {
		try {

			sk.close();
		}
		catch(Exception eu) {
			System.out.println("Error by closing socket: "+eu.getMessage());
		}
	}

	
	
	/**
	 * triedtoclose makes the closing steps run once; closed is set on every call.
	 */
	public void tryCloseMe() {

		setClosed();
		
		if(!triedtoclose){
			
			triedtoclose = true;

			if(isConnected() || !isClosed()) close();

			try {
				if(sk_in != null) { 
					sk_in.close(); 
					sk_in = null; 
				}
			} catch(Exception eu) {
			}
			try {
				if(sk_out != null) { 
					sk_out.close(); 
					sk_out = null; 
				}
			} catch(Exception eu) {
			}

			if(jwsc != null) 
				jwsc.tryClose();
		}
				


	}
	
	public void tryClose() {
		
		triedtoflush = true;
		wasclosed = true;
		unSleep();
		
		if(jwsc != null) jwsc.tryClose();

		// Without a running loop nothing would drain or close the socket, so it is closed here;
		// otherwise the loop drains first and then closes.
		if(!running) tryCloseMe();

	}
	
	/**
	 * b is the offset where the payload starts; only msg[b..length) is written.
	 */
	public void addToList(byte[] msg, int b) {
		// a message consisting only of the jwray marker wakes the client instead of being queued
		if(msg.length - b == JW.jwray.length && jwsc != null) {			
			// The payload is exactly the marker when its length equals jwray's, and its bytes are
			// compared as the last five bytes of msg.
			if(msg[msg.length - 5] == JW.jwray[0] && msg[msg.length - 4] == JW.jwray[1] && msg[msg.length - 3] == JW.jwray[2]
							&& msg[msg.length - 2] == JW.jwray[3] && msg[msg.length - 1] == JW.jwray[4]) {
						jwsc.sleepUnsetS();
						return;
			}
		}
	
		try {
				synchronized(forsync) {
					// Offset and message are added under one lock, so run always removes a
					// matching pair.
					alsizeholder.add(new Integer(b));
					al.add(msg);
				}
				// A message added just before the loop starts waiting is still picked up, at the
				// latest when the 10 second wait times out.
				if(sleeping){
					synchronized(forwait) {
						forwait.notify();
					}
				}
		} catch(Exception e) {
	
		}
	}
	
	public void unSleep() {
		if(sleeping){
			synchronized(forwait) {
				forwait.notify();
			}
		}
	}
	public void setClosed(){
		closed = true;
	}
	
	public void run() {
	
	running = true;	
	byte[] arr = null;
	int b = 0;


		//incoming
	while(true) {

		if(al.size() >= 1) {

				try {
					synchronized(forsync) {
						arr = (byte[])al.removeFirst();
						b = ((Integer)alsizeholder.removeFirst()).intValue();
					}
			    
		                                	sk_out.write(arr, b, arr.length - b);
					sk_out.flush();

				        packetsreceived = packetsreceived + 1;
				        // With PacketMax 4, addConfirm runs after the 4th, 8th, 12th write; if
				        // PacketMax is 0 the counter, which starts at 1, never matches.
				        if(packetsreceived == PacketMax) {
				                packetsreceived = 0;
				                try{
				                jwsc.addConfirm();
				                }catch(Exception queh){ System.out.println("Problem accessing JWSC addConfirm"); }
				        }

				} catch(Exception e) {
					//quit by not flushing list
					tryCloseMe();
					// Messages still queued are discarded by the clear below.
					break;
				}
				
		} else {
			//socket has no content atm --> close?
			
			if(!triedtoflush) {
				
				synchronized(forwait) {
					try {
						if(al.size() >= 1) continue; //concurrencyproblem ansonsten wird eine message übersprungen und nicht geschickt
						sleeping = true;
						// Returns on notify from addToList or unSleep, or after 10000 ms, and the
						// loop then checks the queue again.
						forwait.wait(10000);
					}catch(Exception ee) {
					} 
					sleeping = false;
				}

			} else {
					// Remaining messages are written only while the socket is open; the first
					// failure abandons the rest, and the socket is closed either way.
					if(sk != null && !sk.isClosed()) {
							try {
									while( al.size() > 0 ) {
												
												synchronized(forsync) {
												arr = (byte[])al.removeFirst();
												b = ((Integer)alsizeholder.removeFirst()).intValue();
												}
						
												sk_out.write(arr, b, arr.length - b);
									        	sk_out.flush();
									}

							}catch(Exception e) {
							}

					}
							tryCloseMe();

					break; //quit
				}
				
				
			}

	}//end incoming while
	synchronized(forsync) {
		if(al != null) {
				al.clear();
				alsizeholder.clear();
		}
	}
	running = false;
	doOnEnd();
	}
	
	/**
	 * After this, addToList fails on the null lock inside its try block and the message is
	 * dropped.
	 */
	private void doOnEnd() {
		al = null;
		alsizeholder = null;
		jsh = null;
		forsync = null;
		forwait = null;
	}

}
