package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.JRPControlClient;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import org.apache.log4j.Logger;

/**
 * Static helpers that send single commands over a blind session.
 *
 */

public class BlindControlClient {

	private static Logger logger = Logger.getLogger(BlindControlClient.class);

	/*
	 * Prevents instantiation.
	 */
	private BlindControlClient() {
		
	}
	
	/*
	 * Gets the value of the command.
	 */
	public static ControlEntry getValue(JAddress address, int command) throws NetworkException, InterruptedException {
		return getValue(address, command, 0, -1);
	}

	/*
	 * Gets the value of the command using the given timeout settings.
	 */
	public static ControlEntry getValue(JAddress address, int command, int timeoutTime, int timeoutRetries) throws NetworkException, InterruptedException {
		
		logger.debug(address + "  getValue (" + command + ")");
		
		JRPImplicitSession session = JRPImplicitSession.getBlindSession(address);
		session.setTimeoutTime(timeoutTime);
		session.setTimeoutRetries(timeoutRetries);
		JRPControlClient controlClient = new JRPControlClient(session, null);
		// The reply is wrapped with type "F", as in every method of this class.
		ControlEntry control;
		try {
			control = new ControlEntry(controlClient.getParam(command), "F");
		} finally {
			session.setImplicitTerminate();
		}
		
		return control;
	}
	
	/*
	 * Sets the command to the numeric value.
	 */
	public static ControlEntry setNumericValue(JAddress address, int command, int value) throws NetworkException, InterruptedException {
		return setNumericValue(address, command, value, 0, -1);
	}

	/*
	 * Sets the command to the numeric value using the given timeout settings.
	 */
	public static ControlEntry setNumericValue(JAddress address, int command, int value, int timeoutTime, int timeoutRetries) throws NetworkException, InterruptedException {
		
		logger.debug(address + "  setNumericValue (" + command + ") to " + value);
		
		// get implicit blind session
		JRPImplicitSession session = JRPImplicitSession.getBlindSession(address);
		session.setTimeoutTime(timeoutTime);
		session.setTimeoutRetries(timeoutRetries);
		JRPControlClient controlClient = new JRPControlClient(session, null);
		ControlEntry control;
		try {
			control = new ControlEntry(controlClient.setParam(command, value), "F");
		} finally {
			session.setImplicitTerminate();
		}
		
		return control;
	}
	
	/**
	 * Set the param to the named string value.
	 * @param command
	 * @param value
	 * @return
	 * @throws NetworkException
	 * @throws InterruptedException
	 */
	public static ControlEntry setStringValue(JAddress address, int command, String value) throws NetworkException, InterruptedException {
		return setStringValue(address, command, value, 0, -1);
	}
	
	/**
	 * Set the param to the named string value.
	 * @param command
	 * @param value
	 * @return
	 * @throws NetworkException
	 * @throws InterruptedException
	 */
	public static ControlEntry setStringValue(JAddress address, int command, String value, int timeoutTime, int timeoutRetries) throws NetworkException, InterruptedException {
		
		logger.debug(address + "  setNumericValue (" + command + ") to " + value);
		
		// get implicit blind session
		JRPImplicitSession session = JRPImplicitSession.getBlindSession(address);
		JRPControlClient controlClient = new JRPControlClient(session, null);
		session.setTimeoutTime(timeoutTime);
		session.setTimeoutRetries(timeoutRetries);
		ControlEntry control;
		try {
			control = new ControlEntry(controlClient.setParam(command, value), "F");
		} finally {
			session.setImplicitTerminate();
		}
		
		return control;
	}
	
	/*
	 * Sets the command to the numeric and string value.
	 */
	public static ControlEntry setValue(JAddress address, int command, int value, String filePath) throws NetworkException, InterruptedException {
		return setValue(address, command, value, filePath, 0, -1);
	}

	/*
	 * Sets the command to the numeric and string value using the given timeout settings.
	 */
	public static ControlEntry setValue(JAddress address, int command, int value, String filePath, int timeoutTime, int timeoutRetries) throws NetworkException, InterruptedException {
		
		logger.debug(address + "  setValue (" + command + ") to " + value + ", " + filePath);
		
		// get implicit blind session
		JRPImplicitSession session = JRPImplicitSession.getBlindSession(address);
		JRPControlClient controlClient = new JRPControlClient(session, null);
		session.setTimeoutTime(timeoutTime);
		session.setTimeoutRetries(timeoutRetries);
		ControlEntry control;
		try {
			control = new ControlEntry(controlClient.setParam(command, value, filePath), "F");
		} finally {
			session.setImplicitTerminate();
		}
		
		return control;
	}
}
