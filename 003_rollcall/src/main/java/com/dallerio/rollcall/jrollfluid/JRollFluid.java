/*
 * Builds and parses one routed packet made of a destination address, a source address, a 16-bit
 * body length, a two-byte roll header (type, flags) and a payload whose layout is chosen by the
 * header type. Two framings share the body code: UDP frames start with the IP_FLAGS marker and a
 * total length, while serial frames carry only the source's index field. On transmit, header and
 * payload go to a buffer first, so their length is known before it is written. On receive, exactly
 * the stated number of bytes is buffered before parsing, so a bad body never leaves the stream
 * mid-frame.
 */
package com.dallerio.rollcall.jrollfluid;

import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class JRollFluid
{

  // roll header layout: packet type and flags
  private static final Class STRUCT_TEMPLATE[] = new Class[] { JRCUByteStr.class, JRCUByteStr.class };
  private static final String STRUCT_FIELD_NAMES[] = new String[] { "Type", " Flags" };
  static Logger logger = Logger.getLogger(JRollFluid.class);
  /**
   * IP_FLAGS marks the start of each UDP frame and is checked on receive; MESSAGE_STR_LENGTH
   * counts the address and length bytes that rxFrame parses, within the frame length, before the
   * body.
   */
  private static final int IP_FLAGS = 12;
  private static final int MESSAGE_STR_LENGTH = 14;
  private JAddress dest;
  private JAddress src;
  private JRCUShortStr m_sLength;
  private JRollHdr m_RollHdr;
  private JRCBase m_Data;

  public JRollFluid(JAddress dest, JAddress src, short PktType)
  {
    this.dest = new JAddress();
    this.src = new JAddress();
    m_sLength = new JRCUShortStr();
    m_RollHdr = new JRollHdr();
    this.dest.setAddress(dest);
    this.src.setAddress(src);
    m_Data = new JRCBase(PktType);
    m_RollHdr.setPktType(PktType);
  }

  /**
   * Builds a reply: source and destination are swapped so it goes back to the sender, and the
   * original flags are carried over.
   */
  public JRollFluid(JRollFluid baseFluid, short PktType)
  {
    this(baseFluid.getSrc(), baseFluid.getDest(), PktType);
    this.setRollHdrPktFlags(baseFluid.getRollHdrPktFlags());
  }

  /**
   * Used for receiving; m_Data stays null until commonRxPacket creates it, so a packet must be
   * received before it is printed or sent.
   */
  public JRollFluid()
  {
    this.dest = new JAddress();
    this.src = new JAddress();
    m_sLength = new JRCUShortStr();
    m_RollHdr = new JRollHdr();
  }

  public int getDestIndex()
  {
    return this.dest.getIndex();
  }

  public JAddress getDest()
  {
    return this.dest;
  }

  public int getSrcIndex()
  {
    return this.src.getIndex();
  }

  public JAddress getSrc()
  {
    return this.src;
  }

  public int getRollHdrPktType()
  {
    return m_RollHdr.getNumberField(JRollHdr.TYPE).getValue();
  }

  public int getRollHdrPktFlags()
  {
    return m_RollHdr.getNumberField(JRollHdr.FLAGS).getValue();
  }

  public boolean isBackChannel()
  {
    int flags = this.getRollHdrPktFlags();
    return (flags & JRCTypes.PF_BACKCHANNEL) != 0 ? true : false;
  }

  public void setRollHdrPktFlags(int flags)
  {
    m_RollHdr.getNumberField(JRollHdr.FLAGS).setValue(flags);
  }

  public JRCBase getRCPacket()
  {
    return m_Data;
  }

  /**
   * Pads with trailing spaces only; a longer string comes back unchanged, e.g. "7" with minlength
   * 3 gives "7  ".
   */
  private static String getMinLengthString(String onstr, int minlength)
  {
    while (minlength > onstr.length())
      onstr += " ";
    return onstr;
  }

  private static String getUserLoggerStringFromFlags(int flags)
  {
    // Only bits 4 to 7 are looked at; any combination other than the four cases gives an empty
    // string.
    switch (flags & 0x000000f0)
    {
    case 0:
      return ("None");
    case JRCTypes.PF_WIDEAREA:
      return ("W");
    case JRCTypes.PF_BACKCHANNEL:
      return ("B");
    case 0xf0:
      return ("WB");
    default:
      return ("");
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb;

    sb = new StringBuilder();
    sb.append(src.toFullString());
    sb.append(" => ");
    sb.append(dest.toFullString());
    // getTypeString returns null for an unknown type, which String.valueOf prints as "null".
    sb.append("  Type:" + getMinLengthString(String.valueOf(getRollHdrPktType()), 3) + " "
        + getMinLengthString(String.valueOf(JRollFluid.getTypeString(getRollHdrPktType())), 12));
    sb.append(" Flags:" + getMinLengthString(String.valueOf(getUserLoggerStringFromFlags(getRollHdrPktFlags())), 4));
    sb.append(" Data:" + m_Data.toString());
    return sb.toString();
  }

  private byte[] commonTxPacket() throws IOException
  {
    ByteArrayOutputStream outOStream;
    DataOutputStream outStream;
    int dataLength;

    outOStream = new ByteArrayOutputStream();
    outStream = new DataOutputStream(outOStream);

    // Header and payload go to a buffer because their length field comes before them on the wire.
    m_RollHdr.txPacket(outStream);
    m_Data.txPacket(outStream);
    dataLength = outOStream.size();
    // The stored length covers header plus payload, e.g. a 2-byte header and a 10-byte payload
    // give 12.
    m_sLength.setValue(dataLength); // set the length into the packet after the RollHdr has been written
    return outOStream.toByteArray();
  }

  // udp Roll Fluid
  public void txPacket(DataOutputStream outStream) throws IOException
  {
    byte[] data = commonTxPacket();
    // The UDP length counts everything after the marker and length shorts: addresses, length field
    // and body.
    int length = data.length + MESSAGE_STR_LENGTH;

    outStream.writeShort(IP_FLAGS);
    outStream.writeShort(length);
    dest.txPacket(outStream);
    src.txPacket(outStream);
    m_sLength.txPacket(outStream); // length includes the rollhdr and the packet
    outStream.write(data);
  }

  /**
   * After a receive, m_sLength holds the received body length, not one computed by commonTxPacket.
   */
  public int getLength()
  {
    return m_sLength.getValue() + 4; // add in the udp header
  }

  // UDP
  public void rxPacket(DataInputStream inStream) throws IOException
  {
    // A frame whose body cannot be parsed has still been read whole, so the stream is in step:
    // that packet is dropped and the next frame is read in its place.
    while (!rxFrame(inStream))
    {
      logger.warn("rxPacket: dropped a packet that could not be parsed");
    }
  }

  private boolean rxFrame(DataInputStream inStream) throws IOException
  {
    ByteArrayInputStream byteChunk;
    DataInputStream inputStream;
    int flags, length;
    byte[] byteArray;

    // End of stream here, or while reading the addresses, throws out of rxPacket; only failures
    // inside commonRxPacket are caught.
    flags = inStream.readUnsignedShort(); // get past the flags
    if (flags != IP_FLAGS)
    {
      logger.error("rxPacket: Lost packet synchronisation!");

      // lost in packet synchronisation.
      throw new IOException("Lost packet synchronisation");
    }

    length = inStream.readUnsignedShort(); // read the length of the packet
    // The whole frame (up to 65535 bytes) is read before any parsing, which keeps the outer stream
    // aligned on frame boundaries.
    byteArray = new byte[length];
    inStream.readFully(byteArray, 0, length);
    byteChunk = new ByteArrayInputStream(byteArray);
    inputStream = new DataInputStream(byteChunk);
    dest.rxPacket(inputStream);
    src.rxPacket(inputStream);

    try
    {
      commonRxPacket(inputStream);
    }
    catch (IOException e)
    {
      // The bytes of this frame were already read in full, so returning false lets rxPacket move
      // on to the next frame.
      return false;
    }
    return true;
  }

  private void commonRxPacket(DataInputStream inStream) throws IOException
  {
    byte[] byteArray;
    DataInputStream inputStream;
    ByteArrayInputStream byteChunk;

    m_sLength.rxPacket(inStream); // get the length for the packet
    // The inner length must fit inside the frame, otherwise readFully throws EOFException and the
    // frame is dropped.
    byteArray = new byte[m_sLength.getValue()];
    inStream.readFully(byteArray);
    byteChunk = new ByteArrayInputStream(byteArray);
    inputStream = new DataInputStream(byteChunk);
    m_RollHdr.rxPacket(inputStream);
    // A new payload object is created for each receive, with its layout taken from the header's
    // type byte.
    m_Data = new JRCBase(getRollHdrPktType());
    try
    {
      m_Data.rxPacket(inputStream);
    }
    catch (EOFException e)
    {
      // SP_BUSY is let through with any payload; SP_TERM and SP_RETFILEOPEN are let through only
      // when the length equals the header length, i.e. there are no payload bytes. In these cases
      // m_Data keeps whatever was parsed.
      if (getRollHdrPktType() == JRCTypes.SP_BUSY)
      {
        logger.warn("Non-standard SP_BUSY packet encountered from " + this.getSrc()
            + ", could not parse. Allowing to process");
      }
      else if ((getRollHdrPktType() == JRCTypes.SP_TERM) && (m_sLength.getValue() == JRollHdr.LENGTH))
      {
        logger.warn("Non-standard SP_TERM packet encountered from " + this.getSrc() + ". Allowing to process");
      }
      else if ((getRollHdrPktType() == JRCTypes.SP_RETFILEOPEN) && (m_sLength.getValue() == JRollHdr.LENGTH))
      {
        logger.warn("Non-standard SP_RETFILEOPEN packet encountered from " + this.getSrc()
            + ". Allowing to process");
      }
      else
      {
        logger.error("Could not parse packet: " + this.toString() + " Payload Length "
            + (m_sLength.getValue() - JRollHdr.LENGTH));
        throw e;
      }
    }
  }

  // serial Roll Fluid
  public void txPacketSerial(DataOutputStream outStream) throws IOException
  {
    byte[] data = commonTxPacket();

    dest.txPacket(outStream);
    // Serial frames carry only the source's index, not its full address.
    src.getField(JAddress.INDEX_INDEX).txPacket(outStream); // source index field only
    m_sLength.txPacket(outStream); // length includes the rollhdr and the packet
    outStream.write(data);
  }

  public void rxPacketSerial(DataInputStream inStream) throws IOException
  {
    // Reads the order txPacketSerial writes (full address, then one index), but stores them
    // swapped: the full address goes into src and the index into dest.
    src.rxPacket(inStream);
    dest.getField(JAddress.INDEX_INDEX).rxPacket(inStream); // sender and destination indices are reversed
    commonRxPacket(inStream);
    return;
  }

  // return the string which we want to display
  public static String getTypeString(int typeNum)
  {
    String retval;

    // Types past the end of PACKET_NAMES give null, after an error is logged.
    if (typeNum < JRCTypes.PACKET_NAMES.length)
      retval = JRCTypes.PACKET_NAMES[typeNum];
    else
    {
      logger.error("getTypeString: unknown packet type .");
      retval = null;
    }
    return retval;
  }

  // roll header: packet type and flags
  class JRollHdr extends JRCBase
  {
    /**
     * LENGTH equals the two unsigned byte fields of the template; a body of exactly this length
     * has no payload.
     */
    public final static int LENGTH = 2; // length of the structure
    public final static int TYPE = 0;
    public final static int FLAGS = 1;

    public JRollHdr()
    {
      super(JRollFluid.STRUCT_TEMPLATE, JRollFluid.STRUCT_FIELD_NAMES);
    }

    public void setPktType(int PktType)
    {
      getNumberField(JRollHdr.TYPE).setValue(PktType);
    }
  }
}
// JRollFluid
