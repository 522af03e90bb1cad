/*
 * Holds a four-field address (net, unit, port and disambiguation index) as typed fields inside the
 * JRCBase structure built from STRUCT_TEMPLATE, and each getter and setter reaches its field
 * through getField by position. Hashing and equalsIgnoreIndex use only net, unit and port, and
 * toFullString adds the index to the hex text form.
 */
package com.dallerio.rollcall.jrcconcepts;

import com.dallerio.rollcall.jrollfluid.JRCBase;
import com.dallerio.rollcall.jrollfluid.JRCUByteStr;
import com.dallerio.rollcall.jrollfluid.JRCUShortStr;

import java.io.Serializable;

/**
 * JAddress
 * 
 * A RollCall address made of net, unit, port and index
 */
public class JAddress extends JRCBase implements Cloneable, Serializable {

	/**
	 * Positions into STRUCT_TEMPLATE; each must match the slot of its field type there, because
	 * the private getters cast the getField result to that type.
	 */
	private static final int								NET_INDEX	= 0;
	private static final int								UNIT_INDEX	= 1;
	private static final int								PORT_INDEX	= 2;
	public static final int								INDEX_INDEX	= 3;
	private static final Class[] 						STRUCT_TEMPLATE =	{ 
																			JRCUShortStr.class,		// Net
																			JRCUByteStr.class,		// Unit
																			JRCUByteStr.class,		// Port
																			JRCUShortStr.class		// Disambiguation index
																		};
	private static final String[] 						STRUCT_FIELD_NAMES = {};
	/**
	 * One shared instance with net, unit and port 0 and index 255.
	 */
	public static final JAddress 									BROADCAST_ADDR = new JAddress(0, 0, 0, 255);
	
	public JAddress() {
		super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
	}
	public JAddress(int net, int unit, int port, int index) {
		this();
		setNet(net);
		setUnit((short)unit);
		setPort((short)port);
		setIndex(index);
	}
	public JAddress(int net, int unit, int port) {
		this(net, unit, port, 0);
	}
	/**
	 * Builds fresh fields first, then copies all four values from addr.
	 */
	public JAddress(JAddress addr) {
		this();
		setAddress(addr);
	}
	public void setAddress(JAddress addr) {
		setNet(addr.getNet());
		setUnit(addr.getUnit());
		setPort(addr.getPort());
		setIndex(addr.getIndex());
	}
	
	/**
	 * equalsIgnoreIndex
	 * 
	 * @param addr
	 * @return TRUE if net, unit and port are the same
	 */
	public boolean equalsIgnoreIndex(JAddress addr) {
		return getNet() == addr.getNet() && getUnit() == addr.getUnit() && getPort() == addr.getPort();
	}

	@Override
	public int hashCode() {
		// Packs net into bits 16 and up, unit into bits 8 to 15 and port into bits 0 to 7, leaving
		// out the index so addresses differing only by index hash alike; e.g. net 0x0012, unit
		// 0x34, port 0x56 gives 0x00123456.
		return (getNet() << 16) | (getUnit() << 8) | getPort();
	}
	private JRCUShortStr getNetStr() {
		return (JRCUShortStr)getField(NET_INDEX);
	}
	public int getNet() {
		return getNetStr().getValue();
	}
	public void setNet(int value) {
		getNetStr().setValue(value);
	}
	
	private JRCUByteStr getUnitStr() {
		return (JRCUByteStr)getField(UNIT_INDEX);
	}
	public short getUnit() {
		return (short)getUnitStr().getValue();
	}
	public void setUnit(int value) {
		getUnitStr().setValue(value);
	}
	
	private JRCUByteStr getPortStr() {
		return (JRCUByteStr)getField(PORT_INDEX);
	}
	public short getPort() {
		return (short)getPortStr().getValue();
	}
	public void setPort(int value) {
		getPortStr().setValue(value);
	}
	
	private JRCUShortStr getIndexStr() {
		return (JRCUShortStr)getField(INDEX_INDEX);
	}

	/**
	 * getIndex
	 * 
	 * @return the disambiguation index
	 */
	public int getIndex() {
		return getIndexStr().getValue();
	}

	public void setIndex(int index) {
		getIndexStr().setValue(index);
	}
	
	/**
	 * Zeroes net, unit and port; the index keeps its value.
	 */
	public void clear() {
		setNet(0);
		setUnit(0);
		setPort(0);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Net as four hex digits, unit and port as two each; e.g. net 0x1A, unit 3, port 0x10
		// gives "001A:03:10".
		sb.append(String.format("%04X", getNet()));

		sb.append(':');
		sb.append(String.format("%02X", getUnit()));
		
		sb.append(':');
		sb.append(String.format("%02X", getPort()));
		
		return sb.toString();
	}
	
	public String toFullString() {
		// Appends the index as at least three hex digits, e.g. index 5 turns "001A:03:10" into
		// "001A:03:10/005".
		return toString() + '/' + String.format("%03X", getIndex());
	}
}
