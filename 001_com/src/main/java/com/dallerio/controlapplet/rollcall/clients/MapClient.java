package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.event.NetworkListener;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrpclassset.JRPConnectedSession;
import com.dallerio.rollcall.jrpclassset.JRPConnection;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.JRPMapClient;
import com.dallerio.rollcall.jrpclassset.NetworkException;
import com.dallerio.rollcall.jrpclassset.SessionManagementCallbacks;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class MapClient implements JRPMapClient.MapCallbacks, SessionManagementCallbacks{
	private static Logger logger = Logger.getLogger(MapClient.class);
	/**
	 * These defaults are shared by every client and only read in getItems, so a change affects
	 * later getItems calls only.
	 */
	private static int keepaliveInterval=10;
	private static int keepaliveRetries=1;
	private static int keepaliveTimeout=3;

	private JRPMapClient client;
	private JRPConnection session;

	protected RollCallElement unit;

	/**
	 * Copy-on-write lets listeners add or remove themselves while an event is being fired, since
	 * each loop walks a snapshot.
	 */
	protected CopyOnWriteArrayList <NetworkListener> networkListeners = new CopyOnWriteArrayList <NetworkListener> ();
	protected JAddress unitAddress;

	public static void setKeepaliveInterval(int interval)
	{
		MapClient.keepaliveInterval = interval;
	}
	public static void setKeepaliveRetries(int retries)
	{
		MapClient.keepaliveRetries = retries;
	}

	public static void setKeepaliveTimeout(int timeout)
	{
		MapClient.keepaliveTimeout = timeout;
	}

	/**
	 * Constructor
	 * @param unit The RollCallElement for the unit that we're talking to.
	 */
	public MapClient(RollCallElement unit) {
		this.unit = unit;
		unitAddress = unit.getJAddress();
	}

	public void addNetworkListener(NetworkListener listener) {
		networkListeners.add(listener);
	}

	public void removeNetworkListener(NetworkListener listener) {
		networkListeners.remove(listener);
	}

	protected void fireUnitUpdated(RollCallElement r, JRCDevInfoStr str, String type) {
		for(NetworkListener l: networkListeners) {
			l.unitUpdated(r, str, type);
		}
	}

	protected void fireUnitDisappeared(RollCallElement r, JRCDevInfoStr str, String type) {
		for(NetworkListener l: networkListeners) {
			l.unitDisappeared(r, str, type);
		}
	}
	
	protected void fireSessionTerminated(RollCallElement r) {
		// Report the service type of this client: 128 port, 256 net, 64 map.
		for(NetworkListener l: networkListeners) {
			// These codes match each class's getServicesRequired; a new subclass gets 64 unless it
			// is added here.
			if (this instanceof PortClient) {	
				l.sessionTerminated(r, (short)128);
			} else
							if (this instanceof NetClient) {
								l.sessionTerminated(r, (short)256);
							} else {
								l.sessionTerminated(r, (short)64);
							}
		}
	}


	/**
	 * Get the services required for this type of MapClient.
	 * Default is MAP Client. Can be overridden by child
	 * classes e.g. NetClient will override to return Net client services required.
	 */
	protected int getServicesRequired() {
		return 64;
	}

	public void setKeepAlive(int interval, int retries, int timeout) {
		
		// Does nothing before connect, after disconnect or hangup, or when the session is
		// implicit.
		if (session != null) {
			if ( session instanceof  JRPConnectedSession) {
				((JRPConnectedSession) session ).enableKeepAlive(interval, retries, timeout);
			}
		}

		
	}
	
	/**
	 * Connect to Map Client without getting any items.
	 * Falls back to an implicit session if the connected session is refused.
	 * @throws NetworkException
	 * @throws InterruptedException 
	 */
	public void connect(int userLevel) throws NetworkException, InterruptedException {
		logger.debug("connect: address=" + unitAddress + "  level=" + userLevel);
		try {
			// A connected session is tried first; userLevel is passed through unchanged.
			session = JRPConnectedSession.getConnectedSession(unitAddress,getServicesRequired(), userLevel, 0, this);
		} catch (NetworkException e) {
			// Error code 1: connected session refused
			if (e.getErrorCode() == 1) {
				logger.info("Could not obtain a Connected session to " + unitAddress + ", using implicit");
				// Only a refusal falls back to implicit; any other error is rethrown and leaves
				// session as it was.
				session = JRPImplicitSession.getImplicitSession(unitAddress);
			} else {
				throw e;
			}
		}
		// The service type comes from getServicesRequired, so each subclass asks for its own
		// service.
		client = new JRPMapClient(session, getServicesRequired(), this);
	}

	/**
	 * Get items using an existing connected client.
	 * @throws NetworkException 
	 * @throws InterruptedException 
	 */
	public void getItems() throws NetworkException, InterruptedException {
		logger.debug("Call getMapItems");
		// Needs a prior connect; disconnect sets client to null.
		client.getItems();
		
		
		// Connected sessions get the back channel and the static keepalive settings; any other
		// session is treated as implicit.
		if (session instanceof JRPConnectedSession) {
			((JRPConnectedSession) session).setBackChannelOn();
			((JRPConnectedSession )session).enableKeepAlive(keepaliveInterval, keepaliveRetries, keepaliveTimeout);
		} else {
			((JRPImplicitSession) session).setImplicitTerminate();
		}
	}

	// MAPClientCallback
	@Override
	public void onDevInfo(JRCDevInfoStr str) {
		if (logger.isDebugEnabled()) {
			logger.debug("Callback onDevInfo: " + str);
		}
		processDevInfo(str);
	}

	public void setBackChannelOn() throws NetworkException, InterruptedException {
		logger.debug("setBackChannelOn for " + unitAddress);
		//only if its a connected client
		if (session instanceof JRPConnectedSession) {
			((JRPConnectedSession) session ).setBackChannelOn();
		}
	}

	/**
	 * Classify the reported unit and notify listeners whether it was updated or has gone.
	 */
	protected void processDevInfo(JRCDevInfoStr str) {
		boolean isModular = false;
		boolean isBridge = false;
		int service = str.getIdStr().getService();
		String type = null;

		if((service & 0x100 ) > 0) {
			isBridge = true;
		}

		if((service & 0x80) > 0) {
			isModular = true;
		}

		//Figure out what type of unit we have.. Is it modular ?
		short status = str.getStatusStr().getStatus();
		// Modular takes precedence over bridge when both service bits are set.
		if(isModular){
			type = "UnitModular";
		}
		else {
			if(isBridge){
				type = "Bridge";
			}
			else {
				type = "UnitStandalone";
			}
		}


		// Status bit 8 clear: unit no longer communicating
		if((status & 8) == 0){		
			logger.info("Delete unit: " + str.getFullAdress());
			// Listeners get this client's unit as the element; the reported device is only in str.
			fireUnitDisappeared(unit, str, type);
		}
		else{
			fireUnitUpdated(unit, str, type);
		}
	}

	/**
	 * Disconnect from the Map Client, thus dropping the current session
	 */
	public void disconnect() {
		// Repeated calls are no-ops once client is null.
		if (client != null) {
			client.disconnect();
			client=null;
		}
		session=null;
	}

	public boolean isConnected() {
		//we can't rely on client here so check the session...
		//This will work even after disconnect is called unlike the client one.
		if (session == null ) {
			return false;
		}
		
		// An implicit session counts as not connected.
		return session instanceof JRPConnectedSession;
	}

	@Override
	public void onBCSessionHangup(int reason, String reason_str) {
		logger.info("Map server " + unit.getAddress() + " has terminated its connection.");
		// Clearing session makes isConnected false and setKeepAlive a no-op.
		session=null;
		fireSessionTerminated(unit);
	}
}
