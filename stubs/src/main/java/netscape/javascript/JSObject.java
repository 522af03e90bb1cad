/*
 * Stand-in for the browser's script bridge (the Java plug-in's netscape.javascript API), which no
 * machine here has. JDK 17's jdk.jsobject no longer has getWindow(Applet). A host that plays the
 * browser's part installs the page's window with setWindow; without one, getWindow throws
 * JSException, as the plug-in does when no page holds the applet.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
	private static JSObject window;

	/** Called by a host that plays the browser's part. */
	public static void setWindow(JSObject pageWindow) {
		window = pageWindow;
	}

	public static JSObject getWindow(Applet applet) throws JSException {
		if (window == null)
			throw new JSException("No browser window holds the applet");
		return window;
	}

	public abstract Object eval(String script) throws JSException;
}
