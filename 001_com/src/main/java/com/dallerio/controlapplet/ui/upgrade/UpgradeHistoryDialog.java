/*
 * Shows a modal, resizable dialog listing every UpgradeHistory entry in a sortable table. A button
 * puts the history file's text on the system clipboard. Escape, Enter and the window close button
 * all simply dispose the dialog. Because the dialog is modal, setVisible blocks, so the
 * constructor returns only after the dialog is closed.
 */
package com.dallerio.controlapplet.ui.upgrade;

import com.dallerio.controlapplet.common.TableSorter;
import com.dallerio.controlapplet.rollcall.upgrade.UpgradeHistory;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.table.ExtendedTable;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class UpgradeHistoryDialog {

	JDialog dialog;
	
	public UpgradeHistoryDialog(Window owner) {
		if (owner instanceof Frame) {
			dialog = new JDialog((Frame)owner);
		} else if (owner instanceof Dialog) {
			dialog = new JDialog((Dialog)owner);
		}

		JPanel mainPanel = new InsetPanel(new Insets(10,10,10,10));
		mainPanel.setLayout(new BorderLayout(10, 10));

		// Escape and Enter both close the dialog whenever any component inside it has focus.
		mainPanel.registerKeyboardAction(new ActionListener() { public void actionPerformed(ActionEvent e) { dialog.dispose(); } },
						KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		mainPanel.registerKeyboardAction(new ActionListener() { public void actionPerformed(ActionEvent e) { dialog.dispose(); } },
						KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		UpgradeHistoryTableModel upgradeHistoryTableModel = new UpgradeHistoryTableModel(UpgradeHistory.getInstance().getEntries());	
		// The table displays the sorter, which wraps the history model, rather than the model
		// directly. The sorter is also given the table's header.
		TableSorter tableSorter = new TableSorter(upgradeHistoryTableModel);
		JTable table = new ExtendedTable(tableSorter);
		tableSorter.setTableHeader(table.getTableHeader());	
		// Columns keep their own widths, and the scroll pane scrolls sideways instead of squeezing
		// them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(UIManager.getBorder("TitledBorder.border"));
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		
		JButton copyButton = new JButton("Copy to C/B");
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The clipboard gets the history file's text as it reads now, not the table rows,
				// so sorting the table does not change what is copied.
				String history = UpgradeHistory.getInstance().readHistoryFile();
				StringSelection text = new StringSelection(history);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, null);
			}
		});
		
		JPanel topPanel = new JPanel();
		topPanel.add(copyButton);
		mainPanel.add(topPanel, BorderLayout.NORTH);
		
				
		dialog.getContentPane().add(mainPanel);

		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) { dialog.dispose(); }
		});

		dialog.setTitle("Upgrade History");
		dialog.setModal(true);
		dialog.setResizable(true);
		// Width is the sum of all column widths plus an 80-pixel margin; height is fixed at 600
		// before pack.
		dialog.setPreferredSize(new Dimension(table.getTableHeader().getColumnModel().getTotalColumnWidth()+80,600));
		dialog.pack();

		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}
}
