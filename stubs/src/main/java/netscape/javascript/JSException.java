/*
 * Stand-in for the browser's script bridge (the Java plug-in's netscape.javascript API), which no
 * machine here has: thrown when the page's script cannot be reached or fails.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException(String message) {
		super(message);
	}
}
