package com.dallerio.controlapplet.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;

/**
 *
 * Listener for when a RollCall network library is connected
 *
 */
public abstract class NetworkBuilderAdapter implements NetworkBuilderListener
{
	/**
	 * Notifies listeners of an established RollCall connection
	 *
	 * @param networkElement A reference to the <code>RollCallElement</code> over which the IP session was established
	 */
	public void ipSessionConnected(RollCallElement networkElement){}

	/**
	 * Notifies listeners that the IP connection has been terminated
	 */
	public void ipSessionTerminated(){}

	/**
	 * Notifies listeners that the builder is attempting to establish a RollCall connection.
	 */
	public void tryingToConnect(){}

	/**
	 * Notifies listeners of an error establishing an connection
	 */
	public void failedToConnect(){}
}
