package com.dallerio.controlapplet.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;

/**
 * Listener used for RollCall network control menu functionality
 */
public interface ControlMenuClientListener
{
	/**
	 * Notifies listeners that the RollCall connection has been terminated (the menu client itself
	 * terminated on detection of the unit going offline or its MIL task terminating).
	 *
	 * @param rollCallElement
	 */
	public void controlMenuSessionTerminated(RollCallElement rollCallElement);
}
