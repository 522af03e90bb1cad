/*
 * Extends the license table with a leading radio-button column so the user can pick one license,
 * and tells registered listeners which license was chosen. setLicenses must run before the
 * selection methods, because it creates the buttons, one per license, grouped so that at most one
 * is selected. Row data comes from the License getters, and each column maps to a fixed index.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class SelectableLicenseTableModel extends LicenseTableModel {

	private ButtonGroup buttonGroup;
	private JRadioButton[] radioButtons;
	private ArrayList<LicenseSelectionListener> listeners = new ArrayList<LicenseSelectionListener>();

	SelectableLicenseTableModel(String[] header, String[] optionNames, String serialTitle) {
		super(header, optionNames, serialTitle);

		this.optionNames = header;
		// Inserting at index 0 shifts every inherited column right by one, which getValueAt allows
		// for.
		cNames.add(0, "");
		cTypes.add(0, JRadioButton.class);
	}

	@Override
	public void setLicenses(License[] licenses) {
		this.licenses = licenses;
		radioButtons = new JRadioButton[licenses.length];
		buttonGroup = new ButtonGroup();
		for (int i = 0; i < radioButtons.length; i++) {
			JRadioButton radioButton = new JRadioButton();
			buttonGroup.add(radioButton);
			radioButton.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent event) {
					// Item events fire on deselection too; listeners are called only while some
					// button is selected, so clearing the selection notifies nobody.
					License l = getSelectedLicense();
					if (l != null) {
						for (LicenseSelectionListener listener : listeners) {
							listener.licenseSelected(l, SelectableLicenseTableModel.this);
						}
					}

				}
			});
			radioButtons[i] = radioButton;
		}
		// The buttons and rows are rebuilt, so the table is told that its structure changed.
		this.fireTableStructureChanged();
	}

	public License getSelectedLicense() {
		for (int i = 0; i < radioButtons.length; i++) {
			if (radioButtons[i].isSelected()) {
				return licenses[i];
			}
		}
		return null;
	}

	public void clearSelectedLicense() {
		buttonGroup.clearSelection();
	}

	public void addLicenseSelectionListener(LicenseSelectionListener listener) {
		listeners.add(listener);
	}

	public void removeLicenseSelectionListener(LicenseSelectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Object getValueAt(int row, int col) {

		if (col == cNames.size() - 1) {
			return "";
		}

		switch (col) {
		case 0:
			return radioButtons[row];
		case 1:
			return licenses[row].getUnitType();
		case 2:
			return licenses[row].getSerialNumber();
		case 3:
			return licenses[row].getIssueDate();
		default:
			// Option columns start at index 4, so column 5 reads optionNames[1].
			String option = optionNames[col - 4];
			return licenses[row].isOptionEnabled(option) ? TICK_MARK : "";
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == 0;
	}

}
