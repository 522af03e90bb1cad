package com.dallerio.controlapplet.ui.event;

/**
 * Callbacks from the network save and restore window.
 */
public interface NetworkSaveRestoreListener {
    /**
     * Window has been closed.
     */
    void windowClosed();
    
    /**
     * Close any connections
     */
    void closeConnections();
}
