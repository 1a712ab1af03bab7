/*
 * Runs jwWebsockify as its page would, through Page, which records each page-function call as
 * "func(msg)" in a queue and takes its parameters and codebase from fields. Each test starts a
 * page with start, connects local clients to its startport, and then plays the page's side by
 * calling onMyMessage, onMy, onCloseMessage and the onWebDisc methods directly. The assertions
 * poll the call queue and read from the client sockets. Every page and client is collected, so
 * that closeAll can close them after each test and then wait until each page's startport refuses
 * connections.
 */
package com.jalvovik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.belnenia.JW;

/* The applet as its page runs it: page calls are recorded, page messages are given by hand. */
class jwWebsockifyTest {

/**
 * Both invoke methods go to calls instead of a browser, so a test compares whole strings such as
 * "mySend(<base64>)". getParameter gives null for any name not put in params, and codebase stays
 * null unless runSepproc sets it.
 */
static class Page extends jwWebsockify {
BlockingQueue<String> calls=new LinkedBlockingQueue<String>();
Map<String,String> params=new HashMap<String,String>();
URL codebase;
public void invokeJS(String msg,String func) { calls.add(func+"("+msg+")"); }
public void invokeJSMy(String msg,String func) { calls.add(func+"("+msg+")"); }
public String getParameter(String name) { return params.get(name); }
public URL getCodeBase() { return codebase; }
}

List<Page> pages=new ArrayList<Page>();
List<Socket> clients=new ArrayList<Socket>();

@AfterEach
void closeAll() throws Exception {
for(Socket c:clients) c.close();
// Clients are closed before the listeners, and a page whose listener never started (jwl still
// null) is skipped.
for(Page p:pages) if(p.jwl!=null) p.jwl.close();
for(Page p:pages) refused(p.startport);
}

/* a close while accept blocks takes effect once the accepting thread is woken */
static boolean refused(int port) throws InterruptedException {
// Makes up to 50 connect attempts 20 ms apart, about one second in all, and returns true at the
// first refused connect.
for(int i=0;i<50;i++) {
try { new Socket("127.0.0.1",port).close(); Thread.sleep(20); } catch (IOException e) { return true; }
}
return false;
}

/**
 * Waits up to 200 × 50 ms = 10 s for init to create jwl, then requires appLoaded() to be the first
 * page call.
 */
Page start(Page p,String tunport) throws Exception {
pages.add(p);
p.setTunport(tunport);
p.init();
for(int i=0;i<200 && p.jwl==null;i++) Thread.sleep(50);
assertNotNull(p.jwl, "listener started");
assertEquals("appLoaded()", p.calls.poll(5, TimeUnit.SECONDS));
return p;
}

Socket connect(Page p) throws IOException {
Socket c=new Socket("127.0.0.1",p.startport);
// The 5 s read timeout makes a read that gets no data fail the test instead of hanging it.
c.setSoTimeout(5000);
clients.add(c);
return c;
}

/* a client that the applet serves: its first chunk has reached the page */
Socket served(Page p) throws Exception {
Socket c=connect(p);
send(c,p,"a");
return c;
}

static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes()); }

static String next(Page p) throws InterruptedException {
return p.calls.poll(5, TimeUnit.SECONDS);
}

/* a client's chunk, sent alone so that it reaches the page as one mySend */
static void send(Socket c,Page p,String s) throws Exception {
c.getOutputStream().write(s.getBytes());
assertEquals("mySend("+b64(s)+")", next(p));
}

static String read(Socket c,int n) throws IOException {
// readNBytes blocks until n bytes or the end of the stream arrive, so a missing byte ends in a
// timeout after 5 s.
return new String(c.getInputStream().readNBytes(n));
}

@Test
void tunnelsClientBytesBothWays() throws Exception {
Page p=start(new Page(),"5900");
assertEquals(5900, p.tunport);
Socket c=connect(p);
send(c,p,"hello");
// Page data comes both as a numbered onMyMessage and as an unnumbered onMy, and the two reach the
// client in order as the 6 bytes "world!".
p.onMyMessage("1", b64("world"));
p.onMy(b64("!"));
assertEquals("world!", read(c,6));
}

@Test
void flowControlHoldsAfterPacketMaxAndConfirmsPageWrites() throws Exception {
Page p=start(new Page(),"5900");
Socket c=connect(p);
// With PacketMax 4, the chunks m0 to m3 each reach the page, and the 4th sets sleepforce in
// SockServer, so the next chunk waits in waitSend.
for(int i=0;i<JW.PacketMax;i++) send(c,p,"m"+i);
c.getOutputStream().write("late".getBytes());
assertNull(p.calls.poll(500, TimeUnit.MILLISECONDS), "held until jwray");
// The page's jwray takes number 1 and releases the held "late".
p.onMyMessage("1", Base64.getEncoder().encodeToString(JW.jwray));
assertEquals("mySend("+b64("late")+")", next(p));
// Four page writes, numbered 2 to 5, reach the client, and after PacketMax writes the applet sends
// jwray back to the page as its confirm.
for(int i=0;i<JW.PacketMax;i++) p.onMyMessage(String.valueOf(i+2), b64("p"+i));
assertEquals("p0p1p2p3", read(c,8));
assertEquals("mySend("+Base64.getEncoder().encodeToString(JW.jwray)+")", next(p));
}

