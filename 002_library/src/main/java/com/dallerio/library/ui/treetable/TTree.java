package com.dallerio.library.ui.treetable;

import com.dallerio.library.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The TTree class implements a JTree which can be used in a 
 * TreeTable.
 */
@SuppressWarnings("serial")
public abstract class TTree extends JTree implements TableCellRenderer {

	/**
	 * Set by getTableCellRendererComponent just before the table paints this tree as a cell; paint
	 * reads it to shift the drawing onto that row.
	 */
	protected int tableRowCurrentlyRendering = 0;
	protected TreeTable table = null; // pointer to a TreeTable...
	MouseAdapter treeMouseListener;
	
	protected boolean useStripes = false;


	protected boolean mouseOver = false;	// True if the mouse is over the Tree
	protected int mouseoverRow = -1;		// Row the mouse is currently over - used only when there's no 'table' attached
	

	protected TTree() {
		super();
		initialize();
	}
	
	protected TTree(Object[] value) {
		super(value);
		initialize();
	}
	
	protected TTree(Vector<?> value) {
		super(value);
		initialize();
	}

	protected TTree(Hashtable<?, ?> value) {
		super(value);
		initialize();
	}
	
	protected TTree(TreeNode root) {
		super(root);
		initialize();
	}

	protected TTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		initialize();
	}
	
	protected TTree(TreeModel newModel) {
		super(newModel);
		initialize();
	}
	
	
	/**
	 * Called from the constructors to get things set up
	 */
	protected void initialize() {
		// Otherwise the default renderer stays and treeMouseListener remains null.
		if (Utils.isSnellLookAndFeel()) {
			// Replace the standard renderer with one that understands our
			// stripes and mouseover
			setCellRenderer(new ThisTreeCellRenderer());
			
			treeMouseListener = new TreeMouseListener();
			addMouseListener(treeMouseListener);
			addMouseMotionListener(treeMouseListener);

		}
	}
	
	/**
	 * Sets the parent table.  This is meaningful to the Tree because it needs to know what other things
	 * to maybe do stripes etc
	 */
	public void setTable(final TreeTable table) {
		this.table = table;
		
		// If he passes null, that's allowable and we take it
		// and do nothing more.
		if (table == null) {
			return;
		}
		
		// Tree rows must match table rows in height, or paint would shift to the wrong row.
		setRowHeight(table.getRowHeight());
		
		// Take control of the mouse clicks and scrolling
		removeMouseListener(treeMouseListener);
		// With the tree's own listeners gone, mouseoverRow is no longer updated, so paintComponent
		// reads hover state from the table instead. Removing a null listener does nothing.
		removeMouseMotionListener(treeMouseListener);
		
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Guards against re-entry: removeRowSelectionInterval below fires this listener again,
			// and without the flag the nested call would copy a half-trimmed selection back into
			// the tree mid-loop.
			private boolean recursing = false;

			@Override
			public void valueChanged(ListSelectionEvent event) {
				if (recursing) {
					return;
				}
				
				// Copy from our table's selection to our tree's selection
				setSelectionRows(table.getSelectedRows());
				
				// Also make sure the table doesn't have any extra selection
				recursing = true;
				// Rows the tree would not select, such as under a stricter tree selection mode,
				// are dropped from the table so both selections end up identical.
				for (int i : table.getSelectedRows()) {
					if (!isRowSelected(i)) {
						table.removeRowSelectionInterval(i, i);
					}
				}
				recursing = false;
				
				// Make sure everyone knows about the selection
				revalidate();
				repaint();
				table.revalidate();
				table.repaint();
			}
		});
	}
	
	/**
	 * The table you are being rendered in
	 */
	public TreeTable getTable() {
		return table;
	}
	
	/**
	 * Use stripes ?
	 */
	public void setUseStripes(boolean val) {
		useStripes = val;
	}
	
	/**
	 * Return the odd row color...
	 */
	public Color getStripeColor() {
		// When stripes are off, odd rows get the plain background and look like even rows.
		if (useStripes) {
			// Use the slightly 'brighter' color for odd rows
			return this.getBackground().brighter();
		} else {
			return this.getBackground();
		}
	}
	

	/**
	 * Override setBounds().  If we're a single column in a table, we'll take our height from
	 * the table and our width is set by the table.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (table != null) {
			// Attached to a table, the tree takes the table's full height so every row is laid
			// out; paint then shows a single row per cell.
			super.setBounds(x, y, width, table.getHeight());
		} else {
			super.setBounds(x, y, width, height);
		}
	}
	
	/**
	 * my renderer lets me draw just one row of the TTree as well
	 */
	public void paint(Graphics g) {
		// If I'm a table cell being rendered, then offset me based on which row I'm being asked to 'draw'
		if (table != null) {
			// Example: row height 20 and table row 3 give a translate of -60, so row 3 is drawn at
			// the top of the cell. The height of the current row is taken for every row above it,
			// so rows are expected to share one height.
			int rowHeight = getRowBounds(tableRowCurrentlyRendering).height;
			g.translate(0, -tableRowCurrentlyRendering * rowHeight);
		}
		super.paint(g);
	}
	
	
	/**
	 * Fills the area to the right of selected and moused over rows with the selection color
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent ( g );
		Graphics2D g2d = ( Graphics2D ) g;

		
		// Set the rows that need to be drawn differently
		int mouseoverRow;
		boolean mouseOver;
		if (table != null) {
			mouseoverRow = table.getMouseoverRow();
			mouseOver = table.isMouseOver();
		} else {
			mouseoverRow = this.mouseoverRow;	// that is... my own copy of it
			mouseOver = this.mouseOver;
		}
		
		for (int row = 0; row < this.getRowCount(); row+= 1) {
			if (this.isRowSelected(row) || (row == mouseoverRow && mouseOver)) {
				// Paint the row !
				// Look up the correct color for the row
				Color color = null;
				if (table != null) {
					color = table.getSelectionBackground();
				} else {
					color = UIManager.getColor("Tree.selectionBackground");					
				}
				
				// If it's a mouseover row, use alpha..
				if (!this.isRowSelected(row)) {
					// Hovered but unselected rows get the selection colour at alpha 128, about
					// half, so hover reads lighter than selection.
					int r = color.getRed();
					int g1 = color.getGreen();
					int b = color.getBlue();
				
					color = new Color(r, g1, b, 128);
				}
				
				g2d.setPaint ( color );

				Rectangle bounds = this.getRowBounds(row);
				// Row bounds cover only the node, so the fill runs from its right edge across the
				// component's width to span the whole row.
				g2d.fill( new Rectangle2D.Double(bounds.x + bounds.width, bounds.y, getWidth(), bounds.height));
			}
		}

	}

	
	/**
	 * TableCellRenderer implementation.
	 */
	public Component getTableCellRendererComponent(final JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column) {
		// Tree happens to render in exactly the same way as it's rendered in a table - wahoo !
		tableRowCurrentlyRendering = row;
		// One component serves every cell; the row index is the only per-cell state, read later by
		// paint.
		return this;
	}
	
	
	/**
	 * Get the ScrollPane of which we are a child.
	 */
	public JScrollPane getScrollPane() {
		// When attached, the tree is painted as the table's renderer, so the search starts from
		// the table.
		if (table != null) {
			return getParentScrollPane(table);
		} else {
			return getParentScrollPane(this);
		}
	}
	
	private JScrollPane getParentScrollPane(Component component) {
		Component parent = component.getParent();
		
		while (parent != null) {
			if (parent instanceof JScrollPane) {
				return (JScrollPane)parent;
			} else {
				parent = parent.getParent();
			}			
		}

		// No JScrollPane among the ancestors.
		return null;
	}

	
	// Implementation of cell editor
	protected abstract class ThisTreeCellEditor implements TreeCellEditor {

		public TreeTable getTable() {
			return TTree.this.table;
		}
	}
	
	
	/**
	 * This is the DefaultTreeCellRenderer, but with tweaks in it.
	 */
	protected class ThisTreeCellRenderer extends JLabel implements TreeCellRenderer {

		/**
		 * Opaque so the backgrounds set below are painted; a JLabel is not opaque by default. A
		 * negative row gets neither stripe nor hover.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Set myself up based on the row, etc..

			this.setOpaque(true);
			
			// Set a font
		    String stringValue = (value != null ? value.toString() : "");
			this.setFont(tree.getFont());
			this.setText(stringValue);
			
			if (table != null) {
				if (!selected) {
					this.setFont(table.getFont());
					this.setForeground(table.getForeground());
			
			        if (row >= 0 && row % 2 != 0) {
			        	this.setBackground(table.getStripeColor());
			        } else {
			        	this.setBackground(table.getBackground());
			        }
			        
					if (row >= 0 && table.isMouseOver() && row == table.getMouseoverRow()) {
						// if is the moused over row, draw at half alpha
						int r = table.getSelectionBackground().getRed();
						int g = table.getSelectionBackground().getGreen();
						int b = table.getSelectionBackground().getBlue();
					
						Color copy = new Color(r, g, b, 128);

						this.setBackground(copy);
						this.setForeground(table.getSelectionForeground());
					}
				} else {
					this.setBackground(table.getSelectionBackground());
					this.setForeground(table.getSelectionForeground());
				}
			} else {		
				this.setFont(tree.getFont());
				this.setForeground(tree.getForeground());
		
		        if (row >= 0 && row % 2 != 0) {
		        	this.setBackground(getStripeColor());
		        } else {
		        	this.setBackground(tree.getBackground());
		        }
		        
		        Color selectionBackground = UIManager.getColor("Tree.selectionBackground");
		        Color selectionForeground = UIManager.getColor("Tree.selectionForeground");
		        if (!selected) {
					if (row >= 0 && mouseOver && row == mouseoverRow) {
						// if is the moused over row, draw at half alpha
						int r = selectionBackground.getRed();
						int g = selectionBackground.getGreen();
						int b = selectionBackground.getBlue();
					
						Color copy = new Color(r, g, b, 128);
	
						this.setBackground(copy);
						this.setForeground(selectionForeground);
					}
				} else {
					this.setBackground(selectionBackground);
					this.setForeground(selectionForeground);
				}
		        
			}
			
			return this;
		}
	}


	
	/**
	 * Handles mouse events for when the TreeTable isn't attached
	 */
	private class TreeMouseListener extends MouseAdapter {
		/**
		 * Position of the event we forwarded. dispatchEvent sends it back through this listener,
		 * and a match makes that pass return instead of forwarding again. -1 means nothing was
		 * forwarded.
		 */
		int lastX = -1, lastY = -1;	// we keep track of where the last forwarded event was sent
		
		/**
		 * Do a map from the mouse event to the thing
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {
			maybeSendMouseEventToTree(e);
		}
		
		/**
		 * Do a map from the mouse event to the thing
		 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent e) {
			maybeSendMouseEventToTree(e);
		}

		/**
		 * Do a map from the mouse event to the thing
		 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e) {
			maybeSendMouseEventToTree(e);
		}
		
		/**
		 * If the mouse is NOT over a row, then send a mouse event at the closest possible point to the tree
		 * so we can interact with things WITHOUT being constrained by the table's width
		 */
		private void maybeSendMouseEventToTree(MouseEvent e) {
			// A press beside a row is re-sent at the left edge of the nearest node's bounds, so
			// the tree treats it as a hit on that node. Example: press at (300, 45) with nearest
			// bounds x=40 is re-sent at (40, 45).
			int row = TTree.this.getRowForLocation(e.getX(), e.getY());
			if (row < 0) {
				if (lastX == e.getX() && lastY == e.getY()) {
					// Don't send the same one in again - this is the event
					// we forwarded ourselves
					return;
				}
				TreePath path = TTree.this.getClosestPathForLocation(e.getX(), e.getY());
				if (path != null) {
					Rectangle r = TTree.this.getPathBounds(path);
					if (r != null) {
						lastX = r.x; lastY = e.getY();
						TTree.this.dispatchEvent(new MouseEvent(e.getComponent(), e.getID(), 
								e.getWhen(), e.getModifiers(),
								r.x, e.getY(),
								e.getClickCount(), e.isPopupTrigger(), e.getButton()));
					}
				}
			} else {
				// A hit on a real row clears the marker so the next miss is forwarded again.
				lastX = lastY = -1;
			}
		}

		/**
		 * When the mouse exits, just make sure we remember it's gone (and repaint)
		 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent e) {
			TTree.this.mouseOver = false;
			// -1 matches no row, so no hover fill is drawn.
			TTree.this.mouseoverRow = -1;
			TTree.this.revalidate();
			TTree.this.repaint();
		}
		
		/**
		 * Note when the mouse moves over a new row, so we can repaint it
		 * @see java.awt.event.MouseAdapter#mouseMoved(java.awt.event.MouseEvent)
		 */
		public void mouseMoved(MouseEvent e) {
			// Use the actual pointer position rather than the event's
			try {
				// Any exception here, such as no pointer information being available, is swallowed
				// and leaves hover state unchanged.
				PointerInfo info = MouseInfo.getPointerInfo();
				Point location = info.getLocation();
				SwingUtilities.convertPointFromScreen(location, TTree.this);


				TTree.this.mouseOver = true;
				// The closest row is used, so hovering below the last row still highlights the
				// last row.
				int row = TTree.this.getClosestRowForLocation(location.x, location.y);
				
				// Repaint only when the hovered row changes, not on every move.
				if (row != TTree.this.mouseoverRow) {
					TTree.this.mouseoverRow = row;
					TTree.this.revalidate();
					TTree.this.repaint();
				}
			} catch (Exception s) {	 // in case the mouse is not actually on the screen
			}
		}
		

	}
}
