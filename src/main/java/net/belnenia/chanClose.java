/*
 * Closes one channel: it removes the SocketExtended under channum from one of three maps on JW and
 * calls tryClose on it. jc selects socketmapjava; otherwise http selects socketmap, and neither
 * selects socketmaphtml5. Removing under the map's lock hands the object to only one caller, and
 * wasclosed skips channels already closing.
 */
package net.belnenia;

public class chanClose implements Runnable {

	boolean jc = false;
	String channum = "";
	JW jsh;
	boolean http = false;

	/**
	 * http stays false here, so a non-jc channel is looked up in socketmaphtml5.
	 */
	public chanClose(JW jsh,String channum,boolean jc) {
		this.jsh = jsh;
		this.channum = channum;
		this.jc = jc;
	};

	public chanClose(JW jsh,String channum,boolean jc,boolean http) {
                this.jsh = jsh;
                this.channum = channum;
                this.jc = jc;
		this.http = http;
        };


	public void run() {
		SocketExtended ch = null;
		if(jc) {
			
			synchronized(jsh.socketmapjava) {
				ch = (SocketExtended)jsh.socketmapjava.remove(channum);
			}
			
			if(ch != null && !ch.wasclosed) {
				ch.tryClose();
			}
		} else {
			if(http) {
				
				synchronized(jsh.socketmap) {
					ch = (SocketExtended)jsh.socketmap.remove(channum);
				}
				
				if(ch != null && !ch.wasclosed) {
					ch.tryClose();
				}
				
			} else { 
		
				synchronized(jsh.socketmaphtml5) {
					ch = (SocketExtended)jsh.socketmaphtml5.remove(channum);
				}
			
				if(ch != null && !ch.wasclosed) {
					ch.tryClose();
				}
			}
			
		}

	}
}
