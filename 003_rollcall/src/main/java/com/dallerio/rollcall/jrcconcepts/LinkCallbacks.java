/*
 * Notifications a link gives its owner: received packets and disconnection.
 */
package com.dallerio.rollcall.jrcconcepts;

import com.dallerio.rollcall.jrollfluid.JRollFluid;

public interface LinkCallbacks {
	public void cbReceive(JRollFluid packet);
	public void cbDisconnected();
}
