/*
 * Receives display option changes: zoom value and toggle, user-level and command-number
 * visibility, and an argument-free network display change.
 */
package com.dallerio.controlapplet.ui.event;

public interface DisplayOptionsListener {
    public void changeZoom(double zoom);
    public void changeZoomEnabled(boolean selected);
    public void changeShowConnectedUserLevel(boolean selected);
    public void changeNetworkDisplay();
    public void changeShowCommandNumbers(boolean selected);
}
