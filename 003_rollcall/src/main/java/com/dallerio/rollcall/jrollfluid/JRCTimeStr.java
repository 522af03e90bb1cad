/*
 * A time record for JRCBase made of a 4-byte ElapseTime, eight unsigned bytes from Mode to WeekDay
 * and a signed 2-byte DayInYear, 14 bytes in all, with each name paired to its template entry by
 * position.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCTimeStr extends JRCBase {
	private static final Class[] STRUCT_TEMPLATE = {
			JRCLongStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCUByteStr.class,
			JRCShortStr.class };

	private static final String[] STRUCT_FIELD_NAMES = {
			"ElapseTime",
			"Mode",
			"Sec",
			"Min",
			"Hour",
			"Day",
			"Month",
			"Year",
			"WeekDay",
			"DayInYear" };

	public JRCTimeStr() {
		super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
	}

}
