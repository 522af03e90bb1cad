package com.dallerio.library.ui.treetable;

import com.dallerio.library.ui.table.ExtendedTable;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The TreeTable class implements a TreeTable based on Extended Table
 * 
 */
public class TreeTable extends ExtendedTable {

	
	protected TTree tree;
	protected boolean allowTreePopup = true;
	protected boolean allowDragSelection = true;
	
	/**
	 * Rows selected at the last press, restored on each drag when drag selection is off. Empty
	 * until the first press.
	 */
	protected int[] onPressSelectedRows = new int[0];


	public TreeTable(final TTree tree) {
		super();

		
		this.tree = tree;
		this.setIntercellSpacing(new Dimension(1, 0));

		// The tree reads this table's row height and adds a listener to its selection model, both
		// available once super() has run.
		tree.setTable(this);	// tree now knows our table
		
		// Columns whose class is TTree are painted by the tree itself, one row per cell.
		this.setDefaultRenderer(TTree.class, tree);
		
		addMouseListener(new TableMouseListener());
		addMouseMotionListener(new TableMouseMotionListener());
		addKeyListener(new ThisKeyListener());
		
		// Since we're using a tree to handle the selection, make sure we conform to the tree (roughly)
		switch (tree.getSelectionModel().getSelectionMode()) {
		case TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION:
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			break;
		case TreeSelectionModel.CONTIGUOUS_TREE_SELECTION: 
			setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			break;
		case TreeSelectionModel.SINGLE_TREE_SELECTION:
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			break;
		}
	}
	
	public void updateUI() {
		super.updateUI();
		
		if (tree != null) {
			tree.updateUI();
		}
	}
	
	
	/**
	 * Forwards key events to the tree, so that left/right expand and
	 * collapse the tree rows.  We only do it when we are the focused
	 * component.
	 */
	protected void maybeSendKeyEventToTree(KeyEvent e) {
		if (!hasFocus()) {
			return;	// some other component will get this
		}
		
		int keyCode = e.getKeyCode();
		
		// Targeting the tree makes the redispatched copy arrive as the tree's own key event.
		KeyEvent copy = new KeyEvent(tree,
				e.getID(), e.getWhen(),
				e.getModifiers(), e.getKeyCode(), 
				e.getKeyChar(), e.getKeyLocation());
		// These are consumed and never reach the tree or the table's own handling.
		if (keyCode == KeyEvent.VK_ENTER 
				||keyCode == KeyEvent.VK_PAGE_UP
				|| keyCode == KeyEvent.VK_PAGE_DOWN
				|| keyCode == KeyEvent.VK_TAB) {
			
			// Don't do anything with these
			e.consume();
		} else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT) {
			e.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(tree, copy);

			// Select the table row matching the tree's new selection
			int[] rows = tree.getSelectionRows();
			if (rows != null && rows.length > 0) {
				setRowSelectionInterval(rows[0], rows[0]);
			}
			
		} else if (keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END) {
			e.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(tree, copy);

			// Select the table row matching the tree's new selection
			int[] rows = tree.getSelectionRows();
			if (rows != null && rows.length > 0) {
				setRowSelectionInterval(rows[0], rows[0]);
				
				// Also scroll to show that top row
				scrollRectToVisible(new Rectangle(0, rows[0] * getRowHeight(), getWidth(), getRowHeight()));
			}
		} else {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(tree, copy);
		}
	}
	
	
	/**
	 * Forward the mouse event from the table to the tree.
	 */
	protected void maybeSendMouseEventToTree(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// Make the popup be based on the row we are clicking on,
			// unless several rows are already selected
			if (getSelectedRowCount() <= 1) {
				int row = this.rowAtPoint(new Point(e.getX(), e.getY()));
				if (!isRowSelected(row) && row < getRowCount() && row >= 0) {
					setRowSelectionInterval(row, row);
					tree.setSelectionRow(row);
				}
			}
			
			// The selection change above still happens; only the tree never sees the trigger.
			if (!allowTreePopup) {
				// Popups are suppressed for this table
				return;
			}
		}
		
		// Coordinates pass unchanged because the tree shares the table's height and row height.
		tree.dispatchEvent(new MouseEvent(e.getComponent(),
				e.getID(), e.getWhen(),
				e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), e.isPopupTrigger(), e.getButton()));
	}


	
	/**
	 * Handles mouse events for when the TreeTable is attached.  Mostly, we'll 
	 * just turn around and map the mouse event as 'mouse events' to the tree...
	 */
	private class TableMouseListener extends MouseAdapter {
		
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
			// Remember our current selection rows - if they drag and drag
			// selection is off, we restore exactly these
			onPressSelectedRows = getSelectedRows();
			maybeSendMouseEventToTree(e);
		}

		/**
		 * Do a map from the mouse event to the thing
		 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e) {
			maybeSendMouseEventToTree(e);
		}
	}
	
	
	/**
	 * Handles mouse drag events 
	 */
	private class TableMouseMotionListener extends MouseMotionAdapter {
		/**
		 * By default, drag selection is allowed and copied to the tree.  When it
		 * isn't, the selection from the press is kept.
		 */
		public void mouseDragged(MouseEvent e) {
			if (allowDragSelection) {
				tree.setSelectionRows(getSelectedRows());
			} else {
				// Rebuilt on every drag event, undoing whatever the drag added.
				clearSelection();
				for (int row: onPressSelectedRows) {
					addRowSelectionInterval(row, row);
				}
			}
		}
	}
	
	
	/**
	 * Handles keys.
	 */
	private class ThisKeyListener extends KeyAdapter {
		/**
		 * Forward the key event to the tree
		 */
		public void keyPressed(KeyEvent e) {
			maybeSendKeyEventToTree(e);
		}
		public void keyReleased(KeyEvent e) {
			maybeSendKeyEventToTree(e);
		}
		public void keyTyped(KeyEvent e) {
			maybeSendKeyEventToTree(e);
		}	
	}
	

}
