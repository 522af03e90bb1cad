/*
 * Shows a resizable, document-modal dialog with installed upgrade packages in a tree on the left,
 * and an import log with a progress bar on the right. Importing a chosen zip runs UpgradeImporter
 * on a worker thread, with this object as its listener. The listener calls arrive on that thread
 * and are passed to the event thread before they touch the log or the progress bar. While
 * importInProgress is set, Escape and the window close button show a warning instead of closing. A
 * right-click menu on a release leaf deletes that release from UpgradeDatabase and from the tree.
 */
package com.dallerio.controlapplet.ui.upgrade;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.UpgradeListener;
import com.dallerio.controlapplet.rollcall.upgrade.ModularRelease;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeDatabase;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeImporter;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.ZipFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SoftwareReleaseDialog implements UpgradeListener {

	private UpgradeDatabase upgradeDatabase = UpgradeDatabase.getInstance();
	
	private Window owner;
	private JDialog dialog;
	private JTextArea progressReport;
	private JProgressBar progressBar;
	private SoftwareReleaseTree softwareReleaseTree;
	/**
	 * True from the moment a file is chosen until the worker thread finishes importing; close()
	 * reads it.
	 */
	private boolean importInProgress = false;
	
	public SoftwareReleaseDialog(Window owner) {
		this.owner = owner;
		
		dialog = new JDialog(owner);
		
		JPanel mainPanel = new JPanel(new BorderLayout(10,10));

		// Escape goes through close(), so during an import it is refused the same way the window
		// close button is.
		mainPanel.registerKeyboardAction(new ActionListener() { public void actionPerformed(ActionEvent e) { close(); } },
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		JButton importButton = new JButton("Import Upgrade Package");
		importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				ZipFileChooser fileChooser = new ZipFileChooser();
		    	final String zipFilename = fileChooser.getOpenFilename(owner);
		    	
		    	// A null name means the chooser was dismissed; nothing is logged and no import
		    	// starts.
		    	if (zipFilename == null) {
		    		return;
		    	}
		    	
		    	importInProgress = true;

		        final UpgradeImporter upgradeImporter = new UpgradeImporter();
		        upgradeImporter.setUpgradeListener(SoftwareReleaseDialog.this);
		        
		    	addProgressMessage("----------------------------------------------------");
		    	addProgressMessage("Importing package "+zipFilename);
		    	
		        // Disabled so a second import cannot start while this one runs. It is re-enabled
		        // on the event thread when the worker finishes, whether the import succeeded or
		        // failed.
		        importButton.setEnabled(false);
		        
		        // The import runs off the event thread, so the dialog keeps repainting and the log
		        // can update while it works.
		        new Thread(new Runnable() { public void run() {
		        	final boolean result = upgradeImporter.importUpgradeFromZip(zipFilename);
		        	
		        	importInProgress = false;
		    		
		        	// Swing components must be touched on the event thread, so the result is
		        	// reported through invokeLater.
		        	SwingUtilities.invokeLater(new Runnable() { public void run() {
		        		if (result) {
		        			addProgressMessage("Package Imported");
		        			// On success the tree gets a fresh model built from the database, so
		        			// the newly imported release appears.
		        			softwareReleaseTree.setModel(new DefaultTreeModel(upgradeDatabase.getSoftwareReleaseTreeModel()));
		        		} else {
		        			addProgressMessage("Failed to import package");
		        		}
		        		importButton.setEnabled(true); 
		        	}});
		        }}).start();
			}
		});

		JPanel bottomPanel = new JPanel();
		bottomPanel.add(importButton);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		JPanel clientPanel = new JPanel();
		clientPanel.setLayout(new BorderLayout(10,10));
		
		softwareReleaseTree = new SoftwareReleaseTree();
		softwareReleaseTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e); 
			}
		    public void mouseReleased(MouseEvent e) {
		    	maybeShowPopup(e);
		    }

		    // Both press and release are checked because which of them is the popup trigger
		    // differs between platforms.
		    public void maybeShowPopup(MouseEvent e) {
		        if (e.isPopupTrigger()) {
					TreePath path = softwareReleaseTree.getPathForLocation(e.getX(),e.getY());
					
					if (path == null) {
						return;
					}
					
					// Selecting the node under the pointer first makes the menu act on the clicked
					// node rather than on an earlier selection.
					if (!softwareReleaseTree.isPathSelected(path)) {
						softwareReleaseTree.setSelectionPath(path);
					}
					
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)softwareReleaseTree.getLastSelectedPathComponent();
					
					// Only leaves carry a ModularRelease, which PopupMenu casts from the node's
					// user object, so branch nodes get no menu.
					if (node.isLeaf()) {
						PopupMenu popupMenu = new PopupMenu(node,path);
			            popupMenu.show(e.getComponent(),e.getX(),e.getY());
					}
		        }
		    }
		});
		softwareReleaseTree.setModel(new DefaultTreeModel(upgradeDatabase.getSoftwareReleaseTreeModel()));
		
		JScrollPane scrollPane = new JScrollPane(softwareReleaseTree);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		
		JPanel treePanel = new InsetPanel(new Insets(20,10,10,10));
		treePanel.setLayout(new BorderLayout());
		treePanel.setBorder(new TitledBorder("Currently Installed"));
		treePanel.add(scrollPane, BorderLayout.CENTER);
		
		mainPanel.add(treePanel, BorderLayout.CENTER);
		
		JPanel progressPanel = new JPanel(new BorderLayout(10, 10));
		
		progressReport = new JTextArea();
		progressReport.setBorder(new EmptyBorder(0, 0, 0, 0));
		progressReport.setBackground(new Color(240, 245, 250));
		progressReport.setRows(20);
		progressReport.setColumns(40);
		progressReport.setEditable(false);
		progressReport.setLineWrap(true);
		progressReport.setBorder(null);
		progressReport.setOpaque(false);
		progressReport.setAlignmentX(0.5f);
		
		JScrollPane logScrollPane = new JScrollPane(progressReport);
		logScrollPane.setOpaque(false);
		logScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		JPanel logPanel = new InsetPanel(new Insets(20,10,10,10));
		logPanel.setLayout(new BorderLayout());
		logPanel.setBorder(new TitledBorder("Import Log"));
		logPanel.add(logScrollPane, BorderLayout.CENTER);
		
		progressPanel.add(logPanel, BorderLayout.CENTER);

		progressBar = new JProgressBar();
		JPanel progressBarPanel = new InsetPanel(new Insets(13,5,13,5));
		progressBarPanel.setLayout(new BorderLayout());
		progressBarPanel.add(progressBar, BorderLayout.CENTER);
		progressPanel.add(progressBarPanel, BorderLayout.SOUTH);

		JPanel outsidePanel = new InsetPanel(new Insets(10,10,10,10));		
		outsidePanel.setLayout(new GridLayout(1,2));
		outsidePanel.add(mainPanel);
		outsidePanel.add(progressPanel);
		
		dialog.getContentPane().add(outsidePanel);
		
		// Closing is left to the window listener so that it passes through close() and can be
		// refused during an import.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) { 
				close();
			}
		});
		dialog.setTitle("RollCall Upgrade Packages");
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		dialog.setResizable(true);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// The dialog is modal, so this call does not return until the dialog is disposed; the
		// constructor therefore finishes only after the user closes it.
		dialog.setVisible(true);
	}
	
	/**
	 * Refuses to dispose while an import runs, because the worker still reports into this dialog's
	 * log, tree and import button until it finishes.
	 */
	private void close() {
		if (importInProgress) {
			JOptionPane.showMessageDialog(owner,"Import is in progress - please wait?", "", JOptionPane.WARNING_MESSAGE);
		} else {
			dialog.dispose();
		}
	}
	
	/**
	 * UpgradeListener callbacks are called from the import worker thread. Each one forwards to a
	 * helper that moves the work to the event thread when needed.
	 */
	public void setMessage(String message) {
		addProgressMessage(message);
	}

	public void setMaximum(int maximum) {
		setProgressMaximum(maximum);
	}

	public void setValue(int value) {
		setProgressValue(value);
	}

	public void setPercentage(int value) {
		// not using this at the moment
	}	
	
	/**
	 * Appends directly when already on the event thread and queues the append otherwise. A newline
	 * is added only when the log already holds text, so the first message has no blank line above
	 * it.
	 */
	private void addProgressMessage(final String message) {
		if (SwingUtilities.isEventDispatchThread()) {
			if (!progressReport.getText().equals("")) {
				progressReport.append("\n");
			}
			progressReport.append(message);
		} else {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				if (!progressReport.getText().equals("")) {
					progressReport.append("\n");
				}
				progressReport.append(message);
			}});
		}
	}
	
	private void setProgressMaximum(final int max) {
		if (SwingUtilities.isEventDispatchThread()) {
			progressBar.setMaximum(max);
		} else {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				progressBar.setMaximum(max);
			}});
		}
	}
	
	private void setProgressValue(final int value) {
		if (SwingUtilities.isEventDispatchThread()) {
			progressBar.setValue(value);
		} else {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				progressBar.setValue(value);
			}});
		}
	}
	
	private class PopupMenu extends JPopupMenu {
		/**
		 * Built for each right-click on a leaf; node and path are the clicked release and its tree
		 * path.
		 */
		private PopupMenu(final DefaultMutableTreeNode node, final TreePath path) {
			final ModularRelease release = (ModularRelease)node.getUserObject();
					
			JMenuItem menuItem = new JMenuItem("Delete");
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String message = "Do you wish to remove this upgrade package from the database?";
					int response = JOptionPane.showConfirmDialog(owner, message, "Delete Upgrade", JOptionPane.YES_NO_OPTION);
					if (response != JOptionPane.YES_OPTION) {
						return;
					}
					
					// The database entry is removed by unit ID, software version and hardware
					// version together.
					ModularRelease deletedRelease = upgradeDatabase.deleteInstallation(release.getUnitID(), release.getSoftwareVersion(), release.getHardwareVersion());
					
					if (deletedRelease != null) {
						// Only delete the directory if no other installation still uses it
						boolean isDuplicate = false;
						// Directory names are compared ignoring case. If any remaining
						// installation uses the same directory, the files stay on disk.
						for (ModularRelease upgradeRelease : upgradeDatabase.getAvailableInstallations(null)) {
							if (deletedRelease.getInstallationDirectory().equalsIgnoreCase(upgradeRelease.getInstallationDirectory())) {
								isDuplicate = true;
								break;
							}
						}
						
						if (!isDuplicate) {
							Utility.deleteDirectory(deletedRelease.getInstallationDirectory());
						}
					}
					
					// The node is removed from the tree whether or not the database returned a
					// deleted release.
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
					parentNode.remove(node);
					((DefaultTreeModel)softwareReleaseTree.getModel()).reload();
					
					// Reloading the model collapses the tree, so the parent branch is expanded
					// again and scrolled into view to keep the user's place.
					softwareReleaseTree.expandPath(path.getParentPath());
					softwareReleaseTree.scrollPathToVisible(path.getParentPath());
				}
			});
			add(menuItem);
		}
	}
}
