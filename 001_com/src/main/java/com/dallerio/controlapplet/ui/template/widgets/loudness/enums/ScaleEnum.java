package com.dallerio.controlapplet.ui.template.widgets.loudness.enums;

/**
 * An enumeration representing the scales available to the <code>AudioGraph</code> object.
 *
 */
public enum ScaleEnum
{
	/**
	 * EBU +9 meter scale
	 */
	EBU_PLUS_9,
	/**
	 * EBU +18 meter scale
	 */
	EBU_PLUS_18
}
