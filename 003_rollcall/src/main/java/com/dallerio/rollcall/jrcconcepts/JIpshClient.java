/*
 * Connects a TCP socket with Nagle's algorithm disabled and a 3 s connect timeout, then starts a
 * named Receiver thread that reads JRollFluid packets one after another and hands each to
 * cbReceive. tx serializes with txPacket into a shared buffer and writes under the object lock.
 * disconnect sets m_bDisconnectInProgress before closing the socket, which lets the Receiver tell
 * the IOException it then gets apart from an unexpected drop; only the latter triggers
 * cbDisconnected.
 */
package com.dallerio.rollcall.jrcconcepts;

import com.dallerio.rollcall.jrollfluid.JRollFluid;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.log4j.Logger;

/*
 * TCP link carrying RollCall packets.
 */
public class JIpshClient {

	static Logger logger = Logger.getLogger(JIpshClient.class);
	private LinkCallbacks 	callbacks;
   
	private Socket 					m_Sock;
	private Receiver 				m_RxThread;
	private OutputStream 			m_Os; 
	private boolean 				m_bDisconnectInProgress;
	
	//local byte array stream for reusing when constructing packets
	private ByteArrayOutputStream rollcallPacketBuffer = new ByteArrayOutputStream();  
	
	/**
	 *
	 * @param ipAddress IP address to connect to.
	 * @param ipPort Port to connect to.
	 */
	public JIpshClient(final String ipAddress, final int ipPort, LinkCallbacks callbacks) throws NetworkException {
		this.callbacks = callbacks;
		logger.debug("Connect.");
		try {
			// Runs the connect inside doPrivileged, so any IOException arrives wrapped in
			// PrivilegedActionException.
			AccessController.doPrivileged(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws IOException {
							InetSocketAddress inetSocketAddress = new InetSocketAddress(ipAddress, ipPort);

							m_Sock = new Socket();
							m_Sock.setTcpNoDelay(true);
							m_Sock.connect(inetSocketAddress, 3000);
							logger.debug("Connect - Success. IP=" + ipAddress + ":" + ipPort);
							m_Os = m_Sock.getOutputStream();
							m_RxThread = new Receiver(m_Sock);

							// Useful naming for debugging
							new Thread(m_RxThread, "JIpshClient Rx thread").start();
							return null;
						}
					});
		} catch (PrivilegedActionException e) {
			// Closes the socket created before the failure; the thrown message is that of the
			// underlying IOException.
			try { m_Sock.close();} catch (IOException e1) {}
			logger.error("Connect - Failure. IP=" + ipAddress + ":" + ipPort + " " + e);
			throw new NetworkException("Failed to connect: " + e.getException().getMessage());
		}
	}

	synchronized public void disconnect() {
		logger.debug("Disconnect.");
		if (m_RxThread != null && m_Sock != null) {
			// Set before closing so the Receiver's resulting IOException is taken as requested and
			// does not call cbDisconnected.
			m_bDisconnectInProgress = true;
			try {
				m_Sock.close();
				logger.debug("Disconnect - socket closed.");
			} catch (IOException e) {
				logger.warn("Disconnect - socket already closed.");
			} finally {
				// Fields are cleared even if close fails, so later tx calls only log and a second
				// disconnect reports not connected.
				m_Sock 		= null;
				m_Os 		= null;
				m_RxThread 	= null;
			}
		} else {
			logger.warn("Disconnect - not connected.");
		}
	}

	/**
	 * tx
	 * 
	 * Synchronized so that each whole packet is written in one piece.
	 * Otherwise independent write calls may interleave.
	 * 
	 * @param rollcall
	 * @throws IOException
	 */
	synchronized public void tx(JRollFluid rollcall) throws IOException {
		if (m_Os != null) {
			// The one buffer is reused for every packet, which the lock also protects.
			rollcallPacketBuffer.reset();
			rollcall.txPacket(new DataOutputStream(rollcallPacketBuffer));
			m_Os.write(rollcallPacketBuffer.toByteArray());
			m_Os.flush();
		}
		else {
			logger.error("tx: OutputStream is null. Packet not transmitted.");
		}
	}

	/*
	 * Receiver: reads packets from the socket and passes them to the callbacks.
	 */
	class Receiver implements Runnable {
		private DataInputStream m_Is;

		public Receiver(Socket sock) throws IOException {
			m_Is = new DataInputStream(sock.getInputStream());
		}
	
		public void run() {
			logger.debug("run - started.");
			while (true) {
				try {
					// Each iteration reads exactly one packet and calls cbReceive on this thread,
					// so a slow callback delays further reads.
					JRollFluid packet = new JRollFluid();
					packet.rxPacket(m_Is);
					callbacks.cbReceive(packet);
				} catch (IOException ex) {
					// Either way the loop ends; on an unexpected error disconnect clears the
					// fields before cbDisconnected is called on this thread.
					if (m_bDisconnectInProgress) {
						logger.debug("Closing input stream by user request");
						m_bDisconnectInProgress = false;
					} else {
						logger.error("Closing input stream because of unexpected event: " + ex);
						disconnect();
						callbacks.cbDisconnected();
					}
					break;
				}
			}
			logger.debug("Run - Exited from run loop.");
		}
	}
}
