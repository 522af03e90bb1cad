/*
 * Shows an open dialog for an upgrade ".ini" file and returns its path, or null on cancel. The
 * starting folder comes from Configuration's last upgrade path and is written back on approval, so
 * it is shared with any other chooser that uses that setting. A side panel lists the module IDs
 * read from whichever file is highlighted.
 */
package com.dallerio.controlapplet.ui.common;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeFile;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;

public class UpgradeFileChooser {
	
	public String getOpenFilename(Window parent) {
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("ini");
		filter.setDescription("Upgrade Ini File");

		// Unlike the backup choosers, the remembered folder lives in Configuration rather than in
		// a static field.
		JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLastUpgradePath());
		LabelAccessory attachedLabel = new LabelAccessory(fileChooser);
		fileChooser.setAccessory(attachedLabel);
		fileChooser.setFileFilter(filter);

		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setDialogTitle("Select Upgrade File");
		fileChooser.setApproveButtonText("OK");

		int rc = fileChooser.showOpenDialog(parent);

		if (rc == JFileChooser.APPROVE_OPTION) {
			// Stores the parent folder of the approved file, so the next upgrade dialog opens
			// there.
			Configuration.getInstance().setLastUpgradePath(fileChooser.getSelectedFile().getParent());
			return fileChooser.getSelectedFile().getPath();
		}

		return null;
	}
	
	private class LabelAccessory extends JTextArea implements PropertyChangeListener {
		private static final int PREFERRED_WIDTH = 150;
		private static final int PREFERRED_HEIGHT = 50;

		public LabelAccessory(JFileChooser fc) {
			fc.addPropertyChangeListener(this);
			this.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
			this.setEditable(false);
			this.setOpaque(false);
			this.setBorder(null);
		}

		/*
		 * (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
				File selection = (File) e.getNewValue();
				if (selection != null) {
					// The highlighted file is parsed by UpgradeFile on every selection change,
					// before the user approves it.
					UpgradeFile upgradeDetails = new UpgradeFile(selection.getAbsolutePath());
					StringBuilder buf = new StringBuilder();
					for (String id : upgradeDetails.getModuleIDs()) {
						buf.append("\n");
						buf.append("id=");
						buf.append(id);
					}
					// For IDs A and B this shows "Module ID(s)", "id=A", "id=B" on separate lines;
					// with no IDs only the heading appears.
					setText("Module ID(s)" + buf.toString());
				}
			}
		}
	}
}
