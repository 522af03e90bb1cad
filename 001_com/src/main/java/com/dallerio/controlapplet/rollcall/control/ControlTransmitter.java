package com.dallerio.controlapplet.rollcall.control;

import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.MessageDialog;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Window;

/**
 * Implementation of the WidgetListener class. This
 * Sends set messages from the widget to the Unit. Messages are
 * sent via a ControlMenuClient object.
 * Failed sets are reported in an error dialog.
 *
 */
public class ControlTransmitter implements WidgetListener {
	
	/**
	 * Every call synchronizes on this transmitter, so sets and gets from several widgets reach the
	 * client one at a time.
	 */
	private ControlMenuClient controlMenuClient;
	private Window owner;
	

	/**
	 * Constructor.
	 * @param owner Owner window for error dialogs.
	 * @param controlMenuClient Client used to talk to the unit.
	 */
	public ControlTransmitter (Window owner, ControlMenuClient controlMenuClient) {
		this.owner = owner;
		this.controlMenuClient = controlMenuClient;
	}
	
	/**
     * Set a numeric value on the remote device
     */
	@Override
	synchronized public void setNumericValue(String cmd, int value) {
		// check control menu for null
		if ( controlMenuClient == null ) {
			// With no client every set is dropped without a dialog.
			return;
		}
		
		// A non-numeric cmd throws NumberFormatException out of the method.
		int intCmd = Integer.parseInt(cmd);
		// An interrupted set ends quietly with no dialog.
		try {
			controlMenuClient.setNumericValue(intCmd, value);
		} catch (NetworkException e) {
			// Errors 3 and 6 are expected when the command restarts the unit
			if(e.getErrorCode() == 3 || e.getErrorCode() == 6){
				RollCallElement element = controlMenuClient.getUnit();
				
				if(element != null){
					// An unknown unit ID gives a null entry, so the error dialog is shown.
					IdInfoEntry entry = IdInfoLookup.getInstance().lookup(element.getUnitID());
					
					// Only the unit's own restart command is silenced; other commands failing with
					// 3 or 6 still show the dialog.
					if(entry != null && entry.getRestartCmdNum() == intCmd){
						return;
					}
				}
			}
			new MessageDialog(owner, "ERROR", 
                    "Failed to set numeric value for command " + intCmd, e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	synchronized public void setStringValue(String cmd, String value) {
		// check control menu for null
		if ( controlMenuClient == null ) {
			return;
		}
		
		int intCmd = Integer.parseInt(cmd);
		try {
			controlMenuClient.setStringValue(intCmd, value);
		} catch (NetworkException e) {
			new MessageDialog(owner, "ERROR", 
                    "Failed to set string value for command " + intCmd, e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	synchronized public void setPresetValue(String cmd) {
		// check control menu for null
		if ( controlMenuClient == null ) {
			return;
		}
		
		int intCmd = Integer.parseInt(cmd);
		try {
			controlMenuClient.setPresetValue(intCmd);
		} catch (NetworkException e) {
			new MessageDialog(owner, "ERROR", 
                    "Failed to set preset value for command " + intCmd, e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
     * Get a Value from the remote device, or null on failure
     */
	@Override
	synchronized public ControlEntry getValue(String cmd) {
		// check control menu for null
		if ( controlMenuClient == null ) {
			return null;
		}
		
		int intCmd = Integer.parseInt(cmd);
		ControlEntry entry = null;
		// Any failure, network or interrupt, returns null without a dialog.
		try {
			entry = controlMenuClient.getValue(intCmd);
		} catch (NetworkException e) {
		} catch (InterruptedException e) {
		}
		
		return entry;
	}

}
