package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Component that shows the currently selected source/dest names.
 */
public class SelectedRoutePanel extends JPanel {

	private final int ARC = 4;

	private Font channelNameFont = Options.DEFAULT_CHANNEL_NAME_FONT;
	private boolean autoResizeName = true;
	
	private SourceButton currentSource;
	private DestButton currentDest;

	private RouterGroupListener sourceListener;
	private RouterGroupListener destListener;

	private String unmarried1 = "";
	private String unmarried2 = "";

	/**
	 * Constructor.
	 */
	public SelectedRoutePanel() {
		super( false ); //double buffering off
		sourceListener = new SourceListener();
		destListener = new DestListener();
		setBorder( null );
		setOpaque( false );
	}

	/**
	 * @return The source button listener.
	 */
	public RouterGroupListener getSourceListener() {
		return sourceListener;
	}

	/**
	 * @return The dest button listener.
	 */
	public RouterGroupListener getDestListener() {
		return destListener;
	}

	/**
	 * @param autoResize If true the font size is dynamically adjusted to fit channel name into button.
	 */
	public void setAutoResizeName( boolean autoResize ) {
		autoResizeName = autoResize;
		repaint( );
	}

	/**
	 * @param font Sets the font for channel names.
	 */
	public void setChannelNameFont( Font font ) {
		channelNameFont = font;
		repaint( );
	}

	/**
	 * Overridden to draw the panel.
	 * @param g The graphics object used for painting.
	 */
	@Override
	public void paintComponent( Graphics g ) {
		super.paintComponent( g );
		// Nothing is drawn, not even the frame, until a source or a destination has been selected.
		if ( currentDest == null && currentSource == null ) {
			return;
		}
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		//draw edge
		g2.setPaint( new Color( 108, 108, 108 ) );
		// Drawn one pixel short of the size so the right and bottom edges are not clipped.
		g2.drawRoundRect( 0, 0, getWidth()-1, getHeight()-1, ARC, ARC );
		//fill panel
		g2.setPaint( new Color( 240, 240, 240 ) );
		g2.fillRoundRect( 1, 1, getWidth()-2, getHeight()-2, ARC, ARC );
		if ( currentDest != null ) {
			//draw dest panel
			g2.setFont( new Font( channelNameFont.getName(), channelNameFont.getStyle(), getFontSize( channelNameFont, currentDest.getChannelName() ) ) );
			g2.setPaint( DestButton.getActiveColour() );
			// Rows are 20 px high with tops at y=2, 24 and 46. Text baselines sit 14 px lower, at
			// 16, 38 and 60. The 46 and 68 px heights in setSize hold two or three rows.
			g2.fillRoundRect( 3, 2, getWidth()-6, 20, ARC, ARC );
			g2.setPaint( isEnabled() ? Color.BLACK : Color.GRAY );
			g2.drawString( currentDest.getChannelName(), 6, 16 );
		}
		// A selected source takes precedence over the two unmarried names.
		if ( currentSource != null ) {
			//draw single source name
			//draw source panel
			g2.setFont( new Font( channelNameFont.getName(), channelNameFont.getStyle(), getFontSize( channelNameFont, currentSource.getChannelName() ) ) );
			g2.setPaint( SourceButton.getRoutedColour() );
			g2.fillRoundRect( 3, 24, getWidth()-6, 20, ARC, ARC );
			g2.setPaint( isEnabled() ? Color.BLACK : Color.GRAY );
			g2.drawString( currentSource.getChannelName(), 6, 38 );
		} else if ( currentDest != null && currentDest.isMultiChannel() && ! currentDest.isMarried() ) {
			//draw two source names
			g2.setPaint( Color.LIGHT_GRAY );
			g2.fillRoundRect( 3, 24, getWidth()-6, 20, ARC, ARC );
			g2.fillRoundRect( 3, 46, getWidth()-6, 20, ARC, ARC );
			g2.setPaint( isEnabled() ? Color.BLACK : Color.GRAY );
			g2.setFont( new Font( channelNameFont.getName(), channelNameFont.getStyle(), getFontSize( channelNameFont, unmarried1 ) ) );
			g2.drawString( unmarried1, 6, 38 );
			g2.setFont( new Font( channelNameFont.getName(), channelNameFont.getStyle(), getFontSize( channelNameFont, unmarried2 ) ) );
			g2.drawString( unmarried2, 6, 60 );
		}
	}

	/**
	 * Returns the best font size for the channel name being displayed in the panel.
	 * @param f The font being used to draw the channel name.
	 * @param str The channel name.
	 * @return The optimal font size.
	 */
	private int getFontSize( Font f, String str ) {
		if ( ! autoResizeName || str == null ) {
			return f.getSize();
		}
		int fontSize = f.getSize();
		while ( fontSize > 9 ) {
			Font font = new Font( f.getName(), f.getStyle(), fontSize );
			FontMetrics m = getFontMetrics( font );
			// The 8 px is 4 px at each end of the panel width.
			if ( m.stringWidth( str ) < getWidth()- 8 ) { //4 pixel end gap
				break;
			}
			fontSize--;
		}
		return fontSize;
	}

	/**
	 * Height is always forced to 68 for a multi-channel, unmarried destination (three rows) and to
	 * 46 otherwise. The width passes through unchanged.
	 */
	@Override
	public void setSize( int x, int y ) {
		if ( currentDest != null && currentDest.isMultiChannel() && ! currentDest.isMarried() ) { //two unmarried sources
			super.setSize( x, 68 );
		} else {
			super.setSize( x, 46 );
		}
	}

	private void setUnmarriedSources() {
		// Expects "first + second". For example, "A + B" gives "A" and "B". Only the first two
		// parts are kept; in every other case both names are cleared.
		if ( currentDest != null && currentDest.isMultiChannel() && ! currentDest.isMarried() && currentDest.getSourceName().contains( " + " ) ) {
			String[] names = currentDest.getSourceName().split( " \\+ ", -1 );
			unmarried1 = names[0];
			unmarried2 = names[1];
		} else {
			unmarried1 = "";
			unmarried2 = "";
		}
		repaint();
	}

	private class DestListener extends RouterGroupAdapter {

		@Override
		public void selected(RouterButton button) {
			// Throws ClassCastException unless this listener is registered on a group of
			// DestButtons. The height is recomputed before the names because it depends on the new
			// destination.
			currentDest = (DestButton)button;
			setSize( getWidth(), getHeight() );
			setUnmarriedSources();
		}

		@Override
		public void renamed( RouterButton button ) {
			if ( button == currentDest ) {
				repaint();
			}
		}

		@Override
		public void sourceRenamed( RouterButton button ) {
			if ( button == currentDest ) {
				setUnmarriedSources();
			}
		}

		@Override
		public void married(RouterButton button) {
			if ( button == currentDest ) {
				// Marriage changes the number of rows, so the height is recomputed.
				setSize( getWidth(), getHeight() );
				setUnmarriedSources();
			}
		}
	}

	private class SourceListener extends RouterGroupAdapter {

		@Override
		public void selected(RouterButton button) {
			// Throws ClassCastException unless this listener is registered on a group of
			// SourceButtons.
			currentSource = (SourceButton)button;
			repaint( );
		}

		@Override
		public void renamed( RouterButton button ) {
			if ( button == currentSource ) {
				repaint();
			}
		}
	}

}
