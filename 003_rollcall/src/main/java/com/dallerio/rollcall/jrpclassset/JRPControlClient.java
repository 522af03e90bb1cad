/*
 * Sends set, preset and get requests for numbered commands to a remote object over the inherited
 * session, checks each blocking reply, and routes back-channel packets to a caller-supplied
 * handler. The requests come in two families: the setParam, setParamPreset and getParam methods
 * use int command numbers, SP_SETPARAM or SP_GETFSTAT packets and expect an SP_RETFSTAT reply
 * holding a JRCFuncStatusStr; the setValue, setValuePreset and getValue methods use long command
 * numbers, SP_SETVALUE or SP_GETVALUE packets and expect SP_RETVALUE with a JRCValueStr. Each
 * request builds a packet, fills field 0, blocks for the reply and passes it to a private extract
 * method that throws NetworkException unless the reply is well formed. setReportChanges and
 * setStopReportChanges only wait for an ack, and the reported changes later arrive through
 * BCPacketHandler.
 */
package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrollfluid.JRCDispStr;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;
import com.dallerio.rollcall.jrollfluid.JRCTypes;
import com.dallerio.rollcall.jrollfluid.JRCValueStr;
import com.dallerio.rollcall.jrollfluid.JRollFluid;

import org.apache.log4j.Logger;

/**
 * Client for getting and setting parameters and values on a remote JRP object,
 * passing back channel reports to a {@link ControlCallbacks} handler.
 */

public class JRPControlClient extends JRPClient implements JRPConnectedSession.BackChannelCallback
{
    /**
     * Every debug message is built only inside an isDebugEnabled guard, so the string
     * concatenation and the toFullString calls cost nothing when debug logging is off.
     */
    static Logger logger = Logger.getLogger(JRPControlClient.class);

    /**
     * Receives the three kinds of back-channel packet that BCPacketHandler recognises, each
     * already cast to the struct held in field 0 of the packet.
     */
    public interface ControlCallbacks {

        /**
         * Called for SP_RETFSTAT packets; the overload below is chosen for SP_RETVALUE packets, so
         * the argument's type tells which request family the report belongs to.
         */
        public void onBkChnParam(JRCFuncStatusStr fs);

        public void onBkChnParam(JRCValueStr fs);

        public void onBkChnDisplayData(JRCDispStr dispvalues);

    }

    /**
     * Not checked for null here; BCPacketHandler dereferences it whenever one of its three
     * recognised packet types arrives.
     */
    private ControlCallbacks replyHandler;

    public JRPControlClient(JRPConnection connection, ControlCallbacks handler)
    {
        super(connection);
        // The handler is fixed at construction and cannot be replaced afterwards.
        replyHandler = handler;
    }

    /**
     * Turns a blocking reply to an SP_SETPARAM or SP_GETFSTAT request into its JRCFuncStatusStr,
     * or throws; cmd is the command number that was sent and failmsg is used only when the reply
     * itself failed.
     */
    private JRCFuncStatusStr extractBlockingReplyRetFStat(JRPConnection.BlockingReply br,
            int cmd, String failmsg) throws NetworkException
    {

        // Because || short-circuits, the packet type is read only when the reply code is zero; a
        // non-zero code or any packet type other than SP_RETFSTAT fails here.
        if ((br.iReplyCode != 0) || (br.reply.getRollHdrPktType() != JRCTypes.SP_RETFSTAT))
        {
            // The exception is built by the reply from failmsg, for example "Set value for 5"
            // after a setParam call with cmd 5.
            throw br.getException(failmsg);
        }

        // Once the type is SP_RETFSTAT, field 0 is taken to be a JRCFuncStatusStr; any other
        // object there would raise ClassCastException rather than NetworkException.
        JRCFuncStatusStr fStat = (JRCFuncStatusStr) br.reply.getRCPacket()
                .getField(0);

        // Guards against a reply to a different request, for example setParam(5, ...) answered
        // with a status for command 7, which fails with ERROR_REPLY_MISMATCH.
        if (fStat.getCommand() != cmd)
        {

            throw new NetworkException(session.getDest(),
                    "Command number mismatch",
                    JRPDLL.ERROR_REPLY_MISMATCH);

        }
        // Even a reply for the right command is rejected as outside the spec when its mode is 0.
        if (fStat.getMode() == 0)
        {
            throw new NetworkException(session.getDest(), "Invalid Mode",
                    JRPDLL.ERROR_OUTSIDE_SPEC);
        }
        return (fStat);
    }

