/*
 * Holds four public integer limits, upper and lower error and warning, which AudioGraph passes as
 * MSI bands to its display area.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

/**
 * Represents high- and low-error and warning bands.
 *
 */
public class Bands
{
	public int errHigh;
	public int warnHigh;
	public int warnLow;
	public int errLow;

	public Bands()
	{
		// Defaults are symmetric about zero: error limits of 8 and -8, warning limits of 4 and -4.
		this(8, 4, -4, -8);
	}
	
	/**
	 * Values are stored as given, with no check that they are in order.
	 */
	public Bands(int errHigh, int warnHigh, int warnLow, int errLow)
	{
		this.errHigh = errHigh;
		this.warnHigh = warnHigh;
		this.warnLow = warnLow;
		this.errLow = errLow;	
	}
}
