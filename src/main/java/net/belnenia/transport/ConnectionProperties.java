/*
 * Holds connection settings: host, a port defaulting to 22, a transport provider code, proxy host,
 * port and credentials, a socket timeout and method and unique strings, all with plain getters and
 * setters. Only setHost, setPort and setTransportProviderString are synchronized. The string forms
 * of the provider are fixed: the setter always stores USE_STANDARD_SOCKET and the getter always
 * returns "socket". TransportProviderFactory reads only host and port from this object.
 */
package net.belnenia.transport;

public class ConnectionProperties {
	/**
	 * These codes are static but not final.
	 */
	public static int USE_STANDARD_SOCKET = 1;
	public static int USE_HTTP_PROXY = 2;
	public static int USE_SOCKS4_PROXY = 3;
	public static int USE_SOCKS5_PROXY = 4;

	/** Use Standard TCP/IP socket */
	protected int transportProvider = USE_STANDARD_SOCKET;

	protected String proxyHostname;
	protected int proxyPort;
	protected String proxyUsername;
	protected String proxyPassword;
	
	protected String host;
	/**
	 * Used when setPort is never called.
	 */
	protected int port = 22;

	/**
	 * SocketTransportProvider applies a timeout only when it is above 0.
	 */
	protected int mytimeout = 0;
	protected String mymethod = "";
	protected String myunique = "";
	
	
	public synchronized void setHost(String host) {
		this.host = host;
	}
	public String getHost() {
		return host;
	}
	public synchronized void setPort(int port) {
		this.port = port;
	}
	public int getPort() {
		return port;
	}
	/**
	 * Get the transport provider currently used.
	 * 
	 * @return int
	 */
	public int getTransportProvider() {
		return transportProvider;
	}
	/**
	 * Set the transport provider by name. Any value selects
	 * ConnectionProperties.USE_STANDARD_SOCKET.
	 * 
	 * @param transportProviderString
	 */
	public synchronized void setTransportProviderString(String transportProviderString) {
			this.transportProvider = USE_STANDARD_SOCKET;
	}

	/**
	 * Get the transport provider as a String.
	 * 
	 * @return transport provider as string
	 */
	public String getTransportProviderString() {
		return "socket";
	}
	/**
	 * Get proxy host.
	 * 
	 * @return Returns the proxyHost.
	 */
	public String getProxyHost() {
		return proxyHostname;
	}
	/**
	 * Get proxy port.
	 * 
	 * @return Returns the proxyPort.
	 */
	public int getProxyPort() {
		return proxyPort;
	}
	/**
	 * Get proxy username.
	 * 
	 * @return Returns the proxyUsername.
	 */
	public String getProxyUsername() {
		return proxyUsername;
	}
	/**
	 * Get proxy password.
	 * 
	 * @return Returns the proxyPassword.
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}
	/**
	 * Set the transport provider to use. Valid values are
	 * ConnectionProperties.USE_STANDARD_SOCKET,
	 * ConnectionProperties.USE_HTTP_PROXY,
	 * ConnectionProperties.USE_SOCKS4_PROXY,
	 * ConnectionProperties.USE_SOCKS5_PROXY.
	 * 
	 * @param transportProvider The transportProvider to set.
	 */
	public void setTransportProvider(int transportProvider) {
		// Stores any int without checking it against the four codes, and unlike setPort it is not
		// synchronized.
		this.transportProvider = transportProvider;
	}
	/**
	 * Set the proxy host.
	 * 
	 * @param proxyHost The proxyHost to set.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHostname = proxyHost;
	}
	/**
	 * Set the proxy port.
	 * 
	 * @param proxyPort The proxyPort to set.
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	/**
	 * Set the proxy username.
	 * 
	 * @param proxyUsername The proxyUsername to set.
	 */
	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}
	/**
	 * Set the proxy password.
	 * 
	 * @param proxyPassword The proxyPassword to set.
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Only stored here; TransportProviderFactory takes its timeout as a separate argument instead
	 * of reading this value.
	 */
	public void setSocketTimeout(int mytimeout) {
		this.mytimeout = mytimeout;
	}

	public int getSocketTimeout() {
		return mytimeout;
	}

	public void setMethod(String mymethod) {
		this.mymethod = mymethod;
	}
	public String getMethod() {
		return mymethod;
	}
	
	public void setUnique(String myunique){
		this.myunique= myunique;
	}
	
	public String getUnique(){
		return myunique;
	}	
	
}
