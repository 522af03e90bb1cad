package com.dallerio.controlapplet.ui.common;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a modal error, warning or information message, with the detail text, if any, in a
 * scrollable area below it. The constructor returns once the message is closed.
 */
public class MessageDialog {

	private static final int DETAIL_ROWS = 10;
	private static final int DETAIL_COLUMNS = 40;

	/**
	 * kind is "ERROR", "WARNING" or "INFORMATION" and gives the icon and the title. detail may be
	 * null.
	 */
	public MessageDialog(Window owner, String kind, String message, String detail) {
		int messageType;
		if (kind.equals("ERROR")) {
			messageType = JOptionPane.ERROR_MESSAGE;
		} else if (kind.equals("WARNING")) {
			messageType = JOptionPane.WARNING_MESSAGE;
		} else {
			messageType = JOptionPane.INFORMATION_MESSAGE;
		}

		Object content = message;
		if (detail != null) {
			JTextArea detailArea = new JTextArea(detail);
			detailArea.setEditable(false);
			detailArea.setRows(Math.min(detailArea.getLineCount(), DETAIL_ROWS));
			detailArea.setColumns(DETAIL_COLUMNS);
			content = new Object[] { message, new JScrollPane(detailArea) };
		}

		// "ERROR" gives the title "Error".
		String title = kind.substring(0, 1) + kind.substring(1).toLowerCase();
		new OptionDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL).showMessage(content, messageType);
	}
}
