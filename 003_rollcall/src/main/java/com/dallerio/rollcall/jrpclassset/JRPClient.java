package com.dallerio.rollcall.jrpclassset;

/**
 * JRPClient is the base class for the classes used to access individual device services. It implements
 * JRPConnectedSession.BackChannelCallback so that it can receive back-channel packets from its session.
 * <p/>
 * When the session is a JRPConnectedSession, the client registers itself with it as a back-channel listener.
 */
abstract class JRPClient implements JRPConnectedSession.BackChannelCallback {

    /**
     * Must be a JRPConnectedSession or a JRPImplicitSession, because disconnect() casts every
     * other session to JRPImplicitSession.
     */
    protected JRPConnection session;

    /**
     * Creates a client on the given session. If the session is a JRPConnectedSession, this client is registered with
     * it as a back-channel listener.
     *
     * @param session The session the client communicates over
     */
    protected JRPClient(JRPConnection session) {

        this.session = session;
        if (session instanceof JRPConnectedSession) {
            ((JRPConnectedSession) session).registerClient(this);
        }
    }

    /**
     * Disconnect is to be called when a client no longer needs data from the device it's connected with.
     * <p/>
     * For a JRPConnectedSession, this removes the client from the session's listener list; if it is the last client on
     * that session, the session is terminated. For any other session, the session is marked for implicit termination.
     */
    public void disconnect() {

        // A connected session is shared, so the client only unregisters here; the session itself
        // ends when its last client leaves.
        if (session instanceof JRPConnectedSession) {
            ((JRPConnectedSession) session).disconnectClient(this);
        } else {
            ((JRPImplicitSession) session).setImplicitTerminate();
        }
    }
}
