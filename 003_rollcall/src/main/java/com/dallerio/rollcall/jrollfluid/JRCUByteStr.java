/*
 * One unsigned byte on the wire. writeByte sends the low 8 bits, so 300 goes out as 44, and
 * readUnsignedByte yields 0 to 255. It extends JRCUShortStr and overrides both stream methods.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

// ---------------------------------------------------------------------------------------------
public class JRCUByteStr extends JRCUShortStr implements Cloneable, Serializable {
	static Logger logger = Logger.getLogger(JRCShortStr.class);

	public void txPacket( final DataOutputStream stream ) throws IOException {
		stream.writeByte( (int)m_iVal );
	}

	public void rxPacket( DataInputStream stream ) throws IOException {
		m_iVal = stream.readUnsignedByte();
	}
}
