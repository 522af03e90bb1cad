/*
 * Stand-in for the javax.comm serial-port driver API: the members JComPortClient calls.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public abstract class SerialPort {
	public static final int PARITY_NONE = 0;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;

	public abstract void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException;

	public abstract void notifyOnDataAvailable(boolean enable);

	public abstract void close();
}
