/*
 * The client side that a SocketExtended calls back: to close it, to release its sending when the
 * jwray marker arrives, and to send a confirm after PacketMax writes.
 */
package net.belnenia;

public interface JWSClient {

	public void tryClose();

	public void sleepUnsetS();

	public void addConfirm();
}
