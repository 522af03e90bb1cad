package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JButton;

/**
 * Abstract base of the buttons in a routing panel. It holds the channel name font and the
 * auto-resize flag, and the colours the buttons outline with.
 *
 * @see RouterButton
 */
public abstract class BaseButton extends JButton {

	private static Color borderColour = new Color( 108, 108, 108 );

	protected Font channelNameFont = Options.DEFAULT_CHANNEL_NAME_FONT;
	protected boolean autoResizeName = true;

	/**
	 * Constructor.
	 */
	protected BaseButton() {
		super();
	}

	/**
	 * Rebuilds whatever fonts a subclass paints with. Called when the channel name font or the
	 * auto-resize flag changes.
	 */
	protected abstract void createFonts();

	/**
	 * Returns the size to draw str in. With auto-resize on, the font shrinks one point at a time
	 * until str fits with 4 px free at each end, never going below 9.
	 */
	public int getFontSize(Font f, String str) {
		if ( ! autoResizeName || str == null ) { return f.getSize(); }
		int fontSize = f.getSize();
		while ( fontSize > 9 ) {
			FontMetrics m = getFontMetrics( new Font( f.getName(), f.getStyle(), fontSize ) );
			if ( m.stringWidth(str) < getWidth()- 2* 4 ) { break; } //4 pixel gap at each end
			fontSize--;
		}
		return fontSize;
	}

	public void setChannelNameFont(Font font) {
		channelNameFont = font;
		createFonts();
		repaint();
	}

	/**
	 * @param autoResize If true the font size is adjusted to fit the channel name into the button.
	 */
	public void setAutoResizeName(boolean autoResize) {
		autoResizeName = autoResize;
		createFonts();
		repaint();
	}

	/**
	 * @return the colour of selection outlines and of the undo countdown bar.
	 */
	protected Color getBorderColour() {
		return borderColour;
	}

	/**
	 * @return the colour of the rollover outline on a button painted in colour.
	 */
	protected Color getRollOverColour(Color colour) {
		return colour.brighter();
	}

}
