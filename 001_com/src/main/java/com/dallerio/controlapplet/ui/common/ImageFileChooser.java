package com.dallerio.controlapplet.ui.common;

import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Open dialog for an image file, such as a logo or a wallpaper.
 */
public class ImageFileChooser {

	/**
	 * Opens in the folder of path, with path selected when it is an existing file. Returns the
	 * chosen path, or null on cancel.
	 */
	public String getFilename(Frame parent, String title, String path) {
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("png");
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("gif");
		filter.addExtension("bmp");
		filter.setDescription("Image File");

		// A path that is not a folder opens its parent. One that does not exist, such as "default",
		// opens the chooser's default folder.
		JFileChooser fileChooser = new ExtendedFileChooser(path);
		fileChooser.setFileFilter(filter);
		File file = new ExtendedFile(path);
		if (file.isFile()) {
			fileChooser.setSelectedFile(file);
		}

		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setDialogTitle(title);
		fileChooser.setApproveButtonText("OK");

		int rc = fileChooser.showOpenDialog(parent);
		if (rc == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile().getPath();
		}

		return null;
	}
}
