package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.layout.BagC;

import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The modal progress window of SaveDialog and RestoreDialog: the current activity, a progress bar,
 * a report area and a button. The dialog's work runs on its own thread while the window is shown,
 * and reports its progress through the ProgressTracker methods.
 */
abstract class WorkProgressDialog implements ProgressTracker {

	/**
	 * Flag: the dialog closes by itself when its work succeeds. Otherwise it stays open with the
	 * result until OK is pressed.
	 */
	public static final int AUTOCLOSE_ON_SUCCESS = 1;

	private int flags;
	private JDialog dialog;
	private JLabel activityLabel;
	private JProgressBar progressBar;
	private JTextArea reportArea;
	private JButton button;
	private Thread worker;
	private boolean finished;

	/**
	 * Builds and shows the window; the work runs on a thread of the given name. Returns once the
	 * window is closed.
	 */
	void show(Window owner, String title, int flags, Runnable work, String threadName) {
		this.flags = flags;

		dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);

		JPanel panel = new InsetPanel(new Insets(10, 10, 10, 10));
		panel.setLayout(new GridBagLayout());
		activityLabel = new JLabel(" ");
		progressBar = new JProgressBar();
		reportArea = new JTextArea(4, 40);
		reportArea.setEditable(false);
		reportArea.setLineWrap(true);
		reportArea.setWrapStyleWord(true);
		// Cancel while the work runs, OK once it has ended.
		button = new JButton("Cancel");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		panel.add(activityLabel, new BagC(0, 0).setAnchor(BagC.WEST));
		panel.add(progressBar, new BagC(0, 1).setFill(BagC.HORIZONTAL).setInsets(5, 0, 5, 0));
		panel.add(new JScrollPane(reportArea), new BagC(0, 2).setFill(BagC.BOTH).setWeight(1.0, 1.0));
		panel.add(button, new BagC(0, 3).setInsets(10, 0, 0, 0));

		panel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		worker = new Thread(work, threadName);

		// The work starts once the dialog is showing, so a quick end cannot dispose it before it
		// is shown. The close box acts like the button.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				worker.start();
			}

			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Called by the work as it ends; callable from any thread. On the event thread, after ended(),
	 * this closes the dialog at once after a success with AUTOCLOSE_ON_SUCCESS; otherwise it leaves
	 * the result shown until OK.
	 */
	void finish(final boolean success) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				finished = true;
				ended();
				if (success && (flags & AUTOCLOSE_ON_SUCCESS) != 0) {
					dialog.dispose();
					return;
				}
				progressBar.setIndeterminate(false);
				button.setText("OK");
				button.setEnabled(true);
			}
		});
	}

	/**
	 * Called on the event thread once the work has ended, before the dialog closes or shows OK.
	 */
	void ended() {
	}

	/**
	 * While the work runs this asks it to stop; the dialog then stays until it has.
	 */
	private void close() {
		if (finished) {
			dialog.dispose();
		} else {
			worker.interrupt();
			button.setEnabled(false);
			activityLabel.setText("Cancelling...");
		}
	}

	/**
	 * Adds a line to the report area; callable from any thread.
	 */
	void report(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				reportArea.append(text + "\n");
			}
		});
	}

	// ProgressTracker methods, called on the worker thread

	public void notifyException(String activityMessage, Exception exception) {
		report(activityMessage + " " + exception.getMessage());
	}

	public void notifyError(String errorString) {
		report(errorString);
	}

	public void notifyWarning(String warningMessage) {
		report(warningMessage);
	}

	public void initializeProgress(final String message, final int progressStyle) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				activityLabel.setText(message);
				progressBar.setValue(0);
				progressBar.setIndeterminate(progressStyle != DETERMINATE);
			}
		});
	}

	public void setProgressMaximum(final int maxValue) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setMaximum(maxValue);
			}
		});
	}

	public void updateProgress(final int i) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(i);
			}
		});
	}
}
