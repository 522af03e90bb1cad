/*
 * Single shared owner of the network connection, over either IP or a serial port, with each
 * connection attempt run on a background daemon thread. Listeners are told when an attempt starts,
 * succeeds, fails and when a session ends. Setters for connection settings stop any running
 * attempt first, so the next buildLocalNetwork call uses the new values. After a failed attempt,
 * or a dropped or aborted session, auto-reconnect starts over, switching between the primary and
 * secondary IP address when redundancy is on and a secondary is set.
 */
package com.dallerio.controlapplet.rollcall.network;

import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.event.NetworkBuilderListener;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrpclassset.DisconnectCallBackInterface;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class NetworkBuilder implements DisconnectCallBackInterface {

	public enum ConnectionMethod {
		IP_CONNECTION, 
		SERIAL_CONNECTION
	}
	
	private static Logger logger = Logger.getLogger(NetworkBuilder.class);
	private IpAddress ipAddress;
	private IpAddress primaryAddress;
	private IpAddress secondaryAddress;
	private String comport = "COM1";
	/**
	 * Kept as text and parsed with Integer.parseInt only when a serial connection is made.
	 */
	private String baudrate = "38400";
	private ConnectionMethod connectionMethod = ConnectionMethod.IP_CONNECTION;
	private final CopyOnWriteArrayList<NetworkBuilderListener> listeners = 
		new CopyOnWriteArrayList<NetworkBuilderListener>();
	private boolean redundancyEnabled = true;
	private static NetworkBuilder instance;
	private boolean connected = false;
	private boolean autoReconnect = true;
	/**
	 * Milliseconds to sleep between failed attempts.
	 */
	private int autoReconnectDelay = 2000;
	/**
	 * The attempt currently running, or null after reset.
	 */
	private ConnectionTask connectionTask;
	
	public boolean hasIPConnection ()
	{
		// Reports the shared connected flag, which a successful serial connection sets as well.
		return connected;
	}
	
	private NetworkBuilder() {
		super();
	}

	/**
	 * Synchronized so that concurrent first callers all get the same instance.
	 */
	public static synchronized NetworkBuilder getInstance() {
		
		if(instance == null) {
			instance = new NetworkBuilder();
		}
		return instance;
	}
	
    /**
     * Prevents cloning.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {

        // Can't create a duplicate instance.
        throw new CloneNotSupportedException();
    }

	
	public void addListener(NetworkBuilderListener listener) {
		
		// The fire methods hold this same lock while they iterate, so adding or removing a
		// listener waits for a notification in progress.
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(NetworkBuilderListener listener) {
		
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	public void setAutoReconnect(boolean value) {
		
		autoReconnect = value;
	}
	
	public boolean isAutoReconnect() {
		
		return autoReconnect;
	}

	public void setAutoReconnectDelay(int value) {
		
		autoReconnectDelay = value;
	}
	
	public int getAutoReconnectDelay() {

		return autoReconnectDelay;
	}
	
	public void setIpAddress(IpAddress value) {

		// Stops a running attempt but does not start a new one; buildLocalNetwork must be called
		// for the new address to be used.
		reset();
		ipAddress = value;
	}
	
	public IpAddress getIpAddress() {
		
		return ipAddress;
	}
	
	public void setPrimaryIpAddress(IpAddress value) {

		reset();
		primaryAddress = value;
	}
	
	public IpAddress getPrimaryIpAddress() {
		
		return primaryAddress;
	}
	
	public void setSecondaryIpAddress(IpAddress value) {

		reset();
		secondaryAddress = value;
	}
	
	public IpAddress getSecondaryIpAddress() {
		
		return secondaryAddress;
	}
	
	public void setComport(String value) {

		reset();
		comport = value;
	}
	
	public void setBaudrate(String value) {

		reset();
		baudrate = value;
	}
	
	public String getComport() {
		
		return comport;
	}
	
	public String getBaudrate() {
		
		return baudrate;
	}
	
	public boolean isRedundancyEnabled() {
		
		return redundancyEnabled;
	}

	/**
	 * Does not reset; the new value is read at the next failure or session end.
	 */
	public void setRedundancyEnabled(boolean value) {
		
		redundancyEnabled = value;
	}
	
	public void setConnectionMethod(ConnectionMethod value) {

		reset();
		connectionMethod = value;
	}
	
	public ConnectionMethod getConnectionMethod() {
		
		return connectionMethod;
	}
	
	/**
	 * Disconnects an open link, or otherwise stops a pending attempt, and then always starts a new
	 * attempt thread.
	 */
	public void buildLocalNetwork() {
		
		logger.debug("buildLocalNetwork() - enter");
		
		if(connected) {
			closeLocalNetwork();
		}
		else {
			reset();
		}
		connectionTask = new ConnectionTask();
		connectionTask.start();
					
		logger.debug("buildLocalNetwork() - exit");
	}
	
	private void reset() {
		
		if(connectionTask != null) {
			connectionTask.stop();
			connectionTask = null;
		}
	}

	public void closeLocalNetwork() {
		
		logger.debug("closeLocalNetwork() - enter");

		if(!connected) {
			return;
		}
	   	// Unlike abortLocalNetwork, this tells no listener, so auto-reconnect is not triggered.
	   	JRPDLL.getRPDLL().disconnect();		    		
	   	connected = false;
				
		logger.debug("closeLocalNetwork() - exit");
	}
	
	public void abortLocalNetwork () 
	{	
		logger.debug("abortLocalNetwork() - enter");

		if(!connected) {
			return;
		}
	   	JRPDLL.getRPDLL().disconnect();	
	   	connected = false;
	   	
	   	// Goes through the same path as a dropped session, so with auto-reconnect on a new attempt
	   	// starts right away.
	   	fireIPSessionTerminated();
		
		logger.debug("abortLocalNetwork() - exit");
	}
	
	/**
	 * Called back through the registration made in run after a successful connect.
	 */
	public void disconnectEvent() {

		logger.debug("Callback disconnectEvent");
		connected = false;
		logger.info("Network " + ipAddress + " has terminated its IP connection.");
		fireIPSessionTerminated();
	}

	/**
	 * Listeners are told before any reconnect starts. Example: if ipAddress equals the primary it
	 * switches to the secondary, and any other value switches it back to the primary.
	 */
	private void fireIPSessionTerminated() {

		synchronized(listeners) {
			for(NetworkBuilderListener listener: listeners) {
				listener.ipSessionTerminated();
			}
		}
		if(!autoReconnect) {
			return;
		}
		if(connectionMethod == ConnectionMethod.IP_CONNECTION) {
			if((secondaryAddress != null) && (redundancyEnabled)) {
				if(ipAddress.equals(primaryAddress)) {
					ipAddress = secondaryAddress;
				}
				else {
					ipAddress = primaryAddress;
				}
			}
		}
		buildLocalNetwork();
	}
	
	private void fireIPSessionConnected(RollCallElement localNetwork) {

		synchronized(listeners) {
			for(NetworkBuilderListener listener: listeners) {
				listener.ipSessionConnected(localNetwork);
			}
		}
	}
	
	private void fireTryingToConnect() {
		
		synchronized(listeners) {
			for(NetworkBuilderListener listener: listeners) {
				listener.tryingToConnect();
			}
		}
	}
	
	private void fireFailedToConnect() {
		
		synchronized(listeners) {
			for(NetworkBuilderListener listener: listeners) {
				listener.failedToConnect();
			}
		}
	}
	
	private class ConnectionTask implements Runnable {
		
		private Thread connectionThread;
		/**
		 * Volatile so that stop(), spinning on another thread, sees run() clear it.
		 */
		private volatile boolean running = false;
		
		public void start() {
			
			connectionThread = new Thread(this, "tConnectionTask");
			// Daemon, so a thread that is still retrying does not keep the JVM alive.
			connectionThread.setDaemon(true);
			connectionThread.start();
		}
		
		public void stop() {
			
	    	// The interrupt ends the loop at its next check or during the sleep. stop() then spins
	    	// until run() clears running, so the old attempt has finished before a setting
	    	// changes. On the connection thread itself it does not wait.
	    	if(connectionThread != null && connectionThread.isAlive()) {
				logger.debug("Interrupt connection thread");
				// Keeps a local reference because the field is cleared before the wait loop.
				Thread thread = connectionThread;
				connectionThread.interrupt();
				connectionThread = null;
				while(running && thread != Thread.currentThread()) {
					Thread.currentThread();
					Thread.yield();
				}
	    	}
		}
		
		public void run() {

			logger.debug("ConnectionTask() - enter");
			running = true;
			try {
				// Leaves the loop on success, on a failure with auto-reconnect off, or when stop()
				// interrupts it.
				while(!Thread.currentThread().isInterrupted()) {
					logger.debug("ConnectionTask() - retry");

					try {    	
						fireTryingToConnect();
						if(connectionMethod == ConnectionMethod.SERIAL_CONNECTION) {
							logger.info("Make COM Port connection to " + comport);
				    		JRPDLL.getRPDLL().connectToComPort(
				    				comport,
				    				Integer.parseInt(baudrate));
							logger.info("COM Port connection established to " + comport);
						}
						else {
							logger.info("Make IP connection to " + ipAddress);
				    		JRPDLL.getRPDLL().connectToIpsh(
				    				ipAddress.getAddress(), Integer.parseInt(ipAddress.getPort()));
				    		logger.info("IP connection established to " + ipAddress);
						}
		    			// Set before the disconnect callback is registered, so a drop from here on
		    			// takes the disconnectEvent path.
		    			connected = true;
		    	    	JRPDLL.getRPDLL().registerDisconnectCallBackInterface(NetworkBuilder.this);         
		    	    	JRCDevInfoStr mapServer = JRPImplicitSession.getUnitConnectedTo();
		    	    	logger.info("Map server = " + mapServer.getFullAdress());
		    			// The unit the session is attached to, wrapped as an element named "Map"
		    			// and handed to listeners as the local network.
		    			RollCallElement localNetwork = new RollCallElement(mapServer, "Map");
		    			JRPDLL.getRPDLL().sendSingleIam();
		    			fireIPSessionConnected(localNetwork);
		    	    	logger.debug("ConnectionTask() - exit  success");
		    	    	break;
	    			}
				    catch(NetworkException e) {
				    	logger.debug("ConnectionTask() - NetworkException " + e.getMessage());
				    	// Returns at once unless connected was already set earlier in this same
				    	// attempt, in which case that link is dropped.
				    	closeLocalNetwork();
				    	fireFailedToConnect();
						if(!autoReconnect) {
			    	    	logger.debug("ConnectionTask() - exit failure");
							break;
						}	
				    	// An interrupt from stop() during this sleep throws InterruptedException
				    	// and ends the task.
				    	Thread.currentThread().sleep(autoReconnectDelay);
				    	// Serial attempts, and IP attempts without a secondary or with redundancy
				    	// off, retry the same target; otherwise the address alternates as in
				    	// fireIPSessionTerminated.
				    	if(connectionMethod == ConnectionMethod.SERIAL_CONNECTION) {
				    		continue;
				    	}
						if((secondaryAddress == null) || (!redundancyEnabled)) {
				    		continue;
				    	}
						if(ipAddress.equals(primaryAddress)) {
							ipAddress = secondaryAddress;
						}
						else {
							ipAddress = primaryAddress;
						}
				    }
				}
			}
			catch(InterruptedException e) {
		    	logger.debug("ConnectionTask() - exit interrupted");
			}					    			
	    	// Cleared last, which releases the wait loop in stop().
	    	running = false;
		}					    			

	}
}
