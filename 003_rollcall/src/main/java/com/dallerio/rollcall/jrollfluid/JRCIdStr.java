/*
 * Holds an identity record as four fields kept by JRCBase: an unsigned 16-bit service bit set, an
 * unsigned 16-bit client ID, a JRCVersionStr and a fixed-length user name string. The constructor
 * presets the ID from JRPDLL, and each accessor reaches its field by that field's position in
 * STRUCT_TEMPLATE. toString turns the service bits into names using the SV_ constants from
 * JRCTypes, then joins them with the ID, version and user name into one line.
 */
package com.dallerio.rollcall.jrollfluid;

import com.dallerio.rollcall.jrpclassset.JRPDLL;

public class JRCIdStr extends JRCBase {
	/**
	 * Positions of the entries in STRUCT_TEMPLATE; these numbers must follow the order of that
	 * array.
	 */
	private static final int SERVICE = 0;
	private static final int ID = 1;
	private static final int VERSION = 2;
	private static final int USER_NAME = 3;

	private static final Class[] STRUCT_TEMPLATE = {
			JRCUShortStr.class,					// Service
			JRCUShortStr.class,					// ClientID
			JRCVersionStr.class,				// Version
			JRCFixedLengthStringStr.class	    // UserName
	};
	private static final String[] STRUCT_FIELD_NAMES = {};
	
	public JRCIdStr() {
		super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
		// A new record starts out with the client ID that JRPDLL returns; setId can overwrite it
		// afterwards.
		getNumberField(ID).setValue(JRPDLL.getRPDLL().getClientID());
	}
	
	public int getService() {
		return getNumberField(SERVICE).getValue();
	}
	
	public int getId() {
		return getNumberField(ID).getValue();
	}
	
	public void setId(int id) {
		getNumberField(ID).setValue(id);
	}
	
	public void setVersion(JRCVersionStr version) {
		setField(VERSION, version);
	}
	
	public JRCVersionStr getVersion() {
		return (JRCVersionStr)getField(VERSION);
	}

	public void setUserName(String userName) {		
		getStringField(USER_NAME).setString(userName);
	}
	
	public String getUserName() {
		String userName = getStringField(USER_NAME).getString();
		// A user name that is null or empty is reported as "unknown" rather than returned as it
		// is.
		if (userName != null && userName.length() != 0)
			return userName;
		return "unknown";
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// For services 5 (0x01 and 0x04 set) the output begins (Services
		// Available=(5:Menus,Display,). Each name is followed by a comma, so the last name keeps
		// its trailing comma.
		sb.append("(Services Available=(");
		int services = getService();
		sb.append(Integer.toString(services));
		sb.append(":");
		// These are single-bit flags, so the != 0 test and the == flag test give the same result.
		if((services & JRCTypes.SV_MENUS) != 0){sb.append("Menus,");}
		if((services & JRCTypes.SV_CONTROL) != 0){sb.append("Control,");}
		if((services & JRCTypes.SV_DISPLAY) == JRCTypes.SV_DISPLAY){sb.append("Display,");}
		if((services & JRCTypes.SV_FILE) == JRCTypes.SV_FILE){sb.append("File,");}
		if((services & JRCTypes.SV_LOGGING) == JRCTypes.SV_LOGGING){sb.append("Logging,");}
		if((services & JRCTypes.SV_STREAM) == JRCTypes.SV_STREAM){sb.append("Stream,");}
		if((services & JRCTypes.SV_MAP) == JRCTypes.SV_MAP){sb.append("Map,");}
		if((services & JRCTypes.SV_PORTS) == JRCTypes.SV_PORTS){sb.append("Ports,");}
		if((services & JRCTypes.SV_NET) == JRCTypes.SV_NET){sb.append("Net,");}
		if((services & JRCTypes.SV_EXEC) == JRCTypes.SV_EXEC){sb.append("Exec,");}
		if((services & JRCTypes.SV_TIME) == JRCTypes.SV_TIME){sb.append("Time,");}
		if((services & JRCTypes.SV_RES2) == JRCTypes.SV_RES2){sb.append("Res2,");}
		if((services & JRCTypes.SV_THUMBNAIL) == JRCTypes.SV_THUMBNAIL){sb.append("Loc1,");}
		if((services & JRCTypes.SV_FASTMENUS) == JRCTypes.SV_FASTMENUS){sb.append("Loc2,");}
		if((services & JRCTypes.SV_LOC3) == JRCTypes.SV_LOC3){sb.append("Loc3,");}
		// services is an unsigned 16-bit value, so mask the sign-extended flag
		if((services & (JRCTypes.SV_LONGSTR & 0xFFFF)) != 0){sb.append("LongStr,");}
		sb.append("). Unit Id=");
		sb.append(getId());
		sb.append(". SW Version=");
		sb.append(getVersion());
		sb.append(". UserName=");
		sb.append(getUserName());
		sb.append(")");
		// Any NUL character in any of the appended parts is shown as a space.
		return sb.toString().replace("\0", " ");
	}
}
