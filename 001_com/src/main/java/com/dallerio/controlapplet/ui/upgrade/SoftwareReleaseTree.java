/*
 * A single-selection tree of software releases with a hidden root. Its leaves hold ModularRelease
 * objects, and its branch nodes may be named by a numeric unit ID. getCurrentUpgrade returns the
 * release of the selected leaf, or null when nothing or a branch is selected. The renderer labels
 * each numeric branch with its number and the IdConverter conversion of it.
 */
package com.dallerio.controlapplet.ui.upgrade;

import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.upgrade.ModularRelease;
import com.dallerio.library.ui.treetable.TTree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

public class SoftwareReleaseTree extends TTree {

	public SoftwareReleaseTree() {
		// Starts with no model; callers set one later.
		setModel(null);
		setRootVisible(false);
		setShowsRootHandles(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setCellRenderer(new SoftwareReleaseTree.ThisTreeCellRenderer());
	}
	
	public ModularRelease getCurrentUpgrade() {
		if (getLastSelectedPathComponent() == null) {
			return null;
		}
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
		if (node.isLeaf()) {
			return (ModularRelease)node.getUserObject();
		} else {
			return null;
		}
	}
	
	private class ThisTreeCellRenderer extends TTree.ThisTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object obj, boolean sel, boolean expanded, boolean leaf, int row,	boolean hasFocus) {
			super.getTreeCellRendererComponent(tree,obj,sel,expanded,leaf,row,hasFocus);
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)obj;
			
			// We're not interested in info about the root node
			if (node.isRoot()) {
				return this;
			}
			
			if (leaf) {
				setText(node.toString());
			} else {
				try {
					// Branch user objects are cast to String. A number is shown as its text, a
					// dash and the converter's result, while non-numeric text falls back to the
					// plain label.
					int unit = Integer.parseInt((String)node.getUserObject());
					setText("<html>"+node.toString()+" - "+IdConverter.getInstance().convert(unit)+"</html>");
				} catch (NumberFormatException e) {
					setText(node.toString());
				}
			}
			
			return this;
		}
	}
	
}
