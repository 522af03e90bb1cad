/*
 * Callback for a back-channel session hangup, given a reason code and the session address.
 */
package com.dallerio.rollcall.jrpclassset;

public interface SessionManagementCallbacks
{
    public void onBCSessionHangup( int reason, String sessionAddr );
}
