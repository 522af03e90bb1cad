package com.dallerio.controlapplet.ui.template.widgets.loudness.enums;

/**
 * An enumeration to be used with the <code>AudioSample</code> object to specify its update rate.
 *
 */
public enum UpdateRateEnum
{
	/**
	 * One hertz update rate.
	 */
	ONE_HERTZ,
	/**
	 * Ten hertz update rate.
	 */
	TEN_HERTZ
}
