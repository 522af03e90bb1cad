/*
 * Stand-in for the javax.comm serial-port driver API (no registry serves it). It knows no ports:
 * getPortIdentifiers() is always empty, so the program's serial path reports "port not found".
 */
package javax.comm;

import java.util.Collections;
import java.util.Enumeration;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		return Collections.emptyEnumeration();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException {
		throw new PortInUseException();
	}
}
