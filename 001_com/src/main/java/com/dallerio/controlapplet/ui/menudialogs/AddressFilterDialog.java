/*
 * Lets the user edit a list of address and address-range filter strings in a modal dialog. The
 * constructor works on a clone of the given vector, so the caller's vector is not changed. It
 * blocks in setVisible until OK, Cancel, Escape or the window close dismisses the dialog. The
 * caller then reads isCancelled and getAddressFilters. New entries are typed into a masked field
 * holding two addresses of three hex groups each. A blank second address means a single address
 * rather than a range. Entries are checked with verifyAddress and added to the vector, which the
 * JList displays directly.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.text.MaskFormatter;

@SuppressWarnings("serial")
public class AddressFilterDialog extends JDialog implements IconImages {
	private Vector<String> addressFilters = new Vector<String>();
	private JList addressList;
	private JFormattedTextField newAddress;
	private JButton buttonOK;
	private Frame appFrame;

	/**
	 * Set by onOkay or onCancel when the dialog closes. It stays false if neither runs.
	 */
	private boolean cancelled;

	// ////////////////////////////////////////////////////////////////////////////
	// Public constructor
	// ////////////////////////////////////////////////////////////////////////////
	public AddressFilterDialog(Frame parentFrame, Vector<String> aAddressFilters) throws HeadlessException {
		super(parentFrame);
		appFrame = parentFrame;
		// Edits go to this copy. getAddressFilters returns the copy even after a cancel, so
		// isCancelled tells whether to use it.
		addressFilters = (Vector<String>) aAddressFilters.clone();

		JPanel mainPanel = createMainPanel();
		setContentPane(mainPanel);
		// Enter triggers OK through the root pane's default button. buttonOK must already exist at
		// this point, and createMainPanel creates it.
		getRootPane().setDefaultButton(buttonOK);

		mainPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Closing the window goes through onCancel instead of a plain hide, so cancelled is set.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
				public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		setModal(true);
		setTitle("Address Filters");
		setResizable(false);
		pack();
		setLocationRelativeTo(parentFrame);
		setVisible(true);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Set/Get methods
	// ////////////////////////////////////////////////////////////////////////////
	public boolean isCancelled() {
		return cancelled;
	}

	public Vector<String> getAddressFilters() {
		return addressFilters;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Private construction methods
	// ////////////////////////////////////////////////////////////////////////////
	private JPanel createMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(createButtonPanel(), BorderLayout.NORTH);
		mainPanel.add(createAddressPanel(), BorderLayout.CENTER);
		return mainPanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new InsetPanel(new Insets(12, 10, 10, 10));
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setOpaque(true);
		buttonOK = new JButton("OK");
		buttonOK.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				onOkay();
			}
		});
		buttonPanel.add(buttonOK);
		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		buttonPanel.add(Box.createHorizontalStrut(25));
		buttonPanel.add(buttonCancel);
		return buttonPanel;
	}

	private JPanel createAddressPanel() {
		JPanel addressPanel = new JPanel();
		addressPanel.setLayout(new BorderLayout());
		addressPanel.setOpaque(true);

		JPanel insetPanel = new InsetPanel(new Insets(10, 10, 10, 10));
		insetPanel.setLayout(new BorderLayout(0, 16));
		insetPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		insetPanel.setOpaque(false);

		JPanel iPanel = new InsetPanel(new Insets(20, 10, 10, 10));
		iPanel.setBorder(BorderFactory.createTitledBorder("New address / address range"));
		iPanel.setLayout(new BorderLayout(0, 25));
		iPanel.setOpaque(false);
		MaskFormatter fieldMask = null;
		try {
			// Each H accepts one hex digit and the other characters are literals. The text is
			// therefore always 21 characters, with spaces in unfilled positions, for example
			// "0001:0A:0F-    :  :  ".
			fieldMask = new MaskFormatter("HHHH:HH:HH-HHHH:HH:HH");
		} catch (ParseException e1) { }
		newAddress = new JFormattedTextField(fieldMask);
		// PERSIST keeps partly typed text when focus moves to a toolbar button, instead of
		// reverting it.
		newAddress.setFocusLostBehavior(JFormattedTextField.PERSIST);
		// 21 columns matches the length of the mask.
		newAddress.setColumns(21);
		newAddress.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.PLAIN, 20)));
		iPanel.add(newAddress, BorderLayout.CENTER);
		insetPanel.add(iPanel, BorderLayout.NORTH);

		iPanel = new InsetPanel(new Insets(20, 10, 10, 10));
		iPanel.setBorder(BorderFactory.createTitledBorder("Included addresses (blank = All)"));
		iPanel.setLayout(new BorderLayout(0, 25));
		iPanel.setOpaque(false);
		// The list is built on addressFilters itself, so additions and removals on the vector
		// appear after updateUI.
		addressList = new JList(addressFilters);
		addressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		addressList.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.BOLD, 12)));
		iPanel.add(new JScrollPane(addressList), BorderLayout.CENTER);
		insetPanel.add(iPanel, BorderLayout.CENTER);

		insetPanel.add(new JLabel("address = nnnn:uu:pp / address range = nnnn:uu:pp-nnnn:uu:pp"), BorderLayout.SOUTH);
		addressPanel.add(createAddressToolbar(), BorderLayout.NORTH);
		addressPanel.add(insetPanel, BorderLayout.CENTER);
		return addressPanel;
	}

	private JToolBar createAddressToolbar() {
		JToolBar addressTools = new JToolBar();
		addressTools.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		addressTools.setName("Tree ToolBar");
		addressTools.setFloatable(false);
		addressTools.setAlignmentX(Component.LEFT_ALIGNMENT);
		addressTools.setRollover(true);
		JButton addAddress = new JButton("Add");
		addAddress.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				String newAddressString = newAddress.getText();
				// The mask's literal dash means the split always yields two parts. With only the
				// first address typed, the second part is "    :  :  ", whose groups are all
				// spaces.
				String addressSplit[] = newAddressString.split("-");
				String addressA = addressSplit[0];
				String addressB = addressSplit[1];
				String addressBSplit[] = addressB.split(":");
				// An all-space second address means a single address, and only the first ten
				// characters are stored, such as "0001:0A:0F". Otherwise the whole 21-character
				// range string is stored.
				if (addressBSplit[0].equals("    ")
						&& addressBSplit[1].equals("  ")
						&& addressBSplit[2].equals("  ")) {
					if (verifyAddress(addressA)) {
						// A duplicate is detected by an exact string match.
						if (addressFilters.contains(addressA)) {
							JOptionPane.showMessageDialog(appFrame, "The address is already in the list", "Add address", JOptionPane.INFORMATION_MESSAGE);
						} else {
							addressFilters.add(addressA);
							addressList.updateUI();
						}
					} else {
						JOptionPane.showMessageDialog(appFrame, "The address is not valid", "Add Address", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// The second address is checked first, so when both are invalid the user sees
					// the message about the second address.
					if (verifyAddress(addressB)) {
						if (verifyAddress(addressA)) {
							if (addressFilters.contains(newAddressString)) {
								JOptionPane.showMessageDialog(appFrame, "The address range is already in the list", "Add address", JOptionPane.INFORMATION_MESSAGE);
							} else {
								addressFilters.add(newAddressString);
								addressList.updateUI();
							}
						} else {
							JOptionPane.showMessageDialog(appFrame, "The first address is not valid", "Add Address", JOptionPane.ERROR_MESSAGE);
						}
					} else {
						JOptionPane.showMessageDialog(appFrame, "The second address is not valid", "Add Address", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		addressTools.add(addAddress);
		addressTools.addSeparator();
		JButton removeAddress = new JButton("Remove");
		removeAddress.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				// With nothing selected, getSelectedValue returns null and remove finds nothing to
				// delete.
				addressFilters.remove(addressList.getSelectedValue());
				addressList.updateUI();
			}
		});
		addressTools.add(removeAddress);
		addressTools.addSeparator();
		JButton removeAllAddresses = new JButton("Remove All");
		removeAllAddresses.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				// Leaves the list empty, which the list's title describes as including all
				// addresses.
				addressFilters.clear();
				addressList.updateUI();
			}
		});
		addressTools.add(removeAllAddresses);
		return addressTools;
	}

	/**
	 * Each of the first three colon-separated groups must parse as hex. Integer.parseInt rejects
	 * the spaces left in unfilled positions, so "00 1:0A:0F" fails while "0001:0A:0F" passes. The
	 * split relies on the mask to supply all three groups.
	 */
	private boolean verifyAddress(String address) {
		String addressSplit[] = address.split(":");

		try {
			Integer.parseInt(addressSplit[0], 16);
		} catch (NumberFormatException e) {
			return false;
		}
		try {
			Integer.parseInt(addressSplit[1], 16);
		} catch (NumberFormatException e) {
			return false;
		}
		try {
			Integer.parseInt(addressSplit[2], 16);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Private action methods
	// ////////////////////////////////////////////////////////////////////////////
	private void onOkay() {
		// Disposing ends the modal setVisible call in the constructor, which returns control to
		// the caller.
		cancelled = false;
		dispose();
	}

	/**
	 * The changes are kept in the copy, but the caller is told to ignore them.
	 */
	private void onCancel() {
		cancelled = true;
		dispose();
	}
}
