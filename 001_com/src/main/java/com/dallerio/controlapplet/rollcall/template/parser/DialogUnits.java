/*
 * Converts dialog units to pixel strings. Horizontal values are scaled by 10/4, vertical values by
 * a bold 12-point Dialog font's line height over 8, and both are then multiplied by the DPI scale
 * factor.
 */
package com.dallerio.controlapplet.rollcall.template.parser;

import com.dallerio.controlapplet.common.DpiScaler;

import java.awt.Font;
import java.awt.Toolkit;

public class DialogUnits {
	private static Font font = new Font ("Dialog",Font.BOLD, 12);
	/**
	 * Measured once at class load, so later DPI or font changes are not reflected.
	 */
	private static int charHeight = getCharHeight();
	
	private static int getCharHeight() {
		 return Toolkit.getDefaultToolkit().getFontMetrics(font).getHeight();
	}
	
	public static String getPixelsH (int value) {
		// The division is integer and happens before scaling. For example, value 7 gives 70/4 =
		// 17, which is then multiplied by the factor and truncated.
		return Integer.toString (
			(int)((value *10/4) * DpiScaler.getScaleFactor())
		);
	}
	
	public static String getPixelsV (int value) {
		return Integer.toString (
			(int)((value * DialogUnits.charHeight/8) * DpiScaler.getScaleFactor())
		);
	}
}
