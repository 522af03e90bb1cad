/*
 * Contract for objects that write themselves to a data stream and read themselves back from one.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface JTxRx
{
  public void txPacket(DataOutputStream outStream) throws IOException;
  public void rxPacket(DataInputStream inStream) throws IOException;
}
