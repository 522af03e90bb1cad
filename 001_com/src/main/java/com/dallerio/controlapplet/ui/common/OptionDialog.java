package com.dallerio.controlapplet.ui.common;

import com.dallerio.library.ui.rootpanecontainer.ExtendedDialog;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The program's message and question dialog. Each show method puts a JOptionPane into this dialog,
 * blocks until it is answered or closed, and can be called again on the same instance. Message
 * types are the JOptionPane ones; any other value is shown as a plain message.
 */
public class OptionDialog extends ExtendedDialog {

	private JOptionPane optionPane;

	public OptionDialog(Window owner, String title, Dialog.ModalityType modalityType) {
		super(owner, title, modalityType);

		// Focus goes to the initial button or input field each time the dialog opens.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				optionPane.selectInitialValue();
			}
		});
	}

	public void showMessage(Object message, int messageType) {
		show(new JOptionPane(message, toMessageType(messageType)));
	}

	/**
	 * The message closes by itself after autoCloseMillis, unless it was closed before.
	 */
	public void showMessage(Object message, int messageType, int autoCloseMillis) {
		final JOptionPane pane = new JOptionPane(message, toMessageType(messageType));
		Timer timer = new Timer(autoCloseMillis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
			}
		});
		timer.setRepeats(false);
		timer.start();
		show(pane);
		timer.stop();
	}

	/**
	 * Returns the chosen JOptionPane option (YES_OPTION, NO_OPTION, ...), or CLOSED_OPTION.
	 */
	public int showConfirmation(Object message, int optionType) {
		Object value = show(new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, optionType));
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Returns the index of the chosen option, or -1 when the dialog was closed without one.
	 */
	public int showOptions(String message, Object[] options, Object initialValue) {
		Object value = show(new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, initialValue));
		for (int i = 0; i < options.length; i++) {
			if (options[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the entered text, or null when cancelled.
	 */
	public String getInput(String message, String initialValue) {
		JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		pane.setInitialSelectionValue(initialValue);
		Object value = show(pane);
		Object input = pane.getInputValue();
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(value) || input == JOptionPane.UNINITIALIZED_VALUE) {
			return null;
		}
		return (String) input;
	}

	/**
	 * Shows the pane in this dialog until a value is set on it, or the dialog is closed, and
	 * returns that value (UNINITIALIZED_VALUE when closed).
	 */
	private Object show(JOptionPane pane) {
		optionPane = pane;
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (isVisible() && e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
					setVisible(false);
				}
			}
		});
		setContentPane(pane);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		dispose();
		return pane.getValue();
	}

	private static int toMessageType(int messageType) {
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE:
		case JOptionPane.INFORMATION_MESSAGE:
		case JOptionPane.WARNING_MESSAGE:
		case JOptionPane.QUESTION_MESSAGE:
		case JOptionPane.PLAIN_MESSAGE:
			return messageType;
		default:
			return JOptionPane.PLAIN_MESSAGE;
		}
	}

	/**
	 * An option button that answers the JOptionPane it sits in with itself, so the dialog returns
	 * its index in the options.
	 */
	public static class ResponseButton extends JButton {

		public ResponseButton(String text) {
			super(text);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, ResponseButton.this);
					if (pane != null) {
						pane.setValue(ResponseButton.this);
					}
				}
			});
		}
	}
}
