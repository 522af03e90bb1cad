/*
 * Shows an open dialog for an upgrade ".zip" package and returns the chosen path, or null on
 * cancel, with no side panel.
 */
package com.dallerio.controlapplet.ui.common;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;

import java.awt.Window;

import javax.swing.JFileChooser;

public class ZipFileChooser {

	public String getOpenFilename(Window parent) {
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("zip");
		filter.setDescription("Upgrade Zip File");

		// Starts in, and on approval updates, the same Configuration upgrade path used by the ini
		// chooser.
		JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLastUpgradePath());
		fileChooser.setFileFilter(filter);

		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setDialogTitle("Select Upgrade Package");
		fileChooser.setApproveButtonText("OK");

		int rc = fileChooser.showOpenDialog(parent);
		if (rc == JFileChooser.APPROVE_OPTION) {
			Configuration.getInstance().setLastUpgradePath(fileChooser.getSelectedFile().getParent());
			return fileChooser.getSelectedFile().getPath();
		}

		return null;
	}
}
