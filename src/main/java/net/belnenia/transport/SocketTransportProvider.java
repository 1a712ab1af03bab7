/*
 * A Socket that is itself the TransportProvider: construction connects at once, the interface's
 * stream and close methods are Socket's own, and getMySocket returns this object.
 */
package net.belnenia.transport;

import java.io.IOException;
import java.net.Socket;

public class SocketTransportProvider extends Socket implements TransportProvider {

	protected SocketTransportProvider(String host, int port) throws IOException {
		super(host, port);
	}
	
	/**
	 * TCP_NODELAY is always set; a timeout of 0 or below keeps Socket's default of blocking reads
	 * without limit.
	 */
	protected SocketTransportProvider(String host, int port, int socketTimeout) throws IOException {
		super(host, port);
		super.setTcpNoDelay(true);
		if(socketTimeout > 0) {
			System.out.println("Sockettimeout: "+socketTimeout);
			super.setSoTimeout(socketTimeout);
		}
		
	}


	public String getProviderDetail() {
			return this.toString();
	}

	public Socket getMySocket() {
			return this;
	}

}
