/*
 * Fetches device listings from a peer over a session and passes each device to
 * MapCallbacks.onDevInfo. The constructor picks the listing type once, and getItems requests a
 * block header for the item count, then fetches each item by index. SP_RETDEVINFO packets that
 * arrive on the back channel go to the same callback.
 */
package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCBlockHeaderStr;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import org.apache.log4j.Logger;

public class JRPMapClient extends JRPClient implements JRPConnectedSession.BackChannelCallback {

	static Logger logger = Logger.getLogger(JRPMapClient.class);

	private MapCallbacks replyCallback;
	private short packetType;

	public interface MapCallbacks {
		public void onDevInfo(JRCDevInfoStr data);
	}

	public JRPMapClient(JRPConnection session, int flags, MapCallbacks cb) {
		super(session);
		replyCallback = cb;

		// Compared by equality, so SV_PORTS combined with any other flag selects SP_GETLOCDEVMAP.
		if (flags == JRCTypes.SV_PORTS) {
			packetType = JRCTypes.SP_GETDEVLIST;
		} else {
			packetType = JRCTypes.SP_GETLOCDEVMAP;
		}
	}

	@Override
	public boolean BCPacketHandler(JRollFluid fluid) {
		// Returns true only for device-info packets, marking them handled; any other type is left
		// to other handlers.
		if (fluid.getRollHdrPktType() == JRCTypes.SP_RETDEVINFO) {
			replyCallback.onDevInfo((JRCDevInfoStr) fluid.getRCPacket().getField(0));
			return true;
		}
		return false;
	}

	/**
	 * Requests the block header for a listing of the given packet type.
	 */
	protected JRCBlockHeaderStr getFirstMapItem(short pktType) throws InterruptedException, NetworkException {
		if( logger.isDebugEnabled() ) logger.debug("getFirstMapItem");
		JRollFluid packet = session.createPacket( pktType );
		JRPConnection.BlockingReply reply = session.sendBlocking( packet );
		// Only a zero code with SP_BLOCKHEADER succeeds. SP_BUSY is logged and raised as
		// ERROR_OUTSIDE_SPEC, and anything else raises the reply's own exception.
		if((reply.iReplyCode == 0) &&
				(reply.reply.getRollHdrPktType() == JRCTypes.SP_BLOCKHEADER)) {
			return (JRCBlockHeaderStr) reply.reply.getRCPacket().getField(0);
		} else if( reply.iReplyCode == 0 &&
				reply.reply.getRollHdrPktType() == JRCTypes.SP_BUSY ){
			logger.warn("SP_BUSY response to SP_GETDEVLIST - out of spec behaviour of remote gateway: " + session.getDest());
			throw new NetworkException( session.getDest(), "Get Device Listing", JRPDLL.ERROR_OUTSIDE_SPEC);
		}
		throw reply.getException("Get Device Listing");
	}


	/**
	 * Retrieves all items from the peer and passes each one to the callback.
	 */
	public void getItems() throws InterruptedException, NetworkException {

		JRCBlockHeaderStr bhStr = getFirstMapItem(packetType);
		int intItemCount = bhStr.getCount();

		// A count of 0 makes no requests and no callbacks; the second number field names the
		// listing being walked.
		for( int i = 0; i < intItemCount; i++ ){
			JRollFluid packet = session.createPacket( JRCTypes.SP_GETNEXTPKT );
			JRCBase rcPacket = packet.getRCPacket();
			rcPacket.getNumberField( 0 ).setValue( i );
			rcPacket.getNumberField( 1 ).setValue( packetType );
			JRPConnection.BlockingReply reply = session.sendBlocking( packet );
			if( reply.iReplyCode != 0
					|| reply.reply.getRollHdrPktType() != JRCTypes.SP_RETDEVINFO) {
				throw reply.getException("List Devices");
			}
			replyCallback.onDevInfo((JRCDevInfoStr)reply.reply.getRCPacket().getField(0));
		}
	}


}
