package com.dallerio.controlapplet.event;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;

/**
 * Listener used for RollCall network control applet functionality
 */
public interface ControlClientListener
{
	/**
	 * Notifies listeners of receipt of value data
	 *
	 * @param controlEntry		<code>ControlEntry</code> object containing control information
	 */
	public void valueReceived(ControlEntry controlEntry);
	
	/**
	 * Notifies listeners of receipt of display area data
	 *
	 * @param line				display line number
	 * @param data				String to pass
	 */
	public void displaydataReceived(int line, String data);
}
