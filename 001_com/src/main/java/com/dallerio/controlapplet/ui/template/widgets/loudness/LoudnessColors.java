/*
 * Holds the colour palette for the loudness widgets as public static fields shared by all code in
 * the JVM. Each current colour starts at its DEFAULT_ counterpart and may be reassigned from
 * anywhere, and setDefaults puts all nine back. Warning high and warning low share one default,
 * while the two error colours differ by direction.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

import java.awt.Color;

public class LoudnessColors {
	public static final Color DEFAULT_OK_COLOR 				= new Color(0,255,127);
	public static final Color DEFAULT_WARN_HIGH_COLOR 		= new Color(250,250,110);
	public static final Color DEFAULT_WARN_LOW_COLOR 		= new Color(250,250,110);
	public static final Color DEFAULT_ERR_HIGH_COLOR 		= new Color(255,90,0);
	public static final Color DEFAULT_ERR_LOW_COLOR 		= new Color(100,149,237);
	public static final Color DEFAULT_LINE_PLOT_COLOR 		= new Color(255,255,255);
	public static final Color DEFAULT_BACKGROUND_COLOR 		= new Color(90,90,90);
	public static final Color DEFAULT_TEXT_COLOR 			= new Color(255,255,255);
	public static final Color DEFAULT_BORDER_COLOR 			= new Color(90,90,90);
	
	/**
	 * Mutable current colours; reassigning one changes what every later reader gets, across all
	 * widgets at once.
	 */
	public static Color OK_COLOR 		= DEFAULT_OK_COLOR;
	public static Color WARN_HIGH_COLOR	= DEFAULT_WARN_HIGH_COLOR;
	public static Color WARN_LOW_COLOR	= DEFAULT_WARN_LOW_COLOR;
	public static Color ERR_HIGH_COLOR	= DEFAULT_ERR_HIGH_COLOR;
	public static Color ERR_LOW_COLOR	= DEFAULT_ERR_LOW_COLOR;
	public static Color LINE_PLOT_COLOR	= DEFAULT_LINE_PLOT_COLOR;
	public static Color BACKGROUND_COLOR= DEFAULT_BACKGROUND_COLOR;
	public static Color TEXT_COLOR 		= DEFAULT_TEXT_COLOR;
	public static Color BORDER_COLOR 	= DEFAULT_BORDER_COLOR;
	
	/**
	 * Restores every current colour to its default; no other state is kept.
	 */
	public static void setDefaults() {
		OK_COLOR 			= DEFAULT_OK_COLOR;
		WARN_HIGH_COLOR		= DEFAULT_WARN_HIGH_COLOR;
		WARN_LOW_COLOR		= DEFAULT_WARN_LOW_COLOR;
		ERR_HIGH_COLOR		= DEFAULT_ERR_HIGH_COLOR;
		ERR_LOW_COLOR		= DEFAULT_ERR_LOW_COLOR;
		LINE_PLOT_COLOR		= DEFAULT_LINE_PLOT_COLOR;
		BACKGROUND_COLOR	= DEFAULT_BACKGROUND_COLOR;
		TEXT_COLOR 			= DEFAULT_TEXT_COLOR;
		BORDER_COLOR 		= DEFAULT_BORDER_COLOR;
	}
	
}
