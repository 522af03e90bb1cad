package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.PMDialog;
import com.dallerio.controlapplet.ui.common.SaveSetFileChooser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

//=============================================================================================================================
public class SaveSelectDialog {
	
	private RollCallElement		unit;
	private BackupManager		backupManager;
	private JDialog dialog;
	private Window owner;
	
	//-------------------------------------------------------------------------
	// Create a SaveSelectDialog
	// 
	public SaveSelectDialog( Window owner, RollCallElement unit ) {
		
		// Only Frame or Dialog owners are accepted. For any other owner, nothing is built or
		// shown.
		if ( owner instanceof Frame ) dialog = new PMDialog( (Frame)owner );
		else if ( owner instanceof Dialog ) dialog = new PMDialog( (Dialog)owner );
		else return;
		this.owner = owner;
		
		// With no unit or no backup manager, no dialog appears.
		if ( unit == null ) return;
		this.unit = unit;
		backupManager = unit.getBackupManager();
		if ( backupManager == null ) return;
		
		initialize();
	}
	
	//-------------------------------------------------------------------------
	// Sets up and shows the dialog
	// 
	private void initialize() {
		
		JPanel contentArea = new InsetPanel(new Insets(10, 10, 10, 10));
		contentArea.setLayout(new BoxLayout(contentArea, BoxLayout.Y_AXIS));
		// Escape closes the dialog in both branches.
		contentArea.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// If this unit doesn't support savesets, display a message that save
		// is not available. Then add an ok button to go along with the message.
		if (backupManager.savesetsSupported() == false) {
			contentArea.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dialog.dispose();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			JPanel messagePanel = new JPanel();
			JLabel messageLabel = new JLabel();
			messageLabel.setText("This unit does not support Savesets");
			messagePanel.add(messageLabel);
			
			JButton okButton = new JButton("OK");
			okButton.setAlignmentX(0.5f);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dialog.dispose();
				}
			});
			
			contentArea.add(Box.createVerticalGlue());
			contentArea.add(messagePanel);
			contentArea.add(Box.createRigidArea(new Dimension(0, 20)));
			contentArea.add(okButton);
			contentArea.add(Box.createVerticalGlue());
		}
		// Otherwise, initialize.
		else {
			// Create the message panel.
			JPanel messagePanel = new JPanel(new BorderLayout());
			
			JLabel defaultLabel = new JLabel();
			defaultLabel.setHorizontalAlignment(SwingConstants.LEFT);
			defaultLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			defaultLabel.setText("'Save' - saves this unit to its backup file in the default folder.");
			
			JLabel fileLabel = new JLabel();
			fileLabel.setHorizontalAlignment(SwingConstants.LEFT);
			fileLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			fileLabel.setText("'Save To' - saves this unit to a user specified backup file.");
			
			messagePanel.add(defaultLabel, BorderLayout.NORTH);
			messagePanel.add(fileLabel, BorderLayout.SOUTH);
			
			// Create the button panel.
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			
			// Enter runs the same default-file save as the Save button.
			buttonPanel.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dialog.dispose();
					new SaveDialog(owner, unit, 0);
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			JButton defaultButton = new JButton("Save");
			defaultButton.setAlignmentX(0.5f);
			defaultButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// This dialog is disposed before the save dialog opens, so the two modal
					// dialogs are never shown together.
					dialog.dispose();
					new SaveDialog(owner, unit, 0);
				}
			});
			
			JButton fileButton = new JButton("Save To");
			fileButton.setAlignmentX(0.5f);
			fileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					SaveSetFileChooser sssfc = new SaveSetFileChooser();
					String saveFileName = sssfc.getSaveFilename(owner, unit);
					// If the chooser is cancelled, or the overwrite declined, this dialog stays
					// open so another choice can be made.
					if(saveFileName != null){
						dialog.dispose();
						new SaveDialog(owner, unit, saveFileName, 0);
					}
				}
			});
			
			JButton cancelButton = new JButton("Cancel");
			cancelButton.setAlignmentX(0.5f);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					dialog.dispose();
				}
			});
			
			// Place the buttons in the button panel.
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(defaultButton);
			buttonPanel.add(Box.createRigidArea(new Dimension(30, 0)));
			buttonPanel.add(fileButton);
			buttonPanel.add(Box.createRigidArea(new Dimension(30, 0)));
			buttonPanel.add(cancelButton);
			buttonPanel.add(Box.createHorizontalGlue());
			
			contentArea.add(Box.createVerticalGlue());
			contentArea.add(messagePanel);
			contentArea.add(Box.createRigidArea(new Dimension(0, 20)));
			contentArea.add(buttonPanel);
			contentArea.add(Box.createVerticalGlue());
		}
		
		dialog.getContentPane().add(contentArea);
		// The close box goes through dispose, with the same effect as Cancel.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				dialog.dispose();
			}
		});
		
		dialog.setTitle("Save Setup for  " + unit.getUnitName() + "  " + unit.getAddress());
		// Because the dialog is modal, setVisible blocks until one of the actions disposes it.
		dialog.setModal(true);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}
}
