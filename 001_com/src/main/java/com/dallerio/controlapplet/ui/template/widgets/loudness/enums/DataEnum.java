package com.dallerio.controlapplet.ui.template.widgets.loudness.enums;

/**
 * An enumeration representing the types of data that <code>AudioGraph</code> can display.
 *
 */
public enum DataEnum
{
	/**
	 * Momentary data
	 */
	MOMENTARY,
	/**
	 * Short Term data
	 */
	SHORTTERM,
	/**
	 * Integrated data
	 */
	INTEGRATED,
	/**
	 * Momentary Integrated data
	 */
	MOMENTARY_INTEGRATED,
	/**
	 * Short Term Integrated data
	 */
	SHORTTERM_INTEGRATED,
	/**
	 * LRA data
	 */
	LRA,
	/**
	 * MTPL data
	 */
	MTPL
}