@Test
void closeMessageDrainsClosesAndServesNextClient() throws Exception {
Page p=start(new Page(),"5900");
Socket c=served(p);
p.onMyMessage("1", b64("bye"));
// Page data sent before the close must still reach the client, which then sees the end of the
// stream (-1).
p.onCloseMessage();
assertEquals("bye", read(c,3));
assertEquals(-1, c.getInputStream().read());
// Once the first client has ended, the SockServer takes the next waiting client.
Socket c2=connect(p);
send(c2,p,"second");
}

@Test
void webDiscHoldsSendingUntilResync() throws Exception {
Page p=start(new Page(),"5900");
Socket c=served(p);
p.onMyMessage("1", b64("x"));
assertEquals("x", read(c,1));
p.onWebDisc();
assertEquals("myAlertDiv(100 seconds grace time to restore connection!)", next(p));
// While the web link is down, the client's "held" is not sent, and the out-of-sequence message
// numbered 5 never reaches the client.
c.getOutputStream().write("held".getBytes());
p.onMyMessage("5", b64("lost"));
assertNull(p.calls.poll(500, TimeUnit.MILLISECONDS));
// Number 2, which follows the last number 1, resyncs: the held chunk goes out and "y" reaches the
// client, which never gets "lost".
p.onMyMessage("2", b64("y"));
assertEquals("mySend("+b64("held")+")", next(p));
assertEquals("y", read(c,1));
// the 10th resync packet that equals the last number resyncs without being written again
p.onWebDisc();
next(p);
for(int i=0;i<9;i++) p.onMyMessage("9", b64("z"));
assertFalse(p.synchroned);
p.onMyMessage("2", b64("y"));
assertTrue(p.synchroned);
p.onMyMessage("3", b64("w"));
// Reading "w" next shows that neither the resyncing "y" nor any "z" was written to the client.
assertEquals("w", read(c,1));
p.onWebDiscReopen();
assertEquals("myAlertDiv(Connection restored!)", next(p));
assertFalse(p.closed);
}

@Test
void forcedDisconnectClosesClientAndListener() throws Exception {
Page p=start(new Page(),"5900");
Socket c=served(p);
// A forced disconnect is expected to tell the page PrepareClose, show an alert, end the client's
// stream and close the listener.
p.onWebDiscForced();
assertEquals("PrepareClose()", next(p));
assertEquals("myAlertDiv(Force total disconnect)", next(p));
assertEquals(-1, c.getInputStream().read());
assertTrue(refused(p.startport), "listener closed");
}

@Test
void serverListSizesTheFreePortBlock() throws Exception {
try (ServerSocket busy=new ServerSocket()) {
busy.bind(new InetSocketAddress("127.0.0.1",20900));
Page p=start(new Page(),"5901,srv2,srv3");
assertEquals(5901, p.tunport);
assertArrayEquals(new String[]{"srv2","srv3"}, p.srvs);
assertEquals(20897, p.startport);
}
}

@Test
void listenerOnBusyPortThrows() throws Exception {
try (ServerSocket busy=new ServerSocket(0,50,java.net.InetAddress.getByName("127.0.0.1"))) {
assertThrows(IOException.class, () -> new JWSListener(busy.getLocalPort(), new Page()));
}
}

@Test
void sepprocDownloadsJarAndFailedDownloadLeavesNoFile(@TempDir Path home) throws Exception {
AtomicInteger hits=new AtomicInteger();
// Port 0 lets the system pick a free port; the handler serves the 7 bytes "JARDATA" and counts
// each request.
HttpServer http=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
http.createContext("/app/jwwebsockify.jar", ex -> {
hits.incrementAndGet();
byte[] body="JARDATA".getBytes();
ex.sendResponseHeaders(200, body.length);
ex.getResponseBody().write(body);
ex.close();
});
http.start();
// runSepproc overwrites the static P and jarfile, so the old values are restored in finally.
String oldP=jwWebsockify.P, oldJar=jwWebsockify.jarfile;
try {
String base="http://127.0.0.1:"+http.getAddress().getPort();
Path jar=home.resolve("tswebplusclient").resolve("jwwebsockify.jar");
runSepproc(home, base+"/app", "");
assertEquals("JARDATA", Files.readString(jar));
// pjwsize 7 matches the length of the jar already on disk, so the hit count stays at 1: the file
// is kept and not fetched again.
runSepproc(home, base+"/app", "7");
assertEquals(1, hits.get(), "same size is kept");
Path other=home.resolve("none");
// No handler exists under /missing/, so the download fails, and no jar may be left in the new
// home.
runSepproc(other, base+"/missing/", "");
assertFalse(new File(other.resolve("tswebplusclient").toFile(),"jwwebsockify.jar").exists());
assertTrue(pages.get(pages.size()-1).sepproc);
} finally {
jwWebsockify.P=oldP;
jwWebsockify.jarfile=oldJar;
http.stop(0);
}
}

void runSepproc(Path home,String codebase,String size) throws Exception {
// Points the static jar paths into the temporary home before init, and closes the listener at
// once, since only the download is under test.
jwWebsockify.P=home.resolve("tswebplusclient").toString();
jwWebsockify.jarfile=jwWebsockify.P+File.separator+"jwwebsockify.jar";
Page p=new Page();
p.params.put("sepproc","yes");
p.params.put("pjwsize",size);
p.codebase=new URL(codebase);
start(p,"5900");
p.jwl.close();
}
}
