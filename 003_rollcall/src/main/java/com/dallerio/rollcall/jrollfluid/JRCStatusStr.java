/*
 * Holds a service bit set and a status word, both unsigned 16-bit fields kept by JRCBase. The
 * getters cast to short, so a value with the top bit set, such as 0x8000, returns as -32768, the
 * same form as JRCTypes.SS_OWNCONNECTIONS.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCStatusStr extends JRCBase {
	private static final int SERVICE = 0;
	private static final int STATUS = 1;
	
	public static final int SS_PRESENT = 8;

	private static final Class[] STRUCT_TEMPLATE = {
			JRCUShortStr.class,
			JRCUShortStr.class,
	};
	private static final String[] STRUCT_FIELD_NAMES = {
			"Services",					// Service
			"Status",
	};
	
	public JRCStatusStr() {
		super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
	}
	
	public void setServiceStatus(short services) {
		getNumberField(SERVICE).setValue(services);
	}

	public short getServiceStatus() {
		return (short)getNumberField(SERVICE).getValue();
	}
	
	public void setStatus(int status) {
		getNumberField(STATUS).setValue(status);
	}

	public short getStatus() {
		return (short)getNumberField(STATUS).getValue();
	}

}
