/*
 * Same value holder as JRCLongStr but two bytes on the wire. writeShort sends the low 16 bits and
 * readShort sign-extends, so 0xFFFF is read back as -1.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// ---------------------------------------------------------------------------------------------
public class JRCShortStr extends JRCLongStr {
	
	public void txPacket(DataOutputStream stream) throws IOException {
		stream.writeShort((int)m_iVal);
	}

	public void rxPacket(DataInputStream stream) throws IOException {
		m_iVal = stream.readShort();
	}
}
