package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

/**
 * Abstract class to represent button in a routing panel.
 * 
 * @see SourceButton
 * @see DestButton
 */
public abstract class RouterButton extends BaseButton {

	/**
	 * Public and mutable, so code anywhere can change these shared colours for every button at
	 * once.
	 */
	public static Color unusedColour2 = new Color( 224, 224, 224 );
	public static Color unusedColour1 = new Color( 208, 208, 208 );

	protected String channelName;
	protected int index;
	/**
	 * Stays -1 until setLogicalIndex is called.
	 */
	protected int logicalIndex = -1;
	protected boolean selected;
	protected boolean used;
	protected boolean showPorts;
	protected boolean rollover;
	protected Font portIndexFont = Options.DEFAULT_PORT_INDEX_FONT;

	/**
	 * Constructor.
	 */
	protected RouterButton() {
		super();
		initialize();
	}

	private void initialize() {
		rollover = false;
		//add mouse listener for tooltip functionality
		addMouseListener(new MouseAdapter() {
			// The ToolTipManager is shared by the whole application. Its delays are saved on entry
			// and put back on exit so the longer delays apply only while over this button.
			int defaultInitialDelay;
			int defaultDismissDelay;
			boolean delaysSaved;
			ToolTipManager toolTipManager = ToolTipManager.sharedInstance();

			@Override
			public void mouseEntered(MouseEvent evt) {
				// A disabled button changes neither the tooltip delays nor the rollover highlight
				// on entry.
				if ( ! isEnabled() ) { return; }
				defaultInitialDelay = toolTipManager.getInitialDelay();
				defaultDismissDelay = toolTipManager.getDismissDelay();
				delaysSaved = true;
				// Values are in milliseconds: 1 s before showing and 10 s before hiding.
				toolTipManager.setInitialDelay( 1000 );
				toolTipManager.setDismissDelay( 10000 );
				rollover = true;
				repaint();
			}
			@Override
			public void mouseExited(MouseEvent evt) {
				if ( delaysSaved ) {
					toolTipManager.setInitialDelay( defaultInitialDelay );
					toolTipManager.setDismissDelay( defaultDismissDelay );
					delaysSaved = false;
				}
				rollover = false;
				repaint();
			}
		});
	}

	/**
	 * Adds 5 to each channel, clamped at 255 so the Color constructor never gets an out-of-range
	 * value. For example, 208 becomes 213 and 253 becomes 255. Alpha is not carried over.
	 */
	private Color getLighter(Color colour) {
		int r = colour.getRed()+5;
		int g = colour.getGreen()+5;
		int b = colour.getBlue()+5;

		r = r > 255 ? 255 : r;
		g = g > 255 ? 255 : g;
		b = b > 255 ? 255 : b;

		return new Color( r, g, b );
	}

	/**
	 * Rollover uses the same gradient, only slightly lighter.
	 */
	protected Paint create3DPaint(Color colourOne, Color colourTwo, boolean rollover) {
		if ( rollover ) {
			return create3DPaint( getLighter(colourOne), getLighter(colourTwo) );
		} else {
			return create3DPaint( colourOne, colourTwo );
		}
	}

	/**
	 * Makes a vertical gradient: colourOne at the top and bottom, colourTwo in the middle. The
	 * size is read on every call, so build the paint after the button has been sized. A height of
	 * 7 puts both end points on y=2, which LinearGradientPaint rejects.
	 */
	protected Paint create3DPaint(Color colourOne, Color colourTwo) {
		int width = getWidth();
		int height = getHeight();
		float[] colourDistribution = { 0.0f, 0.5f, 1.0f };
		Color colours[] = { colourOne, colourTwo, colourOne };
		return new LinearGradientPaint( width / 2, 2, width / 2, height - 5, colourDistribution, colours );
	}

	/**
	 * @return the name of this button.
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * Sets the name of this button.
	 * @param name Name to give to button.
	 */
	public void setChannelName(String name) {
		// An unchanged name returns early, so the fonts are not rebuilt and no repaint is queued.
		if ( channelName.equals(name) ) { return; }
		channelName = name;
		// Fonts are rebuilt because the auto-resized size depends on the name text.
		createFonts();
		repaint();
	}

	/**
	 * @return the physical index of this button.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Sets the physical index of this button.
	 * @param index The index to set.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the logical index of this button.
	 */
	public int getLogicalIndex() {
		return logicalIndex;
	}

	/**
	 * Sets the logical index of this button.
	 * @param logicalIndex The index to set.
	 */
	public void setLogicalIndex(int logicalIndex) {
		this.logicalIndex = logicalIndex;
		repaint();
	}

	/**
	 * @return true if the button is 'selected'.
	 */
	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Sets the selected state of this button.
	 * @param selected If true the button is made selected.
	 */
	@Override
	public void setSelected(boolean selected) {
		if ( this.selected == selected ) { return; }
		this.selected = selected;
		repaint();
	}

	/**
	 * @return true if this button is used.
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * Sets the used state of this button.
	 * @param used If true the button is made used.
	 */
	public void setUsed(boolean used) {
		if ( this.used == used ) { return; }
		this.used = used;
		repaint();
	}

	/**
	 * @return true if ports are displayed on this button.
	 */
	public boolean isShowPorts() {
		return showPorts;
	}

	/**
	 * Turns on or off port index display for this button.
	 * @param showPorts If true the ports will be shown.
	 */
	public void setShowPorts(boolean showPorts) {
		this.showPorts = showPorts;
		repaint();
	}

	@Override
	public int getFontSize(Font f, String str) {
		if ( ! autoResizeName || str == null ) { return f.getSize(); }
		int fontSize = f.getSize();
		// Shrinks one point at a time until the name fits with 4 px free at each end, never going
		// below 9. For example, a 14 pt font that never fits returns 9. A font of 9 pt or less
		// comes back unchanged.
		while ( fontSize > 9 ) {
			Font font = new Font( f.getName(), f.getStyle(), fontSize );
			FontMetrics m = getFontMetrics( font );
			if ( m.stringWidth(str) < getWidth()- 2* 4 ) { break; } //4 pixel gap at each end
			fontSize--;
		}
		return fontSize;
	}

	public void setPortIndexFont(Font font) {
		portIndexFont = font;
		createFonts();
		repaint();
	}

	/**
	 * Only defers to BaseButton; all drawing is done there and in subclasses.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

}
