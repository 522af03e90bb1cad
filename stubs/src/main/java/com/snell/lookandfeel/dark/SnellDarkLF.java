/*
 * Stand-in for the maker's dark look and feel that Main imports (see StandInLookAndFeel).
 */
package com.snell.lookandfeel.dark;

import com.snell.lookandfeel.StandInLookAndFeel;

public class SnellDarkLF extends StandInLookAndFeel {
	public SnellDarkLF() {
		super(true);
	}

	public String getName() {
		return "Dark";
	}
}
