/*
 * Bridges a browser page and a local socket listener. The page calls onMy or onMyMessage with
 * base64 payloads, which are decoded and queued onto jwss.sk. Text and alerts go back to the page
 * as evaluated JavaScript calls. init runs startmyapplet on its own thread, which probes the
 * JavaScript bridge, may fetch a jar into the home folder, and waits up to 60 seconds for tunport.
 * It then picks a free block of local ports counting down from 20900 and runs JWSListener.
 * Disconnect callbacks share volatile flags with a Disconn thread that waits up to 100 seconds for
 * reconnection before closing everything.
 */
package com.jalvovik;

import java.applet.Applet;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;

public class jwWebsockify extends Applet {
static String USERPROFILE=System.getProperty("user.home");
static String S=System.getProperty("file.separator");
/**
 * Per-user working folder; the jar is written here when the sepproc parameter is yes.
 */
static String P=USERPROFILE+S+"tswebplusclient";
static String myJava = System.getProperty("java.home") +S+"bin"+S+"java";
static String jarfile=P+S+"jwwebsockify.jar";
Method getwme;
Method evalme;
Class cme;
/**
 * Chooses JSObject eval over javascript: URLs; testJSnetscape sets it.
 */
boolean usenetscapemethod=true;
int opensockets=0;
public void paint(Graphics g) {
return;
}
public int startport=0;
public volatile boolean closed=false;
public JWSListener.SockServer jwss=null;
public JWSListener jwl=null;
public volatile boolean forcedclose=false;
public volatile boolean rundisconnect=false;
public String lastnum="";
public int lastint=0;
/**
 * Cleared by onWebDisc; while false, onMyMessage drops payloads until their sequence number
 * follows lastint.
 */
public volatile boolean synchroned=true;
public int resyncpackets=0;
public int tunport=0;
/**
 * Monitor that unSleep notifies when the sleep flag is set.
 */
public Object forsync=new Object();
public volatile boolean sleep=false;
public volatile boolean sleepforce=false;
public boolean sepproc=false;
public String[] srvs=null;
/**
 * Setup runs on a separate thread because startmyapplet sleeps in polling loops and then blocks in
 * jwl.run.
 */
public void init() {
try {
Thread starter = new Thread() {
public void run() {
startmyapplet();
}
};
starter.start();
} catch (Exception e) {
}
}

/**
 * Unnumbered payloads still advance lastint so a later resync can compare against it.
 */
public void onMy(String msg) {
lastint++;
if(jwss!=null) {
jwss.sk.addToList(Base64.getDecoder().decode(msg), 0);
}
}
/**
 * Example while resyncing with lastint 41: num "42" is queued and ends the resync, while num "45"
 * is dropped and bumps resyncpackets. In synced mode lastint takes num, and stays unchanged if num
 * does not parse.
 */
public void onMyMessage(String num,String msg) {
if(jwss!=null) {
if(synchroned) {
jwss.sk.addToList(Base64.getDecoder().decode(msg), 0);
} else {
int intnum=0;
int intlastnum=0;
// If num does not parse, intlastnum also stays 0, so on the tenth attempt the equality test below
// ends the resync.
try {
intnum=Integer.parseInt(num);
intlastnum=lastint;
} catch (Exception e2) {
}
if(intlastnum==intnum-1) {
System.out.println("Resynced: "+intlastnum+":"+intnum);
jwss.sk.addToList(Base64.getDecoder().decode(msg), 0);
synchroned=true;
unSleep();
} else {
if(resyncpackets==9 && intlastnum==intnum) {
System.out.println("Last 10th resync packet equals to real last, no need to resync!: "+intlastnum+":"+intnum);
synchroned=true;
unSleep();
} else {
resyncpackets++;
}
return;
}
}
}
lastnum=num;
try {
lastint=Integer.parseInt(num);
} catch (Exception e) {
}
}
public void onCloseMessage() {
// Waiters are woken before the socket is closed.
unSleep();
if(jwss!=null) {
jwss.sk.tryClose();
System.out.println("Got close message for: "+jwss.sk);
}
}
/**
 * Example: "20901,a,b" gives tunport 20901 and srvs {"a","b"}; an unparseable port leaves tunport
 * as it was.
 */
public void setTunport(String port) {
int commaIndex=port.indexOf(",");
if(commaIndex>-1) {
String[] parts=splittoarr(port, ',');
port=parts[0];
srvs=new String[parts.length-1];
for(int i=1;i<parts.length;i++) {
srvs[i-1]=parts[i];
}
}
try {
tunport=Integer.parseInt(port);
} catch (Exception e) {
}
}
public void onWebDisc() {
closed=true;
synchroned=false;
resyncpackets=0;
alertDiv("100 seconds grace time to restore connection!");
// Only one Disconn thread runs at a time, guarded by rundisconnect.
if(!rundisconnect) {
new Thread(new Disconn(this)).start();
}
}

public void onDummy() {

}
public void t() {

}
/**
 * Polls once a second, up to 100 times, and leaves early when onWebDiscReopen clears closed or
 * forcedclose is set; if still closed afterwards, it tears down both sockets and the listener.
 */
public static class Disconn implements Runnable {
public jwWebsockify pc;
private Disconn(jwWebsockify pc) {
this.pc=pc;
}

public void run() {
pc.rundisconnect=true;
int maxtries=0;
while(maxtries<100 && pc.closed && !(pc.forcedclose)) {
try {
maxtries++;
Thread.sleep(1000);
} catch (Exception e) {
}
}
if(pc.closed) {
pc.forcedclose=true;
// Set so later messages are queued without the sequence check.
pc.synchroned=true;
try {
try {
pc.invokeJS("", "PrepareClose");
pc.unSleep();
} catch (Exception e1) {
}
if(pc.jwss!=null) {
if(pc.jwss.sk!=null) {
pc.jwss.sk.tryClose();
}
}
if(pc.jwl!=null) {
if(pc.jwl.sks!=null) {
pc.jwl.sks.tryClose();
}
}
// This catch also covers jwl being null.
try {
pc.jwl.close();
} catch (Exception e) {
}
pc.alertDiv("Force total disconnect");
} catch (Exception e) {
System.out.println("Total close error"+e.getMessage());
}
System.out.println("Total close forced!");
}
// Cleared so a later disconnect can start a new thread.
pc.rundisconnect=false;
}
}
/**
 * Setting forcedclose before starting Disconn makes it skip the grace wait and close at once.
 */
public void onWebDiscForced() {
closed=true;
forcedclose=true;
synchroned=true;
if(!rundisconnect) {
new Thread(new Disconn(this)).start();
}
System.out.println("Forced disconnect!");
}
public void onWebDiscReopen() {
closed=false;
String m="Connection restored!";
System.out.println(m);
alertDiv(m);
}
public void invokeJS(String msg,String func) {
if(usenetscapemethod) {
invokeJSnetscape(func+"(\""+msg+"\")");
} else {
invokeJSprotocol(func+"(\""+msg+"\")");
}
}
/**
 * Retries the JSObject call every 20 ms, giving up after about a dozen failures.
 */
public void invokeJSMy(String msg,String func) {
if(usenetscapemethod) {
int maxtries=0;
while(invokeJSnetscape(func+"(\""+msg+"\")")==false) {
try {
Thread.sleep(20);
} catch (Exception e) {
}
if(maxtries>10) {
return;
} else {
maxtries++;
}
}
} else {
invokeJSprotocol(func+"(\""+msg+"\")");
}
}
/**
 * Fire-and-forget; no result or failure reaches the caller.
 */
public void invokeJSprotocol(String myfunc) {
try {
getAppletContext().showDocument(new URL("javascript:"+myfunc));
} catch (MalformedURLException me) {
}
}
/**
 * Finds JSObject reflectively; if the class is absent, getwme stays null and later invocations
 * throw, which callers catch.
 */
public void setupNetscapeJS() {
try {
getwme=null;
evalme=null;
cme=Class.forName("netscape.javascript.JSObject");
Method[] ms=cme.getMethods();
int i;
for(i=0;i<ms.length;i++) {
if(ms[i].getName().compareTo("getWindow")==0) {
getwme=ms[i];
} else if(ms[i].getName().compareTo("eval")==0) {
evalme=ms[i];
}
}
} catch (Exception e) { }
}
/**
 * Calls the page's testbridge(); a reply containing "ok" selects the JSObject path, and the text
 * after its first two characters becomes tunport, e.g. "ok20901" gives 20901.
 */
public boolean testJSnetscape() {
setupNetscapeJS();
String jscmd="testbridge()";
String jsresult = null;
boolean success=false;
try {
Object jswin = null;
Object[] a = new Object[1];
a[0]=this;
jswin=getwme.invoke(cme,a);
a[0]=jscmd;
Object result=evalme.invoke(jswin,a);
jsresult=result.toString();
if((jsresult).indexOf("ok")>-1) {
usenetscapemethod=true;
success=true;
try {
tunport=Integer.parseInt(jsresult.substring(2));
} catch (Exception e1) {
}
} else {
usenetscapemethod=false;
}
return success;
} catch (InvocationTargetException ite) {
usenetscapemethod=false;
return false;
} catch (Exception e) {
e.printStackTrace();
usenetscapemethod=false;
return false;
}
}
/**
 * Returns false on any failure, which invokeJSMy uses as its retry signal.
 */
public boolean invokeJSnetscape(String myfunc) {
try {
Object jswin = null;
Object[] a = new Object[1];
a[0]=this;
jswin=getwme.invoke(cme,a);
a[0]=myfunc;
evalme.invoke(jswin,a);
return true;
} catch (InvocationTargetException ite) {
return false;
} catch (Exception e) {
return false;
} catch (Throwable t) {
return false;
}
}
public void startmyapplet() {
testJSnetscape();
int startportin=20900;
if(getMyParam("sepproc").equalsIgnoreCase("yes")) {
sepproc=true;
JWSListener.createHomeDir(P);
File f=new File(jarfile);
String s=getMyParam("pjwsize");
int ssize=0;
if(s.length()>0) {
try {
ssize=Integer.parseInt(s);
} catch (Exception e3) { }
}
// The jar is downloaded when missing, or when pjwsize is given and differs from the file length.
if(!f.exists() || ((int)f.length()!=ssize && ssize>0)) {
String codebased = getCodeBase().toString();
if(!codebased.endsWith("/")) {
codebased+="/";
}
ByteArrayOutputStream bao = JWSListener.readHTTPfile(codebased+"jwwebsockify.jar");
if(bao!=null) {
JWSListener.writeResource(jarfile, bao, true);
}
}
System.out.println("Will be started as separate Java process!");
}
// Signals the page, which is expected to supply tunport through setTunport.
invokeJSMy("", "appLoaded");
int max=0;
try {
while(tunport==0 && max<60) {
Thread.sleep(1000);
max++;
}
} catch (Exception e1) {
}
if(tunport==0) {
forcedclose=true;
System.out.println("Stop applet due no web connection!");
return;
}
boolean busy=false;
int k;
// One local port per extra server plus one, or 2 when no servers were given.
int minused=2;
if(srvs!=null) {
minused=srvs.length+1;
}
// step down until a block of minused consecutive local ports is free
while(startportin>0) {
busy=false;
int portToCheck=startportin;
// Example with minused 2: ports 20900 and 20899 are probed; if either answers, the next try checks
// 20898 and 20897.
for(k=0;k<minused;k++) {
if(!busy) {
busy=checkPort(portToCheck);
}
portToCheck--;
}
if(busy) {
System.out.println(startportin +" seems to be busy!");
startportin-=minused;
continue;
}
break;
}
startport=startportin;
try {
System.out.println("Start JWSListener v1.20");
jwl=new JWSListener(startport,this);
closed=false;
// The sks part runs on its own thread while jwl.run blocks this one.
new Thread(jwl.sks).start();
jwl.run();
} catch (Exception e) {
alertDiv("Failed to start listener");
invokeJS("", "PrepareClose");
}
}
/**
 * Returns true when something accepts a connection on this local port, meaning the port is taken.
 */
public synchronized boolean checkPort(int Port) {
boolean connected = false;
Socket socket = null;
try {
socket = new Socket("127.0.0.1", Port);
connected = true;
}
catch(UnknownHostException ex) {
connected = false;
}
catch(IOException ex) {
connected = false;
}
if(connected) {
try {
socket.close();
} catch(IOException ex) {
}
}
return connected;
}
/**
 * Notifies only when the sleep flag is set, and also wakes the listener's sks side.
 */
public void unSleep() {
if(sleep) {
sleepforce=false;
synchronized (forsync) {
forsync.notify();
}
}
if(jwl!=null) {
if(jwl.sks!=null) {
jwl.sks.unSleep();
}
}
}
public synchronized void alertDiv(String msg) {
invokeJSMy(msg, "myAlertDiv");
}
public void writeSyn(String msg) {
invokeJSMy(msg, "mySend");
}
/**
 * Never returns null, so callers can call string methods directly.
 */
public String getMyParam(String parameter) {
String s = getParameter(parameter);
if(s!=null && s.length()>0) {
return s;
}
return "";
}
/**
 * Skips leading delimiters and treats runs of delimiters as one; "a,,b," gives {"a","b",""}, where
 * a trailing delimiter leaves an empty last entry.
 */
public static String[] splittoarr(String s, char c) {
while(s.charAt(0)==c) {
s=s.substring(1); // remove starting delimiters
}
int i,arrIndex=0,len=s.length();
int arrfuture=0;
for(i=0;i<len;i++) {
if(s.charAt(i)==c && i!=0 && s.charAt(i-1)!=c) {
arrfuture++;
}
}
String[] result=new String[arrfuture+1];
for(i=0;i<arrfuture+1;i++) {
if(result[i]==null) { result[i]=""; }
}
int rlen=result.length;
for(i=0;i<len;i++) {
if(s.charAt(i)!=c) {
result[arrIndex]+=s.charAt(i);
} else {
if((i+1)!=len && s.charAt(i+1)!=c) {
arrIndex++;
// Stops once every slot is filled, so the index never passes the counted size.
if(arrIndex==rlen) {
break;
}
}
}
}
return(result);
}
}
