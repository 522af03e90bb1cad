package com.dallerio.controlapplet.ui.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.network.NetworkTreeModel;

import javax.swing.event.TreeModelListener;

/**
 * Notify a model class that a network unit has connected / disconnected etc.
 */
public interface NetworkTreeModelListener extends TreeModelListener {
	/**
	 * Adds expansion, collapse and network shutdown notifications to the standard Swing tree model
	 * events; autoExpansionComplete reports which expansions failed.
	 */
	void singleExpansionComplete(RollCallElement element, String failReason);
	void autoExpansionComplete(NetworkTreeModel.FailedExpansions failedExpansions, boolean expandAllUnits);
	void collapse(RollCallElement element);
	void networkClosed();
	void networkTerminated();
}
