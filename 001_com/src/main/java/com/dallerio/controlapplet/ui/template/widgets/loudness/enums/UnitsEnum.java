package com.dallerio.controlapplet.ui.template.widgets.loudness.enums;

/**
 * An enumeration representing the units available to the <code>AudioGraph</code> object.
 *
 */
public enum UnitsEnum
{
	/**
	 * LU units
	 */
	LU,
	/**
	 * LUFS units
	 */
	LUFS
}