    /**
     * Same checks as the method above, but it expects SP_RETVALUE and a JRCValueStr, and it takes
     * cmd as a long to match the value family.
     */
    private JRCValueStr extractBlockingReplyRetValue(JRPConnection.BlockingReply br,
            long cmd, String failmsg) throws NetworkException
    {

        if ((br.iReplyCode != 0) || (br.reply.getRollHdrPktType() != JRCTypes.SP_RETVALUE))
        {
            throw br.getException(failmsg);
        }

        JRCValueStr fStat = (JRCValueStr) br.reply.getRCPacket().getField(0);

        // Compared as a long, so an int command number from the reply is widened before the test.
        if (fStat.getCommand() != cmd)
        {

            throw new NetworkException(session.getDest(),
                    "Command number mismatch",
                    JRPDLL.ERROR_REPLY_MISMATCH);

        }
        if (fStat.getMode() == 0)
        {
            throw new NetworkException(session.getDest(), "Invalid Mode",
                    JRPDLL.ERROR_OUTSIDE_SPEC);
        }
        return (fStat);
    }

    /**
     * Sets the value of a parameter on the remote station.
     *
     * @param cmd The command to send.
     * @param value The value to set the parameter to.
     * @throws InterruptedException
     * @throws NetworkException
     */

    public JRCFuncStatusStr setParam(int cmd, int value)
            throws NetworkException, InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(int) Cmd=" + cmd + " to " + value + " on "
                    + session.getDest().toFullString());

        // FS_VALUE mode carries only the integer; the reply is checked against the same cmd.
        JRCFuncStatusStr fStat = new JRCFuncStatusStr(cmd,
                JRCTypes.FS_VALUE, value);

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_SETPARAM);

        myPacket.getRCPacket().setField(0, fStat);
        // Blocks the calling thread until a reply arrives; an interrupt surfaces as
        // InterruptedException and nothing is returned.
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetFStat(br, cmd,
                "Set value for " + cmd));
    }

    public JRCValueStr setValue(long cmd, int value) throws NetworkException,
            InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(int) Cmd=" + cmd + " to " + value + " on "
                    + session.getDest().toFullString());

        // Same payload as setParam(int, int), but sent as SP_SETVALUE, so the reply must be
        // SP_RETVALUE.
        JRCValueStr fStat = new JRCValueStr(cmd, JRCTypes.FS_VALUE,
                value);

        JRollFluid myPacket = session.createPacket(JRCTypes.SP_SETVALUE);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetValue(br, cmd, "Set value for " + cmd));
    }

    public JRCFuncStatusStr setParam(int cmd, String value)
            throws NetworkException, InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(String) Cmd=" + cmd + " to " + value
                    + " on " + session.getDest().toFullString());

        // FS_STRING mode sends the text with the numeric slot set to 0.
        JRCFuncStatusStr fStat = new JRCFuncStatusStr(cmd,
                JRCTypes.FS_STRING, 0, value);

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_SETPARAM);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetFStat(br, cmd,
                "Set value for " + cmd));
    }

    public JRCValueStr setValue(long cmd, String value)
            throws NetworkException, InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(String) Cmd=" + cmd + " to " + value
                    + " on " + session.getDest().toFullString());

        // String counterpart for the value family; the numeric slot is 0 here too.
        JRCValueStr fStat = new JRCValueStr(cmd, JRCTypes.FS_STRING, 0,
                value);

        JRollFluid myPacket = session.createPacket(JRCTypes.SP_SETVALUE);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetValue(br, cmd, "Set value for " + cmd));
    }

    public JRCFuncStatusStr setParam(int cmd, int value, String desc)
            throws NetworkException, InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(String) Cmd=" + cmd + " to " + value + ", "
                    + desc + " on " + session.getDest().toFullString());

        // The mode bits are OR-ed, so both the integer and the description travel in one request.
        JRCFuncStatusStr fStat = new JRCFuncStatusStr(cmd,
                JRCTypes.FS_VALUE | JRCTypes.FS_STRING, value, desc);

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_SETPARAM);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetFStat(br, cmd,
                "Set value for " + cmd));
    }

    public JRCValueStr setValue(long cmd, int value, String desc)
            throws NetworkException, InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(String) Cmd=" + cmd + " to " + value + ", "
                    + desc + " on " + session.getDest().toFullString());

        // Same combined FS_VALUE and FS_STRING mode as the setParam overload above, but in the
        // value family.
        JRCValueStr fStat = new JRCValueStr(cmd,
                JRCTypes.FS_VALUE | JRCTypes.FS_STRING, value, desc);

        JRollFluid myPacket = session.createPacket(JRCTypes.SP_SETVALUE);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetValue(br, cmd, "Set value for " + cmd));
    }

    public JRCFuncStatusStr setParam(int cmd, byte[] data)
            throws NetworkException, InterruptedException
    {

        // A null data array throws NullPointerException, here or at data.length below, before any
        // packet is created.
        if (logger.isDebugEnabled())
            logger.debug("setParam(String) Cmd=" + cmd + " to data of length "
                    + data.length + " on " + session.getDest().toFullString());

        // The count passed is the array length, so a 16-byte array is sent in FS_DATA mode with
        // count 16.
        JRCFuncStatusStr fStat = new JRCFuncStatusStr(cmd,
                JRCTypes.FS_DATA, data.length, data);

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_SETPARAM);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetFStat(br, cmd,
                "Set value for " + cmd));
    }

    public JRCValueStr setValue(long cmd, byte[] data)
            throws NetworkException, InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParam(String) Cmd=" + cmd + " to data of length "
                    + data.length + " on " + session.getDest().toFullString());

        // Value-family counterpart; it also relies on data being non-null for data.length.
        JRCValueStr fStat = new JRCValueStr(cmd, JRCTypes.FS_DATA,
                data.length, data);

        JRollFluid myPacket = session.createPacket(JRCTypes.SP_SETVALUE);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetValue(br, cmd, "Set value for " + cmd));
    }

    /**
     * Sends a preset for a parameter to the remote station. Unlike setParam() no value is sent,
     * only the preset.
     *
     * @param cmd The command to send.
     * @throws InterruptedException
     * @throws NetworkException
     */
    public JRCFuncStatusStr setParamPreset(int cmd) throws NetworkException,
            InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParamPreset Cmd=" + cmd + " on "
                    + session.getDest().toFullString());

        // FS_PRESET mode with value 0: the remote side is asked to apply its preset instead of a
        // supplied value.
        JRCFuncStatusStr fStat = new JRCFuncStatusStr(cmd,
                JRCTypes.FS_PRESET, 0);

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_SETPARAM);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetFStat(br, cmd,
                "Set value for " + cmd));
    }

    public JRCValueStr setValuePreset(long cmd) throws NetworkException,
            InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("setParamPreset Cmd=" + cmd + " on "
                    + session.getDest().toFullString());

        // Preset request for the value family, answered with SP_RETVALUE.
        JRCValueStr fStat = new JRCValueStr(cmd, JRCTypes.FS_PRESET, 0);

        JRollFluid myPacket = session.createPacket(JRCTypes.SP_SETVALUE);

        myPacket.getRCPacket().setField(0, fStat);
        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);

        return (extractBlockingReplyRetValue(br, cmd, "Set value for " + cmd));
    }

    /**
     * Requests the current value of the specified cmd from the remote station.
     *
     * @param cmd The command to query.
     * @throws InterruptedException
     * @throws NetworkException
     */
    public JRCFuncStatusStr getParam(int cmd) throws NetworkException,
            InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("getParam Cmd=" + cmd + " from " + session.getDest());

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_GETFSTAT);

        // A get request carries no status struct, only the command number in number field 0; the
        // reply's status supplies the value.
        myPacket.getRCPacket().getNumberField(0).setValue(cmd);

        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);
        // Now we wait on the channel for a reply

        return (extractBlockingReplyRetFStat(br, cmd,
                "Get value for " + cmd));
    }

    public JRCValueStr getValue(long cmd) throws NetworkException,
            InterruptedException
    {

        if (logger.isDebugEnabled())
            logger.debug("getParam Cmd=" + cmd + " from " + session.getDest());

        JRollFluid myPacket = session.createPacket(JRCTypes.SP_GETVALUE);

        // Same layout as getParam, but the reply is checked as SP_RETVALUE against the long cmd.
        myPacket.getRCPacket().getNumberField(0).setValue(cmd);

        JRPConnection.BlockingReply br = session.sendBlocking(myPacket);
        // Now we wait on the channel for a reply

        return (extractBlockingReplyRetValue(br, cmd, "Get value for " + cmd));
    }

    /**
     * Asks the remote station to report changes in the value of the specified cmd over the
     * back channel.
     *
     * @param cmd The command value to listen for.
     * @throws InterruptedException
     * @throws NetworkException
     */
    public void setReportChanges(int cmd) throws InterruptedException,
            NetworkException
    {

        // The command number is logged in hex here, unlike the decimal used by the set methods.
        if (logger.isDebugEnabled())
            logger.debug("setReportChangesOn for " + Integer.toHexString(cmd)
                    + " on " + session.getDest().toFullString());

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_REPFCHG);

        // Only an ack is awaited, so no value comes back from this call; later changes reach
        // replyHandler through BCPacketHandler.
        myPacket.getRCPacket().getNumberField(0).setValue(cmd);

        // We can use the ack style here cause all we need is an ACK back,
        session.sendWaitForAck(myPacket, "Set report changes on");

    }

    /**
     * Asks the remote station to stop reporting changes on the specified cmd.
     *
     * @param cmd The command value to stop listening for.
     * @throws InterruptedException
     * @throws NetworkException
     */
    public void setStopReportChanges(int cmd) throws InterruptedException,
            NetworkException
    {

        if (logger.isDebugEnabled())
            logger.debug("setStopReportChanges");

        JRollFluid myPacket = session
                .createPacket(JRCTypes.SP_STOPREPFCHG);

        myPacket.getRCPacket().getNumberField(0).setValue(cmd);

        // Waits only for an ack; reports already in flight may still reach BCPacketHandler after
        // this returns.
        session.sendWaitForAck(myPacket, "Set report changes off");

    }

    /**
     * Internal method for handling back channel communications. All other back channel communication are ignored.
     */

    @Override
    public boolean BCPacketHandler(JRollFluid nPacket)
    {

        // Need to check for a return for a report changes on request with either
        // a parameter
        // Or some text etc from the remote object (maybe status)
        if (nPacket.getRollHdrPktType() == JRCTypes.SP_RETFSTAT)
        {
            // Interpret the JRO set parameter reply
            replyHandler
                    .onBkChnParam((JRCFuncStatusStr) nPacket.getRCPacket()
                            .getField(0));

            // True reports that the packet was consumed by this client.
            return true;
        }
        else if (nPacket.getRollHdrPktType() == JRCTypes.SP_RETVALUE)
        {
            // Interpret the JRO set value reply
            replyHandler.onBkChnParam((JRCValueStr) nPacket.getRCPacket()
                    .getField(0));

            // The JRCValueStr overload of onBkChnParam is chosen by the static type of the cast.
            return true;
        }
        else if (nPacket.getRollHdrPktType() == JRCTypes.SP_DISPDATA)
        {
            // Interpret the JRO display data
            replyHandler.onBkChnDisplayData((JRCDispStr) nPacket.getRCPacket()
                    .getField(0));

            // Display data goes to its own callback rather than to onBkChnParam.
            return true;
        }

        // Any other packet type is left unhandled and replyHandler is not called.
        return false;
    }

}
