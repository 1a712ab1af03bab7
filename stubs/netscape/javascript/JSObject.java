/*
 * Stand-in for the browser's LiveConnect bridge: getWindow gives the page of the host stand-in
 * (browser.PageHost) that runs the applet, and eval("name(\"arg\")") calls that page function.
 */
package netscape.javascript;

import java.applet.Applet;

import browser.PageHost;

public class JSObject {
	PageHost page;

	JSObject(PageHost page) {
		this.page = page;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject((PageHost) applet.getAppletContext());
	}

	public Object eval(String call) {
		int open = call.indexOf('(');
		String arg = call.substring(open + 1, call.lastIndexOf(')'));
		if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
			arg = arg.substring(1, arg.length() - 1);
		}
		return page.call(call.substring(0, open), arg);
	}
}
