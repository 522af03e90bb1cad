/*
 * Adapts a TTree's visible rows into a table model: the row count is the tree's current row count,
 * and any tree expansion, collapse or model change fires a full table data change so the table
 * re-reads every row. Listeners are attached in the constructor, setTreeModel moves the model
 * listener to a new model, and destroy detaches both.
 */
package com.dallerio.library.ui.treetable;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;

@SuppressWarnings("serial")
public abstract class TreeTableModel extends AbstractTableModel {

	
	protected TTree tree;
	private ExpansionListener expansionListener;
	private ModelListener modelListener;
	private TreeModel listenedModel;
	


	/**
	 * The tree's model is read only once here, so if the tree later gets a new model, setTreeModel
	 * must be called or model changes stop reaching the table.
	 */
	public TreeTableModel(TTree tree) {
		this.tree = tree;
		// When the tree expands / collapses, everything south of that thing moved,
		// so..re-show it !
		expansionListener = new ExpansionListener();
		tree.addTreeExpansionListener(expansionListener);
		
		
		TreeModel model = tree.getModel();
		if (model != null) {
			listenedModel = model;
			modelListener = new ModelListener();
			model.addTreeModelListener(modelListener);
		}
	}
	
	public void setTreeModel(TreeModel model) {
		// A null model is ignored, which leaves the old model listener attached.
		if (model != null) {
			if (listenedModel != null && modelListener != null) {
				listenedModel.removeTreeModelListener(modelListener);
			}
			listenedModel = model;
			modelListener = new ModelListener();
			model.addTreeModelListener(modelListener);
		}
	}

	
	public void destroy() {
		tree.removeTreeExpansionListener(expansionListener);
		if (listenedModel != null) {
			listenedModel.removeTreeModelListener(this.modelListener);
			listenedModel = null;
		}
		tree = null;	
	}


	public boolean isCellEditable(int row, int col) {
		return false;
	}
	
	
	public int getRowCount() {
		// The tree is null only after destroy, so a destroyed model reports zero rows instead of
		// throwing.
		if (tree == null) {
			return 0;
		} else {
			return tree.getRowCount();
		}
	}

	/**
	 * A treeModel listener
	 */
	private class ModelListener implements TreeModelListener {
		
		public void treeNodesChanged(TreeModelEvent event) {
			// Every kind of node change refreshes the whole table, since rows below a change can
			// shift.
			fireTableDataChanged();
		}
		public void treeNodesInserted(TreeModelEvent event) {
			fireTableDataChanged();
		}
		public void treeNodesRemoved(TreeModelEvent event) {
			fireTableDataChanged();
		}
		public void treeStructureChanged(TreeModelEvent event) {
			fireTableDataChanged();
		}
	}
	
	
	/**
	 * Handle a tree's expansion / collapse (so we can repaint the whole thing)
	 */
	private class ExpansionListener implements TreeExpansionListener {
		/**
		 * Expanding a node adds rows below it, so every later table row index moves.
		 */
		public void treeExpanded(TreeExpansionEvent event) {
			fireTableDataChanged();
		}
		
		public void treeCollapsed(TreeExpansionEvent event) {
			fireTableDataChanged();
		}
	}
}
