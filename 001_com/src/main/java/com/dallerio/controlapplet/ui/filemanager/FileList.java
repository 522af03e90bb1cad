/*
 * Window listing every file found under the root of a remote unit, walked recursively. The
 * constructor builds the table and summary labels, shows the window, then starts a worker thread
 * that walks directories from a RemoteFileEntry root via getChildren. Each directory's plain files
 * are handed to the event thread with invokeLater and appended to the files list backing the table
 * model. After the walk a last invokeLater fills in file count and total size; since invokeLater
 * runs tasks in order, it sees every batch posted before it.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Build list of files on RollCallUnit
 */
public class FileList extends JFrame implements IconImages {
	private FileTableModel fileTableModel;
	/**
	 * The table model is built over this list, so rows appear by adding here and firing a change;
	 * it is only changed on the event thread.
	 */
	private ArrayList<FileEntry> files = new ArrayList<FileEntry>();

	public FileList(RollCallElement rollCallElement) throws HeadlessException {
		super();
		setTitle("File Listing for  " + rollCallElement.getAddress() + "  " + rollCallElement.getUnitName());
		Utility.setIcon(this, "ControlBlue16.png", "ControlBlue32.png", "ControlBlue64.png");

		JPanel panel = new JPanel(new BorderLayout());
		FileTable fileTable = new FileTable();
		fileTableModel = new FileTableModel(files);
		fileTable.setModel(fileTableModel);
		panel.add(fileTable, BorderLayout.CENTER);
		
		JScrollPane scrollPane = new JScrollPane(panel);
		// The table sits inside a panel rather than directly in the viewport, so the scroll pane
		// would not show its header unless set explicitly.
		scrollPane.setColumnHeaderView(fileTable.getTableHeader());
		
        JPanel containerPanel = new JPanel(new BorderLayout());
        containerPanel.add(scrollPane, BorderLayout.CENTER);
        
        // Display summary of files information
        JPanel fileInfoPanel = new JPanel();
        fileInfoPanel.setLayout(new BoxLayout(fileInfoPanel, BoxLayout.X_AXIS));
        // Final so the summary task posted from the worker thread can set them.
        final JLabel totalFiles = new JLabel();
        final JLabel totalBytes = new JLabel();
        
        fileInfoPanel.add(Box.createHorizontalGlue());
        fileInfoPanel.add(totalFiles);
        fileInfoPanel.add(Box.createHorizontalGlue());
        fileInfoPanel.add(totalBytes);
        fileInfoPanel.add(Box.createHorizontalGlue());
        containerPanel.add(fileInfoPanel, BorderLayout.SOUTH);
        
		getContentPane().add(containerPanel);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Half the screen each way, e.g. a 1920×1080 screen gives a 960×540 window.
		setPreferredSize(new Dimension(screenSize.width / 2, screenSize.height / 2));
		pack();
		setVisible(true);
		
		// read list of files, starting from a root directory entry (attribute 16)
		FileClient client = new FileClient(rollCallElement);
		FileClient.FileInfo fileInfo = client.new FileInfo("", 0, 0L, 16);
        // The Java literal "\\" is a single backslash as the root path.
        final RemoteFileEntry root = new RemoteFileEntry(rollCallElement.getJAddress(), "\\", fileInfo);
        
        Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// An interrupt stops the walk quietly; the totals then cover only batches
					// already posted, since each directory posts its files only after its
					// subdirectories finish.
					expand(root);
				} catch (InterruptedException e) {
				}
				SwingUtilities.invokeLater(new Runnable() {

					/**
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						// Sums getFileSize over the list, e.g. files of 1,000, 2,500 and 500 bytes
						// give "Total Size = 4,000 bytes".
						long totalFileSizes = 0;
						
						for (Iterator<FileEntry> iterator = files.iterator(); iterator.hasNext();) {
							FileEntry fileEntry = iterator.next();
							totalFileSizes += fileEntry.getFileSize();
						}
						
						totalFiles.setText("Total Files = " + files.size());
						// The pattern groups thousands with commas, e.g. 1234567 becomes
						// "1,234,567".
						DecimalFormat decimalFormat = new DecimalFormat("###,###");
						totalBytes.setText("Total Size = " + decimalFormat.format(totalFileSizes) + " bytes");
						FileList.this.pack();
						FileList.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
			}
        }, "tFileListModel");
        // Wait cursor is set before the walk starts; the summary task restores the default.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        thread.start();
	}

	/**
	 * Depth-first: a directory's own files are posted only after all its subdirectories, so for a
	 * root holding file a and folder d with file b, b is listed before a.
	 */
	private void expand (FileEntry parent) throws InterruptedException {
		FileEntry[] children = parent.getChildren();
		// A fresh list per call keeps the worker thread off the shared files list; only the posted
		// task touches that.
		final ArrayList<FileEntry> found = new ArrayList<FileEntry>();
		
		for (FileEntry fileEntry : children) {
			if (fileEntry.isDirectory()) {
				expand(fileEntry);
			} else {
				found.add(fileEntry);
			}
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				files.addAll(found);
				// Fired once per directory batch so the table picks up the new rows.
				fileTableModel.fireTableStructureChanged();
			}
		});
	}
}
