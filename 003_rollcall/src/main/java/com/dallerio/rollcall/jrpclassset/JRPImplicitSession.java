package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrcconcepts.JSrcIndexAllocator;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

public class JRPImplicitSession extends JRPConnection {

	protected JRPImplicitSession( JAddress dest) {
		super( dest );
	}

	public static JRPImplicitSession getImplicitSession( JAddress dest ){
		// Index 255 is set on the caller's own JAddress object, so the caller's address changes as
		// well.
		dest.setIndex( JSrcIndexAllocator.UNKNOWN_SESS );
		JRPImplicitSession session = new JRPImplicitSession( dest );
		JRPDLL.getRPDLL().addConnection( session );
		return session;
	}

	public static JRPImplicitSession getBlindSession( JAddress dest ){
		// Blind sessions use index 0 instead of 255, and this is also set on the caller's address.
		dest.setIndex( JSrcIndexAllocator.BLIND_SESS );
		JRPImplicitSession session = new JRPImplicitSession( dest );
		JRPDLL.getRPDLL().addConnection( session );
		return session;
	}

	/**
	 * Sends a clear session request to this dest for servicesToClear.
	 * @param dest
	 * @param servicesToClear
	 * @param sessionsToFree
	 * @return boolean to confirm operation status.
	 * @throws InterruptedException
	 */
	public static boolean sendClearSession( JAddress dest, int servicesToClear, int sessionsToFree ) throws InterruptedException {
		JRPImplicitSession session = getImplicitSession( dest );
		return session.sendClearSessionUnconnected( sessionsToFree, servicesToClear );
	}

	/**
	 * Blocking call to discover which device we are currently connected to.
	 *
	 * @return the JRCDevInfoStr of the responding device
	 * @throws NetworkException if no valid reply is received
	 * @throws InterruptedException
	 */
	public static JRCDevInfoStr getUnitConnectedTo() throws NetworkException, InterruptedException {
		logger.debug("Call getUnitConnectedTo: ");
		JRPImplicitSession session = getImplicitSession( new JAddress() );
		session.setTimeoutTime( 5000 );
		BlockingReply reply;
		try {
			reply = session.sendBlocking( session.createPacket( JRCTypes.SP_GETDEVINFO ), 0 );
		} finally {
			session.setImplicitTerminate();
		}
		if( reply.iReplyCode != 0 || reply.reply.getRollHdrPktType() != JRCTypes.SP_RETDEVINFO ){
			throw new NetworkException( session.getDest(), "Failed to locate Map server", reply.iReplyCode);
		}
		return (JRCDevInfoStr) reply.reply.getRCPacket().getField( 0 );
	}

	public static JRCIdStr getIdStr( JAddress dest ) throws NetworkException, InterruptedException {
		// The global default timeout is multiplied by 1000, so a value of 3 becomes 3000 ms.
		return getIdStr( dest, JRPDLL.getRPDLL().getGlobalDefaultTimeoutTime() * 1000, JRPDLL.getRPDLL().getGlobalTimeoutRetrys() );
	}

	/**
	 * Performs a blocking call to fetch the JRCIdStr of the addressed device.
	 *
	 * @param dest
	 * @param intTimeoutMsec
	 * @param intRetries
	 * @return the JRCIdStr from the addressed device.
	 * @throws NetworkException
	 * @throws InterruptedException
	 */
	public static JRCIdStr getIdStr( JAddress dest, int intTimeoutMsec, int intRetries ) throws NetworkException, InterruptedException {
		logger.debug("getIdStr: address=" + dest);
		JRPImplicitSession session = getImplicitSession( dest );
		session.setTimeoutTime( intTimeoutMsec );
		session.setTimeoutRetries( intRetries );
		BlockingReply reply;
		try {
			reply = session.sendBlocking( session.createPacket( JRCTypes.SP_GETID ) );
		} finally {
			// The session is removed from the DLL as soon as the reply arrives, before the reply is
			// checked.
			session.setImplicitTerminate();
		}
		if( reply.iReplyCode != 0 || reply.reply.getRollHdrPktType() != JRCTypes.SP_RETID ){
			throw new NetworkException( dest, "Get ID Structure", reply.iReplyCode);
		}
		return (JRCIdStr) reply.reply.getRCPacket().getField( 0 );
	}

	public void setImplicitTerminate(){
		if( logger.isDebugEnabled() ) logger.debug("setImplicitTerminate for session 0x" + getHexSrcIndex());
		dll.removeConnection( this );
	}

	/**
	 * Ignores back-channel packets; otherwise sets the dest index to the sender's before passing the packet on.
	 */
	@Override
	protected synchronized boolean rx( JRollFluid thePacket ){
    	if( thePacket.isBackChannel() ) {
    		return false;
    	}
    	// Later sends go to the index of the session that answered, not to the 255 or 0 used to
    	// reach it.
    	setDestIndex( thePacket.getSrcIndex() );
		return super.rx( thePacket );
	}
}
