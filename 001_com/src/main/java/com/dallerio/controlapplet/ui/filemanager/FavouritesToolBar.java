/*
 * Toolbar of buttons for favourite local directories, loaded from the shared Configuration at
 * construction and written back as "name><path" strings after every add, rename or delete. New
 * favourites arrive either by a drag-and-drop of a single local directory onto the toolbar or by
 * pasting one from the system clipboard through the toolbar's popup menu. Clicking a button walks
 * the shared FileTree, expanding each folder along the stored path, and scrolls to the last row
 * reached. The favouriteButtons list, not the toolbar's child components, is what gets saved, so
 * every add or remove must touch both.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.library.ui.dragdrop.Draggable;
import com.dallerio.library.ui.dragdrop.EmptyContent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreePath;

public class FavouritesToolBar extends JToolBar implements Draggable {
	/**
	 * Tree that favourite buttons expand and scroll when clicked.
	 */
	private FileTree tree;
	/**
	 * List order is the saved order and the on-screen order; it holds only FavouriteButtons, so
	 * the leading label is never saved.
	 */
	private ArrayList<FavouriteButton> favouriteButtons = new ArrayList<FavouriteButton>();
	private Configuration configuration = Configuration.getInstance();
	
	public FavouritesToolBar(FileTree tree) {
		this.tree = tree;
		initialize();
		
	}
	
	private void initialize() {
		setPreferredSize(new Dimension(100, 20));
		setBorder(new LineBorder(Color.BLACK, 1));
		setName("Favourites ToolBar");
		setFloatable(false);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setRollover(true);
		// The label is added before readFavourites so that every favourite button sits to its
		// right.
		add(new JLabel(" Favourites: "));
		// A right-click on the bare toolbar offers Paste; buttons get their own Rename/Delete
		// menu.
		addMouseListener(new PopupMouseListener(new ToolBarPopupMenu()));
		readFavourites();
	}
	
	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#canExport()
	 */
	public boolean canExport() {
		// The toolbar is only a drop target, so nothing can be dragged out of it.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#getDragIcon()
	 */
	public ImageIcon getDragIcon() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#getTransferable()
	 */
	public Transferable getTransferable() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#canImport(java.awt.datatransfer.Transferable, java.awt.Point)
	 */
	public boolean canImport(Transferable source, Point location) {
		// can import if there is one directory to be imported
		if (!source.isDataFlavorSupported(FileTree.FILE_ENTRY_ARRAY_FLAVOR)) {
			return false;
		}
		
		// The transfer data is read here only to test it; importData reads it again.
		FileEntry[] entries;
		try {
			entries = (FileEntry[]) source.getTransferData(FileTree.FILE_ENTRY_ARRAY_FLAVOR);
		} catch (UnsupportedFlavorException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		// Remote entries are refused; an empty array passes this test but fails the length test
		// below.
		if (entries.length > 0 && !(entries[0] instanceof LocalFileEntry)) {
			return false;
		}
		
		// Exactly one directory is accepted: two dropped folders, or one plain file, both return
		// false.
		return entries.length == 1 && entries[0].isDirectory();
	}

	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#importData(java.awt.datatransfer.Transferable, java.awt.Point)
	 */
	public boolean importData(Transferable source, Point location) {
		// Re-running canImport guarantees that entries[0] below exists and is a single local
		// directory.
		if (!canImport(source, location)) {
			return false;
		}
		
		FileEntry[] entries;
		try {
			entries = (FileEntry[]) source.getTransferData(FileTree.FILE_ENTRY_ARRAY_FLAVOR);
		} catch (UnsupportedFlavorException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		// add the favourite
		FavouriteButton button = new FavouriteButton(entries[0].getFilename(), entries[0].getAbsolutePath());
		// The button must go into both the list (for saving) and the toolbar (for display).
		favouriteButtons.add(button);
		add(button);

		// Layout and repaint at once so the new button shows without waiting for another event.
		validate();
		repaint();
		
		writeFavourites();
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#notifyDragStarted()
	 */
	public void notifyDragStarted() {
	}

	/* (non-Javadoc)
	 * @see com.dallerio.library.ui.dragdrop.Draggable#notifyDragStopped()
	 */
	public void notifyDragStopped() {
	}
	
	/**
	 * Each stored string is split on "><" into name and path, e.g. "Logs><C:\data\logs" gives the
	 * name "Logs" and the path "C:\data\logs".
	 */
	private void readFavourites() {
		for (String s : configuration.getFavourites()) {
			String[] values = s.split("><");
			
			// Malformed strings are skipped silently: "Logs><" splits to one part because split
			// drops trailing empties, and a path containing "><" splits to three.
			if (values.length != 2) {
				continue;
			}
			
			FavouriteButton button = new FavouriteButton(values[0], values[1]);
			favouriteButtons.add(button);
			add(button);
		}
	}
	
	/**
	 * Rebuilds the full list from favouriteButtons each time and hands it to the configuration.
	 */
	private void writeFavourites() {
		ArrayList<String> list = new ArrayList<String>();
		
		for (FavouriteButton f : favouriteButtons) {
			// Uses the same separator that readFavourites splits on; rename refuses names
			// containing it so the pair always splits back into two parts.
			list.add(f.getName() + "><" + f.getPath()); 
		}
		
		configuration.setFavourites(list);
	}
	
	/**
	 * Button for one favourite; getName is overridden, so any caller asking this component for its
	 * name gets the favourite's display name.
	 */
	private class FavouriteButton extends JButton {
		private String path;
		private String name;
		
		private FavouriteButton(String name, String path) {
			this.path = path;
			this.name = name;
			setText(name);
			setToolTipText(path);
			setIcon((Icon) UIManager.get("FileView.directoryIcon"));
			// Right-click on a button offers Rename and Delete.
			addMouseListener(new PopupMouseListener(new ButtonPopupMenu()));
			
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					FavouriteButton.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					String s;
					
					// Backslash paths are split with the regex "\\\\", which matches one literal
					// backslash; others split on "/", e.g. "C:\data\logs" gives "C:", "data",
					// "logs".
					if (path.contains("\\")) {
						s = "\\\\";
					} else {
						s = "/";
					}

					String[] folders = path.split(s);
					// folderCount is the tree path length expected at the next match, so
					// folders[folderCount - 2] is the name sought there: depth 2 must be "C:",
					// depth 3 "data", depth 4 "logs", and after the third match folderCount is 5,
					// 5 - 2 equals 3 and the loop stops.
					int folderCount = 2;
					
					// The root row is expanded first so its children exist as rows to scan.
					TreePath treePath = tree.getPathForRow(0);
					tree.expandPath(treePath);
					
					// getRowCount is re-read each pass because expanding a row inserts its
					// children just below it, and the scan continues into them.
					for (int i = 1; i < tree.getRowCount(); i++) {
						treePath = tree.getPathForRow(i);
						
						// if path length equals folder count index
						// we have expanded enough
						if (treePath.getPathCount() == folderCount && 
								((FileEntry) treePath.getPathComponent(folderCount - 1)).getFilename().equals(folders[folderCount - 2]) ) {
							tree.expandPath(treePath);
							folderCount++;
							
							if ((folderCount - 2) == folders.length) {
								break;
							}
						}
						
					}

					// treePath is the last matched folder after a break, otherwise the last row
					// scanned (the root if the tree has only one row).
					JScrollPane pane = tree.getScrollPane();
					
					if (pane != null && treePath != null) {
						int x = tree.getRowForPath(treePath);
						int rowHeight = tree.getRowBounds(x).height;
						// Assumes uniform row height: row 12 with 16-pixel rows sets the scroll
						// value to 192, putting that row near the top.
						pane.getVerticalScrollBar().setValue(rowHeight * x);
					}
					
					FavouriteButton.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
		}
		
		public String getPath() {
			return path;
		}
		
		public String getName() {
			return name;
		}
		
		private class ButtonPopupMenu extends JPopupMenu {
			private ButtonPopupMenu() {
				JMenuItem menuItem = new JMenuItem("Rename");
				
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String name = (String) JOptionPane.showInputDialog(FavouriteButton.this,
								"Enter new favourite name",
								"Favourite Rename",
								JOptionPane.QUESTION_MESSAGE, 
								null, 
								null, 
								FavouriteButton.this.name);
						
						// Cancel returns null; a name containing "><" would break the saved
						// name><path format, so it is ignored too.
						if (name == null || name.contains("><")) {
							return;
						}
						
						FavouriteButton.this.name = name;
						FavouriteButton.this.setText(name);
						
						FavouritesToolBar.this.validate();
						FavouritesToolBar.this.repaint();
						
						writeFavourites();
						
						return;
					}
				});
				
				add(menuItem);
				
				menuItem = new JMenuItem("Delete");
				
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The button is removed from the toolbar and from the list before saving,
						// so the deleted favourite is not written back.
						FavouritesToolBar.this.remove(FavouriteButton.this);
						FavouritesToolBar.this.validate();
						FavouritesToolBar.this.repaint();
						
						favouriteButtons.remove(FavouriteButton.this);
						
						writeFavourites();
					}
				});
				
				add(menuItem);
			}
		}
	}
	
	/**
	 * Toolbar popup whose only item pastes one directory from the system clipboard as a new
	 * favourite.
	 */
	private class ToolBarPopupMenu extends JPopupMenu {
		private JMenuItem paste;
		private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		private ToolBarPopupMenu() {
			paste = new JMenuItem("Paste");
			
			paste.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					FileEntry[] entries = getClipboardEntries();
					
					// The paste action re-checks count and directory type, because the clipboard
					// may have changed since the menu was shown.
					if (entries == null || entries.length != 1) {
						return;
					}
					
					if (!entries[0].isDirectory()) {
						return;
					}
					
					// add the favourite
					FavouriteButton button = new FavouriteButton(entries[0].getFilename(), entries[0].getAbsolutePath());
					favouriteButtons.add(button);
					FavouritesToolBar.this.add(button);

					FavouritesToolBar.this.validate();
					FavouritesToolBar.this.repaint();
					
					writeFavourites();
					clipboard.setContents(new EmptyContent(), null);
				}
			});
			
			add(paste);
		}
		
		/**
		 * Suppresses the menu entirely unless the clipboard holds exactly one local directory, so
		 * a right-click otherwise does nothing.
		 */
		public void show(Component invoker, int x, int y) {
			FileEntry[] entries = getClipboardEntries();
			
			if (entries == null || entries.length != 1) {
				return;
			}
			
			// only a single local directory can be pasted as a favourite
			if (!(entries[0] instanceof LocalFileEntry) || !entries[0].isDirectory()) {
				return;
			}
			
			super.show(invoker, x, y);
		}
		
		/**
		 * Get the file entries held on the clipboard.
		 * @return	the file entries, or null if the clipboard holds none or cannot be read
		 */
		private FileEntry[] getClipboardEntries() {
			// Content of another flavour is ignored quietly while a read failure shows a dialog;
			// both cases return null.
			try {
				return (FileEntry[]) clipboard.getData(FileTree.FILE_ENTRY_ARRAY_FLAVOR);
			} catch (UnsupportedFlavorException e) {
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Cannot read from clipboard: " + e.getMessage(), "File Manager", JOptionPane.ERROR_MESSAGE);
			}
			
			return null;
		}
	}
	
	/**
	 * Shows its popup on press and on release, because Swing reports the popup trigger on press on
	 * some platforms and on release on others.
	 */
	private class PopupMouseListener extends MouseAdapter
	    {
	        private JPopupMenu popup;

	        private PopupMouseListener(JPopupMenu popup)
	        {
	            this.popup = popup;
	        }
	        
	        public void mousePressed(MouseEvent e)
	        {
	            maybeShowPopup(e);
	        }

	        public void mouseReleased(MouseEvent e)
	        {
	            maybeShowPopup(e);
	        }
	        
	        private void maybeShowPopup(MouseEvent e)
	        {
	            if (e.isPopupTrigger())
	            {
	                popup.show(e.getComponent(), e.getX(), e.getY());
	            }
	        }
	    }
}
