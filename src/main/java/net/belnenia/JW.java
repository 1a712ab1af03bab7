/*
 * Shared tunnel settings and the channel maps: PacketMax writes or sends between confirms, the
 * jwray confirm marker, and the maps that chanClose looks channels up in by channel number.
 * addSocket stores a socket in socketmaphtml5 under a new channel number.
 */
package net.belnenia;

import java.util.Hashtable;

public class JW {

	public static int PacketMax = 4;
	public static byte[] jwray = "jwray".getBytes();

	public Hashtable socketmap = new Hashtable();
	public Hashtable socketmaphtml5 = new Hashtable();
	public Hashtable socketmapjava = new Hashtable();
	int lastchannum = 0;

	public synchronized int addSocket(SocketExtended se) {
		lastchannum++;
		synchronized(socketmaphtml5) {
			socketmaphtml5.put(String.valueOf(lastchannum), se);
		}
		return lastchannum;
	}
}
