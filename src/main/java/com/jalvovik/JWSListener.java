package com.jalvovik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;

import net.belnenia.JW;
import net.belnenia.JWSClient;
import net.belnenia.SocketExtended;
import net.belnenia.chanClose;

/*
 * Listens on 127.0.0.1:port and hands each local client to its SockServer, which tunnels one
 * client at a time through the applet's page.
 */
public class JWSListener {
ServerSocket ss;
public SockServer sks;
public JWSListener(int port,jwWebsockify pc) throws IOException {
ss=new ServerSocket(port,50,InetAddress.getByName("127.0.0.1"));
sks=new SockServer(pc);
}
public void run() {
while(!ss.isClosed()) {
try {
sks.add(ss.accept());
} catch (IOException e) {
}
}
}
public void close() throws IOException {
sks.stop();
ss.close();
}
public static void createHomeDir(String dir) {
new File(dir).mkdirs();
}
public static ByteArrayOutputStream readHTTPfile(String url) {
try (InputStream in=new URL(url).openStream()) {
ByteArrayOutputStream bao=new ByteArrayOutputStream();
in.transferTo(bao);
return bao;
} catch (Exception e) {
return null;
}
}
public static void writeResource(String file,ByteArrayOutputStream bao,boolean overwrite) {
File f=new File(file);
if(f.exists() && !overwrite) {
return;
}
try (FileOutputStream fo=new FileOutputStream(f)) {
bao.writeTo(fo);
} catch (IOException e) {
System.out.println("Could not write "+file+": "+e.getMessage());
}
}
/*
 * Serves queued local clients in turn: bytes read from the client go to the page as base64
 * through writeSyn, held while the web link is down and after every JW.PacketMax sends until the
 * page's jwray arrives; the page's bytes reach the client through sk.
 */
public static class SockServer implements Runnable, JWSClient {
public SocketExtended sk=null;
jwWebsockify pc;
JW jw=new JW();
LinkedList<Socket> waiting=new LinkedList<Socket>();
volatile Socket cur=null;
volatile boolean closed=false;
volatile boolean closing=false;
int sent=0;
public SockServer(jwWebsockify pc) {
this.pc=pc;
}
public synchronized void add(Socket s) {
waiting.add(s);
notifyAll();
}
public void stop() {
synchronized(this) {
closed=true;
for(Socket s:waiting) {
try {
s.close();
} catch (IOException e) {
}
}
waiting.clear();
notifyAll();
}
unSleep();
}
public void run() {
while(true) {
Socket s;
synchronized(this) {
while(waiting.isEmpty() && !closed) {
try {
wait();
} catch (InterruptedException e) {
return;
}
}
if(closed) {
return;
}
s=waiting.removeFirst();
}
serve(s);
}
}
void serve(Socket s) {
cur=s;
sent=0;
sk=new SocketExtended(s,jw);
sk.setJWSC(this);
Thread t=new Thread(sk);
t.start();
// SocketExtended.tryClose closes at once, without draining, while its loop is not yet running
while(!sk.running && t.isAlive()) {
Thread.yield();
}
pc.jwss=this;
byte[] buf=new byte[8192];
try {
InputStream in=s.getInputStream();
int n;
while((n=in.read(buf))>0 && waitSend()) {
// set before sending, so a jwray that comes back during writeSyn releases the hold
if(++sent==JW.PacketMax) {
sent=0;
pc.sleepforce=true;
}
pc.writeSyn(Base64.getEncoder().encodeToString(Arrays.copyOf(buf,n)));
}
} catch (IOException e) {
}
new chanClose(jw,sk.getChannum(),false).run();
try {
// SocketExtended calls back tryClose when it ends; the next client waits for that
t.join();
} catch (InterruptedException e) {
}
}
boolean waitSend() {
synchronized(pc.forsync) {
while((pc.sleepforce || !pc.synchroned) && !closed && !cur.isClosed()) {
pc.sleep=true;
try {
pc.forsync.wait(1000);
} catch (InterruptedException e) {
break;
}
}
pc.sleep=false;
}
return !cur.isClosed();
}
public void tryClose() {
if(closing) {
return;
}
closing=true;
try {
if(sk!=null) {
sk.tryClose();
}
} finally {
closing=false;
}
}
public void sleepUnsetS() {
synchronized(pc.forsync) {
pc.sleepforce=false;
pc.forsync.notifyAll();
}
}
public void unSleep() {
synchronized(pc.forsync) {
pc.forsync.notifyAll();
}
}
public void addConfirm() {
pc.writeSyn(Base64.getEncoder().encodeToString(JW.jwray));
}
}
}
