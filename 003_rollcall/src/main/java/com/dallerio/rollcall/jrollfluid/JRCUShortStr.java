/*
 * Two unsigned bytes on the wire. writeShort sends the low 16 bits and readUnsignedShort yields 0
 * to 65535, so 0xFFFF returns as 65535, not -1 as in JRCShortStr.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// ---------------------------------------------------------------------------------------------
public class JRCUShortStr extends JRCLongStr {
	public void txPacket( DataOutputStream stream ) throws IOException {
		stream.writeShort( (int)m_iVal );
	}
	
	public void rxPacket(DataInputStream stream) throws IOException {
		m_iVal = stream.readUnsignedShort();
	}
}
