/*
 * Stand-in for the browser with its Java plug-in and for the web page that loads the applet. It is
 * the applet's AppletStub and AppletContext, creates com.jalvovik.jwWebsockify and calls init(),
 * and answers the page functions that the applet calls: mySend data goes to a TCP target on this
 * machine, the target's bytes come back through onMyMessage. Each stdin line "method [arg...]"
 * calls that public method of the applet. Settings (system properties): target (host:port,
 * default 127.0.0.1:5900), tunport (default 5900), codebase (default http://127.0.0.1:8000/),
 * sepproc and pjwsize (the applet's parameters).
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import com.jalvovik.jwWebsockify;
import net.belnenia.JW;

public class PageHost implements AppletStub, AppletContext {
	jwWebsockify applet;
	Socket target;
	int fromApplet = 0;
	int toAppletNum = 0;

	public static void main(String[] args) throws Exception {
		PageHost host = new PageHost();
		host.applet = new jwWebsockify();
		host.applet.setStub(host);
		host.applet.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			Object[] callArgs = Arrays.copyOfRange(words, 1, words.length);
			boolean found = false;
			for (Method m : jwWebsockify.class.getMethods()) {
				if (m.getName().equals(words[0]) && m.getParameterCount() == callArgs.length) {
					found = true;
					try {
						System.out.println("-> " + m.invoke(host.applet, callArgs));
					} catch (Exception e) {
						System.out.println("Call failed: " + e);
					}
					break;
				}
			}
			if (!found) {
				System.out.println("No method " + words[0] + " with " + callArgs.length + " arguments");
			}
		}
		System.exit(0);
	}

	public synchronized Object call(String name, String arg) {
		if (name.equals("testbridge")) {
			return "ok" + System.getProperty("tunport", "5900");
		}
		if (!name.equals("mySend")) {
			System.out.println("page: " + name + "(" + arg + ")");
			return null;
		}
		byte[] data = Base64.getDecoder().decode(arg);
		if (Arrays.equals(data, JW.jwray)) {
			return null;
		}
		try {
			if (target == null || target.isClosed()) {
				String[] hostPort = System.getProperty("target", "127.0.0.1:5900").split(":");
				target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
				fromApplet = 0;
				Socket s = target;
				new Thread(() -> readTarget(s)).start();
			}
			target.getOutputStream().write(data);
		} catch (IOException e) {
			System.out.println("page: target failed: " + e.getMessage());
			applet.onCloseMessage();
		}
		if (++fromApplet == JW.PacketMax) {
			fromApplet = 0;
			toApplet(JW.jwray);
		}
		return null;
	}

	void readTarget(Socket s) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = s.getInputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				toApplet(Arrays.copyOf(buf, n));
			}
		} catch (IOException e) {
		}
		try {
			s.close();
		} catch (IOException e) {
		}
		applet.onCloseMessage();
	}

	synchronized void toApplet(byte[] data) {
		applet.onMyMessage(String.valueOf(++toAppletNum), Base64.getEncoder().encodeToString(data));
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * A browser gives the URL of the page that holds the applet; this stub gives the codebase
	 * instead.
	 */
	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(System.getProperty("codebase", "http://127.0.0.1:8000/"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getParameter(String name) {
		return System.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Returns null, where a browser gives an Image for the URL.
	 */
	public Image getImage(URL url) {
		return null;
	}

	/**
	 * Returns null for any name, where a browser's AppletContext finds the applet with that name
	 * on the page.
	 */
	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList((Applet) applet));
	}

	public void showDocument(URL url) {
		System.out.println("page: " + url);
	}

	public void showDocument(URL url, String frame) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	/**
	 * Ignores the stream, and getStream gives null, where AppletContext keeps a stream under its
	 * key.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
