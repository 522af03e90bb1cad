package com.dallerio.library.string;

public class StringUtil {
	/**
	 * Left justifies a string and pads it out to the specified width.
	 * 
	 * @param str
	 *            String to left justify
	 * @param size
	 *            In characters, the desired length of the justified String
	 * @return String Original String with spaces added as required.
	 */
	public static String rightPad(String str, int size) {
		return rightPad(str, size, ' ');
	}

	public static String rightPad(int str, int size) {
		return rightPad(String.valueOf(str), size, ' ');
	}

	public static String rightPad(boolean str, int size) {
		return rightPad(String.valueOf(str), size, ' ');
	}

	/**
	 * <p>
	 * Left justifies a String and pads it out to the specified width.
	 * </p>
	 * 
	 * <p>
	 * Pad characters are added to the end of a String that is shorter
	 * than the specified number of characters. <code>Null</code> String inputs
	 * are converted to zero-length Strings.
	 * </p>
	 * 
	 * <pre>
	 * StringUtil.rightPad(null, *, *)      = &quot;&quot;
	 * StringUtil.rightPad(&quot;&quot;, 3, *)         = &quot;***&quot;
	 * StringUtil.rightPad(&quot;abc&quot;, 3, *)      = &quot;abc&quot;
	 * StringUtil.rightPad(&quot;abc&quot;, 8, *)      = &quot;abc*****&quot;
	 * StringUtil.rightPad(&quot;abc&quot;, -1, *)     = &quot;abc&quot;
	 * </pre>
	 * 
	 * @param str
	 *            String to right pad, may be null.
	 * @param size
	 *            In characters, the desired length of the padded String.
	 * @param padChar
	 *            Character to pad with.
	 * @return String Right padded String, or original String if no padding is
	 *         necessary.
	 */
	public static String rightPad(String str, int size, char padChar) {
		StringBuffer padded;
		int strLen;

		if (str == null) {
			padded = new StringBuffer();
			strLen = 0;
		} else {
			padded = new StringBuffer(str);
			strLen = str.length();
		}

		// A size at or below the current length, including a negative one, leaves the string as
		// is; null still becomes "".
		if (strLen < size) {
			for (int i = strLen; i < size; ++i) {
				padded.append(padChar);
			}
		}

		return padded.toString();
	}

	public static String spaces(int num) {
		return fill(' ', num);
	}

	public static String fill(char ch, int num) {
		// A negative num throws NegativeArraySizeException; zero gives an empty string.
		char fill[] = new char[num];

		for (int i = 0; i < num; ++i) {
			fill[i] = ch;
		}

		return new String(fill);
	}

	/**
	 * Strips any html from a string if any is detected.
	 * 
	 * @param str
	 *            The html string to strip.
	 * @return The string sans html.
	 */
	public static String stripHtml(final String str) {
		// Only text containing <html> in any letter case is stripped. A null str throws
		// NullPointerException.
		if (!str.toLowerCase().contains("<html>"))
			return str;

		// Removes everything from each < to the next >, including the <html> tag itself; entities
		// such as &amp; are kept.
		return str.replaceAll("\\<[^>]*>", "");
	}

	/**
	 * Converts a byte array into an easy to read hex string.
	 * 
	 * @param source
	 *            The byte array to convert
	 * @return A hex string representation of the raw byte array.
	 */
	public static String toHexString(byte[] source) {
		char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		// Two characters per byte, so an empty array gives "".
		char[] hexString = new char[source.length * 2];
		int i2 = 0;

		for (byte b : source) {
			// The mask turns signed bytes into 0..255, so -1 becomes 255 and prints as "FF".
			int bint = b & 0xff;
			// High nibble first, then low nibble: 0x3C gives '3' then 'C'.
			hexString[i2] = hexChars[bint / 16];
			++i2;
			hexString[i2] = hexChars[bint % 16];
			++i2;
		}

		return new String(hexString, 0, i2);
	}
}
