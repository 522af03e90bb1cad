/*
 * Example host, not a test and not part of the program: it plays the browser's part for Main's
 * applet path, which needs a browser with the Java plug-in that no machine here has. It creates
 * Main as an applet with a stub that gives the code base (the folder holding Main's classes or jar)
 * and the "window" parameter, gives the script-bridge stand-in the page's window, which answers the
 * page's script calls (getUserAgent(), resize(), appletLoaded()), shows the applet in a frame that
 * stands for the page, and calls init(), start() and startGUI(...) pointed at a gateway on
 * 127.0.0.1, as the page's script does. Closing that frame stops and destroys the applet.
 *
 * Run it under a display, with a throw-away user.home, with --limit-modules java.se (without it
 * the JDK's jdk.jsobject shadows the stand-in's netscape.javascript.JSObject) and with the exports
 * and opens that the file dialogs (ExtendedFileChooser) need:
 *   java --limit-modules java.se -Duser.home=/tmp/cphome \
 *     --add-exports java.desktop/sun.swing.plaf.synth=ALL-UNNAMED \
 *     --add-opens java.desktop/sun.swing.plaf.synth=ALL-UNNAMED \
 *     --add-opens java.desktop/javax.swing.plaf.basic=ALL-UNNAMED \
 *     -cp 001_com/target/controlpanel-1.0.0.jar:001_com/target/test-classes \
 *     com.dallerio.controlapplet.AppletHost <gateway stand-in port> [no|yes]
 * (the jar first: the program looks for its own package on the class path to tell a jar run).
 * The second argument is the "window" parameter: "no" (the default) builds the GUI inside the
 * applet, anything else opens it in a window of its own.
 */
package com.dallerio.controlapplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		final String port = args[0];
		final String window = (args.length > 1) ? args[1] : "no";
		final URL codeBase = new URL(Main.class.getProtectionDomain().getCodeSource().getLocation(), ".");

		// The page's window: the script functions the applet calls.
		JSObject.setWindow(new JSObject() {
			public Object eval(String script) {
				System.out.println("page script: " + script);
				return script.startsWith("getUserAgent") ? "AppletHost" : null;
			}
		});

		// The browser's side of the applet: its code base, its parameters, and a context that only
		// reports what is asked of it (showDocument reloads the page on a theme change).
		final AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, methodArgs) -> {
					System.out.println("applet context: " + method.getName() + " " + Arrays.toString(methodArgs));
					return null;
				});
		final Main applet = new Main();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return name.equals("window") ? window : null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});

		applet.init();
		applet.start();

		// The page holding the applet.
		SwingUtilities.invokeAndWait(() -> {
			JFrame page = new JFrame("AppletHost page");
			page.add(applet);
			page.setSize(1200, 900);
			page.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			page.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// destroy() waits on the event thread, so it runs on a thread of its own.
					new Thread(() -> {
						applet.stop();
						applet.destroy();
						System.exit(0);
					}).start();
				}
			});
			page.setVisible(true);
		});

		// What the page's script calls once the applet has loaded.
		applet.startGUI("127.0.0.1", port, "", "", "");
	}
}
