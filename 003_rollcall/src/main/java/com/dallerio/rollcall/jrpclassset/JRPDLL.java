package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrcconcepts.JComPortClient;
import com.dallerio.rollcall.jrcconcepts.JIpshClient;
import com.dallerio.rollcall.jrcconcepts.JSrcIndexAllocator;
import com.dallerio.rollcall.jrcconcepts.LinkCallbacks;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * The main interface for building RollCall applications in Java. This class provides the singleton for opening, closing and maintaining
 * connections to a RouteCommander-compatible IPSH or serial port. Once a JRPDLL connection has been established, users can then use any of the higher
 * level sessions to communicate with network devices (i.e. Stubs or Servers).
 * <p>
 * This class cannot be instantiated directly, as the static method getRPDLL() should always be used to get a reference to the singleton.
 */
public class JRPDLL implements LinkCallbacks {

  static Logger logger = Logger.getLogger(JRPDLL.class);
  static Logger userlogger = Logger.getLogger("UserLogger");

  /**
   * A enum describing what class of packet an INV_SESS reply should be sent
   * for.
   */
  enum InvsessAction {
    NEVER,  // Should never be sent for this type of packet
    ALWAYS, // Should be sent for all packets of this type
    BC_ONLY // Should be sent only for back-channel packets of this type
  }

  /**
   * Table defining what class of packet an INV_SESS reply should be sent for.
   * <p> s_InvsessTable[packetType] will return an InvsessAction.
   */
  private static final InvsessAction[] s_InvsessTable = {
    InvsessAction.NEVER, InvsessAction.NEVER, InvsessAction.NEVER,
    InvsessAction.NEVER, InvsessAction.ALWAYS, InvsessAction.BC_ONLY, InvsessAction.ALWAYS,
    InvsessAction.BC_ONLY, InvsessAction.ALWAYS, InvsessAction.BC_ONLY, InvsessAction.ALWAYS,
    InvsessAction.ALWAYS, InvsessAction.BC_ONLY, InvsessAction.ALWAYS, InvsessAction.NEVER, InvsessAction.NEVER,
    InvsessAction.ALWAYS, InvsessAction.BC_ONLY, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.BC_ONLY, InvsessAction.ALWAYS, InvsessAction.NEVER, InvsessAction.NEVER, InvsessAction.ALWAYS,
    InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.ALWAYS, InvsessAction.BC_ONLY, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.NEVER, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.NEVER, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.NEVER, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.NEVER,
    InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.NEVER, InvsessAction.ALWAYS,
    InvsessAction.ALWAYS, InvsessAction.NEVER, InvsessAction.ALWAYS, InvsessAction.NEVER, InvsessAction.ALWAYS,
    InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.ALWAYS, InvsessAction.BC_ONLY,
    InvsessAction.ALWAYS, InvsessAction.BC_ONLY, InvsessAction.ALWAYS, InvsessAction.ALWAYS,
    InvsessAction.BC_ONLY
  };

  private static JRPDLL m_RPDLL;
  static Timer timeOutTimer;
  static Timer keepAliveTimer;
  private JIpshClient m_Ipsh;
  private JComPortClient m_ComPortClient;
  private boolean m_bConnected = false;
  private DisconnectCallBackInterface m_DisconnectCallBackInterface;
  private int m_iBytesReceived = 0;
  private int m_iPacketsReceived = 0;
  private int m_iGlobalDefaultTimeoutTime = INITIALGLOBALDEFAULTTIMEOUTTIME;
  private int m_iGlobalTimeoutRetrys = INITIALGLOBALDEFAULTTIMEOUTRETRYS;
  private JRCVersionStr clientVersion = new JRCVersionStr();
  private int clientID;
  private String clientName = "";
  private boolean iamEnabled = false;
  private boolean wideArea = false;
  private Timer iamTimer;

  private final HashMap<Integer, JRPConnection> m_currentConnections = new HashMap<Integer, JRPConnection>();

