package com.dallerio.library.fonts;

import java.awt.Font;

public class FontLoader {
	/**
	 * No font file ships with the program, so each name maps to the logical font that stands for
	 * it on the machine: SansSerif is Arial where Arial is installed.
	 */
	public enum FONTNAME {
		ARIAL(Font.SANS_SERIF);

		private final String family;

		FONTNAME(String family) {
			this.family = family;
		}
	}

	public static Font getFont(FONTNAME name, int style, int size) {
		return new Font(name.family, style, size);
	}
}
