/*
 * Holds one integer value in a long and moves it over a data stream as a 4-byte big-endian int.
 * JRCShortStr, JRCUShortStr and JRCUByteStr override only txPacket and rxPacket to change the
 * width on the wire, so they share this storage, equals and toString.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

// ---------------------------------------------------------------------------------------------
public class JRCLongStr implements JTxRx, Serializable {
	protected long m_iVal;

	// -------------------------------------------------------------------------
	public void setValue( int iVal ) {
		// An int argument is stored sign-extended, so -1 becomes the long value -1.
		m_iVal = iVal;
	}

	// -------------------------------------------------------------------------
	public int getValue() {
		return (int)m_iVal;
	}
	
	// -------------------------------------------------------------------------
	public void setValue( long iVal ) {
		m_iVal = iVal;
	}

	// -------------------------------------------------------------------------
	public long getUnsignedValue() {
		return (int)m_iVal;
	}
	
	// -------------------------------------------------------------------------
	@Override
	public boolean equals( Object obj ) {
		if( obj == this )
			return true;
		
		// Requires exactly the same class, so a JRCShortStr and a JRCLongStr holding the same
		// value are not equal.
		if( obj == null || obj.getClass() != getClass() )
			return false;

		if( ((JRCLongStr)obj).m_iVal == m_iVal )
			return true;
		else
			return false;
	}
	
	// -------------------------------------------------------------------------
	public void txPacket( DataOutputStream stream ) throws IOException
	{
		// Only the low 32 bits are sent; a value set through setValue(long) outside the int range
		// loses its upper bits.
		stream.writeInt( (int)m_iVal );
	}

	// -------------------------------------------------------------------------
	public void rxPacket( DataInputStream stream ) throws IOException
	{
		// readInt is signed, so the bytes FF FF FF FF come back as -1.
		m_iVal = stream.readInt();
	}
	
	// -------------------------------------------------------------------------
	public String toString()
	{
		return String.valueOf(m_iVal);
	}
}
