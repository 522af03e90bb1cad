package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrcconcepts.JSrcIndexAllocator;
import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class JRPConnectedSession extends JRPConnection {

    /**
     * Busy policies for getConnectedSession; they only matter when the INVITE reply is packet type
     * 15.
     */
    public static final int FAIL_ON_BUSY = 0;
    public static final int CLEAR_BUSY_IF_OWNER = 1;
    public static final int ALWAYS_CLEAR_BUSY = 2;


    /**
     * One lock per destination, created on first use and never removed.
     */
    private static HashMap<JAddress, ReentrantLock> sharedConnectLocks = new HashMap<JAddress, ReentrantLock>();

    public interface BackChannelCallback {
        /* Returns true if the client handled the back-channel packet. */
        boolean BCPacketHandler(JRollFluid brpRx);
    }

    /**
     * In seconds; enableKeepAlive() turns 10 into a 10000 ms timer period.
     */
    public static final int TIME_BETWEEN_KEEP_ALIVES = 10; // used if we do a default keep-alive

    protected boolean m_bConnected = false;
    /**
     * Read by getConnectedSession on other threads, which wait rather than reuse a session while
     * this is set.
     */
    private boolean m_bTerminating = false; // blocking terminate in progress
    private int m_iUserLevel = 0;
    private int m_iServiceNeeded = 0;

    private ArrayList<SessionManagementCallbacks> m_SessionCallbacks = new ArrayList<SessionManagementCallbacks>();
    private ArrayList<BackChannelCallback> m_backChannelClients = new ArrayList<BackChannelCallback>();

    private int m_iKeepAliveMaxRetries = 1;
    private boolean m_bKeepAlivesOn = false;
    private TimerTask keepAliveTask;


    /**
     * Returns a connected session to the given address. If a connection to that device with the same services and user
     * level already exists, that connection is shared. Otherwise a new connection object is created and connected.
     *
     * @param address       Address of the device to connect to
     * @param serviceNeeded The services wanted from the device
     * @param userLevel     The user level for the session
     * @param busyPolicy    If the device responds that it's busy, this should be what to do:<Br>
     *                      0 - Fail instantly when busy (and remove the connection)<br>
     *                      1 - If it's busy with the same username, takeover the connection.<br>
     *                      2 - Always take over the session.
     * @param callback      Callback notified when the session hangs up
     * @throws NetworkException
     * @throws InterruptedException
     */
    public static JRPConnectedSession getConnectedSession(JAddress address,
                                                          int serviceNeeded, int userLevel, int busyPolicy,
                                                          SessionManagementCallbacks callback)
            throws NetworkException, InterruptedException {

        JRPConnectedSession session;

        // put a lock on connection attempts with this destination
        address.setIndex(JSrcIndexAllocator.UNKNOWN_SESS);
        // The index was forced to 255 first, so the caller's address object is changed and that
        // index is used for both the lock key and the lookup.
        ReentrantLock connectLock;
        synchronized (sharedConnectLocks) {
            connectLock = sharedConnectLocks.get(address);
            if (connectLock == null) {
                connectLock = new ReentrantLock();
                sharedConnectLocks.put(address, connectLock);
            }
        }
        connectLock.lock();

        try {
            // Holding the per-address lock across lookup and connect stops two callers for one
            // device from each creating a session.
            session = JRPDLL.getRPDLL().getExistingConnection(address, serviceNeeded, userLevel);


            // there is a case where a session could exist, but is in the process of terminating - if that's the
            // case, we'll wait for it
            if (session != null && session.m_bTerminating) {
                // wait until its not terminating any more
                synchronized (session) { // lock will be released as soon as we wait
                    // Polls every 100 ms as well as waiting for notifyAll from blockingTerminate,
                    // so a missed notify only delays by up to 100 ms.
                    while (session.m_bTerminating)
                        session.wait(100);
                    // since the blocking terminate is done, that will have removed the old connection.
                    // we'll need to make a new connection.
                    session = null;
                }
            }

            if (session == null) {

                session = new JRPConnectedSession(address, serviceNeeded, userLevel);
                try {
                    session.connect(busyPolicy, callback);
                } catch (InterruptedException e) {
                    // connect removes the session itself when it fails with a NetworkException
                    JRPDLL.getRPDLL().removeConnection(session);
                    throw e;
                }

            } else {
                logger.debug("Found existing connection with matching user-level and services");

                synchronized (session) {
                    // Shared session: only this caller's hangup callback is added, and no new
                    // INVITE is sent.
                    session.m_SessionCallbacks.add(callback);
                }
            }
        } finally {
            // Released in finally so a failed connect or an interrupt does not block later callers
            // to this address.
            connectLock.unlock();
        }
        return session;
    }

    /**
     * Sends an invite request and waits for a reply. If we get a busy back and the busy policy allows it, the session
     * is cleared and the invite is sent again.
     *
     * @param busyPolicy       What to do if the device is busy (see getConnectedSession)
     * @param clientManagement Callback added to the session once connected
     * @throws InterruptedException
     * @throws NetworkException
     */
    private void connect(int busyPolicy, SessionManagementCallbacks clientManagement)
            throws InterruptedException, NetworkException {
        // send an INVITE
        JRollFluid invitePacket = createPacket(JRCTypes.SP_CALL);
        JRCBase request = invitePacket.getRCPacket();
        request.getNumberField(1).setValue(getUserLevel());
        request.getNumberField(0).setValue(getServiceNeeded());
        JRCDevInfoStr devInfo = (JRCDevInfoStr) request.getField(2);
        devInfo.getStatusStr().setStatus(JRCTypes.SS_PRESENT);
        JRCIdStr idStr = devInfo.getIdStr();
        idStr.setVersion(dll.getClientVersion());
        idStr.setUserName(dll.getClientName());
        devInfo.getFullAdress().setIndex(getSrcIndex());

        boolean bTryAgain = true;
        boolean bFailedClear = false;
        // Runs at most twice: a successful clear sets bFailedClear, and a second busy reply then
        // fails whatever the policy.
        while (bTryAgain) {
            bTryAgain = false;

            BlockingReply reply = this.sendBlocking(invitePacket);
            int errorCode = reply.iReplyCode;
            String sErr = "Failed to connect to " + getServiceNames() + " server";
            // A non-zero reply code, or any reply type other than 1 or 15, falls through to the
            // failure path with that code.
            if (reply.iReplyCode == 0) {

                int iPktType = reply.reply.getRollHdrPktType();

                // Type 1 is taken as acceptance; the replying source index becomes this session's
                // destination index.
                if (iPktType == JRCTypes.SP_ACK) {
                    setDestIndex(reply.reply.getSrcIndex());
                    m_bConnected = true;

                    // we've successfully made a connection, add in the callback, then return.
                    m_SessionCallbacks.add(clientManagement);
                    return;
                } else if (iPktType == JRCTypes.SP_BUSY) { // session busy

                    // A busy failure is reported with code 4 instead of the reply code.
                    errorCode = JRPDLL.ERRORCODEBUSY;

                    JRCBase trailer = reply.reply.getRCPacket();
                    String supervisor = ((JRCIdStr) trailer.getField(0)).getUserName();


                    // With CLEAR_BUSY_IF_OWNER the session is cleared only when the busy owner's
                    // user name equals this client's name.
                    if (busyPolicy == FAIL_ON_BUSY || bFailedClear ||
                            (busyPolicy == CLEAR_BUSY_IF_OWNER && (!dll.getClientName().equals(supervisor)))) {
                        sErr = sErr + " Currently in use by " + supervisor;
                    } else { // they want us to take over

                        // Only a true result retries the INVITE; false adds to the message and
                        // throws.
                        if (sendClearSessionUnconnected(2, getServiceNeeded())) {
                            bFailedClear = true;
                            bTryAgain = true; // go back to the top
                        } else {
                            sErr = sErr + "failed to clear session Currently in use by " + supervisor;
                        }
                    }
                }
            }
            // Every exit that is not a retry removes this connection from the DLL before throwing,
            // so a failed session does not stay registered.
            if (!bTryAgain) {
                // Remove the installed connection from the DLL.
                dll.removeConnection(this);
                throw new NetworkException(getDest(), sErr, errorCode);
            }
        }
        throw new NetworkException(this.getDest(), "Failed to connect");
    }

    /**
     * Constructor, only meant to be used by getConnectedSession. Registers the new connection with the DLL.
     *
     * @param dest           - Address of the device
     * @param iServiceNeeded - The services wanted from the device
     * @param iUserLevel     - The user level for the session
     */
    protected JRPConnectedSession(JAddress dest, int iServiceNeeded, int iUserLevel) {
        super(dest);

        m_iServiceNeeded = iServiceNeeded;
        int iMask = 0x8000;
        // ~(0x8000 - 1) is ~0x7FFF, so iTemp keeps only bit 15 and the bits above it of the
        // service mask.
        int iTemp = iServiceNeeded & (~(iMask - 1));
        setLongStrings((short) iTemp == (short) iMask);
        m_iUserLevel = iUserLevel;

        // Registered before any INVITE is sent; connect() removes it again on failure.
        JRPDLL.getRPDLL().addConnection(this);
    }

    /**
     * Return the user level used for this session
     */
    public int getUserLevel() {

        return m_iUserLevel;
    }

    /**
     * Return the service needed for this session
     */
    public int getServiceNeeded() {

        return m_iServiceNeeded;
    }

    /**
     * Bits 0x2 Control, 0x1 Menu, 0x8 File, 0x40 Map, 0x80 Ports, 0x100 Net; used only in connect
     * failure messages.
     */
    private String getServiceNames() {
        StringBuilder sServices = new StringBuilder();
        if ((m_iServiceNeeded & JRCTypes.SV_CONTROL) != 0)
            sServices.append("Control");
        if ((m_iServiceNeeded & JRCTypes.SV_MENUS) != 0) {
            if (sServices.length() > 0)
                sServices.append('/');
            sServices.append("Menu");
        }
        if ((m_iServiceNeeded & JRCTypes.SV_FILE) != 0) {
            if (sServices.length() > 0)
                sServices.append('/');
            sServices.append("File");
        }
        if ((m_iServiceNeeded & JRCTypes.SV_MAP) != 0) {
            if (sServices.length() > 0)
                sServices.append('/');
            sServices.append("Map");
        }
        if ((m_iServiceNeeded & JRCTypes.SV_PORTS) != 0) {
            if (sServices.length() > 0)
                sServices.append('/');
            sServices.append("Ports");
        }
        if ((m_iServiceNeeded & JRCTypes.SV_NET) != 0) {
            if (sServices.length() > 0)
                sServices.append('/');
            sServices.append("Net");
        }
        return sServices.toString();
    }


    /**
     * Call this when you want regular KeepAlives. Default behaviour is a keep-alive every TIME_BETWEEN_KEEP_ALIVES
     * seconds, with retries of 1 and a keep-alive timeout of 0.
     */
    public void enableKeepAlive() {
        enableKeepAlive(TIME_BETWEEN_KEEP_ALIVES, 1, 0);
    }

    public void enableKeepAlive(int iKeepAliveInterval, int iMaxRetries, int iTimeout) {
        // iKeepAliveInterval = interval between keep-alives (seconds)
        // iMaxRetries = how many retries, then we just drop the connection
        // iTimeout = keep-alive timeout (seconds)

        int iMillis = iKeepAliveInterval * 1000;
        m_iKeepAliveMaxRetries = iMaxRetries;
        // Seconds are converted to milliseconds, so the default timeout of 0 stays 0.
        setKeepaliveTimeoutTime(iTimeout * 1000);

        // Calling again cancels the running task and schedules a new one, so the retry count
        // starts from zero again.
        if (m_bKeepAlivesOn) {
            keepAliveTask.cancel();
        } else {
            m_bKeepAlivesOn = true;
        }

        keepAliveTask = new TimerTask() {
            private int retries;

            {
                retries = 0;
            }

            public void run() {
                JRollFluid sendPacket = createPacket(JRCTypes.SP_KEEPALIVE);
                try {
                    // Only a reply code of 0 with packet type 1 counts as success; anything else
                    // is a failure.
                    JRPConnection.BlockingReply reply = sendBlocking(sendPacket, 0);
                    if (reply.iReplyCode == 0) {

                        if (reply.reply.getRollHdrPktType() == JRCTypes.SP_ACK) {
                            retries = 0;
                            return;

                        }
                    }
                    // With the default m_iKeepAliveMaxRetries of 1, the first failure raises
                    // retries to 1 and the second consecutive failure disconnects.
                    if (retries >= m_iKeepAliveMaxRetries) {
                        // no more tries, we just close
                        JRPConnection.logger.warn("KEEPALIVE failed for session " + getDest());
                        // The repeating timer task is cancelled here, or it would keep sending
                        // keep-alives after the disconnect.
                        keepAliveTask.cancel();
                        disconnect(reply.iReplyCode, "KeepAlive failure");
                    } else {
                        retries++;
                    }
                } catch (InterruptedException e) {
                    // interrupted, nothing to do
                }

            }
        };
        // First keep-alive after one interval, then one every interval; 10 seconds gives 10000 ms
        // for both.
        JRPDLL.keepAliveTimer.schedule(keepAliveTask, iMillis, iMillis);
    }

    /**
     * Asks the device to start sending back-channel updates and waits for the acknowledgement.
     *
     * @throws NetworkException
     */
    public void setBackChannelOn()
            throws InterruptedException, NetworkException {
        JRollFluid bcPacket = createPacket(JRCTypes.SP_BKCHNREADY);
        JRCBase request = bcPacket.getRCPacket();
        request.getNumberField(0).setValue(1);
        this.sendWaitForAck(bcPacket, "Enable backchannel updates");
    }


    public void registerClient(BackChannelCallback client) {
        synchronized (m_backChannelClients) {
            m_backChannelClients.add(client);
        }
    }

    /**
     * Removing the last client, or removing from an already empty list, ends the session with
     * blockingTerminate.
     */
    public void disconnectClient(BackChannelCallback client) {

        boolean lastClient = false;
        synchronized (m_backChannelClients) {
            m_backChannelClients.remove(client);
            lastClient = (m_backChannelClients.size() == 0);
        }
        // Terminated outside the list lock, so blockingTerminate's blocking send does not hold it.
        if (lastClient) {
            blockingTerminate();
        }
    }

    /**
     * Catch the back channel packets for listeners as well
     */
    synchronized protected boolean rx(JRollFluid rolFluid) {

        // this is backchannel packets - OR Session TERM from router.
        if (rolFluid.isBackChannel()) {

            // A back-channel TERM ends the session instead of going to the clients.
            if (rolFluid.getRollHdrPktType() == JRCTypes.SP_TERM) { // TERM
                onRxTerm(rolFluid);
            } else { // all other backchannel, forward across
                boolean bSomeoneReceivedPacket = false;

                synchronized (m_backChannelClients) {
                    Iterator<BackChannelCallback> i = m_backChannelClients.iterator();
                    while (i.hasNext()) {
                        BackChannelCallback callback = i.next();
                        // The non-short-circuit |= calls every registered client even after one
                        // has handled the packet.
                        bSomeoneReceivedPacket |= callback.BCPacketHandler(rolFluid);
                    }
                }
                // The router gets an ACK only when at least one client handled the packet;
                // otherwise false is returned and nothing is sent.
                if (bSomeoneReceivedPacket) {
                    // send an ACK back to the router.
                    JRollFluid BCnACK = new JRollFluid(rolFluid, JRCTypes.SP_ACK);
                    txDirect(BCnACK);
                } else {
                    return false; // we're NOT going to send an ACK back
                }
            }
        } else { // not backchannel

            if (rolFluid.getRollHdrPktType() == JRCTypes.SP_TERM) {
                logger.warn("Front channel TERM received: " + rolFluid);
                onRxTerm(rolFluid);
            } else if (rolFluid.getRollHdrPktType() == JRCTypes.SP_INVSESS) {
                // Type 23, logged as an invalid session, disconnects with reason 2 and still
                // passes the packet to super.rx.
                String sCtrlPktType = JRCTypes.PACKET_NAMES[sentPacket.getRollHdrPktType()];
                logger.warn("Invalid Session received (for " + sCtrlPktType + "): " + rolFluid);
                disconnect(JRPDLL.ERRORCODEINVSESS, "");
                return super.rx(rolFluid);
            } else if (getDest().equalsIgnoreIndex(rolFluid.getSrc())) {
                // Other front-channel packets are accepted only from this session's destination,
                // compared without the index.
                return super.rx(rolFluid);
            } else {
                logger.warn("Packet with correct session index but different address received: " + rolFluid);
                return false;
            }
        }
        return true;
    }

    private void onRxTerm(JRollFluid packet) {

        JRCBase term = packet.getRCPacket();
        // Reason 6 and the TERM's text go to the hangup callbacks before the ACK is sent.
        disconnect(JRPDLL.ERRORCODETERM, term.getStringField(1).getString());

        // acknowledge the TERM by reflecting the packet
        JRollFluid ackPacket = new JRollFluid(packet, JRCTypes.SP_ACK);
        txDirect(ackPacket);
        super.rx(packet);
    }

    /**
     * Marks the session as disconnected, stops keep-alives, removes the connection from the DLL and notifies the
     * session callbacks of the hangup.
     */
    protected void disconnect(int iReason, String sErr) {

        // Reasons passed here: 6 for a TERM, 2 for type 23, and the reply code on keep-alive
        // failure.
        logger.info("Disconnecting session " + getHexSrcIndex());
        m_bConnected = false;
        if (m_bKeepAlivesOn) {
            keepAliveTask.cancel();
            m_bKeepAlivesOn = false;
        }
        dll.removeConnection(this);
        ArrayList<SessionManagementCallbacks> clients;
        synchronized (this) {
            clients = new ArrayList<SessionManagementCallbacks>(m_SessionCallbacks);
        }
        for (SessionManagementCallbacks client : clients) {
            client.onBCSessionHangup(iReason, sErr);
        }
    }

    /**
     * Stops keep-alives and, if connected, sends a TERM without waiting for a reply.
     */
    protected void setTerminate() {

        if (logger.isDebugEnabled())
            logger.debug("setTerminate for session " + getHexSrcIndex());

        if (m_bKeepAlivesOn) {
            keepAliveTask.cancel();
            m_bKeepAlivesOn = false;
        }

        // Only a connected session sends a TERM, and the flag is then cleared, so repeated calls
        // send it once.
        if (m_bConnected) {

            // dll.tx does not wait for a reply, unlike blockingTerminate.
            dll.tx(createPacket(JRCTypes.SP_TERM));
            m_bConnected = false;
        }
    }

    /**
     * blockingTerminate()
     * <p/>
     * Tell the router to end this connection and return only when the TERM has been answered, then remove the
     * connection and wake up anyone waiting for the termination to finish.
     */
    protected void blockingTerminate() {
        if (logger.isDebugEnabled())
            logger.debug("blocking Terminate for session " + getHexSrcIndex());

        if (m_bKeepAlivesOn) {
            keepAliveTask.cancel();
            m_bKeepAlivesOn = false;
        }

        if (m_bConnected) {
            // Cleared before sending so a second call while this one waits does nothing.
            m_bConnected = false;
            // Makes getConnectedSession wait for this terminate instead of sharing the closing
            // session.
            m_bTerminating = true;
            try {
                this.sendBlocking(createPacket(JRCTypes.SP_TERM), 0);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it.
                Thread.currentThread().interrupt();
            } finally {
                logger.debug("blocking Terminate completed on session " + getHexSrcIndex());
                // In finally so the connection is removed and waiters are woken even if the send
                // is interrupted.
                dll.removeConnection(this);
                m_bTerminating = false;
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
    }

}
