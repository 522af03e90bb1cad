package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.library.ui.layout.BagC;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.MaskFormatter;

/**
 * Modal prompt for a unit address "nnnn:uu:pp" in hex. It is built and shown inside the
 * constructor, so the result can be read once the constructor returns. A malformed address is
 * refused and the dialog stays open.
 */
public class UnitAddressDialog {

	private JDialog dialog;
	private JFormattedTextField addressField;
	private JAddress jAddress;
	private boolean cancelled = true;

	public UnitAddressDialog(Window owner, String title) {
		dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);

		JPanel panel = new InsetPanel(new Insets(10, 10, 10, 10));
		panel.setLayout(new GridBagLayout());

		MaskFormatter mask = null;
		try {
			mask = new MaskFormatter("HHHH:HH:HH");
		} catch (ParseException e) { }
		addressField = new JFormattedTextField(mask);
		// PERSIST keeps partly typed text when focus is lost, so it reaches the check on OK.
		addressField.setFocusLostBehavior(JFormattedTextField.PERSIST);
		addressField.setColumns(10);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOkay();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		panel.add(new JLabel("Unit address (nnnn:uu:pp)"), new BagC(0, 0).setAnchor(BagC.WEST).setInsets(0, 0, 5, 10));
		panel.add(addressField, new BagC(1, 0).setFill(BagC.HORIZONTAL).setWeight(1.0, 0).setInsets(0, 0, 5, 0));
		panel.add(buttonPanel, new BagC(0, 1, 2, 1).setInsets(5, 0, 0, 0));

		// Escape and the close box cancel, Enter is OK.
		panel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.getRootPane().setDefaultButton(okButton);
		// The field would take Enter to commit its edit; handing it on lets one Enter press OK.
		addressField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				addressField.requestFocusInWindow();
			}
		});

		dialog.setContentPane(panel);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * The entered address, or null when cancelled.
	 */
	public JAddress getJAddress() {
		return jAddress;
	}

	/**
	 * Reads "net:unit:port", each field in hex, e.g. "0001:02:00" gives net 1, unit 2, port 0.
	 * Returns null when the text is not three hex fields; the mask's spaces in unfilled positions
	 * make a partly typed address fail.
	 */
	static JAddress parseAddress(String text) {
		String[] fields = text.split(":");
		if (fields.length != 3) {
			return null;
		}
		try {
			return new JAddress(Integer.parseInt(fields[0], 16), Integer.parseInt(fields[1], 16), Integer.parseInt(fields[2], 16));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void onOkay() {
		JAddress address = parseAddress(addressField.getText());
		if (address == null) {
			new OptionDialog(dialog, dialog.getTitle(), Dialog.ModalityType.DOCUMENT_MODAL).showMessage("This is not a proper RollCallAddress", JOptionPane.ERROR_MESSAGE);
			return;
		}
		jAddress = address;
		cancelled = false;
		dialog.dispose();
	}
}
