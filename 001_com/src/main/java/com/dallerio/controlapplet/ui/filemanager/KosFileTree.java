/*
 * Adapts the generic file tree to one unit so that nothing can be dropped or pasted into that
 * unit's memory directory or the files directly in it. The memory directory name comes from the
 * unit's technology type, which is looked up by unit ID when the tree is built. isTopDirectory,
 * isMemoryDirectory and isMemoryFile compare entries against that name. initialize installs a
 * popup menu whose setMenus decides which items show for the current selection. Its actions paste
 * one clipboard entry under a new name, keep one file list window per tree, and view a file
 * through a temporary copy, unpacking template.zip first.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.exception.DecompressException;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.FileViewer;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.ui.dragdrop.EmptyContent;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class KosFileTree extends FileTree {
	/**
	 * Name of the protected top-level directory, chosen from the technology type; types other than
	 * KOS and LOBS get an empty name.
	 */
	private String memoryDirectory = "";
	/**
	 * Unit whose ID picks the memory directory name; it is also handed to the file list window.
	 */
	private RollCallElement unit;
	/**
	 * The open file list window, or null when none is showing; ShowFilesAction uses it to keep at
	 * most one window per tree.
	 */
	private FileList fileList;
	
	/**
	 * Lets the base class set up its default model, then records the unit and its memory directory
	 * name.
	 */
	public KosFileTree(RollCallElement unit) {
		super();
		setMemoryDirectory(unit);
	}
	
	public KosFileTree(FileSystemModel model, RollCallElement unit) {
		super(model);
		setMemoryDirectory(unit);
	}
	
	private void setMemoryDirectory(RollCallElement unit) {
		this.unit = unit;
		// The lookup has to return an entry, because the technology type is read from it without a
		// null check.
		IdInfoEntry info = IdInfoLookup.getInstance().lookup(unit.getUnitID());
		IdInfoEntry.TechnologyType type = info.getTechnologyType();
		if (type == IdInfoEntry.TechnologyType.KOS) {
			memoryDirectory = "nvram";
		} else if (type == IdInfoEntry.TechnologyType.LOBS) {
			memoryDirectory = "rewr";
		} else {
			memoryDirectory = "";
		}
	}
	 
	protected void initialize() {
		super.initialize();
		// Replaces the base popup so that menu choices follow the memory directory rules below.
		popupListener.setPopup(new KosPopupMenu());
	}
	
	/**
	 * Accepts a drop only of file entries, and only onto a row that is not the root, the memory
	 * directory or a memory file. A file in the memory directory whose name contains "dummy" is
	 * not a memory file, so dropping onto it is accepted.
	 */
	public boolean canImport(Transferable t, Point p) {
		if (t == null)
			return false;
		if (!t.isDataFlavorSupported(FILE_ENTRY_ARRAY_FLAVOR))
			return false;
		// The closest row is used, so a point below the last row still resolves to the last row.
		TreePath path = getClosestPathForLocation(p.x, p.y);
		if (path == null)
			return false;
		FileEntry entry = (FileEntry)path.getLastPathComponent();
		if (entry.isRoot())
			return false;
		if (isMemoryDirectory(entry))
			return false;
		if (isMemoryFile(entry))
			return false;
		return true;
	}
	
	/**
	 * True for the root and its direct children, such as the memory directory itself, but false
	 * for anything nested deeper.
	 */
	private boolean isTopDirectory(FileEntry entry) {
		if (entry.isRoot())
			return true;
		FileEntry parent = entry.getParent();
		if (parent.isRoot())
			return true;
		return false;
	}
	
	/**
	 * Only a directory directly under the root whose name is exactly the memory directory name
	 * qualifies; the comparison is case-sensitive, so "NVRAM" does not match "nvram".
	 */
	private boolean isMemoryDirectory(FileEntry entry) {
		if (!entry.isDirectory())
			return false;
		if (!isTopDirectory(entry))
			return false;
		return entry.getFilename().equals(memoryDirectory);
	}
	
	/**
	 * A file counts only when its own parent is the memory directory; files in its subdirectories
	 * do not.
	 */
	private boolean isMemoryFile(FileEntry entry) {
		if (!entry.isFile())
			return false;
		FileEntry parent = entry.getParent();
		if (!isMemoryDirectory(parent))
			return false;
		// Names containing "dummy" anywhere, e.g. "dummy.bin" or "mydummy", are excluded, so such
		// files stay deletable in a multi-selection.
		if (entry.getFilename().contains("dummy"))
			return false;
		return true;
	}
	
	protected class KosPopupMenu extends PopupMenu {
		protected JMenuItem showFiles;
		protected JMenuItem pasteTo;
		
		public KosPopupMenu() {
			super();
			// The base view listener is removed before KosViewAction is added, so choosing View
			// does not also run the base view action.
			view.removeActionListener(viewAction);
			view.addActionListener(new KosViewAction());
			showFiles = new JMenuItem("Show Files");
			showFiles.addActionListener(new ShowFilesAction());
			add(showFiles);
			pasteTo = new JMenuItem("Paste To");
			pasteTo.addActionListener(new PasteToAction());
			add(pasteTo);
		}
		
		/**
		 * Returns false when nothing is selected; otherwise it sets item visibility and returns
		 * true, with Open and Rename hidden for every selection.
		 */
		protected boolean setMenus() {
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return false;
			
			open.setVisible(false);
			rename.setVisible(false);
			showFiles.setVisible(false);
			if (paths.length == 1) {
				FileEntry entry = (FileEntry)paths[0].getLastPathComponent();
				// The root ends the method early. Paste and Paste To show here even with an empty
				// clipboard, and this is the only case where Show Files appears.
				if (entry.isRoot()) {
					showFiles.setVisible(true);
					view.setVisible(false);
					delete.setVisible(false);
					copy.setVisible(false);
					paste.setVisible(true);
					pasteTo.setVisible(true);
					newFolder.setVisible(true);
					return true;
				} else if (entry.isDrive() || entry.isFloppyDrive()) {
					view.setVisible(false);
					delete.setVisible(false);
					copy.setVisible(false);
					newFolder.setVisible(true);
				} else if (entry.isFile()) {
					view.setVisible(true);
					delete.setVisible(true);
					copy.setVisible(true);
					newFolder.setVisible(false);
				} else if (entry.isDirectory()) {
					view.setVisible(false);
					delete.setVisible(entry.isRoot() == false);
					copy.setVisible(true);
					newFolder.setVisible(isMemoryDirectory(entry) == false);
				}
				// Both paste items hide when the clipboard holds nothing or the target is in
				// memory; Paste To needs exactly one clipboard entry because it renames one file.
				FileEntry[] clipboardEntries = getClipboardEntries();
				if (clipboardEntries == null) {
					paste.setVisible(false);
					pasteTo.setVisible(false);
				} else if ((isMemoryFile(entry)) || (isMemoryDirectory(entry))) {
					paste.setVisible(false);
					pasteTo.setVisible(false);
				} else {
					paste.setVisible(true);
					pasteTo.setVisible(clipboardEntries.length == 1);
				}
			} else {
				// For several entries, Delete and Copy start visible and each entry can only
				// switch them off. For example, a folder plus a drive hides both, while two files
				// where one is a non-dummy file in the memory directory hide only Delete.
				view.setVisible(false);
				newFolder.setVisible(false);
				delete.setVisible(true);
				copy.setVisible(true);
				for (TreePath path :paths) {
					FileEntry entry = (FileEntry)path.getLastPathComponent();
					if (entry.isDrive() || entry.isFloppyDrive()) {
						delete.setVisible(false);
						copy.setVisible(false);
					} else if (entry.isDirectory()) {
						// A directory directly under the root, such as the memory directory,
						// switches Delete off for the whole selection.
						delete.setVisible(delete.isVisible() && isTopDirectory(entry) == false);
					} else if (entry.isFile()) {
						delete.setVisible(delete.isVisible() && isMemoryFile(entry) == false);
					}
				}
				// Pasting is never offered when more than one row is selected.
				paste.setVisible(false);
				pasteTo.setVisible(false);
			}
			return true;
		}
		
		/**
		 * Copies the single clipboard entry into the selected directory, or into the selected
		 * file's directory, under a name the user types.
		 */
		protected class PasteToAction implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				TreePath[] paths = getSelectionPaths();
				// Requires exactly one selected row and exactly one clipboard entry, which matches
				// when setMenus shows this item.
				if (paths.length != 1)
					return;
				
				FileEntry[] clipboardEntries = getClipboardEntries();
				if (clipboardEntries == null)
					return;
				if (clipboardEntries.length > 1)
					return;
				
				// Ask new name
				FileEntry sourceEntry = clipboardEntries[0];
				OptionDialog options = new OptionDialog(owner, "Paste To", Dialog.ModalityType.DOCUMENT_MODAL);
				String newFilename = options.getInput("Please enter new file name", sourceEntry.getFilename());
				// A null input ends the action without copying.
				if (newFilename == null)
					return;
				
				FileEntry destinationEntry = (FileEntry)paths[0].getLastPathComponent();
				if (destinationEntry.isFile()) {
					destinationEntry = destinationEntry.getParent();
				}
				try {
					// On a name clash the dialog shows the existing and the incoming file's time
					// and size. Only a NO_OPTION answer stops the copy.
					if (destinationEntry.containsFile(newFilename)) {
						FileEntry file = destinationEntry.getFile(newFilename);
						StringBuilder b = new StringBuilder();
						b.append("This folder already contains a file named ");
						b.append(newFilename).append("\n\n");
						b.append("Would you like to replace the existing file\n");
						b.append(file.getElapsedTimeAsString());
						b.append("    ");
						b.append(file.getFileSize());
						b.append(" bytes").append("\n\n");
						b.append("with this one?\n");
						b.append(sourceEntry.getElapsedTimeAsString());
						b.append("    ");
						b.append(sourceEntry.getFileSize());
						b.append(" bytes").append("\n\n");
						int selection = options.showConfirmation(b, JOptionPane.YES_NO_OPTION);
						if (selection == JOptionPane.NO_OPTION)
							return;
					}
				} catch (InterruptedException e3) {
				}
				// The wait cursor covers the copy call and is reset after it returns.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				(new SingleFileCopier()).copy(sourceEntry, destinationEntry, newFilename);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// Replaces the clipboard with empty content after the copy, so the copied entry is
				// no longer held there.
				clipboard.setContents(new EmptyContent(), null);
			}
		}
		
		/**
		 * Opens a file list for the unit on first use and brings the existing window forward on
		 * later clicks.
		 */
		protected class ShowFilesAction implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				if (fileList == null) {
					fileList = new FileList(unit);
					// Closing the window clears the field, so the next click builds a new list.
					fileList.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							fileList = null;
						}						
					});
				} else {
					fileList.toFront();
				}
			}
		}
		
		/**
		 * Opens the selected entry in the viewer through a temporary copy; a null from copyToTemp
		 * means nothing is shown.
		 */
		protected class KosViewAction implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				FileEntry entry = (FileEntry)getSelectionPath().getLastPathComponent();
				
				// Copy to temp
				TempFileCopier copier = new TempFileCopier();
				File file = copier.copyToTemp(entry);
				if (file == null)
					return;
				
				// Unzip template if required
				if (entry.getFilename().toLowerCase().equals("template.zip")) {
					// Open temp file
					byte[] b0 = null;
					// For template.zip, matched ignoring case, the whole temp copy is read into
					// one array sized by the file length and then decompressed to text. Every
					// read, create, decompress or write failure shows a message in a View Template
					// dialog and stops before the viewer opens.
					try (FileInputStream stream = new ExtendedFileInputStream(file)) {
						b0 = new byte[(int)file.length()];
						stream.read(b0);
						stream.close();
					} catch (FileNotFoundException e2) {
						OptionDialog d = new OptionDialog(owner, "View Template", Dialog.ModalityType.DOCUMENT_MODAL);
						d.showMessage("Failed to read .zip temp file " + file.getName() + "  " + e2.getMessage(), 64);
						return;
					} catch (IOException e2) {
						OptionDialog d = new OptionDialog(owner, "View Template", Dialog.ModalityType.DOCUMENT_MODAL);
						d.showMessage("Failed to read .zip temp file " + file.getName() + "  " + e2.getMessage(), 64);
						return;
					}
					
					// Extract
					// Create replacement temp file
					try {
						// The extracted text goes to a new .tpl temp file, and file now points
						// there so the viewer opens the text. If creating it fails, the message
						// still names the zip copy.
						file = File.createTempFile("Template", ".tpl");
					} catch (IOException e1) {
						OptionDialog d = new OptionDialog(owner, "View Template", Dialog.ModalityType.DOCUMENT_MODAL);
						d.showMessage("Failed to create .tpl temp file " + file.getName() + "  " + e1.getMessage(), 64);
						return;						
					}
					try (FileOutputStream stream = new ExtendedFileOutputStream(file)) {
						String s = Utility.decompress(b0);
						// The decompressed text is encoded with the platform default charset
						// before it is written.
						byte[] b = s.getBytes();
						stream.write(b, 0, b.length);
						stream.close();
					} catch (DecompressException e1) {
						OptionDialog d = new OptionDialog(owner, "View Template", Dialog.ModalityType.DOCUMENT_MODAL);
						d.showMessage("Failed to extract .tpl from zip file " + file.getName() + "  " + e1.getMessage(), 64);
						return;						
					} catch (IOException e1) {
						OptionDialog d = new OptionDialog(owner, "View Template", Dialog.ModalityType.DOCUMENT_MODAL);
						d.showMessage("Failed to write .tpl temp file " + file.getName() + "  " + e1.getMessage(), 64);
						return;						
					}
				}
				
				// Start viewer
				new FileViewer(owner, file.getAbsolutePath());
			}
		}
	}
}
