/*
 * Opens a named serial port, then sends and receives RollCall packets over it in a byte framing:
 * START_CODE, the payload with START, END and ESCAPE bytes replaced by ESCAPE plus the byte XOR
 * 0x80, then END_CODE. The constructor stores the callbacks and connects, registering this object
 * as the port's event listener. serialEvent drains the input stream into onRxDirect, whose frame
 * state (mBuffer and m_bEscapeCode) lasts across events, so a frame split over several reads still
 * assembles. Each complete frame is parsed into a JRollFluid and handed to cbReceive; a read error
 * reports cbDisconnected.
 */
package com.dallerio.rollcall.jrcconcepts;

import com.dallerio.rollcall.jrollfluid.JRollFluid;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Logger;

/**
 * JComPortClient
 * 
 * Serial port link carrying framed RollCall packets.
 */
public class JComPortClient implements SerialPortEventListener {

	static Logger 								logger = Logger.getLogger(JComPortClient.class);
 
	private static final String 			SERIAL_CONNECT_FAIL = "Serial Connect fail: ";
	/**
	 * Framing bytes; any payload byte equal to one of these is sent escaped.
	 */
	private static final int 				ESCAPE_CODE = 0x1b;
	private static final int 				START_CODE = 0x02;
	private static final int 				END_CODE = 0x03;
	/**
	 * This is static and shared by all instances. Each enumeration leaves it on the
	 * last port examined.
	 */
	private static CommPortIdentifier 		portId;
	/**
	 * Escape flag and frame buffer for onRxDirect; they are instance fields so decoding continues
	 * where the previous serialEvent stopped.
	 */
	private boolean				 			m_bEscapeCode = false;
	private ByteArrayOutputStream 			mBuffer = new ByteArrayOutputStream();
 
	private SerialPort 						serialPort;
	private InputStream 					is;
	private OutputStream 					os;
   
	private LinkCallbacks					callbacks;			

	/**
	 * Lists only the names of serial-type ports; the result is empty when none exist.
	 */
	public static Vector<String> enumerateSerialPorts() {
		logger.debug("enumerateSerialPorts.");
		Vector<String> vEnum = new Vector<String>();
		
		@SuppressWarnings("rawtypes")
		Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();	
		if (!enumeration.hasMoreElements()) {
			logger.warn("No ports found.");
		}

		while ( enumeration.hasMoreElements() ) {
	        portId = (CommPortIdentifier) enumeration.nextElement();
	        if( portId.getPortType() == CommPortIdentifier.PORT_SERIAL ) {
	        	vEnum.add(portId.getName());
	        }
	    }
		return vEnum;
	}
 
	/**
	 * JComPortClient
	 * 
	 * Establish a connection to the specified com port, with the specified baud rate.
	 * 
	 * @param strCom
	 * @param baudRate
	 * @throws NetworkException if no connection established
	 */
	public JComPortClient(String strCom, int baudRate, LinkCallbacks callbacks) throws NetworkException {

		logger.debug("JComPortClient for " + strCom + " @ " + baudRate);
		// Set before connect, because once the listener is registered a data event can reach
		// onRxDirect, which calls callbacks.
		this.callbacks = callbacks;
		connect(strCom, baudRate);
	} 	                     

