package com.dallerio.library.ui.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Base of a tree model: keeps the listeners and tells them of changes, which subclasses report
 * through the fire methods once the change is made.
 */
public abstract class AbstractTreeModel implements TreeModel {
	private EventListenerList listenerList = new EventListenerList();

	public void addTreeModelListener(TreeModelListener listener) {
		listenerList.add(TreeModelListener.class, listener);
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		listenerList.remove(TreeModelListener.class, listener);
	}

	/**
	 * Finds the child by equality among the parent's children; -1 if it is not one of them.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The child has been inserted at index under the node at parentPath.
	 */
	protected void fireChildAdded(TreePath parentPath, int index, Object child) {
		TreeModelEvent event = new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { child });
		for (TreeModelListener listener : listenerList.getListeners(TreeModelListener.class)) {
			listener.treeNodesInserted(event);
		}
	}

	/**
	 * The child, which was at index under the node at parentPath, has been removed.
	 */
	protected void fireChildRemoved(TreePath parentPath, int index, Object child) {
		TreeModelEvent event = new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { child });
		for (TreeModelListener listener : listenerList.getListeners(TreeModelListener.class)) {
			listener.treeNodesRemoved(event);
		}
	}

	/**
	 * The node at the end of path has changed. It is reported as a child of its parent; the root
	 * is reported by its own path, without children.
	 */
	protected void firePathChanged(TreePath path) {
		TreePath parentPath = path.getParentPath();
		TreeModelEvent event;
		if (parentPath == null) {
			event = new TreeModelEvent(this, path);
		} else {
			Object node = path.getLastPathComponent();
			int index = getIndexOfChild(parentPath.getLastPathComponent(), node);
			event = new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { node });
		}
		for (TreeModelListener listener : listenerList.getListeners(TreeModelListener.class)) {
			listener.treeNodesChanged(event);
		}
	}

	/**
	 * The whole tree below the root may have changed. A null root is reported with a null path.
	 */
	protected void fireStructureChanged() {
		Object root = getRoot();
		TreeModelEvent event = new TreeModelEvent(this, root == null ? null : new TreePath(root));
		for (TreeModelListener listener : listenerList.getListeners(TreeModelListener.class)) {
			listener.treeStructureChanged(event);
		}
	}
}
