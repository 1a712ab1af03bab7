/*
 * Tests the net.belnenia tunnel parts directly, without the applet: chanClose on JW's channel
 * maps, SocketExtended forwarding and its JWSClient callbacks, outgoing connections made by
 * SocketExtended and TransportProviderFactory, and the statFunc string helpers. pair makes a
 * connected loopback socket pair, and closeAll closes whichever of near, far and server a test has
 * set.
 */
package net.belnenia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.belnenia.transport.ConnectionProperties;
import net.belnenia.transport.TransportProvider;
import net.belnenia.transport.TransportProviderFactory;

class TunnelPartsTest {

ServerSocket server;
Socket near, far;

@AfterEach
void closeAll() throws IOException {
for(java.io.Closeable c:new java.io.Closeable[]{near,far,server}) if(c!=null) c.close();
}

/* near is this side's socket, far the connected peer */
void pair() throws IOException {
// Port 0 lets the system choose a free port, and far's 5 s timeout makes a read with no data fail
// instead of hanging.
server=new ServerSocket(0,50,InetAddress.getByName("127.0.0.1"));
near=new Socket("127.0.0.1",server.getLocalPort());
far=server.accept();
far.setSoTimeout(5000);
}

/**
 * Counts each callback, so a test can check how many times SocketExtended made it.
 */
static class Client implements JWSClient {
AtomicInteger closes=new AtomicInteger(), wakes=new AtomicInteger(), confirms=new AtomicInteger();
public void tryClose() { closes.incrementAndGet(); }
public void sleepUnsetS() { wakes.incrementAndGet(); }
public void addConfirm() { confirms.incrementAndGet(); }
}

@Test
void chanCloseRemovesFromTheChosenMapAndCloses() throws IOException {
pair();
JW jw=new JW();
SocketExtended se=new SocketExtended(near,jw);
// With true, chanClose looks the channel up in socketmapjava, but the SocketExtended was stored in
// socketmaphtml5, so it stays mapped and open.
new chanClose(jw,se.getChannum(),true).run();
assertSame(se, jw.socketmaphtml5.get(se.getChannum()), "jc looks in socketmapjava");
assertFalse(se.isClosed());
new chanClose(jw,se.getChannum(),false).run();
assertNull(jw.socketmaphtml5.get(se.getChannum()));
assertTrue(se.isClosed());
// The far side sees the end of the stream once chanClose has closed near.
assertEquals(-1, far.getInputStream().read());
}

@Test
void forwardsFromOffsetConfirmsAndDrainsOnTryClose() throws Exception {
pair();
Client cl=new Client();
SocketExtended se=new SocketExtended(near,new JW());
se.setJWSC(cl);
new Thread(se).start();
for(int i=0;i<100 && !se.running;i++) Thread.sleep(20);
// Once the loop is running, a jwray at offset 0 counts as a wake and is not forwarded.
se.addToList(JW.jwray,0);
assertEquals(1, cl.wakes.get(), "jwray wakes the client and is not written");
// Offset 2 drops "xx"; with the three "c" chunks this makes PacketMax writes and so exactly one
// confirm.
se.addToList("xxab".getBytes(),2);
for(int i=0;i<JW.PacketMax-1;i++) se.addToList(("c"+i).getBytes(),0);
se.addToList("tail".getBytes(),0);
// tryClose writes out what is still queued before closing, so readAllBytes gets every forwarded
// byte and then the end of the stream.
se.tryClose();
assertEquals("abc0c1c2tail", new String(far.getInputStream().readAllBytes()));
assertEquals(1, cl.confirms.get());
assertTrue(cl.closes.get()>=1);
}

@Test
void newConnectionOpensTheSetAddress() throws Exception {
server=new ServerSocket(0,50,InetAddress.getByName("127.0.0.1"));
SocketExtended se=new SocketExtended();
se.setSocketExtended("127.0.0.1",server.getLocalPort());
// A SocketExtended with no address set cannot connect.
assertThrows(Exception.class, () -> new SocketExtended().newConnection());
se.newConnection();
near=se.getSk();
far=server.accept();
assertTrue(near.getTcpNoDelay());
se.getOS().write('k');
assertEquals('k', far.getInputStream().read());
}

@Test
void splitsAndAddsSize() {
// Empty pieces are dropped inside the text, but "a,b," still keeps a trailing empty piece.
assertArrayEquals(new String[]{"a","b"}, statFunc.splittoarr(",a,,b",','));
assertArrayEquals(new String[]{"a","b",""}, statFunc.splittoarr("a,b,",','));
assertArrayEquals(new String[]{"5900","srv2"}, com.jalvovik.jwWebsockify.splittoarr(",5900,,srv2",','));
assertEquals("abc]17[", new String(statFunc.addSize("abc",10)));
assertEquals("abc]17[", statFunc.addSizeClean("abc",10));
}

@Test
void connectsTransportWithTimeoutOrThrows() throws IOException {
server=new ServerSocket(0,50,InetAddress.getByName("127.0.0.1"));
ConnectionProperties cp=new ConnectionProperties();
cp.setHost("127.0.0.1");
cp.setPort(server.getLocalPort());
// The second argument becomes the socket's read timeout, 1500 ms here.
TransportProvider tp=TransportProviderFactory.connectTransportProvider(cp,1500,"");
near=tp.getMySocket();
far=server.accept();
assertEquals(1500, near.getSoTimeout());
tp.getOutputStream().write('t');
assertEquals('t', far.getInputStream().read());
int port=server.getLocalPort();
server.close();
cp.setPort(port);
// Once the server is closed, connecting to its freed port throws IOException.
assertThrows(IOException.class, () -> TransportProviderFactory.connectTransportProvider(cp,0,""));
}
}
