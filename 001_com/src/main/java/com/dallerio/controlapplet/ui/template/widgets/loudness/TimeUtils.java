/*
 * Formats durations and epoch-millisecond times: a count of seconds becomes HH:MM:SS, and a UTC
 * time becomes either its seconds since midnight or a date-time string, in a given zone or in GMT
 * by default.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * A single shared formatter whose time zone is set again on each convertUTCtoString call; the
	 * pattern has two spaces between date and time.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		
	/**
	 * Example: 3725 gives 1 hour, 2 minutes and 5 seconds, so "01:02:05"; hours above 99 take more
	 * digits.
	 */
	public static String convertSecondsToHMS(int seconds) {
		int hours 		= seconds / 3600;
		int remainder 	= seconds % 3600;
		int minutes 	= remainder / 60;
		int secs 		= remainder % 60;
		return ((hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (secs < 10 ? "0" : "") + secs);
	}
	
	/**
	 * Drops the date and milliseconds: in GMT, 3723500 ms gives 3723.
	 */
	public static int convertUTCtoSeconds(long UTC, TimeZone tz) {
		Calendar calendar = Calendar.getInstance(tz);
		calendar.setTimeInMillis(UTC);
		return (calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.HOUR_OF_DAY)*3600);
	}
	
	public static int convertUTCtoSeconds(long UTC) {
		return convertUTCtoSeconds(UTC, TimeZone.getTimeZone("GMT"));
	}

	public static String convertUTCtoString(long UTC, TimeZone tz) {
		Calendar calendar = Calendar.getInstance(tz);
		calendar.setTimeInMillis(UTC);
		format.setTimeZone(tz);
		return format.format(calendar.getTime());
	}
	
	public static String convertUTCtoString(long UTC) {
		return convertUTCtoString(UTC, TimeZone.getTimeZone("GMT"));
	}
}
