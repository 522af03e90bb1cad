/*
 * Stand-in for the maker's light look and feel that Main imports (see StandInLookAndFeel).
 */
package com.snell.lookandfeel.light;

import com.snell.lookandfeel.StandInLookAndFeel;

public class SnellLightLF extends StandInLookAndFeel {
	public SnellLightLF() {
		super(false);
	}

	public String getName() {
		return "Light";
	}
}
