package com.dallerio.library.ui.table;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ExtendedDefaultCellEditor extends DefaultCellEditor {

	/*
	 * Create an ExtendedDefaultCellEditor that uses a text field.
	 */
	public ExtendedDefaultCellEditor(final JTextField textField) {
		super(textField);
	}

	/*
	 * Create an ExtendedDefaultCellEditor that uses a check box.
	 */
	public ExtendedDefaultCellEditor(final JCheckBox checkBox) {
		super(checkBox);
	}

	/*
	 * Create an ExtendedDefaultCellEditor that uses a combo box and stops editing when its popup closes.
	 */
	public ExtendedDefaultCellEditor(final JComboBox comboBox) {
		super(comboBox);
		comboBox.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
				// nothing to do here
			}

			// Closing the popup commits the chosen item at once, so no extra click or Enter is
			// needed to leave the cell.
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				stopCellEditing();
			}

			// A cancelled popup also stops editing rather than cancelling it, so the shown item is
			// kept.
			public void popupMenuCanceled(final PopupMenuEvent e) {
				stopCellEditing();
			}
		});
	}
}
