/*
 * A list that renders its rows as labels with fixed-height rows and highlights the row under the
 * pointer. Mouse listeners record the hovered row index and the mouseOver flag, then repaint. The
 * renderer compares each row index with that record to pick half-transparent selection colours.
 * The list also reports its insets one pixel smaller on each side.
 */
package com.dallerio.library.ui.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

@SuppressWarnings("unchecked")
public class ExtendedList extends JList {
	
	private final static int ROW_HEIGHT_PADDING = 3;
	
	protected boolean mouseOver = false;
	/**
	 * Index of the row under the pointer. It starts at -1 and keeps its last value after the
	 * pointer leaves; mouseOver decides whether it is used.
	 */
	protected int mouseoverRow = -1;

	public ExtendedList(ListModel model) {
		super(model);
		initialize();
	}

	public ExtendedList(Object[] items) {
		super(items);
		initialize();
	}

	public ExtendedList(Vector items) {
		super(items);
		initialize();
	}

	public ExtendedList() {
		initialize();
	}

	private void initialize() {
		
		setCellRenderer(new ExtendedListCellRenderer());
		setFixedCellHeight(10);
		// Placeholder sizes; the renderer replaces the row height with the font height plus
		// padding.
		setFixedCellWidth(10);
		
		addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				mouseOver = false;
				revalidate();
				repaint();
			}
		});
		
		addMouseMotionListener(new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				
				try {
				
					// Converts the pointer's screen position into list coordinates.
					// locationToIndex then returns the nearest row, or -1 when the list is empty.
					Point location = MouseInfo.getPointerInfo().getLocation();
					
					SwingUtilities.convertPointFromScreen(location, ExtendedList.this );
					
					mouseoverRow = ExtendedList.this.locationToIndex(location);
					mouseOver = true;
					
				} catch (Exception ex) {}
					
				revalidate();
				repaint();
			}
		});
	}
	
	
	@Override
	public Insets getInsets() {
		Insets i = super.getInsets();
		// Each side shrinks by one pixel. For example, insets of 2 become 1, and insets of 0
		// become -1.
		return  new Insets( i.top - 1, i.left - 1, i.bottom - 1, i.right - 1 );
	}

	protected class ExtendedListCellRenderer extends JLabel implements ListCellRenderer {
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			setFont(list.getFont());
			
			FontMetrics fontMetrics = getFontMetrics( getFont() );
			int LIST_ITEM_HEIGHT = fontMetrics.getHeight() + ROW_HEIGHT_PADDING;
			// This calls the enclosing list's setFixedCellHeight, since JLabel has no such method.
			// For example, a 15-pixel font gives 18-pixel rows.
			setFixedCellHeight( LIST_ITEM_HEIGHT );
			
			setOpaque( true );
			setText( value.toString() );
			
			if ( !isSelected ) {
				
				setForeground( list.getForeground() );
				setBackground( list.getBackground() );
				
				// Only an unselected row under the pointer is tinted. Selected rows keep the full
				// selection colours below.
				if (index >= 0 && mouseOver && index == mouseoverRow ) {
					
					int red   = list.getSelectionBackground().getRed();
					int green = list.getSelectionBackground().getGreen();
					int blue  = list.getSelectionBackground().getBlue();
					Color temp = new Color( red, green, blue, 128 );
					
					setBackground( temp );
					setForeground( list.getSelectionForeground() );
					
				}
				
				
			} else {
				
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
				
			}
			
			return this;
		}
	}


	
}
