/*
 * Runs one request at a time over a link to a remote address: a packet goes out through the shared
 * JRPDLL, a timer resends it while no answer comes, and the matching reply is passed to a JRCReply
 * callback. txNonBlocking stores the packet in sentPacket and schedules a TimeOutTask or
 * KeepaliveTimeOutTask on JRPDLL.timeOutTimer. Later, rx or a timer task clears sentPacket, calls
 * the callback and wakes any sender waiting for the slot. sentPacket, replyCallback, numRetries
 * and timeoutCount are shared by caller, receive and timer threads, and txNonBlocking, rx and both
 * timer tasks hold this object's monitor while using them. sendBlocking and the wait helpers make
 * a synchronous call by parking on a BlockingReply until its callback fires, then checking the
 * reply's packet type.
 */
package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrcconcepts.JSrcIndexAllocator;
import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCBlockHeaderStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStr;
import com.dallerio.rollcall.jrollfluid.JRCLongStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuSizeStr;
import com.dallerio.rollcall.jrollfluid.JRCMenuStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCUShortStr;
import com.dallerio.rollcall.jrollfluid.JRCValueStr;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class JRPConnection
{
	static Logger logger = Logger.getLogger(JRPConnection.class);

	/**
	 * Gets the outcome of one request: 0, or the NACK, INVSESS or TERM code, with the reply when a
	 * packet answered; ERROR_NO_CONNECTION or ERRORCODETIMEOUT with a null reply when the send
	 * failed, the link was released or the retries ran out.
	 */
	public interface JRCReply
	{
		void replyCallback(int iReplyCode, JRollFluid pIssued, JRollFluid pReply);
	}

	/**
	 * Turns the callback into a value a thread can wait for; iReplyCode stays -1 until the first
	 * callback, and sendBlocking waits on this object until it changes.
	 */
	class BlockingReply implements JRCReply
	{
		int iReplyCode = -1;
		JRollFluid reply;

		public synchronized void replyCallback(int iReplyCode, JRollFluid pIssued, JRollFluid reply)
		{
			// Only the first answer counts, so a late one from release cannot change what the
			// waiter reads.
			if (this.iReplyCode >= 0)
			{
				return;
			}
			this.iReplyCode = iReplyCode;
			this.reply = reply;
			notifyAll();
		}

		/**
		 * Call only after the wait has ended; the exception carries this connection's destination,
		 * the caller's explanation and the stored code.
		 */
		public NetworkException getException(String explanation)
		{
			// A successful reply of the wrong packet type is still an error
			if (iReplyCode == 0)
			{
				iReplyCode = JRPDLL.ERROR_REPLY_MISMATCH;
			}

			return new NetworkException(getDest(), explanation, iReplyCode);
		}
	}

	/**
	 * Shared transport; every send, resend and removal on disconnect goes through it.
	 */
	protected JRPDLL dll = JRPDLL.getRPDLL();
	/**
	 * The request awaiting an answer, or null when the slot is free; a connection has at most one,
	 * and clearing it is what lets a waiting txNonBlocking go on.
	 */
	protected JRollFluid sentPacket;
	/**
	 * Start index from the last SP_GETFUNC sent; rx adds the count in each SP_GETNEXTPKT to it to
	 * know which SP_RETFUNC index to expect.
	 */
	private int lastPartialRequested = 0;
	private boolean m_bLongStrings = false;

	private JRCReply replyCallback;
	/**
	 * Resends left for the current request, reloaded on every txNonBlocking and counted down by
	 * the timer tasks.
	 */
	private int numRetries;
	private int m_iTimeoutRetries;
	/**
	 * Milliseconds; the global default is in seconds, so a default of 5 becomes 5000 here.
	 */
	private int m_iTimeoutTime;
	private int m_iKeepaliveTimeoutTime;
	private boolean m_bAutoDisconnect;
	/**
	 * Timer expiries since any packet last arrived; only rx resets it, so expiries on consecutive
	 * requests add up.
	 */
	private int timeoutCount;
	private JAddress m_Src = new JAddress();
	protected JAddress m_Dest;
	/**
	 * Each reschedule replaces this, so rx cancels only the latest task.
	 */
	private TimerTask timeOutTask;

	/**
	 * Holds a new JAddress built from Dest, which setDestIndex later changes, and takes a fresh
	 * source index from the allocator for every connection.
	 */
	protected JRPConnection( JAddress Dest )
	{
		m_Dest = new JAddress( Dest );
		m_iTimeoutTime = 1000 * dll.getGlobalDefaultTimeoutTime();
		m_iTimeoutRetries = dll.getGlobalTimeoutRetrys();
		m_iKeepaliveTimeoutTime = 1000 * dll.getGlobalDefaultTimeoutTime();
		m_bAutoDisconnect = true;

		m_Src.setIndex(JSrcIndexAllocator.getInstance().getNextSrcIndex());
	}

	public BlockingReply sendBlocking(JRollFluid pIssue) throws InterruptedException
	{
		return sendBlocking(pIssue, m_iTimeoutRetries);
	}

	/**
	 * If txNonBlocking fails it has already called the callback with ERROR_NO_CONNECTION, so the
	 * wait is skipped. Otherwise the thread sleeps in 5 s slices and rechecks iReplyCode each
	 * time, so a wake-up without an answer just loops back. The caller reads the code and, when it
	 * is 0, the reply.
	 */
	public BlockingReply sendBlocking(JRollFluid pIssue, int iTimeoutRetries) throws InterruptedException
	{
		BlockingReply v = new BlockingReply();

		if (txNonBlocking(pIssue, iTimeoutRetries, v))
		{
			synchronized (v)
			{
				while (v.iReplyCode < 0)
				{
					v.wait(5000);
				}
			}
		}

		return v;
	}

	/**
	 * The code is checked first, so reply, which is null after a time-out or lost connection, is
	 * read only when a packet answered.
	 */
	protected void sendWaitForAck(JRollFluid pIssue, String explanation) throws InterruptedException, NetworkException
	{
		BlockingReply v = sendBlocking(pIssue);
		if (v.iReplyCode != 0 || v.reply.getRollHdrPktType() != JRCTypes.SP_ACK)
		{
			throw v.getException(explanation);
		}
	}

	/**
	 * Field 0 of an SP_BLOCKHEADER reply is cast to JRCBlockHeaderStr; any other code or type
	 * throws.
	 */
	protected JRCBlockHeaderStr waitForBlockHeader(JRollFluid pIssue, String explanation) throws InterruptedException, NetworkException
	{
		BlockingReply v = sendBlocking(pIssue);
		if (v.iReplyCode != 0 || v.reply.getRollHdrPktType() != JRCTypes.SP_BLOCKHEADER)
		{
			throw v.getException(explanation);
		}
		return (JRCBlockHeaderStr) v.reply.getRCPacket().getField(0);
	}

	protected JRCMenuSizeStr waitForMenuCount(JRollFluid pIssue, String explanation) throws InterruptedException, NetworkException
	{
		BlockingReply v = sendBlocking(pIssue);
		if (v.iReplyCode != 0 || v.reply.getRollHdrPktType() != JRCTypes.SP_RETMENUCOUNT)
		{
			throw v.getException(explanation);
		}
		return (JRCMenuSizeStr) v.reply.getRCPacket().getField(0);
	}

	/**
	 * Gives an incoming packet to the outstanding request and returns whether it was taken.
	 * SP_WAIT only extends the wait. A packet with no request pending returns false. A reply whose
	 * index or command differs from the request also returns false and leaves sentPacket, the
	 * callback and the running timer as they are, so the request can still be answered or time
	 * out.
	 */
	protected synchronized boolean rx(JRollFluid reply)
	{
		boolean bResult = true;

		timeoutCount = 0;

		// SP_WAIT
		if (reply.getRollHdrPktType() == JRCTypes.SP_WAIT)
		{
			// Reset timeout with new value
			timeOutTask.cancel();

			// Field 0 is the extra wait in seconds: 10 gives a 10000 ms TimeOutTask, even after a
			// keepalive, and numRetries is left as it was.
			int timeout = reply.getRCPacket().getNumberField(0).getValue();

			setNewTimeout(timeout * 1000);
			logger.info("Re-scheduling time-out for extra " + timeout + "s due to SP_WAIT received");
		}

		else if (sentPacket != null)
		{
			if (replyCallback != null)
			{
				// Map the reply packet type to a reply code
				int returnCode = 0;

				int replyType = reply.getRollHdrPktType();

				if (replyType == JRCTypes.SP_NACK)
				{
					returnCode = JRPDLL.ERRORCODENACK;
				}
				else if (replyType == JRCTypes.SP_INVSESS)
				{
					returnCode = JRPDLL.ERRORCODEINVSESS;
				}
				else if (replyType == JRCTypes.SP_TERM)
				{
					returnCode = JRPDLL.ERRORCODETERM;
				}
				if (sentPacket.getRollHdrPktType() == JRCTypes.SP_GETNEXTPKT && reply.getRollHdrPktType() == JRCTypes.SP_RETFUNC)
				{
					// Make sure we got the one we asked for
					int iNumRequested = ((JRCUShortStr) sentPacket.getRCPacket().getField(0)).getValue();
					int iReceived = ((JRCFuncStr) reply.getRCPacket().getField(0)).getMenuIndex();

					// Now we know the sent out index in the last getretfunc
					// packet
					int iShouldReceive = lastPartialRequested + iNumRequested;

					// Is the received index the same as the next one to be
					// received??
					if (iShouldReceive != iReceived)
					{
						logger.warn("Unexpected SP_RETFUNC received (index=" + iReceived + ") from " + m_Dest + " for index " + iShouldReceive);
						return false;
					}
				}

				else if (sentPacket.getRollHdrPktType() == JRCTypes.SP_GETMENUCOUNT && reply.getRollHdrPktType() == JRCTypes.SP_RETMENUCOUNT)
				{
					// Make sure we got the one we asked for
					long sentIndex = ((JRCLongStr) sentPacket.getRCPacket().getField(0)).getUnsignedValue();
					long replyIndex = ((JRCMenuSizeStr) reply.getRCPacket().getField(0)).getMenuIndex();

					if (sentIndex != replyIndex)
					{
						logger.warn("Unexpected SP_RETMENUCOUNT received (index=" + replyIndex + ") from " + m_Dest + " for index " + sentIndex);
						return false;
					}

				}

				else if (sentPacket.getRollHdrPktType() == JRCTypes.SP_GETMENUITEM && reply.getRollHdrPktType() == JRCTypes.SP_RETMENUITEM)
				{
					// Make sure we got the one we asked for
					long sentIndex = ((JRCLongStr) sentPacket.getRCPacket().getField(0)).getUnsignedValue();
					long replyIndex = ((JRCMenuStr) reply.getRCPacket().getField(0)).getMenuIndex();

					if (sentIndex != replyIndex)
					{
						logger.warn("Unexpected SP_RETMENUITEM received (index=" + replyIndex + ") from " + m_Dest + " for index " + sentIndex);
						return false;
					}

				}

				else if (sentPacket.getRollHdrPktType() == JRCTypes.SP_SETPARAM && reply.getRollHdrPktType() == JRCTypes.SP_RETFSTAT)
				{
					// Make sure we got the one we asked for
					int sentIndex = ((JRCFuncStatusStr) sentPacket.getRCPacket().getField(0)).getCommand();
					int replyIndex = ((JRCFuncStatusStr) reply.getRCPacket().getField(0)).getCommand();

					if (sentIndex != replyIndex)
					{
						logger.warn("Unexpected SP_RETFSTAT received for SP_SETPARAM (command=" + replyIndex + ") from " + m_Dest
								+ " for command number " + sentIndex);
						return false;
					}

				}

				else if (sentPacket.getRollHdrPktType() == JRCTypes.SP_SETVALUE && reply.getRollHdrPktType() == JRCTypes.SP_RETVALUE)
				{
					// Make sure we got the one we asked for
					long sentIndex = ((JRCValueStr) sentPacket.getRCPacket().getField(0)).getCommand();
					long replyIndex = ((JRCValueStr) reply.getRCPacket().getField(0)).getCommand();

					if (sentIndex != replyIndex)
					{
						logger.warn("Unexpected SP_RETVALUE received for SP_SETVALUE (command=" + replyIndex + ") from " + m_Dest
								+ " for command number " + sentIndex);
						return false;
					}

				}
				else if (sentPacket.getRollHdrPktType() == JRCTypes.SP_GETFSTAT && reply.getRollHdrPktType() == JRCTypes.SP_RETFSTAT)
				{
					// Make sure we got the one we asked for
					int sentIndex = ((JRCUShortStr) sentPacket.getRCPacket().getField(0)).getValue();
					int replyIndex = ((JRCFuncStatusStr) reply.getRCPacket().getField(0)).getCommand();

					if (sentIndex != replyIndex)
					{
						logger.warn("Unexpected SP_RETFSTAT received for SP_GETFSTAT (command=" + replyIndex + ") from " + m_Dest
								+ " for command number " + sentIndex);
						return false;
					}

				}
				else if (sentPacket.getRollHdrPktType() == JRCTypes.SP_GETVALUE && reply.getRollHdrPktType() == JRCTypes.SP_RETVALUE)
				{
					// Make sure we got the one we asked for
					long sentIndex = ((JRCLongStr) sentPacket.getRCPacket().getField(0)).getValue();
					long replyIndex = ((JRCValueStr) reply.getRCPacket().getField(0)).getCommand();

					if (sentIndex != replyIndex)
					{
						logger.warn("Unexpected SP_RETVALUE received for SP_GETVALUE (command=" + replyIndex + ") from " + m_Dest
								+ " for command number " + sentIndex);
						return false;
					}

				}

				if (timeOutTask != null)
				{
					timeOutTask.cancel();
				}

				// The callback runs while the monitor is held; clearing replyCallback afterwards
				// keeps release from answering the same request again.
				replyCallback.replyCallback(returnCode, sentPacket, reply);
				replyCallback = null;
			}

			// Cleared even when no callback was set; notify wakes one thread waiting in
			// txNonBlocking for the slot.
			sentPacket = null;
			notify();

		}
		else
		{
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Addressed from this connection's source to its destination, so it follows any setDestIndex.
	 */
	protected JRollFluid createPacket(short packetType)
	{
		return new JRollFluid(getDest(), getSrc(), packetType);
	}

	/**
	 * Takes milliseconds; 0 restores the global default times 1000. It applies from the next send
	 * or resend, not to a timer already running.
	 */
	public void setTimeoutTime(int iTimeoutTime)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setTimeoutTime = " + iTimeoutTime + "ms");
		}
		if (iTimeoutTime == 0)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("setTimeoutTime. Reset to default value = " + dll.getGlobalDefaultTimeoutTime());
			}
			m_iTimeoutTime = 1000 * dll.getGlobalDefaultTimeoutTime();
		}
		else
		{
			m_iTimeoutTime = iTimeoutTime;
		}
	}

	/**
	 * Same rules as setTimeoutTime, for the timer started after an SP_KEEPALIVE.
	 */
	public void setKeepaliveTimeoutTime(int iKeepaliveTimeoutTime)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setKeepaliveTimeoutTime = " + iKeepaliveTimeoutTime + "ms");
		}
		if (iKeepaliveTimeoutTime == 0)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("setKeepaliveTimeoutTime. Reset to default value = " + dll.getGlobalDefaultTimeoutTime());
			}
			m_iKeepaliveTimeoutTime = 1000 * dll.getGlobalDefaultTimeoutTime();
		}
		else
		{
			m_iKeepaliveTimeoutTime = iKeepaliveTimeoutTime;
		}
	}

	/**
	 * -1 restores the global count; any other value, 0 included, is kept, and 0 means the first
	 * expiry ends the request.
	 */
	public void setTimeoutRetries(int iTimeoutRetries)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setTimeoutRetries = " + iTimeoutRetries);
		}
		if (iTimeoutRetries == -1)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("setTimeoutRetries. Reset to default value = " + dll.getGlobalTimeoutRetrys());
			}
			m_iTimeoutRetries = dll.getGlobalTimeoutRetrys();
		}
		else
		{
			m_iTimeoutRetries = iTimeoutRetries;
		}
	}

	public void setAutoDisconnect(boolean setAutoDisconnect)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setAutoDisconnect = " + setAutoDisconnect);
		}
		m_bAutoDisconnect = setAutoDisconnect;
	}

	public boolean getAutoDisconnect()
	{
		return m_bAutoDisconnect;
	}

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	public boolean supportsLongStrings()
	{
		return m_bLongStrings;
	}

	public void setLongStrings(boolean bLongStrings)
	{
		m_bLongStrings = bLongStrings;
	}

	/**
	 * Waits, in 5 s slices that release the monitor, until no request is pending, then makes
	 * pIssue the pending one. Returns true once sent with a timer running, or false after calling
	 * replyCallback with ERROR_NO_CONNECTION when the transport refuses it. iTimeoutRetries counts
	 * resends, so 2 allows three timer periods in all.
	 */
	public synchronized boolean txNonBlocking(JRollFluid pIssue, int iTimeoutRetries, JRCReply replyCallback) throws InterruptedException
	{
		while (sentPacket != null)
		{
			wait(5000);
		}
		sentPacket = pIssue;

		if (sentPacket.getRollHdrPktType() == JRCTypes.SP_GETFUNC)
		{
			// Stored so a later SP_GETNEXTPKT reply can be checked against this start index.
			lastPartialRequested = ((JRCUShortStr) sentPacket.getRCPacket().getField(0)).getValue();
		}
		this.replyCallback = replyCallback;
		numRetries = iTimeoutRetries;

		if (dll.tx(pIssue))
		{
			// Keepalive packets use their own time-out
			if (pIssue.getRollHdrPktType() == JRCTypes.SP_KEEPALIVE)
			{
				setNewKeepaliveTimeout(m_iKeepaliveTimeoutTime);
			}
			else
			{
				setNewTimeout(m_iTimeoutTime);
			}
		}
		else
		{
			sentPacket = null;
			// The callback runs on the caller's thread, before this method returns.
			replyCallback.replyCallback(JRPDLL.ERROR_NO_CONNECTION, pIssue, null);

			return false;
		}
		return true;
	}

	/**
	 * Fails the pending request with ERROR_NO_CONNECTION and frees the slot. The timer keeps
	 * running; its task then finds sentPacket null and returns.
	 */
	protected void release()
	{
		if (replyCallback != null)
		{
			replyCallback.replyCallback(JRPDLL.ERROR_NO_CONNECTION, sentPacket, null);
		}
		sentPacket = null;
	}

	/**
	 * java.util.Timer throws IllegalStateException once cancelled; the request is then failed with
	 * ERROR_NO_CONNECTION.
	 */
	private void setNewTimeout(int milliseconds)
	{
		timeOutTask = new TimeOutTask();
		try
		{
			JRPDLL.timeOutTimer.schedule(timeOutTask, milliseconds);
		}
		catch (IllegalStateException ex)
		{
			replyCallback.replyCallback(JRPDLL.ERROR_NO_CONNECTION, sentPacket, null);
		}
	}

	/**
	 * Same as setNewTimeout but with a KeepaliveTimeOutTask, which never disconnects the session.
	 */
	private void setNewKeepaliveTimeout(int milliseconds)
	{
		timeOutTask = new KeepaliveTimeOutTask();
		try
		{
			JRPDLL.timeOutTimer.schedule(timeOutTask, milliseconds);
		}
		catch (IllegalStateException ex)
		{
			replyCallback.replyCallback(JRPDLL.ERROR_NO_CONNECTION, sentPacket, null);
		}
	}

	/**
	 * Sends outside the request slot: no timer, no reply expected, and the send result is ignored.
	 */
	protected void txDirect(JRollFluid pIssue)
	{
		dll.tx(pIssue);
	}

	/**
	 * Resends while numRetries lasts, then reports ERRORCODETIMEOUT; it never disconnects, though
	 * its expiries still add to timeoutCount.
	 */
	class KeepaliveTimeOutTask extends TimerTask
	{
		public void run()
		{
			synchronized (JRPConnection.this)
			{
				// A reply or release that got the monitor first has already finished this request.
				if (sentPacket == null)
				{
					return; // Avoid race
				}

				timeoutCount++;

				if (numRetries > 0)
				{
					numRetries--;
					if (dll.tx(sentPacket))
					{
						setNewKeepaliveTimeout(m_iKeepaliveTimeoutTime);
						logger.warn("Resent packet on time-out: " + sentPacket);
					}
					else
					{
						logger.warn("Failed to resend packet on time-out: " + sentPacket);
						if (replyCallback != null)
						{
							replyCallback.replyCallback(JRPDLL.ERROR_NO_CONNECTION, sentPacket, null);
						}
						sentPacket = null;
						timeOutTask.cancel();
					}
				}
				else
				{
					if (replyCallback != null)
					{
						replyCallback.replyCallback(JRPDLL.ERRORCODETIMEOUT, sentPacket, null);
					}

					logger.warn("Timeout (" + m_iKeepaliveTimeoutTime + "ms): " + sentPacket);
					sentPacket = null;
					replyCallback = null;
					// Wakes one thread blocked in txNonBlocking now that the slot is free.
					JRPConnection.this.notify();
				}
			}
		}
	}

	/**
	 * Expiries with no packet received after which a JRPConnectedSession is disconnected.
	 */
	private static final int ENOUGH_TIMEOUTS = 2;

	/**
	 * Example with 1 retry: the first expiry resends and makes timeoutCount 1; the second has no
	 * retries left and reaches 2, so a JRPConnectedSession is disconnected before the callback
	 * gets ERRORCODETIMEOUT. With 0 retries the first request only times out, and a second
	 * unanswered one disconnects.
	 */
	class TimeOutTask extends TimerTask
	{
		public void run()
		{
			synchronized (JRPConnection.this)
			{
				if (sentPacket == null)
				{
					return; // Avoid race
				}

				timeoutCount++;

				if (numRetries > 0)
				{
					numRetries--;
					if (dll.tx(sentPacket))
					{
						setNewTimeout(m_iTimeoutTime);
						logger.warn("Resent packet on time-out: " + sentPacket);
					}
					else
					{
						logger.warn("Failed to resend packet on time-out: " + sentPacket);
						if (replyCallback != null)
						{
							replyCallback.replyCallback(JRPDLL.ERROR_NO_CONNECTION, sentPacket, null);
						}
						sentPacket = null;
						timeOutTask.cancel();
					}
				}
				else
				{
					if (timeoutCount >= ENOUGH_TIMEOUTS)
					{
						if (JRPConnection.this instanceof JRPConnectedSession)
						{
							logger.warn("Too many Timeouts" + ", terminating connection to " + getDest());
							JRPConnection.this.disconnect(JRPDLL.ERRORCODETIMEOUT, "Too many time-outs");
						}
					}

					if (replyCallback != null)
					{
						replyCallback.replyCallback(JRPDLL.ERRORCODETIMEOUT, sentPacket, null);
					}

					logger.warn("Timeout (" + m_iTimeoutTime + "ms): " + sentPacket);
					sentPacket = null;
					replyCallback = null;
					JRPConnection.this.notify();
				}
			}
		}
	}

	/**
	 * Here it only removes this connection from the transport; iReason and Explanation are not
	 * used.
	 */
	protected void disconnect(int iReason, String Explanation)
	{
		logger.info("Disconnecting (implicit) session " + getHexSrcIndex());
		dll.removeConnection(this);
	}

	/**
	 * Changes this connection's own destination address, which createPacket uses for later
	 * packets.
	 */
	protected void setDestIndex(int iDest)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setDestIndex = " + iDest + " for session " + getHexSrcIndex());
		}

		m_Dest.setIndex(iDest);
	}

	public JAddress getDest()
	{
		return m_Dest;
	}

	public JAddress getSrc()
	{
		return m_Src;
	}

	public int getSrcIndex()
	{
		return m_Src.getIndex();
	}

	/**
	 * Upper-case hex padded to at least three digits: 255 gives 0FF, 4096 gives 1000.
	 */
	protected String getHexSrcIndex()
	{
		return String.format("%03X", getSrcIndex());
	}

	public String toString()
	{
		return ("Session " + getHexSrcIndex() + " to " + getDest().toFullString());
	}

	/**
	 * Sends type 26 with servicesToClear in field 0 and sessionsToFree in field 1. The result is true
	 * only when a type 1 acknowledgement comes back.
	 */
	protected boolean sendClearSessionUnconnected(int sessionsToFree, int servicesToClear) throws InterruptedException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("sending ClearSession Unconnected to " + m_Dest);
		}

		JRollFluid Packet = createPacket(JRCTypes.SP_CLEARSESS);
		JRCBase Message = Packet.getRCPacket();
		Message.getNumberField(0).setValue(servicesToClear);
		Message.getNumberField(1).setValue(sessionsToFree);
		// A failed send or time-out gives a non-zero code and so false; reply is read only on code
		// 0, which rx gives only with a packet in hand.
		BlockingReply v = sendBlocking(Packet);
		if (v.iReplyCode != 0 || v.reply.getRollHdrPktType() != JRCTypes.SP_ACK)
		{
			return false;
		}

		return true;
	}
}
