/*
 * Stand-in for the javax.comm serial-port driver API.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException() {
		super("Port in use");
	}
}
