package com.dallerio.controlapplet.ui.template.widgets.loudness.enums;

/**
 * An enumeration representing the possible time display modes.
 *
 */
public enum TimeEnum
{
	/**
	 * Source time mode.
	 */
	SOURCE, 
	/**
	 * UTC time mode.
	 */
	UTC,
	/**
	 * Local time mode.
	 */
	LOCAL,
}
