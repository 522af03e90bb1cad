/*
 * Callback interface with one no-argument method, disconnectEvent, returning nothing.
 */
package com.dallerio.rollcall.jrpclassset;

public interface DisconnectCallBackInterface {
    void disconnectEvent();
}
