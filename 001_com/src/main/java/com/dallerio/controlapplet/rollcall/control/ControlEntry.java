/*
 * Holds one command's reply from a unit, built from either a function-status or a value structure.
 * Each constructor copies the command and numeric value, decodes the mode bits into type flags,
 * then keeps the string or raw data payload as those flags select; toString formats the entry as
 * one text line.
 */
package com.dallerio.controlapplet.rollcall.control;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.rollcall.jrollfluid.JRCFuncStatusStr;
import com.dallerio.rollcall.jrollfluid.JRCValueStr;

public class ControlEntry {
	
	// class constants for data type
	public static final int NUMERIC_TYPE = 1;
	public static final int STRING_TYPE  = 2;
	
	public long commandNumber;
	public int numericValue;
	public String stringValue = ""; 
	public byte[] dataValue; 
	private int dataMode;

	// field to show what type of data. Set when datamode is changed.
	public boolean numericType;
	public boolean stringType;
	public boolean dataType;

	public String channel;


	public ControlEntry (JRCFuncStatusStr funcstr, String ch) {

		commandNumber = funcstr.getCommand();
		// Must run before the branch below, which reads the flags it sets.
		setDataMode(funcstr.getMode());		
		numericValue = funcstr.getValue();

		if ( stringType ) {
			// String wins when both string and data bits are set; doubled percent signs collapse,
			// so "50%%" becomes "50%".
			stringValue = funcstr.getString().replace("%%", "%");
		} else if ( dataType ) {
			dataValue = funcstr.getData();
		}

		this.channel = ch;
	}

	public ControlEntry(JRCValueStr valuestr, String ch) {
		commandNumber = valuestr.getCommand();
		setDataMode(valuestr.getMode());		
		numericValue = valuestr.getValue();

		if ( stringType ) {
			stringValue = valuestr.getString().replace("%%", "%");
		} else if ( dataType ) {
			dataValue = valuestr.getData();
		}

		this.channel = ch;
	}

	public void setDataMode(int dataMode) {
		this.dataMode = dataMode;
		// Mode bits: 4 data, 2 string, 1 value
		dataType = ((dataMode & 4) > 0);
		// For example, mode 5 gives dataType and numericType true, stringType false.
		stringType = ((dataMode & 2) > 0);
		numericType = ((dataMode & 1) > 0);
	}

	/**
	 * Names each set bit with a trailing space; mode 0x13 gives "FS_VALUE FS_STRING FS_PRESET ",
	 * and mode 0 gives an empty string.
	 */
	private String printableDataType (int mode) {

		StringBuilder sb = new StringBuilder();

		if ((mode & 1 ) > 0) {
			sb.append("FS_VALUE ");
		}

		if ((mode & 2 ) > 0) {
			sb.append("FS_STRING ");
		}

		if ((mode & 4 ) > 0) {
			sb.append("FS_DATA ");
		}
		if ((mode & 0x10 ) > 0) {
			sb.append("FS_PRESET ");
		}
		if ((mode & 8 ) > 0) {
			sb.append("FS_WRAPPED ");
		}
		return sb.toString();
	}

	/**
	 * Channel and dataValue are left out of this text.
	 */
	@Override
	public String toString() {
		StringBuilder string = new StringBuilder();
		string.append("Command=" + Utility.rightPad(commandNumber, 6));
		string.append(" ");
		string.append("IntVal=" + Utility.rightPad(numericValue,7));
		string.append(" ");
		string.append("StrVal=" + Utility.rightPad(stringValue,32));
		string.append(" ");
		string.append("DataMode=" + printableDataType(this.dataMode));
		string.append(" ");

		return string.toString();
	}
}
