/*
 * Callback contract through which a list of connected units reports selection, status change,
 * disconnection, lost connection and a request to open a duplicate, each passing the affected
 * RollCallElement.
 */
package com.dallerio.controlapplet.ui.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;

public interface ConnectedListListener {
    public void unitSelect(RollCallElement rollCallElement);
    public void unitStatusChange(RollCallElement rollCallElement);
    public void unitDisconnect(RollCallElement rollCallElement);
    public void unitLostConnection(RollCallElement rollCallElement);
    public void openDuplicate(RollCallElement rollCallElement);
}