  /// No error
  public static final byte ERRORCODEOK = 0;
  /// Explicit NAck was received
  public static final byte ERRORCODENACK = 1;
  /// Invalid session
  public static final byte ERRORCODEINVSESS = 2;
  /// Time out (expected reply was not received)
  public static final byte ERRORCODETIMEOUT = 3;
  /// Busy
  public static final byte ERRORCODEBUSY = 4;
  ///Other Error
  public static final byte ERROR_OTHER = 5;
  /// Session has terminated (Disconnected message received)
  public static final byte ERRORCODETERM = 6;
  /// Reply did not match request
  public static final byte ERROR_REPLY_MISMATCH = 7;
  /// Value from reply is out of range
  public static final byte ERROR_OUTSIDE_SPEC = 8;
  /// No connection could be made
  public static final byte ERROR_NO_CONNECTION = 9;

  /**
   * Default timeout in seconds, used until setGlobalDefaultTimeoutTime is called.
   */
  private static final int INITIALGLOBALDEFAULTTIMEOUTTIME = 3;
  /**
   * Default number of retries, used until setGlobalTimeoutRetrys is called.
   */
  private static final int INITIALGLOBALDEFAULTTIMEOUTRETRYS = 2;

  /**
   * Constructor which prevents the RPDLL from being instantiated.
   */
  private JRPDLL() {
  }

  /**
   * Get the singleton for the RPDLL interface.
   */
  public static JRPDLL getRPDLL() {
    // Created lazily on the first call. Every later call returns the same instance.
    if (m_RPDLL == null) {
      m_RPDLL = new JRPDLL();
    }
    return m_RPDLL;
  }

  /**
   * Returns the JAR version number.
   * <p>It gets the version string from the JAR manifest, which requires that the JRPDLL class be run from a jar
   * file and it must have a manifest containing Version: &lt;version string&gt; We also require that caches are not used.
   * If any error is generated the result returned will be 0.0.0.
   * @return JAR version string
   */
  public static String getVersion() {
    URL url = JRPDLL.class.getResource("JRPDLL.class");
    // A class loaded from a jar has a URL like "jar:file:/lib/x.jar!/com/.../JRPDLL.class".
    // Cutting after "!/" gives "jar:file:/lib/x.jar!/", the root of that jar.
    if (url.toString().toLowerCase().contains("jar")) {
      // JAR manifest file
      int jarsep = url.toString().indexOf("!/");
      String jarURLString = url.toString().substring(0, jarsep + 2);
      try {
        JarURLConnection urlConnection = (JarURLConnection) new URL(jarURLString).openConnection();
        // Caching is turned off so the manifest is read from the jar file itself.
        urlConnection.setUseCaches(false);
        JarFile jarFile = urlConnection.getJarFile();
        try {
          return jarFile.getManifest().getMainAttributes().getValue("Version");
        } finally {
          jarFile.close();
        }
      } catch (IllegalArgumentException ex) {
        return "0.0.0";
      } catch (IOException ex) {
        return "0.0.0";
      }
    } else {
      return "0.0.0";
    }
  }

  /**
   * Find a pre-existing access to this device.
   * @param dest The destination address of the device we need a session to
   * @param serviceNeeded The service flags that the required session must support
   * @param requiredUserLevel The minimum user level the session must support
   * @return A session, if one can be returned, or <code>null</code> if a new connection should be made
   * @throws NetworkException Thrown if an incompatible existing session was
   *         found, so a new connection cannot be made
   */
  public JRPConnectedSession getExistingConnection(
    final JAddress dest, final int serviceNeeded, final int requiredUserLevel)
    throws NetworkException {
    JRPConnectedSession retval = null;

    synchronized (m_currentConnections) {
      for (JRPConnection jrpConn : m_currentConnections.values()) {
        // If we have a matching dest, the session type is correct (not implicit)
        // and depending on the service and user level requested
        if (jrpConn.getDest().equalsIgnoreIndex(dest)
          && (jrpConn instanceof JRPConnectedSession)) {

          JRPConnectedSession conn = (JRPConnectedSession) jrpConn;
          // Match only when the existing session offers every requested service flag and at least
          // the requested user level. For example, existing flags 0x06 with request 0x02 match,
          // but request 0x03 overlaps on 0x02 without being covered, so the next branch throws. A
          // request of 0 is covered by any flags, and if the user level then falls short it shares
          // no bits and the search simply goes on.
          if ((conn.getServiceNeeded() & serviceNeeded) == serviceNeeded
            && conn.getUserLevel() >= requiredUserLevel) {
            retval = conn;
            break;
          } // if a session is requested which is not compatible with an existing
          // session, throw an error. The programmer should check these flags
          // before requesting this session to ensure a suitable session
          // can be provided.
          else if ((conn.getServiceNeeded() & serviceNeeded) != 0) {
            throw new NetworkException(dest, "Could not establish session to " +
              dest + " because of existing incompatible session", ERROR_OTHER);
          }
        }
      }
    }

    return retval;
  }

