package com.dallerio.library.ui.table;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Edits a Boolean cell with a centred check box, as BooleanCellRenderer shows it.
 */
public class BooleanCellEditor extends ExtendedDefaultCellEditor {

	public BooleanCellEditor() {
		super(new JCheckBox());
		((JCheckBox)getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
	}
}
