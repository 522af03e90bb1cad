package com.dallerio.controlapplet.ui.template.widgets.loudness.enums;

/**
 * An enumeration representing the sample rates available to the <code>AudioGraph</code> object.
 */
public enum SampleEnum
{
	/**
	 * Use a one-to-one sample pixel ratio
	 */
	TIMES_1,
	/**
	 * Use a 2.5-to-one sample pixel ratio
	 */
	TIMES_2_5,
	/**
	 * Use a five-to-one sample pixel ratio
	 */
	TIMES_5
}
