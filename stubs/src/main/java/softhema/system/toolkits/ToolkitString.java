/*
 * Stand-in for the softhema toolkit's C-style sprintf (not served by any registry): formats one
 * number with the printf pattern that a unit's menu entry carries, such as "%d", "%5.1f dB" or
 * "%x". Integer conversions (d, i, u, x, X, o, c) take the number's integer part; "%%" is a percent
 * sign; length modifiers (h, l, L) are skipped.
 */
package softhema.system.toolkits;

import java.io.IOException;
import java.util.IllegalFormatException;

public class ToolkitString {

	public static String sprintf(String format, float value) throws IOException {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i++);
			if (c != '%') {
				out.append(c);
				continue;
			}
			int start = i;
			while (i < format.length() && "-+ #0123456789.".indexOf(format.charAt(i)) >= 0)
				i++;
			String spec = format.substring(start, i);
			while (i < format.length() && "hlL".indexOf(format.charAt(i)) >= 0)
				i++;
			if (i >= format.length())
				throw new NumberFormatException("Incomplete format: " + format);
			char conversion = format.charAt(i++);
			try {
			switch (conversion) {
			case '%':
				out.append('%');
				break;
			case 'd':
			case 'i':
			case 'u':
				out.append(String.format("%" + spec + "d", (long) value));
				break;
			case 'x':
			case 'X':
			case 'o':
				out.append(String.format("%" + spec + conversion, (long) value));
				break;
			case 'c':
				out.append(String.format("%" + spec + "c", (char) (long) value));
				break;
			case 'f':
			case 'e':
			case 'E':
			case 'g':
			case 'G':
				out.append(String.format("%" + spec + conversion, (double) value));
				break;
			case 's':
				out.append(String.format("%" + spec + "s", String.valueOf(value)));
				break;
			default:
				throw new NumberFormatException("Unknown conversion %" + conversion + " in " + format);
			}
			}
			catch (IllegalFormatException e) {
				throw new NumberFormatException("Invalid format " + format + ": " + e.getMessage());
			}
		}
		return out.toString();
	}
}
