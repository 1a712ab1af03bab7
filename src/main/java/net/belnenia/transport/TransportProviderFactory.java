/*
 * Opens a SocketTransportProvider to cp's host and port with the given timeout; mymethod and cp's
 * provider code are not used, and connection failures propagate as exceptions.
 */
package net.belnenia.transport;

import java.io.IOException;
import java.net.UnknownHostException;

public class TransportProviderFactory {
	public static TransportProvider connectTransportProvider(
	                ConnectionProperties cp, int mytimeout,
	                String mymethod)
	                throws UnknownHostException, IOException {
	        return new SocketTransportProvider(cp.getHost(), cp
							.getPort(),mytimeout);
	}
}
