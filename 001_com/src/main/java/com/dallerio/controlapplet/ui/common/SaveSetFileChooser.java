/*
 * Builds and shows file dialogs for picking where to save a unit's ".rct" backup and which backup
 * to restore, and returns the chosen path as a string or null. Each dialog filters to ".rct",
 * preselects the unit's default backup name from BackupManager, and attaches a side panel that
 * reads the first line of the highlighted file. The last folder used by each dialog is kept in
 * static fields, so later dialogs of either kind open where the previous one of that kind
 * finished.
 */
package com.dallerio.controlapplet.ui.common;

import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class SaveSetFileChooser {

	/**
	 * Static, so the folders are shared by every instance and persist for the life of the class;
	 * save and restore each remember their own folder.
	 */
	private static String lastSavePath = null;
	private static String lastRestorePath = null;

	/**
	 * Returns the chosen path ending in ".rct", or null if the user cancels or declines to
	 * overwrite. unit must not be null.
	 */
	public String getSaveFilename(Window parent, RollCallElement unit) {

		// On first use the folder falls back to the user default directory from BackupManager;
		// after that it holds the parent folder of the last approved file.
		if (lastSavePath == null) {
			lastSavePath = BackupManager.getUserDefaultDirectory();
		}

		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("rct");
		filter.setDescription("Backup File");

		// Preselects a name derived from the unit's address, which is why unit must not be null
		// here.
		ExtendedFile file = new ExtendedFile(BackupManager.getDefaultFilename(unit.getAddress()));

		JFileChooser fileChooser = new ExtendedFileChooser(lastSavePath);
		LabelAccessory attachedLabel = new LabelAccessory(fileChooser);
		fileChooser.setAccessory(attachedLabel);
		fileChooser.setFileFilter(filter);
		fileChooser.setSelectedFile(file);

		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setDialogTitle("Save To");
		fileChooser.setApproveButtonText("Save");

		int rc = fileChooser.showSaveDialog(parent);

		if (rc == JFileChooser.APPROVE_OPTION) {
			// Remembered as soon as the user approves, so the folder is kept even if they then
			// decline to overwrite.
			lastSavePath = fileChooser.getSelectedFile().getParent();

			/* if file exists, ask before overwriting */
			File selected = fileChooser.getSelectedFile();
			// The existence check runs on the name as it will be returned, so typing "unit1"
			// checks "unit1.rct". The suffix test ignores case, so "A.RCT" is left unchanged.
			if (selected != null && !selected.getName().toLowerCase().endsWith(".rct")) {
				selected = new File(selected.getPath() + ".rct");
			}
			if (selected != null && selected.exists() && JOptionPane.showConfirmDialog(parent, "File " + selected.getName() + " already exists. Overwrite?", "Save To", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return null;
			}
			// Recomputed from the chooser rather than from selected, but with the same suffix
			// rule, so the returned path matches the one checked above, for example "C:/b/unit1"
			// returns "C:/b/unit1.rct".
			String filename = fileChooser.getSelectedFile().getPath();
			if (filename.toLowerCase().endsWith(".rct")) {
				return filename;
			}
			return filename + ".rct";
		}

		return null;
	}

	/**
	 * unit may be null; then no file name is preselected.
	 */
	public String getRestoreFilename(Window parent, RollCallElement unit) {

		if (lastRestorePath == null) {
			lastRestorePath = BackupManager.getUserDefaultDirectory();
		}

		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("rct");
		filter.setDescription("Backup File");

		JFileChooser fileChooser = new ExtendedFileChooser(lastRestorePath);
		LabelAccessory attachedLabel = new LabelAccessory(fileChooser);
		fileChooser.setAccessory(attachedLabel);
		fileChooser.setFileFilter(filter);

		if (unit != null) {
			fileChooser.setSelectedFile(new ExtendedFile(BackupManager.getDefaultFilename(unit.getAddress())));
		}

		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setDialogTitle("Restore From");
		fileChooser.setApproveButtonText("Restore");

		int rc = fileChooser.showOpenDialog(parent);

		if (rc == JFileChooser.APPROVE_OPTION) {
			lastRestorePath = fileChooser.getSelectedFile().getParent();
			return fileChooser.getSelectedFile().getPath();
		}

		return null;
	}
	
	/**
	 * Side panel that shows a summary of the highlighted backup file. It registers itself as a
	 * listener on the chooser it is given, so each chooser needs its own instance.
	 */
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
			// Only selection changes matter here; a null new value, such as when the selection is
			// cleared, leaves the previous text showing.
			if (e.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
				File selection = (File) e.getNewValue();
				if (selection != null) {
					// The whole file is read just to look at its first line.
					String content = IOHandler.readTextFile(selection.getAbsolutePath(), IOHandler.ABSOLUTE_PATH);
					String[] lines = null;
					if (content != null) {
						lines = content.split("\n");
						if (lines != null) {
							// The header is expected as "[type_cmdset...]": the text between the
							// first character and the last ']' is split on underscores, for
							// example "[12_3]" gives parts "12" and "3".
							String line = lines[0].trim();
							// TODO: Validate line format.
							if (line.startsWith("[") && line.lastIndexOf(']') > 0) {
								line = line.substring(1, line.lastIndexOf(']'));
								String[] prop = line.split("_");
								// With fewer than two parts there is nothing to show and the
								// earlier text stays.
								if (prop.length < 2) {
									return;
								}
								
								String unitType;
								try {
									// The first part must parse as a short; a non-number, or a
									// number outside the short range, throws NumberFormatException
									// and the panel is left unchanged.
									unitType = IdConverter.getInstance().convert(Short.valueOf(prop[0]).shortValue());
								} catch (NumberFormatException ex) {
									return;
								}
								String unitId = prop[0];
								String cmdSet = prop[1];
								// For "[12_3]" this shows the converted type for 12, "Unit Id =
								// 12" and "CmdSet = 3" on three lines.
								setText("Unit type = " + unitType + "\nUnit Id = " + unitId + "\nCmdSet = " + cmdSet);
							}
						}
					}
				}
			}
		}
	}
}