	private void connect(String strCom, int baudRate) throws NetworkException {

		@SuppressWarnings("rawtypes")
		Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();

		while (enumeration.hasMoreElements() ) {
			CommPortIdentifier portId = (CommPortIdentifier) enumeration.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				// Only the serial port whose name equals strCom exactly is opened; if the loop
				// ends without a match, the not-found exception below is thrown.
				if (portId.getName().equals(strCom)) {
					// The port is opened under an owner name made unique by the current time,
					// waiting up to 2000 ms if it is held, then set to 8 data bits, 1 stop bit and
					// no parity.
					try {
						// Open port.
						serialPort = (SerialPort) portId.open("JComPortDriver" + System.currentTimeMillis() , 2000);

						// Get streams.
						is = serialPort.getInputStream();
						os = serialPort.getOutputStream();

						// Manage events.
						serialPort.addEventListener(this);

						// Params.
						serialPort.setSerialPortParams(baudRate, 8, 1, SerialPort.PARITY_NONE);

						// activate the data notification flag
						serialPort.notifyOnDataAvailable(true);

						logger.debug("Connected to " + portId.getName());
						// pause after connecting
						try {
							// Waits two seconds after opening before returning; an interrupt just
							// ends the wait early.
							Thread.sleep(2000);
						}
						catch (InterruptedException e) {}
						return;
					} 
					catch (PortInUseException e) {
						logger.warn("portId.open failed."); 
						throw new NetworkException(SERIAL_CONNECT_FAIL + e); 
					} 
					catch (IOException e) { 
						// Each failure after open closes the opened port before throwing, so the
						// port is not left held.
						logger.warn("Failed to get streams for COM port");
						serialPort.close();
						throw new NetworkException(SERIAL_CONNECT_FAIL + e); 
					} 
					catch (TooManyListenersException e) {
						logger.warn("serialPort.addEventListener failed."); 
						serialPort.close();
						throw new NetworkException(SERIAL_CONNECT_FAIL + "too many listeners"); 
					} 
					catch (UnsupportedCommOperationException e) {
						logger.warn("serialPort.setSerialPortParams failed."); 
						serialPort.close();
						throw new NetworkException(SERIAL_CONNECT_FAIL + e);
					}
				}
			}
		}
		logger.warn("Com port " + strCom + " not found.");
		throw new NetworkException(SERIAL_CONNECT_FAIL + "port " + strCom + " not found.");
	}

	/**
	 * txRollCall
	 * 
	 * Stream a RollCall packet.
	 * 
	 * @param r
	 * @throws IOException
	 */
	public void txRollCall(JRollFluid r) throws IOException {

		// Serializes the packet with txPacketSerial into memory first, so the whole frame can be
		// escaped and written in a single os.write call.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		r.txPacketSerial(new DataOutputStream(baos));
				
		ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
		baosOut.write(START_CODE);
		for (byte ch : baos.toByteArray()) {
			// E.g. a payload byte 0x03 goes out as 0x1B 0x83.
			if (ch == START_CODE || ch == END_CODE || ch == ESCAPE_CODE) {
				baosOut.write(ESCAPE_CODE);
				baosOut.write(ch ^ 0x80);
			} else {
				baosOut.write(ch);
			}
		}
		// A zero byte precedes END_CODE; the receiver has no case for it, so it ends up as the
		// last byte in mBuffer.
		baosOut.write(0);
		baosOut.write(END_CODE);
		logger.trace("txRollCall bytes=" + baosOut.size());
		os.write(baosOut.toByteArray());
	}

	/**
	 * onRxDirect
	 * 
	 * @param buffer
	 * @param nLength
	 */
	private void onRxDirect(byte[] buffer, int nLength) { 

		for (int ix = 0; ix < nLength; ix++) {
			// Bytes are sign-extended here, but the special codes are all below 0x80 and
			// ByteArrayOutputStream.write keeps only the low eight bits, so 0x83 after ESCAPE
			// still yields 0x03.
			int ch = (int) buffer[ix];
			// START discards anything gathered so far, including bytes seen outside a frame and
			// any pending escape.
			if (ch == START_CODE) {
				m_bEscapeCode = false;
				mBuffer.reset();
			}
			else if (ch == END_CODE) {
				// END parses the buffer but does not reset it; the next START does. A parse
				// failure is only logged and no callback fires.
				JRollFluid rollcall = new JRollFluid();
				try {
					rollcall.rxPacketSerial(new DataInputStream(new ByteArrayInputStream(mBuffer.toByteArray())));
					callbacks.cbReceive(rollcall);
				} catch (IOException e) {
					logger.warn("onRxDirect JRollFluid.rxPacketSerial failure");
				}
			}
			else if (ch == ESCAPE_CODE) {
				m_bEscapeCode = true;
			}
			else {
				// The escape applies only to the single next byte that is not a framing code.
				if (m_bEscapeCode) {
					m_bEscapeCode = false;
					ch ^= 0x80;
				}
				mBuffer.write(ch);
			}
		}
	}

	/**
	 * disconnect
	 * 
	 * @return TRUE on success
	 */
	public boolean disconnect( ) {
		logger.debug("disconnect.");
		// Closes the port before the streams; the first stream close that fails returns false at
		// once, so after an input stream failure the output stream stays open.
		serialPort.close();
		
		if (is != null) {
			try { is.close(); is = null; }
			catch (IOException e) {
				logger.warn("disconnect - inputstream close failed.");
				return false;
			}
		}

		if (os != null) {
			try { os.close(); os = null; }
			catch (IOException e) {
				logger.warn("disconnect - outputstream close failed.");
				return false;
			}
		}              
		return true;
	}

	/**
	 * serialEvent
	 * 
	 * An event has occurred on the monitored com port.  
	 * 
	 * @param oEvent
	 */
	public void serialEvent(SerialPortEvent oEvent) {

		// Data available at the serial port.
		if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) { 
			logger.trace("serialEvent - Data available.");
			// Handle data.
			byte[] readBuffer = new byte[100];
			try {
				while (is.available() > 0) {
					int numBytes = 0;
					try { numBytes = is.read(readBuffer); } 
					catch (java.lang.NullPointerException e) {
						logger.warn("serialEvent - inputstream closed. Exiting inputstream read loop. Note: expected behaviour after call to 'disconnect'.");
						break;
					}
					onRxDirect(readBuffer, numBytes); 
				}
			} 
			catch (IOException e) { 
				logger.warn("Read error.");
				// Only a read IOException reports cbDisconnected; the port itself is not closed
				// here.
				callbacks.cbDisconnected();
			}
			catch (java.lang.NullPointerException e) {
				logger.warn("serialEvent - inputstream closed. Exiting inputstream read loop. Note: expected behaviour after call to 'disconnect'.");
			}
		}
		else {
			logger.debug("serialEvent type=" + oEvent.getEventType());
		}
	} 

}