  /**
   * Add a connection to the connection list.
   * @param newConnection The connection object to add. This should be
   *        initialised so it can be matched by SrcIndex.
   */
  public void addConnection(final JRPConnection newConnection) {
    synchronized (m_currentConnections) {
      // A connection already stored under the same SrcIndex is replaced.
      m_currentConnections.put(newConnection.getSrcIndex(), newConnection);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Added connection: srcIndex=" + newConnection.getHexSrcIndex() +
        " NumConnections=" + m_currentConnections.size());
    }
  }

  /**
   * Remove a connection from the connection list, by SrcIndex.
   * @param oldConnection The connection to remove.
   */
  public void removeConnection(final JRPConnection oldConnection) {
    int srcIndex = oldConnection.getSrcIndex();
    synchronized (m_currentConnections) {
      // Removal is by SrcIndex alone, so whatever connection is stored under that index is
      // removed. The index is then returned to the allocator as a short.
      m_currentConnections.remove(srcIndex);
    }
    JSrcIndexAllocator.getInstance().releaseSrcIndex((short) srcIndex);

    if (logger.isDebugEnabled()) {
      logger.debug("Removed Connection. srcIndex=" + oldConnection.getHexSrcIndex() +
        " NumConnections=" + m_currentConnections.size());
    }
  }

  /**
   * Connect to a RouteCommander-compatible IPSH or Serial Port.
   * @param ipAddress The IP address of the IPSH or Serial Port to connect to.
   * @param port The port number of the IPSH or Serial Port to connect to.
   * @throws NetworkException If an error occurs (e.g., already connected).
   */
  public void connectToIpsh(final String ipAddress, final int port) throws NetworkException {
    if (logger.isDebugEnabled()) {
      logger.debug("connectToIpsh.");
    }

    if (m_bConnected) {
      throw new NetworkException("RollCall is already connected");
    }
    // The connected flag is set only after the client is built, so a constructor failure leaves
    // the object still unconnected.
    m_Ipsh = new JIpshClient(ipAddress, port, this);
    // The timers are static and recreated on every connect. disconnect() cancels them.
    timeOutTimer = new Timer("RollCall Time-outs");
    keepAliveTimer = new Timer("RollCall KeepAlives");
    m_bConnected = true;
  }

  /**
   * Enable or disable the sending I Am packets to the broadcast address.
   * @param enable true to start sending I Am packets, false to stop.
   */
  public void setIamEnabled(boolean enable) {
    // do nothing if no change
    if (iamEnabled == enable) {
      return;
    }

    // Only the enable path creates a timer, so a disabled state with a non-null timer means a
    // cancelled one. Each enable starts a fresh Timer thread.
    if (iamEnabled == true && iamTimer != null) {
      iamTimer.cancel();
      iamTimer.purge();
    } else {
      iamTimer = new Timer("JRPDLL Iam Timer");
      // sending I Am packet every 15 seconds
      iamTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          sendSingleIam();
        }
      }, 1000, 15000);
    }

    iamEnabled = enable;
  }

  /**
   * Send a single I Am packet.
   */
  public void sendSingleIam() {
    // Sending while disconnected does nothing, so the I Am timer may keep running across a
    // disconnect without transmitting.
    if (!m_bConnected) {
      return;
    }
    JRollFluid fluid = new JRollFluid(JAddress.BROADCAST_ADDR, JAddress.BROADCAST_ADDR, JRCTypes.SP_IAM);
    JRCDevInfoStr devInfoStr = (JRCDevInfoStr) fluid.getRCPacket().getField(0);

    devInfoStr.getStatusStr().setStatus(JRCTypes.SS_PRESENT);

    JRCIdStr idStr = devInfoStr.getIdStr();
    idStr.setVersion(clientVersion);
    idStr.setUserName(clientName);


    if (wideArea == true) {
      // header flag for wide area use
      fluid.setRollHdrPktFlags(JRCTypes.PF_WIDEAREA);
    }
    tx(fluid);
  }

  /**
   * Transmit a jrollFluid over the current IPSH or serial port link.
   * @param jrollFluid the RollCall frame to transmit.
   * @return true if transmitted successfully.
   */
  public synchronized boolean tx(final JRollFluid jrollFluid) {
    if (m_bConnected == false) {
      return false;
    }

    // Source indexes 0xFF and 0x00 are never session indexes, so these packets go out without a
    // registered connection. Any other index must belong to a connection still in the map,
    // otherwise the frame is dropped and false is returned.
    if (!(jrollFluid.getSrcIndex() == JSrcIndexAllocator.UNKNOWN_SESS || jrollFluid.getSrcIndex() == JSrcIndexAllocator.BLIND_SESS)) {
      if (!m_currentConnections.containsKey(jrollFluid.getSrcIndex())) {
        return false;
      }
    }
    try {
      if (m_ComPortClient != null) {
        m_ComPortClient.txRollCall(jrollFluid);
      } else {
        m_Ipsh.tx(jrollFluid);
      }

      // The log string is built only if at least one logger will use it.
      if (userlogger.isInfoEnabled() || logger.isInfoEnabled()) {
        String txStr = "Tx: " + jrollFluid;

        if (userlogger.isInfoEnabled()) {
          userlogger.info(txStr);
        }
        if (logger.isInfoEnabled()) {
          logger.info(txStr);
        }
      }
    } catch (IOException ex) {
      logger.error("IO Exception transmitting packet " + ex);
      // A failed write is treated as a broken link. All connections are dropped and the clients
      // are nulled before false is returned, so later tx calls return false until a new connect.
      cbDisconnected();
      return false;
    }

    return true;
  }

  /**
   * Handle a received packet, switching on the destination address.
   * @param jrollFluid The newly received Rollcall packet.
   * @throws java.lang.InterruptedException Thrown if communication fails mid reply.
   **/
  private void processReceivedPacket(final JRollFluid jrollFluid) throws InterruptedException {

    if (userlogger.isInfoEnabled() || logger.isInfoEnabled()) {
      String rxStr = "Rx: " + jrollFluid;

      if (userlogger.isInfoEnabled()) {
        userlogger.info(rxStr);
      }
      if (logger.isInfoEnabled()) {
        logger.info(rxStr);
      }
    }


    synchronized (this) {
      m_iBytesReceived += jrollFluid.getLength();
      m_iPacketsReceived++;
    }
    // Both received counters are updated before any packet-type handling, so GETID and rejected
    // packets are counted too.
    int pktType = jrollFluid.getRollHdrPktType();

    // Reply to a get-ID request with this client's version and name
    if (pktType == JRCTypes.SP_GETID) {
      logger.info("SP_GETID received");
      /// send a reply
      JRollFluid JRollFluidID = new JRollFluid(jrollFluid, JRCTypes.SP_RETID);
      JRCIdStr idStrTemp = (JRCIdStr) JRollFluidID.getRCPacket().getField(0);
      idStrTemp.setVersion(clientVersion);
      idStrTemp.setUserName(clientName);
      tx(JRollFluidID);
      return;
    } // Invalid packet type - reply with INVCMD
    else if (pktType >= s_InvsessTable.length) {
      logger.warn("Received an invalid packet type, replying with INVCMD");
      /// send error code
      JRollFluid replyFluid = new JRollFluid(jrollFluid, JRCTypes.SP_INVCMD);
      tx(replyFluid);
      return;
    }

    JRPConnection handlingSession = null;

    // Default behaviour in matching receiving session is by SrcIndex.
    synchronized (m_currentConnections) {
      JRPConnection dest = m_currentConnections.get(jrollFluid.getDestIndex());
      if (dest != null) {
        // Implicit sessions accept packets from any source address
        if (dest instanceof JRPImplicitSession ||
          dest.getDest().equalsIgnoreIndex(jrollFluid.getSrc())) {
          handlingSession = dest;
        } else {
          logger.warn("Rogue packet received for session " +
            Integer.toHexString(jrollFluid.getDestIndex()) +
            ", but with wrong source address");
        }
      } else {
        /// If packet has no session, is a back-channel packet and has the dest index set to default
        ///     then we should accept if JAddress equals a session's destination
        if (jrollFluid.isBackChannel() && jrollFluid.getDestIndex() == JSrcIndexAllocator.UNKNOWN_SESS) {
          for (JRPConnection currentSession : m_currentConnections.values()) {
            if (currentSession.getDest().equals(jrollFluid.getSrc())) {
              logger.warn("Non-standard behaviour - packet sent on unknown session, but found match by address: " +
                jrollFluid);
              handlingSession = currentSession;
              break;
            }
          }
        }
      }
    }

    boolean bHandled = false;

    // If we can match an active session
    if (handlingSession != null) {
      bHandled = handlingSession.rx(jrollFluid);

      if (bHandled && logger.isDebugEnabled()) {
        logger.debug("Packet handled by: " + handlingSession);
      }
    } // If handling session not found
    else if (m_bConnected == true) {
      logger.warn("No matching session for Packet, discarded: " + jrollFluid);
    }

    // If packet is not handled by a session and is addressed to a specific
    // session, then we might have to send an INV_SESS to the sender
    if (!bHandled &&
      m_bConnected &&
      jrollFluid.getDestIndex() != JSrcIndexAllocator.UNKNOWN_SESS &&
      jrollFluid.getDestIndex() != JSrcIndexAllocator.BLIND_SESS) {
      // AND we should send an INV_SESS for this kind of packet
      InvsessAction invsessAction = s_InvsessTable[pktType];

      if (invsessAction == InvsessAction.ALWAYS ||
        (invsessAction == InvsessAction.BC_ONLY &&
        jrollFluid.isBackChannel() == true)) {
        // Then assemble and send invsess packet
        logger.warn("Sending INV_SESS in response to Packet: " + jrollFluid);

        // The INV_SESS reply is type 23, built from the received packet.
        JRollFluid invSess = new JRollFluid(jrollFluid,
          JRCTypes.SP_INVSESS);
        tx(invSess);
      }
    }
    return;
  }

  /**
   * Register a class that contains a method that must be called if the connection is broken.
   * @param disconnectCallBackInterface the call back interface.
   */
  public void registerDisconnectCallBackInterface(DisconnectCallBackInterface disconnectCallBackInterface) {
    this.m_DisconnectCallBackInterface = disconnectCallBackInterface;
  }

  /**
   * Deregister the class that contains a method that must be called if the connection is broken.
   */
  public void deregisterDisconnectCallBackClass() {
    m_DisconnectCallBackInterface = null;
  }

  /**
   * Connect to a RouteCommander-compatible serial port.
   * @param comPort The COM port of the Serial Port to connect to.
   * @param baudRate The baud rate of the Serial Port to connect to.
   * @throws NetworkException If an error occurs (e.g., already connected).
   */
  public void connectToComPort(final String comPort, final int baudRate) throws NetworkException {
    if (logger.isDebugEnabled()) {
      logger.debug("connectToComPort.");
    }


    if (m_bConnected) {
      throw new NetworkException("RollCall is already connected");
    }
    m_ComPortClient = new JComPortClient(comPort, baudRate, this);
    timeOutTimer = new Timer("RollCall Time-outs");
    keepAliveTimer = new Timer("RollCall KeepAlives");
    m_bConnected = true;
  }

  /**
   * Disconnect from a IPSH or serial port. All sessions are terminated and removed.
   */
  public synchronized void disconnect() {
    // Each session is released, and connected sessions are marked terminated, before the map is
    // cleared. This all happens under the map lock so no receive can match a session midway.
    synchronized (m_currentConnections) {
      for (JRPConnection session : m_currentConnections.values()) {
        logger.trace("Clearing session " + session.getHexSrcIndex());
        session.release();
        if (session instanceof JRPConnectedSession) {
          ((JRPConnectedSession) session).setTerminate();
        }
      }
      m_bConnected = false;
      logger.debug("Clearing all sessions on disconnect");
      m_currentConnections.clear();
    }
    // Source indexes are freed only after every session is gone, so none can be handed out again
    // while an old session still holds it.
    JSrcIndexAllocator.getInstance().releaseAll();

    // The serial client wins if both are set, matching the order used in tx.
    if (m_ComPortClient != null) {
      m_ComPortClient.disconnect();
      m_ComPortClient = null;
    } else if (m_Ipsh != null) {
      m_Ipsh.disconnect();
      m_Ipsh = null;
    }

    // The timers are only created by a connect call, so this must follow a successful
    // connectToIpsh or connectToComPort.
    timeOutTimer.cancel();
    keepAliveTimer.cancel();
  }

  /**
   * Get the number of bytes received this session. This is set to 0 after this method is called.
   * @return The number of bytes received this session.
   */
  public synchronized int getBytesReceived() {
    // Read-and-reset: each call returns the bytes received since the previous call.
    int retval = m_iBytesReceived;
    m_iBytesReceived = 0;
    return retval;
  }

  /**
   * Get the number of packets received this session. This is set to 0 after this method is called.
   * @return The number of packets received this session.
   */
  public synchronized int getPacketsReceived() {
    // Read-and-reset: each call returns the packets received since the previous call.
    int retval = m_iPacketsReceived;
    m_iPacketsReceived = 0;
    return retval;
  }

  /**
   * Set the global timeout time.
   * @param iTime the time out time in seconds.
   */
  public void setGlobalDefaultTimeoutTime(int iTime) {
    this.m_iGlobalDefaultTimeoutTime = iTime;
  }

  /**
   * Get the global timeout time.
   * @return the time out time in seconds.
   */
  public int getGlobalDefaultTimeoutTime() {
    return m_iGlobalDefaultTimeoutTime;
  }

  /**
   * Set the global number of times to retry on timeout.
   * @param iTries the number of tries.
   */
  public void setGlobalTimeoutRetrys(int iTries) {
    this.m_iGlobalTimeoutRetrys = iTries;
  }

  /**
   * Get the global number of times to retry on timeout.
   * @return the number of tries.
   */
  public int getGlobalTimeoutRetrys() {
    return m_iGlobalTimeoutRetrys;
  }

  /**
   * @return the JRCVersionStr for this client.
   */
  public JRCVersionStr getClientVersion() {
    return clientVersion;
  }

  /**
   * @param clientVersion the JRCVersionStr for this client.
   */
  public void setClientVersion(JRCVersionStr clientVersion) {
    this.clientVersion = clientVersion;
  }

  /**
   * @return the client ID number.
   */
  public int getClientID() {
    return clientID;
  }

  /**
   * @param clientID the client ID number.
   */
  public void setClientID(int clientID) {
    this.clientID = clientID;
  }

  /**
   * @return the client Name text string.
   */
  public String getClientName() {
    return clientName;
  }

  /**
   * @param clientName the client Name text string.
   */
  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  /**
   * @return Are we set for widearea use?
   */
  public boolean getWideArea() {
    return wideArea;
  }

  /**
   * Sets wideArea to the specified value.
   * @param wideArea true if the RollFluid is required for Wide Area use, false for grouped networked use.
   */
  public void setWideArea(boolean wideArea) {
    this.wideArea = wideArea;
  }
  /**
   * Callback from the link client to handle new packet.
   * @param JRollFluidRx The newly received Rollcall packet.
   **/
  @Override
  public void cbReceive(JRollFluid JRollFluidRx) {
    if (logger.isDebugEnabled()) {
      logger.debug("Rx: " + JRollFluidRx);
    }

    try {
      processReceivedPacket(JRollFluidRx);
    } catch (InterruptedException ex) {
    }
  }

  /**
   * This call back from the link client is the easiest way to detect when the connection has been broken.
   */
  @Override
  public void cbDisconnected() {
    logger.warn("cbIPDisconnected.");
    m_bConnected = false;
    // When ever the connection is broken release any sessions. They are released outside the map
    // lock, since setTerminate goes through tx, which takes this object's lock.
    ArrayList<JRPConnection> sessions;
    synchronized (m_currentConnections) {
      sessions = new ArrayList<JRPConnection>(m_currentConnections.values());
      m_currentConnections.clear();
    }
    for (JRPConnection session : sessions) {
      session.release();
      if (session instanceof JRPConnectedSession) {
        ((JRPConnectedSession) session).setTerminate();
      }
    }
    JSrcIndexAllocator.getInstance().releaseAll();
    if (timeOutTimer != null) {
      timeOutTimer.cancel();
    }
    if (keepAliveTimer != null) {
      keepAliveTimer.cancel();
    }

    // The listener runs after the map and source indexes are cleared, so it sees no live sessions,
    // but before the link clients are nulled.
    if (m_DisconnectCallBackInterface != null) {
      m_DisconnectCallBackInterface.disconnectEvent();
    }
    m_Ipsh = null;
    m_ComPortClient = null;
  }
}
