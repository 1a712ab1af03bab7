/*
 * A connected transport exposing its streams, close, a description and the underlying Socket;
 * SocketTransportProvider meets it through methods inherited from Socket.
 */
package net.belnenia.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface TransportProvider {

	public abstract void close() throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract String getProviderDetail();

	public abstract Socket getMySocket();
	
}
