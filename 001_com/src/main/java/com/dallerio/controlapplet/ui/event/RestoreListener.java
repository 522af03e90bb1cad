package com.dallerio.controlapplet.ui.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;

/**
 * Single callback used to disconnect the given unit.
 */
public interface RestoreListener {
	/**
	 * Disconnect the unit
	 * @param element
	 */
	void disconnectUnit(RollCallElement element);
}
