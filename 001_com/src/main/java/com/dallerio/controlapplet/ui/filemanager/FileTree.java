/*
 * Shows a FileSystemModel of FileEntry nodes as a tree. A context menu lets the user open, view,
 * rename, delete, copy, paste and create folders, and dragging a selection onto another row copies
 * it there. Selections travel as a FileEntry array inside a TransferableSelection, through the
 * system clipboard or drag and drop, and end in copy or copyTo, which hand the work to FileCopier
 * or SingleFileCopier. The copiers (and TempFileCopier) run on a worker thread, show a
 * ProgressDialog, register with the NetworkOperationsManager, and ask questions by posting dialogs
 * to the event thread and polling for the answer; FileDeleter also works on its own thread. When
 * work finishes, the affected folder node is refreshed on the event thread if it is expanded, and
 * expanding or collapsing is forwarded to the model before the tree changes.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.common.Cancellable;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.event.FileTransferListener;
import com.dallerio.controlapplet.exception.FileTransferException;
import com.dallerio.controlapplet.rollcall.network.NetworkOperation;
import com.dallerio.controlapplet.rollcall.network.NetworkOperationsManager;
import com.dallerio.controlapplet.ui.common.FileViewer;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.library.graphics.GraphicsUtil;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.ui.dragdrop.Draggable;
import com.dallerio.library.ui.dragdrop.EmptyContent;
import com.dallerio.library.ui.treetable.TTree;
import com.dallerio.library.util.Utils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class FileTree extends TTree implements Draggable, IconImages {
	
	/**
	 * Flavor whose payload is the FileEntry array itself. TransferableSelection offers only this
	 * flavor, and canImport, importData and getClipboardEntries all read it, so entries move
	 * between trees as FileEntry objects.
	 */
	public static DataFlavor FILE_ENTRY_ARRAY_FLAVOR = new DataFlavor(FileEntry[].class, "Selected Entries");
	
	/**
	 * Governs how FileCopier treats a same-named file already in the destination. ASK_PERMISSION
	 * prompts for each file and becomes ALWAYS_OVERWRITE when the user picks Yes To All.
	 * ALWAYS_OVERWRITE copies over the file. NEVER_OVERWRITE skips it but still advances the
	 * progress count.
	 */
	public static enum CopyMode {ASK_PERMISSION, ALWAYS_OVERWRITE, NEVER_OVERWRITE};
	
	protected static final int READ = 1;
	protected static final int WRITE = 2;
	
	/**
	 * Parent window for every dialog and progress window this tree opens; it stays null until
	 * setApplicationOwner is called.
	 */
	protected Window owner;
	
	protected Icon rootIcon = IconHandler.createIcon("workstation.png");
	protected Icon floppyDriveIcon = IconHandler.createIcon("floppy_disk_blue.png");
	protected Icon hardDriveIcon = IconHandler.createIcon("hard_drive.png");
	protected Icon directoryIcon = IconHandler.createIcon("folder_closed.png");
	protected Icon fileIcon = IconHandler.createIcon("document.png");
	/**
	 * Text drawn for the root node instead of its filename. initialize sets it to the local host
	 * name, or to a fixed label when the host cannot be resolved; setRootName can replace it
	 * later.
	 */
	protected String rootName;
	/**
	 * Kept in a field so its popup can be swapped through ThisMouseListener.setPopup.
	 */
	protected ThisMouseListener popupListener;
	/**
	 * The platform system clipboard. CopyAction places a TransferableSelection here, and
	 * PasteAction replaces it with EmptyContent once it has pasted.
	 */
	protected Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * Registry of running transfers. Each copier adds its NetworkOperation before its worker
	 * starts and removes it in tidyUp.
	 */
	protected NetworkOperationsManager networkOperationsManager = NetworkOperationsManager.getInstance();
	
	public FileTree () {
		super();
		initialize();
	}
	
	/**
	 * The tree casts getModel() to FileSystemModel for refreshes and for expand/collapse, so any
	 * model used here, or set later, must be one.
	 */
	public FileTree (FileSystemModel model) {
		super(model);
		initialize();
	}
	
	public void setApplicationOwner(Window owner) {
		this.owner = owner;
	}
	
	public void setRootIcon (ImageIcon rootIcon) {
		this.rootIcon = rootIcon;
	}
	
	public void setRootName (String rootName) {
		this.rootName = rootName;
	}

	public void setDragEnabled(boolean value) {
		super.setDragEnabled(false);
	}
	
	/**
	 * Both constructors run this once. It makes a double-click toggle expansion, installs the
	 * renderer that draws icons and names, and lets the model act before each expand or collapse.
	 * It also installs the selection model that restricts multi-selection.
	 */
	protected void initialize () {
		setRootVisible(true);
		setShowsRootHandles(true);
		setScrollsOnExpand(false);
		setAutoscrolls(false);
		setCellRenderer(new ThisTreeCellRenderer());
		addTreeWillExpandListener(new ThisTreeWillExpandListener());
		addTreeExpansionListener(new ThisTreeExpansionListener());
		setLargeModel(false);
		setToggleClickCount(2);
		
		setEditable(false);
		setDragEnabled(false);
		setSelectionModel(new ThisTreeSelectionModel());
		
		// Right-click handling; the menu decides its own item visibility each time it is shown.
		popupListener = new ThisMouseListener(new PopupMenu());
		addMouseListener(popupListener);
		
		ToolTipManager.sharedInstance().unregisterComponent(this);
		
		try {
			rootName = InetAddress.getLocalHost().getHostName();
		}catch (UnknownHostException e) {
			rootName = "My Computer";
		}
	}
	
	/**
	 * Reports whether the current selection may be dragged. It returns false when nothing is
	 * selected or when any selected entry is a drive, a floppy drive or the root; otherwise true.
	 */
	public boolean canExport() {
		TreePath [] paths = getSelectionPaths();
		if (paths == null)
			return false;
		
		FileEntry [] selectedEntries = new FileEntry [paths.length];
		
		for (int i=0; i<paths.length; i++) {
			selectedEntries[i] = (FileEntry)(paths[i].getLastPathComponent());
			
			if (selectedEntries[i].isDrive() || selectedEntries[i].isFloppyDrive())
				return false;
			
			if (selectedEntries[i].isRoot())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the drag image from the kinds of entry selected. Any drive yields null. Folders and
	 * files together stack a folder over a document. Two or more of one kind stack two of that
	 * icon, and exactly one entry gives its single icon. Example: three files and no folders skip
	 * the mixed and folder branches and return two document icons combined vertically.
	 */
	public ImageIcon getDragIcon() {
		TreePath [] paths = getSelectionPaths();

		int drives = 0, files = 0, directories = 0;

		if (paths == null)
			return null;
		
		FileEntry [] selectedEntries = new FileEntry [paths.length];
		
		for (int i=0; i<paths.length; i++) {
			selectedEntries[i] = (FileEntry)(paths[i].getLastPathComponent());
			if (selectedEntries[i].isDrive() || selectedEntries[i].isFloppyDrive())
				drives++;
			else if (selectedEntries[i].isDirectory())
				directories++;
			else if (selectedEntries[i].isFile())
				files++;
		}
		
		if (drives > 0)
			return null;
				
		if (directories > 0 && files > 0) {
			ImageIcon [] icons = new ImageIcon [2];
			icons[0] = new ImageIcon(GraphicsUtil.iconToImage(directoryIcon));
			icons[1] = new ImageIcon(GraphicsUtil.iconToImage(fileIcon));
			
			return IconHandler.combineImageIconsV(icons);
		}
		
		if (directories > 1) {
			ImageIcon [] icons = new ImageIcon [2];
			icons[0] = new ImageIcon(GraphicsUtil.iconToImage(directoryIcon));
			icons[1] = new ImageIcon(GraphicsUtil.iconToImage(directoryIcon));
			
			return IconHandler.combineImageIconsV(icons);
		}
		
		if (files > 1) {
			ImageIcon [] icons = new ImageIcon [2];
			icons[0] = new ImageIcon(GraphicsUtil.iconToImage(fileIcon));
			icons[1] = new ImageIcon(GraphicsUtil.iconToImage(fileIcon));
			
			return IconHandler.combineImageIconsV(icons);
		}
		
		if (directories > 0)
			return new ImageIcon(GraphicsUtil.iconToImage(directoryIcon));
		
		if (files > 0)
			return new ImageIcon(GraphicsUtil.iconToImage(fileIcon));
		
		return null;

	}
	
	/**
	 * Wraps the selected entries, in selection order, for drag and drop; returns null when nothing
	 * is selected.
	 */
	public Transferable getTransferable() {
		TreePath [] paths = getSelectionPaths();
		if (paths == null)
			return null;
		
		FileEntry [] selectedEntries = new FileEntry [paths.length];
		
		for (int i=0; i<selectedEntries.length; i++) {
			selectedEntries[i] = (FileEntry)(paths[i].getLastPathComponent());
		}
		
		return new TransferableSelection(selectedEntries);
	}
	
	/**
	 * Accepts a drop only when the transfer carries the FileEntry array flavor and the row closest
	 * to the pointer is not the root. getClosestPathForLocation picks the nearest row even below
	 * the last one, so most points over a non-empty tree map to a target.
	 */
	public boolean canImport(Transferable t, Point p) {
		if (t == null)
			return false;
		
		if (!t.isDataFlavorSupported(FILE_ENTRY_ARRAY_FLAVOR))
			return false;
		
		TreePath p2 = getClosestPathForLocation(p.x, p.y);
		
		if (p2 == null)
			return false;
		
		FileEntry destinationEntry = (FileEntry)(p2.getLastPathComponent());
		
		if (destinationEntry.isRoot())
			return false;
		
		return true;
	}
	
	public boolean importData(Transferable t, Point p) {
		if (!canImport(t, p))
			return false;
		
		FileEntry [] fileEntries = null;
		
		try {
			fileEntries = (FileEntry [])(t.getTransferData(FILE_ENTRY_ARRAY_FLAVOR));
		}catch (UnsupportedFlavorException e) {
			return false;
		}catch (IOException e) {
			return false;
		}
		
		// The drop point is resolved the same way canImport resolved it, and canImport returned
		// true only when this path was non-null.
		TreePath p2 = getClosestPathForLocation(p.x, p.y);
		FileEntry destinationEntry = (FileEntry)(p2.getLastPathComponent());
		
		// A drop onto a file targets the folder that holds it.
		if (destinationEntry.isFile())
			destinationEntry = destinationEntry.getParent();
		
		OptionDialog ad = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
		int response = ad.showConfirmation("Copy to " + destinationEntry.getAbsolutePath(), JOptionPane.OK_CANCEL_OPTION);
		
		if (response == JOptionPane.OK_OPTION) {
			copy(fileEntries, destinationEntry, CopyMode.ASK_PERMISSION);
		}
		
		// Returns true once the drop has passed canImport and its data was read, even if the user
		// then cancels the confirmation.
		return true;
	}

	/**
	 * Runs a multi-entry copy through a fresh FileCopier and shows the wait cursor until
	 * FileCopier.copy returns its result.
	 */
	public boolean copy (FileEntry [] fileEntries, FileEntry destination, CopyMode copyType) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		FileCopier fc = new FileCopier();
		boolean response = fc.copy(fileEntries, destination, copyType);
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		return response;
	}
	
	/**
	 * Copies one file into toDirectory under newName through a fresh SingleFileCopier, with the
	 * wait cursor shown meanwhile.
	 */
	public boolean copyTo (FileEntry fromEntry, FileEntry toDirectory, String newName) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		SingleFileCopier fc = new SingleFileCopier();
		boolean response = fc.copy(fromEntry, toDirectory, newName);
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		return response;
	}
		
	
	public void notifyDragStarted() {
		// No operation
	}
	
	
	public void notifyDragStopped() {
		// No operation
	}
	
	/**
	 * Returns the FileEntry array held on the clipboard, or null when the clipboard does not offer
	 * that flavor. A read error also yields null but is reported in an error dialog. setMenus uses
	 * a null result to hide Paste.
	 */
	protected FileEntry [] getClipboardEntries () {
		FileEntry [] fileEntries = null;
		
		try {
			fileEntries = (FileEntry [])(clipboard.getData(FILE_ENTRY_ARRAY_FLAVOR));
		}catch (UnsupportedFlavorException e) {
		}catch (IOException e) {
			String message = "Cannot read from clipboard: " + e.getMessage();
			OptionDialog od = new OptionDialog(owner, "File Manager", Dialog.ModalityType.DOCUMENT_MODAL);
			od.showMessage(message, JOptionPane.ERROR_MESSAGE);
		}
		
		return fileEntries;
	}
	
	/**
	 * Rebuilds an entry's tree path by walking getParent up to the root, then reversing. Example:
	 * file F in folder D on drive C under root R pushes F, D, C, R; popping gives R, C, D, F. If a
	 * parent is null before the root is reached, the path starts at the topmost entry found.
	 */
	protected TreePath getPathForNode (FileEntry entry) {
		if (entry.isRoot()) {
			return new TreePath(new FileEntry [] {entry});
		}
		
		Stack<FileEntry> stack = new Stack<FileEntry>();
		stack.push(entry);
		FileEntry parentEntry = entry;
		
		do {
			parentEntry = parentEntry.getParent();
			if (parentEntry == null)
				break;
			stack.push(parentEntry);
		}while (parentEntry.isRoot() == false);
		
		FileEntry [] path = new FileEntry [stack.size()];
		
		
		for (int i=0; i<path.length; i++) {
			path[i] = stack.pop();
		}
		
		return new TreePath(path);
	}
	
	
	/**
	 * Context menu whose seven items are always present; setMenus only toggles their visibility
	 * for the current selection before each show.
	 */
	protected class PopupMenu extends JPopupMenu {
		protected JMenuItem open;
		protected JMenuItem view;
		protected JMenuItem rename;
		protected JMenuItem delete;
		protected JMenuItem copy;
		protected JMenuItem paste;
		protected JMenuItem newFolder;
		
		protected ActionListener openAction = new OpenAction();
		protected ActionListener viewAction = new ViewAction();
		protected ActionListener renameAction = new RenameAction();
		protected ActionListener deleteAction = new DeleteAction();
		protected ActionListener copyAction = new CopyAction();
		protected ActionListener pasteAction = new PasteAction();
		protected ActionListener newFolderAction = new NewFolderAction();
		
		protected PopupMenu () {
			open = new JMenuItem("Open");
			open.addActionListener(openAction);
			add(open);
			
			view = new JMenuItem("View");
			view.addActionListener(viewAction);
			add(view);
			
			rename = new JMenuItem("Rename");
			rename.addActionListener(renameAction);
			add(rename);
			
			delete = new JMenuItem("Delete");
			delete.addActionListener(deleteAction);
			add(delete);
			
			copy = new JMenuItem("Copy");
			copy.addActionListener(copyAction);
			add(copy);
			
			paste = new JMenuItem("Paste");
			paste.addActionListener(pasteAction);
			add(paste);
			
			newFolder = new JMenuItem("New Folder");
			newFolder.addActionListener(newFolderAction);
			add(newFolder);
		}
		
		/**
		 * The menu is not shown at all when setMenus reports nothing to act on.
		 */
		public void show(Component component, int x, int y) {
			if (setMenus() == false)
				return;
			
			super.show(component, x, y);
		}
		
		/**
		 * Sets item visibility and returns false when the menu should not appear: no selection, or
		 * the root selected alone. A single drive offers New Folder, a file offers everything
		 * except New Folder, and a folder everything except Open and View. Paste appears for one
		 * entry when the clipboard holds entries. Several entries offer Delete and Copy, both
		 * hidden if any entry is a drive.
		 */
		protected boolean setMenus() {
			TreePath [] paths = getSelectionPaths();
			
			if (paths == null)
				return false;
			
			if (paths.length == 1) {
				FileEntry entry = (FileEntry)(paths[0].getLastPathComponent());
				
				if (entry.isRoot())
					return false;
				
				if (entry.isDrive() || entry.isFloppyDrive()) {
					open.setVisible(false);
					view.setVisible(false);
					rename.setVisible(false);
					delete.setVisible(false);
					copy.setVisible(false);
					newFolder.setVisible(true);
				}else if (entry.isFile()) {
					open.setVisible(true);
					view.setVisible(true);
					rename.setVisible(true);
					delete.setVisible(true);
					copy.setVisible(true);
					newFolder.setVisible(false);
				}else if (entry.isDirectory()) {
					open.setVisible(false);
					view.setVisible(false);
					rename.setVisible(true);
					delete.setVisible(true);
					copy.setVisible(true);
					newFolder.setVisible(true);
				}
				
				paste.setVisible(getClipboardEntries() != null);
			}else {
				newFolder.setVisible(false);
				open.setVisible(false);
				view.setVisible(false);
				rename.setVisible(false);
				delete.setVisible(true);
				copy.setVisible(true);
				
				for (TreePath path : paths) {
					FileEntry entry = (FileEntry)(path.getLastPathComponent());
					
					if (entry.isDrive() || entry.isFloppyDrive()) {
						delete.setVisible(false);
						copy.setVisible(false);
					}
				}
				
				paste.setVisible(false);
			}
			
			return true;
		}
		
		/**
		 * Pastes the clipboard entries into the one selected folder, or into the parent of a
		 * selected file, prompting before overwriting. The clipboard is emptied afterwards.
		 */
		protected class PasteAction implements ActionListener {
			public void actionPerformed (ActionEvent ae) {
				TreePath [] paths = getSelectionPaths();
				
				if (paths.length != 1)
					return;
				
				FileEntry [] entries = getClipboardEntries();
				
				if (entries == null)
					return;
				
				FileEntry destination = (FileEntry)(paths[0].getLastPathComponent());
				
				if (destination.isFile())
					destination = destination.getParent();
				
				copy(entries, destination, CopyMode.ASK_PERMISSION);
				
				clipboard.setContents(new EmptyContent(), null);
			}
		}
		
		/**
		 * Puts the selected entries on the system clipboard as a TransferableSelection; nothing is
		 * read or copied until Paste.
		 */
		protected class CopyAction implements ActionListener {
			public void actionPerformed (ActionEvent ae) {
				TreePath [] paths = getSelectionPaths();
				
				FileEntry [] selectedEntries = new FileEntry [paths.length];
				
				for (int i=0; i<paths.length; i++) {
					selectedEntries[i] = (FileEntry)(paths[i].getLastPathComponent());
				}
				
				clipboard.setContents(new TransferableSelection(selectedEntries), null);
			}
		}
		
		/**
		 * Confirms, then hands the selected entries to a FileDeleter. deleteFiles only starts a
		 * thread and returns, so the wait cursor covers starting the deletion, not the deletion
		 * itself.
		 */
		protected class DeleteAction implements ActionListener {
			public void actionPerformed (ActionEvent ae) {
				TreePath [] paths = getSelectionPaths();
				
				FileEntry [] fileEntries = new FileEntry [paths.length];
				
				for (int i=0; i<paths.length; i++) {
					fileEntries[i] = (FileEntry)(paths[i].getLastPathComponent());
				}
				
				OptionDialog ad = new OptionDialog(owner, "File Delete", Dialog.ModalityType.DOCUMENT_MODAL);
				int response = ad.showConfirmation("Are you sure you want to delete the selected files(s)?", JOptionPane.YES_NO_OPTION);
				
				if (response == JOptionPane.YES_OPTION) {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					FileDeleter fileDeleter = new FileDeleter();
					fileDeleter.deleteFiles(fileEntries);
					
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
		
		/**
		 * Renames the first selected entry to the entered text, then refreshes its parent so the
		 * new name is listed. A cancelled input (null) does nothing, and a FileTransferException
		 * is reported in the same dialog.
		 */
		protected class RenameAction implements ActionListener {
			public void actionPerformed (ActionEvent ae) {
				FileEntry entry = (FileEntry)(getSelectionPath().getLastPathComponent());
				
				OptionDialog dialog = new OptionDialog(owner, "File Rename", Dialog.ModalityType.DOCUMENT_MODAL);
				String response = dialog.getInput("Enter new file name", entry.getFilename());
				
				if (response == null)
					return;
				
				try {
					entry.rename(response);
					
					((FileSystemModel)getModel()).refresh(entry.getParent());
				}catch (FileTransferException e) {
					StringBuilder message = new StringBuilder();
					message.append("Failed to rename ");
					message.append(entry.getFilename());
					message.append("\n");
					message.append(e.getMessage());
					
					dialog.showMessage(message, JOptionPane.ERROR_MESSAGE);
				}catch (InterruptedException e) {
					// No processing required.
				}
			}
		}
		
		/**
		 * Creates a folder in the one selected folder or drive, or beside a selected file. The
		 * model is refreshed only when that parent node is expanded; a collapsed parent is left
		 * alone.
		 */
		protected class NewFolderAction implements ActionListener {
			public void actionPerformed (ActionEvent ae) {
				TreePath [] paths = getSelectionPaths();
				
				if (paths.length != 1)
					return;
				
				FileEntry parentEntry = (FileEntry)(paths[0].getLastPathComponent());
				
				if (parentEntry.isFile())
					parentEntry = parentEntry.getParent();
				
				String response = (String)JOptionPane.showInputDialog(owner, "Enter new folder name", "New Folder", 
						JOptionPane.QUESTION_MESSAGE, null, null, "");
				
				if (response == null)
					return;
				
				try {
					parentEntry.createDirectory(response);
					
					if (isExpanded(getPathForNode(parentEntry))) {
						((FileSystemModel)getModel()).refresh(parentEntry);
					}
				}catch (FileTransferException e) {
					String message = "Cannot create directory: " + e.getMessage();
					OptionDialog od = new OptionDialog(owner, "File Manager", Dialog.ModalityType.DOCUMENT_MODAL);
					od.showMessage(message, JOptionPane.ERROR_MESSAGE);
				}catch (InterruptedException e) {
					// No processing required.
				}
			}
		}

		/**
		 * Passes the file's absolute path to Utils.openFileInApplication; any exception becomes an
		 * error dialog naming the file.
		 */
		protected class OpenAction implements ActionListener {
			public void actionPerformed(ActionEvent ae) {
				FileEntry entry = (FileEntry)(getSelectionPath().getLastPathComponent());
				
				try {
					Utils.openFileInApplication(entry.getAbsolutePath());
				}catch (Exception exception) {
					StringBuilder message = new StringBuilder();
					message.append("Failed to open ");
					message.append(entry.getFilename());
					message.append("\n");
					message.append(exception.getMessage());
					OptionDialog od = new OptionDialog(owner, "File Open", Dialog.ModalityType.DOCUMENT_MODAL);
					od.showMessage(message, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
		/**
		 * Opens a FileViewer on the selected file; the tree keeps no reference to it.
		 */
		protected class ViewAction implements ActionListener {
			public void actionPerformed(ActionEvent ae) {
				FileEntry entry = (FileEntry)(getSelectionPath().getLastPathComponent());
				new FileViewer(owner, entry.getAbsolutePath());
			}
		}
	}
	
	/**
	 * The popup check runs on both press and release because platforms raise isPopupTrigger on
	 * different ones of these events. A right-click on an unselected row first makes that row the
	 * only selection; a click inside the existing selection keeps it.
	 */
	protected class ThisMouseListener extends MouseAdapter {
		
		JPopupMenu popup;

		ThisMouseListener(JPopupMenu popupMenu) {
			popup = popupMenu;
		}
		
		public void setPopup (JPopupMenu popup) {
			this.popup = popup;
		}
		
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				TreePath currentPath = getPathForLocation(e.getX(), e.getY());
				
				if (currentPath == null) {
					currentPath = locatePath(e.getY());
					
					if (currentPath == null)
						return;
				}
				
				if (isPathSelected(currentPath) == false) {
					setSelectionPath(currentPath);
				}

				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		
		/**
		 * Finds a row for a click beside the node labels by probing the same y at x = 30, 60, … up
		 * to 570. Returns the first path hit, or null after 19 misses.
		 */
		private TreePath locatePath(int startY) {
			int x = 30;
			TreePath path = null;
			
			for (int i=1; i<20; i++) {
				path = getPathForLocation(x * i, startY);
				
				if (path != null)
					break;
			}
			
			return path;
		}
	}
	
	/**
	 * Holds the entry array by reference and serves both drag and drop and the clipboard; asking
	 * for any other flavor raises UnsupportedFlavorException.
	 */
	protected class TransferableSelection implements Transferable {
		DataFlavor [] flavors = {FILE_ENTRY_ARRAY_FLAVOR};
		FileEntry [] selectedEntries;
		
		public TransferableSelection(FileEntry [] selectedEntries) {
			this.selectedEntries = selectedEntries;
		}
		
		public synchronized DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}
		
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(FILE_ENTRY_ARRAY_FLAVOR);
		}
		
		public synchronized Object getTransferData(DataFlavor flavor) 
			throws UnsupportedFlavorException, IOException {
			if (isDataFlavorSupported(flavor))
				return selectedEntries;
			
			throw new UnsupportedFlavorException (flavor);
		}
	}
	
	/**
	 * Allows several entries to be selected only when they share a parent with an entry already
	 * selected. A single-path replacement always passes, so a plain click can move the selection
	 * anywhere.
	 */
	protected class ThisTreeSelectionModel extends DefaultTreeSelectionModel {
		/**
		 * True while super.setSelectionPath runs, so any setSelectionPaths call made from within
		 * it passes unfiltered.
		 */
		private boolean settingSelectionPath = false;

		public void setSelectionPath(TreePath path) {
			FileEntry entry = (FileEntry)(path.getLastPathComponent());
			
			setDragEnabled(!(entry.isDrive() || entry.isFloppyDrive()));
			
			settingSelectionPath = true;
			super.setSelectionPath(path);
			settingSelectionPath = false;
		}
		
		/**
		 * Filters multi-path replacements through vetoSelection, which compares against the
		 * selection still in place. If every path is vetoed, the old selection stays as it was.
		 */
		public void setSelectionPaths(TreePath [] paths) {
			if (settingSelectionPath || paths.length == 1) {
				super.setSelectionPaths(paths);
				return;
			}
			
			ArrayList<TreePath> entries = new ArrayList<TreePath>();
			
			for (TreePath path : paths) {
				if (!vetoSelection(path))
					entries.add(path);
			}
			
			if (entries.size() > 0) {
				paths = new TreePath [entries.size()];
				entries.toArray(paths);

				super.setSelectionPaths(paths);
			}
		}
		
		public void addSelectionPath(TreePath path) {
			if (vetoSelection(path))
				return;
			
			super.addSelectionPath(path);
		}
		
		/**
		 * Keeps only the added paths that vetoSelection accepts; an empty result leaves the
		 * selection unchanged.
		 */
		public void addSelectionPaths(TreePath [] paths) {
			ArrayList<TreePath> entries = new ArrayList<TreePath>();
			
			for (TreePath path : paths) {
				if (!vetoSelection(path))
					entries.add(path);
			}
			
			if (entries.size() > 0) {
				paths = new TreePath [entries.size()];
				entries.toArray(paths);
				
				super.addSelectionPaths(paths);
			}
		}
		
		/**
		 * Returns true to reject a path. A null path is rejected. With nothing selected, any path
		 * is accepted. Otherwise the path passes only if its parent is the same object, compared
		 * by reference, as the parent of some selected entry. Example: with a file in folder A
		 * selected, another file of A passes and a file of folder B is rejected.
		 */
		private boolean vetoSelection(TreePath path) {
			if (path == null)
				return true;
			
			FileEntry entry1 = (FileEntry)(path.getLastPathComponent());
			TreePath [] paths = getSelectionPaths();
			
			if (paths == null)
				return false;
			
			for (TreePath path2 : paths) {
				FileEntry entry2 = (FileEntry)(path2.getLastPathComponent());
				
				if (entry2.getParent() == entry1.getParent())
					return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Replaces the label text and icon for FileEntry nodes. The root shows rootName and rootIcon,
	 * and an entry with an empty filename falls back to its toString. Floppy drives are tested
	 * before drives, so an entry that reports both gets the floppy icon.
	 */
	protected class ThisTreeCellRenderer extends TTree.ThisTreeCellRenderer {
		protected ThisTreeCellRenderer() {
			super();
		}
		
		public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {
			
			JLabel cellComponent = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, 
					expanded, leaf, row, hasFocus);

			if (value instanceof FileEntry) {
				FileEntry nodeEntry = (FileEntry)value;
				
				String name = nodeEntry.getFilename();
				if (name.equals(""))
					name = nodeEntry.toString();
				
				Icon icon = null;
				
				if (nodeEntry.isRoot()) {
					icon = rootIcon;
					name = rootName;
				}else if (nodeEntry.isFloppyDrive()) {
					icon = floppyDriveIcon;
				}else if (nodeEntry.isDrive()) {
					icon = hardDriveIcon;
				}else if (nodeEntry.isDirectory()) {
					icon = directoryIcon;
				}else if (nodeEntry.isFile()) {
					icon = fileIcon;
				}
				
				cellComponent.setText(name);
				cellComponent.setIcon(icon);
			}


			return cellComponent;
		}
	}
	
	protected class ThisTreeExpansionListener implements TreeExpansionListener {
		public void treeExpanded (TreeExpansionEvent tee) {
			
		}
		
		/**
		 * On collapse, forgets the expanded state of every descendant, so expanding the node again
		 * shows its children collapsed.
		 */
		public void treeCollapsed (TreeExpansionEvent tee) {
			TreePath collapsedPath = tee.getPath();
			Enumeration<TreePath> toDelete = getDescendantToggledPaths(collapsedPath);
			removeDescendantToggledPaths(toDelete);
		}
	}
	
	/**
	 * Runs before the tree changes, letting FileSystemModel update the node being expanded or
	 * collapsed first.
	 */
	protected class ThisTreeWillExpandListener implements TreeWillExpandListener {
		public void treeWillExpand (TreeExpansionEvent tee) throws ExpandVetoException {
			((FileSystemModel)getModel()).expand((FileEntry)(tee.getPath().getLastPathComponent()));
		}
		
		public void treeWillCollapse (TreeExpansionEvent tee) throws ExpandVetoException {
			((FileSystemModel)getModel()).collapse((FileEntry)(tee.getPath().getLastPathComponent()));
		}
	}

	/**
	 * Deletes entries on a background thread, depth first: a folder's children are deleted before
	 * the folder. Delete failures are caught and neither counted nor reported.
	 */
	protected class FileDeleter {
		void deleteFiles (FileEntry [] selectedEntries) {
			if (selectedEntries == null)
				return;
			
			Thread deleteThread = new Thread(new Runnable() {
				public void run() {
					try {
						deleteFilesFromDirectory(selectedEntries);
					}catch (InterruptedException ie) {
						// Continue
					}
				}
			}, "tCopyFiles");
			
			deleteThread.start();
		}
		
		/**
		 * Each recursive call handles one folder level. It then refreshes, on the event thread,
		 * the parent of its first entry if that node is expanded; for a level read with
		 * getChildren, that parent is the folder the entries came from.
		 */
		private void deleteFilesFromDirectory (FileEntry [] fileEntries) 
			throws InterruptedException {
			if (fileEntries.length == 0)
				return;
			
			FileEntry parentDirectory = fileEntries[0].getParent();
			
			for (FileEntry entry : fileEntries) {
				if (entry.isDirectory()) {
					deleteFilesFromDirectory(entry.getChildren());
					try {
						entry.delete();
					}catch (FileTransferException e) {
						
					}
				}else if (entry.isFile()) {
					try {
						entry.delete();
					}catch (FileTransferException e) {
						
					}
				}
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					TreePath path = getPathForNode(parentDirectory);
					
					if (isExpanded(path))
						((FileSystemModel)getModel()).refresh(parentDirectory);
				}
			});
		}
	}
	
	/**
	 * Copies a list of entries, recursing into folders, on a worker thread while a ProgressDialog
	 * shows progress. Prompts from the worker are posted with invokeLater, and the worker waits by
	 * polling the volatile response field every millisecond. cancel sets cancelled and interrupts
	 * the thread, which ends any wait through InterruptedException. The counters feed the summary
	 * shown by tidyUp.
	 */
	protected class FileCopier implements FileTransferListener, Cancellable {
		/**
		 * Marks that the event-thread dialog has not answered yet. It lies outside both the
		 * JOptionPane results and the option indices that overwrite it.
		 */
		private final int NO_RESPONSE = -1000;
		private CopyMode copyMode = CopyMode.ASK_PERMISSION;
		private volatile boolean cancelled = false;
		private int totalDirectoriesCreated;
		private int totalFilesCopied;
		private int directoriesFailed;
		private int filesFailed;
		private ProgressDialog progressDialog;
		private volatile int response;
		private NetworkOperation networkOperation;
		private boolean singleFileCopy = false;
		private String singleFileName;
		private Thread copyThread;
		
		/**
		 * Registers the operation, starts the worker, then calls changeModality on the progress
		 * dialog. The counters are read after that call returns, and the result is true only when
		 * no file failed and at least one file was copied.
		 */
		boolean copy (FileEntry [] fileEntries, FileEntry destination, CopyMode copyType) {
			if (fileEntries == null || destination == null)
				return false;
			
			// A lone file changes both the overwrite prompt (no Yes To All or Cancel) and the
			// final notice.
			if (fileEntries.length == 1 && fileEntries[0].isFile()) {
				singleFileCopy = true;
				singleFileName = fileEntries[0].getFilename();
			}else {
				singleFileCopy = false;
			}
			
			copyMode = copyType;
			
			networkOperation = new NetworkOperation(this);
			networkOperationsManager.addOperation(networkOperation);
			
			progressDialog = new ProgressDialog(owner);
			// Closing the progress window cancels the copy.
			progressDialog.addWindowListener(new WindowAdapter() {
				public void windowClosing (WindowEvent we) {
					cancel();
				}
			});
			
			copyThread = new Thread(new Runnable() {
				public void run() {
					try {
						copyFilesToDirectory(fileEntries, destination);
					}catch (InterruptedException ie) {
						// Continue
					}

					// tidyUp runs on the event thread after the worker ends, whether the copy
					// finished, was cancelled or was interrupted.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tidyUp();
						}
					});
				}
			}, "tCopyFiles");
			
			copyThread.start();
					
			progressDialog.changeModality(Dialog.ModalityType.DOCUMENT_MODAL);
			
			return (filesFailed == 0 && totalFilesCopied != 0);
		}
		
		public void cancel() {
			cancelled = true;
			
			if (copyThread != null)
				copyThread.interrupt();
		}
		
		/**
		 * Unregisters the operation, closes the progress window and reports the result. Nothing is
		 * shown when all counters are zero, as after an immediate cancel. A single copied file
		 * gets a short notice. Otherwise each non-zero counter adds a line, and any failure turns
		 * the dialog into an error. Example: 2 folders created, 5 files copied and 1 failed give
		 * three lines in an error dialog.
		 */
		private void tidyUp() {
			networkOperationsManager.removeOperation(networkOperation);
			progressDialog.close();
			
			if (totalDirectoriesCreated == 0 && 
					totalFilesCopied == 0 &&
					directoriesFailed == 0 &&
					filesFailed == 0)
				return;
			
			if (singleFileCopy && totalFilesCopied == 1) {
				OptionDialog od = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
				od.showMessage(singleFileName + " copied", JOptionPane.PLAIN_MESSAGE);
			}else {
				int messageType = JOptionPane.PLAIN_MESSAGE;
				StringBuilder message = new StringBuilder();
				
				if (totalDirectoriesCreated > 0) {
					message.append(totalDirectoriesCreated);
					message.append(" directories created\n");
				}
				
				if (totalFilesCopied > 0) {
					message.append(totalFilesCopied);
					message.append(" files copied\n");
				}
				
				if (directoriesFailed > 0) {
					message.append(directoriesFailed);
					message.append(" directories failed to create\n");
					messageType = JOptionPane.ERROR_MESSAGE;
				}
		
				if (filesFailed > 0) {
					message.append(filesFailed);
					message.append(" files failed to copy\n");
					messageType = JOptionPane.ERROR_MESSAGE;
				}
		
				OptionDialog od = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
				od.showMessage(message.toString(), messageType);
			}
		}
			
		/**
		 * Copies one level's entries into destination. totalFiles counts only the files at this
		 * level, so progress restarts for each subfolder and is restored after returning from it.
		 * copyMode and cancelled are fields, so a Yes To All or Cancel chosen deep in the tree
		 * holds for the rest of the copy.
		 */
		private void copyFilesToDirectory (FileEntry [] fileEntries, FileEntry destination) 
			throws InterruptedException {
			
			int totalFiles = 0;
			int filesCopied = 0;
			
			for (FileEntry entry : fileEntries)
				if (entry.isFile())
						totalFiles++;
			
			progressDialog.setCurrentDirectory(destination.getAbsolutePath());
			progressDialog.setFileCount(totalFiles);
			progressDialog.setFilesCopied(filesCopied);
			
			destination.getChildren();
			FileEntry childEntry = null;
			
			for (FileEntry entry : fileEntries) {
				// Checked once per entry, so a cancel takes effect between files unless an
				// interrupt ends a wait sooner.
				if (cancelled)
					return;

				progressDialog.setCurrentFile(entry.getFilename());
					
				
				if (entry.isDirectory()) {

					// An existing folder with the same name is merged into rather than created
					// again, and it does not count as created.
					if (destination.containsDirectory(entry.getFilename())) {
						childEntry = destination.getDirectory(entry.getFilename());
						copyFilesToDirectory(entry.getChildren(), childEntry);
					}else {
						try {
							childEntry = destination.createDirectory(entry.getFilename());
							totalDirectoriesCreated++;
													
							copyFilesToDirectory(entry.getChildren(), childEntry);
						}catch (FileTransferException e) {
							directoriesFailed++;
		
							// Reset before posting the dialog, so the loop below blocks until the
							// event thread stores the user's answer.
							response = NO_RESPONSE;
							
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									OptionDialog od = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
									response = od.showConfirmation(e.getMessage() + "\n\nDo you wish to continue?", JOptionPane.YES_NO_OPTION);
								}
							});
							
							// An interrupt from cancel makes sleep throw, and the copy ends.
							while (response == NO_RESPONSE) {
								Thread.sleep(1);
							}
							
							// Answering No or closing the dialog returns from this level;
							// otherwise the next entry is tried.
							if (response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION) 
								return;
						}
					}
					
					// Restores this level's progress figures, which the recursive call overwrote.
					progressDialog.setCurrentDirectory(destination.getAbsolutePath());
					progressDialog.setFileCount(totalFiles);
					progressDialog.setFilesCopied(filesCopied);
					
				}else if (entry.isFile()) {
					
					// A skipped file still advances filesCopied, so progress reaches its total,
					// but totalFilesCopied stays unchanged.
					if (destination.containsFile(entry.getFilename()) &&
							copyMode == CopyMode.NEVER_OVERWRITE) {
						filesCopied++;
						progressDialog.setFilesCopied(filesCopied);
						continue;
					}
					
					if (destination.containsFile(entry.getFilename()) &&
							copyMode == CopyMode.ASK_PERMISSION) {
						
						FileEntry existingEntry = destination.getFile(entry.getFilename());

						StringBuilder message = new StringBuilder();
						message.append("This folder already contains a file named ");
						message.append(existingEntry.getFilename());
						message.append("\n\n");
						message.append("Would you like to replace the existing file\n");
						message.append(existingEntry.getElapsedTimeAsString());
						message.append("    ");
						message.append(existingEntry.getFileSize());
						message.append(" bytes");
						message.append("\n\n");
						message.append("with this one?\n");
						message.append(entry.getElapsedTimeAsString());
						message.append("    ");
						message.append(entry.getFileSize());
						message.append(" bytes");
						message.append("\n\n");

						response = NO_RESPONSE;
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Four slots keep the button positions fixed, so the switch below
								// can rely on indices. A single-file copy puts empty labels in
								// slots 1 and 3, leaving only Yes and No.
								Object [] options = new Object [4];
								options[0] = new OptionDialog.ResponseButton("Yes");
								
								if (singleFileCopy) {
									options[1] = new JLabel();
									options[3] = new JLabel();
								}else {
									options[1] = new OptionDialog.ResponseButton("Yes To All");
									options[3] = new OptionDialog.ResponseButton("Cancel");
								}
								
								options[2] = new OptionDialog.ResponseButton("No");
								
								OptionDialog od = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
								response = od.showOptions(message.toString(), options, options[0]);
							}
						});
						
						while (response == NO_RESPONSE) {
							Thread.sleep(1);
						}
						
						// The response is the index of the chosen option, or -1 when the dialog was closed
						switch (response) {
							case -1:
							case 3:
								cancelled = true;
								return;
							case 1:
								// Holds for every remaining file of the whole copy, because
								// copyMode is a field.
								copyMode = CopyMode.ALWAYS_OVERWRITE;
								break;
							case 2:
								// No skips this file but counts it toward progress.
								filesCopied++;
								progressDialog.setFilesCopied(filesCopied);
								continue;
							// Index 0 (Yes) falls through to the copy below.
							default:
								break;
						}
					}
					
					try {
						// A local-to-local copy uses LocalFileEntry.copyFile. Any other pairing
						// reads the whole file into memory and writes it under the same name with
						// the source's elapsed time.
						if (entry instanceof LocalFileEntry && destination instanceof LocalFileEntry) {
							
							// Listeners are attached only for the transfer that reports progress
							// and are removed in the finally block, whichever branch ran.
							destination.addFileTransferListener(this);							
							((LocalFileEntry)destination).copyFile((LocalFileEntry)entry);
						}else {
							entry.addFileTransferListener(this);
							
							byte [] contents = entry.readFile();
							
							// A cancel during the read skips the write and leaves totalFilesCopied
							// unchanged.
							if (!cancelled) {
								destination.addFileTransferListener(this);
								destination.writeFile(entry.getFilename(), contents, entry.getElapsedTime());
							}
						}
						
						if (!cancelled)
							totalFilesCopied++;
					}catch (FileTransferException e) {
						filesFailed++;
						
						response = NO_RESPONSE;
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								OptionDialog od = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
								response = od.showConfirmation(e.getMessage() + "\n\nDo you wish to continue?", JOptionPane.YES_NO_OPTION);
							}
						});
						
						while (response == NO_RESPONSE) {
							Thread.sleep(1);
						}
						
						if (response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION) 
							return;
					}finally {
						entry.removeFileTransferListener(this);
						destination.removeFileTransferListener(this);
					}
					
					// Reached after a success, or after a failure the user chose to continue past.
					filesCopied++;
					progressDialog.setFilesCopied(filesCopied);
				}
			}
			
			// Once the level is done, the destination node is refreshed on the event thread, but
			// only if it is expanded.
			final FileEntry tField = destination;
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					TreePath path = getPathForNode(tField);
					
					if (isExpanded(path))
						((FileSystemModel)getModel()).refresh(tField);
				}
			});
		}
				
		/**
		 * The start of a read and the start of a write both reset the size bar, and bytesProcessed
		 * passes its count straight to the dialog.
		 */
		public void startRead(int fileSize) {
			progressDialog.setFileSize(fileSize);
		}
		
		public void bytesProcessed(int numberOfBytes) {
			progressDialog.setFileBytesCopied(numberOfBytes);
		}
		
		public void startWrite(int fileSize) {
			progressDialog.setFileSize(fileSize);
		}
	}

	/**
	 * Copies one file into a new temporary file using the same worker thread, progress dialog and
	 * polling pattern as FileCopier, and returns that File or null.
	 */
	protected class TempFileCopier implements FileTransferListener, Cancellable {
		private final int NO_RESPONSE = -1000;
		private ProgressDialog progressDialog;
		private volatile int response;
		private Exception exception;
		private NetworkOperation networkOperation;
		private volatile boolean cancelled = false;
		private Thread pasteThread;
		
		/**
		 * Returns null for a null or non-file entry, when the temp file cannot be created, or when
		 * the copy was cancelled or failed. The last two states are read after changeModality
		 * returns.
		 */
		File copyToTemp (FileEntry fromEntry) {
			if (fromEntry == null)
				return null;
			
			if (!fromEntry.isFile()) 
				return null;
			
			networkOperation = new NetworkOperation(this);
			networkOperationsManager.addOperation(networkOperation);
			
			String filename = fromEntry.getFilename();
			int extensionIndex = filename.lastIndexOf(".");
			String prefix, suffix;
			
			// The name is split at its last dot so the temp file keeps the extension. Example:
			// a.txt gives prefix a, padded below to a~~, and suffix .txt; README has no dot and
			// gets an empty suffix.
			if (extensionIndex < 0) {
				prefix = filename;
				suffix = "";
			}else {
				prefix = filename.substring(0, extensionIndex);
				suffix = filename.substring(extensionIndex);
			}
			
			// File.createTempFile needs a prefix of at least three characters
			if (prefix.length() == 1)
				prefix += "~~";
			else if (prefix.length() == 2)
				prefix += "~";
			
			File tempFile;
			
			try {
				tempFile = File.createTempFile(prefix, suffix);
			}catch (IOException ioe) {
				OptionDialog od = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
				od.showMessage("Failed to copy the file.\n" + ioe.getMessage(), JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			final FileEntry sourceEntry = fromEntry;
			
			progressDialog = new ProgressDialog(owner);
			progressDialog.addWindowListener(new WindowAdapter() {
				public void windowClosing (WindowEvent we) {
					cancel();
				}
			});
			progressDialog.setCurrentDirectory(tempFile.getParent());
			progressDialog.setCurrentFile(fromEntry.getFilename() + " -> " + tempFile.getName());
			
			pasteThread = new Thread(new Runnable() {
				public void run() {
					try {
						copyToTempFile(sourceEntry, tempFile);
					}catch (InterruptedException ie) {
						// Continue
					}

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tidyUp();
						}
					});
				}
			}, "tSingleFileCopy");
			
			pasteThread.start();
					
			progressDialog.changeModality(Dialog.ModalityType.DOCUMENT_MODAL);
			
			if (cancelled || exception != null) {
				return null;
			}else {
				return tempFile;
			}
		}
		
		public void cancel() {
			cancelled = true;
			
			if (pasteThread != null)
				pasteThread.interrupt();
		}
		
		/**
		 * Unregisters the operation and closes the progress window; no summary follows.
		 */
		public void tidyUp() {
			networkOperationsManager.removeOperation(networkOperation);
			progressDialog.close();
		}
			
		/**
		 * Reads the whole source into memory and writes it to the temp file, whose stream
		 * try-with-resources closes. Any failure is stored in exception for copyToTemp to check,
		 * then reported in a dialog with a single OK button that the worker waits on.
		 */
		private void copyToTempFile (FileEntry fromEntry, File toFile) 
			throws InterruptedException {
			
			try {
				fromEntry.addFileTransferListener(this);
				
				byte [] contents = fromEntry.readFile();
				
				// A cancel during the read returns before anything is written to the temp file.
				if (cancelled)
					return;
				
				try (FileOutputStream fileOutput = new ExtendedFileOutputStream(toFile)) {
					fileOutput.write(contents, 0, contents.length);
				}
				
			}catch (FileTransferException e) {
				exception = e;
			}catch (FileNotFoundException fnf) {
				exception = fnf;
			}catch (IOException ioe) {
				exception = ioe;
			}finally {
				fromEntry.removeFileTransferListener(this);
			}
			
			if (exception == null)
				return;
			
			response = NO_RESPONSE;
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					OptionDialog.ResponseButton r1 = new OptionDialog.ResponseButton("OK");
					
					Object [] options = new Object [1];
					options[0] = r1;
					
					OptionDialog od = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
					response = od.showOptions("Failed to copy the file.\n" + exception.getMessage(), options, options[0]);
				}
			});
			
			while (response == NO_RESPONSE) {
				Thread.sleep(1);
			}
		}
		
		public void startRead(int fileSize) {
			progressDialog.setFileSize(fileSize);
		}
		
		public void bytesProcessed(int numberOfBytes) {
			progressDialog.setFileBytesCopied(numberOfBytes);
		}
		
		public void startWrite(int fileSize) {
			progressDialog.setFileSize(fileSize);
		}
	}
	
	/**
	 * Copies one file under a possibly different name, using the same thread, progress and polling
	 * scheme as FileCopier. copyFailed and cancelled decide both the return value and whether
	 * tidyUp shows a notice.
	 */
	protected class SingleFileCopier implements FileTransferListener, Cancellable {
		private final int NO_RESPONSE = -1000;
		private ProgressDialog progressDialog;
		private volatile int response;
		private NetworkOperation networkOperation;
		private volatile boolean cancelled = false;
		private boolean copyFailed = false;
		private Thread pasteThread;
		
		/**
		 * Copies one file into toDirectory under newName on a worker thread. Returns false for
		 * null input or a non-file. Otherwise it returns true unless the transfer threw
		 * FileTransferException or was cancelled.
		 */
		boolean copy (FileEntry fromEntry, FileEntry toDirectory, String newName) {
			if (fromEntry == null || toDirectory == null)
				return false;
			
			if (!fromEntry.isFile()) 
				return false;
			
			networkOperation = new NetworkOperation(this);
			networkOperationsManager.addOperation(networkOperation);
			
			final FileEntry sourceEntry = fromEntry;
			final FileEntry targetDirectory = toDirectory;
			final String targetName = newName;
			
			progressDialog = new ProgressDialog(owner);
			progressDialog.addWindowListener(new WindowAdapter() {
				public void windowClosing (WindowEvent we) {
					cancel();
				}
			});
			progressDialog.setCurrentDirectory(targetDirectory.getAbsolutePath());
			progressDialog.setCurrentFile(fromEntry.getFilename() + " -> " + targetName);
			
			pasteThread = new Thread(new Runnable() {
				public void run() {
					try {
						copyFile(sourceEntry, targetDirectory, targetName);
					}catch (InterruptedException ie) {
						// Continue
					}

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tidyUp(sourceEntry, targetName);
						}
					});
				}
			}, "tSingleFileCopy");
			
			pasteThread.start();
					
			progressDialog.changeModality(Dialog.ModalityType.DOCUMENT_MODAL);
			
			return !copyFailed && !cancelled;
		}
		
		public void cancel() {
			cancelled = true;
			pasteThread.interrupt();
		}
		
		/**
		 * Names are compared ignoring case, so a copy that only changes case is reported as
		 * plainly copied. Example: a.txt to A.TXT gives "A.TXT copied"; a.txt to b.txt gives
		 * "copied a.txt to b.txt".
		 */
		private void tidyUp(FileEntry sourceEntry, String newName) {
			networkOperationsManager.removeOperation(networkOperation);
			progressDialog.close();
			if (copyFailed || cancelled)
				return;
			String message;
			if (sourceEntry.getFilename().equalsIgnoreCase(newName))
				message = newName + " copied";
			else
				message = "copied " + sourceEntry.getFilename() + " to " + newName;
			OptionDialog od = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
			od.showMessage(message, JOptionPane.PLAIN_MESSAGE);
		}
			
		/**
		 * The LocalFileEntry.copyFile path is taken only when the name is unchanged, because that
		 * call takes no target name. A rename, or any non-local side, goes through readFile and
		 * writeFile with newName.
		 */
		private void copyFile (FileEntry fromEntry, FileEntry toDirectory, String newName) 
			throws InterruptedException {
			
			final FileEntry tField = toDirectory;
			
			toDirectory.getChildren();

			try {
				if (fromEntry instanceof LocalFileEntry && toDirectory instanceof LocalFileEntry
						&& fromEntry.getFilename().equals(newName)) {
					
					toDirectory.addFileTransferListener(this);							
					((LocalFileEntry)toDirectory).copyFile((LocalFileEntry)fromEntry);
				}else {
					fromEntry.addFileTransferListener(this);
					
					byte [] contents = fromEntry.readFile();
					
					if (!cancelled) {
						toDirectory.addFileTransferListener(this);
						toDirectory.writeFile(newName, contents, fromEntry.getElapsedTime());
					}
				}
			}catch (FileTransferException e) {
				// Failure is marked before prompting, so both the result and tidyUp see it.
				copyFailed = true;
				
				response = NO_RESPONSE;
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						OptionDialog.ResponseButton r1 = new OptionDialog.ResponseButton("OK");
						
						Object [] options = new Object [1];
						options[0] = r1;
						
						OptionDialog od = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
						response = od.showOptions("Failed to copy the file.\n" + e.getMessage(), options, options[0]);
					}
				});
				
				// The dialog has one button, so any answer, or closing it, just releases the
				// worker.
				while (response == NO_RESPONSE) {
					Thread.sleep(1);
				}
			}finally {
				fromEntry.removeFileTransferListener(this);
				toDirectory.removeFileTransferListener(this);
			}
			
			// The target folder is refreshed after success and failure alike, provided its node is
			// expanded.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					TreePath path = getPathForNode(tField);
					
					if (isExpanded(path))
						((FileSystemModel)getModel()).refresh(tField);
				}
			});
		}
				
		public void startRead(int fileSize) {
			progressDialog.setFileSize(fileSize);
		}
		
		public void bytesProcessed(int numberOfBytes) {
			progressDialog.setFileBytesCopied(numberOfBytes);
		}
		
		public void startWrite(int fileSize) {
			progressDialog.setFileSize(fileSize);
		}
	}
}
