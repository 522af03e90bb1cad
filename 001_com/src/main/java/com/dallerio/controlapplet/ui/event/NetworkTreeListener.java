package com.dallerio.controlapplet.ui.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;

import java.util.EventListener;

/**
 * Notify a model class that a network unit has connected / disconnected etc.
 */
public interface NetworkTreeListener extends EventListener {
	/**
	 * Unit lifecycle callbacks from the network tree. unitDisappeared is reported separately from
	 * unitDisconnect, and selection has its own callback.
	 */
	void unitConnect(RollCallElement element);
	void unitDisconnect(RollCallElement element);
	void unitUpdate(RollCallElement element);

	/**
	 * This unit has appeared to have disconnected from the network.
	 * @param element
	 */
	void unitDisappeared(RollCallElement element);
	
	/**
	 * This element has been selected on the network tree.
	 * @param element
	 */
	void unitSelect(RollCallElement element);
	
	void openDuplicate(RollCallElement element);

}
