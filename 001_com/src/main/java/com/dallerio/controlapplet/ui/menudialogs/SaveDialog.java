package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.exception.MemoryFileException;
import com.dallerio.controlapplet.exception.SavesetException;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.history.BackupOperation;
import com.dallerio.controlapplet.rollcall.history.History;
import com.dallerio.controlapplet.rollcall.history.Operation;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.layout.BagC;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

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
 * Saves a unit's settings to a save-set file through the unit's BackupManager, showing the
 * progress. The save runs on its own thread while the modal dialog is shown, so the constructor
 * returns once the dialog is closed, and isFileWritten can then be read.
 */
public class SaveDialog implements ProgressTracker {

	/**
	 * Flag: the dialog closes by itself when the save succeeds. Otherwise it stays open with the
	 * result until OK is pressed.
	 */
	public static final int AUTOCLOSE_ON_SUCCESS = 1;

	private RollCallElement unit;
	private String file;
	private int flags;
	private JDialog dialog;
	private JLabel activityLabel;
	private JProgressBar progressBar;
	private JTextArea reportArea;
	private JButton button;
	private Thread worker;
	private boolean finished;
	private volatile boolean fileWritten;

	/**
	 * Saves to the unit's default file in the default backup folder.
	 */
	public SaveDialog(Window owner, RollCallElement unit, int flags) {
		this(owner, unit, BackupManager.getDefaultDirectory() + BackupManager.getDefaultFilename(unit.getAddress()), flags);
	}

	public SaveDialog(Window owner, RollCallElement unit, String file, int flags) {
		this.unit = unit;
		this.file = file;
		this.flags = flags;

		dialog = new JDialog(owner, "Save Setup for  " + unit.getUnitName() + "  " + unit.getAddress(), Dialog.ModalityType.DOCUMENT_MODAL);

		JPanel panel = new InsetPanel(new Insets(10, 10, 10, 10));
		panel.setLayout(new GridBagLayout());
		activityLabel = new JLabel(" ");
		progressBar = new JProgressBar();
		reportArea = new JTextArea(4, 40);
		reportArea.setEditable(false);
		reportArea.setLineWrap(true);
		reportArea.setWrapStyleWord(true);
		// Cancel while the save runs, OK once it has ended.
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

		worker = new Thread(new Runnable() {
			public void run() {
				save();
			}
		}, "tSave");

		// The save starts once the dialog is showing, so a quick end cannot dispose it before it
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
	 * True when the save-set file was written, even if some settings could not be read.
	 */
	public boolean isFileWritten() {
		return fileWritten;
	}

	/**
	 * Runs on the worker thread. The history operation is added before the save, so that
	 * BackupManager finds it, and written out after.
	 */
	private void save() {
		BackupOperation operation = new BackupOperation();
		operation.setVersion(unit.getUnitVersion());
		operation.setAuthor("Control Panel " + Main.getSoftwareVersion());
		operation.setStartTime();
		History.getInstance().addOperation(unit, operation);

		int resultCode = Operation.RESULT_ERROR;
		String result = "Failed";
		String details = "Save failed";
		try {
			// As in SaveSelectDialog. A save from the command line reaches here without it, and
			// its backup manager has no savesets when no cached template was found.
			if (!unit.getBackupManager().savesetsSupported()) {
				details = "This unit does not support Savesets";
				return;
			}
			unit.getBackupManager().save(file, unit.getControlMenuClient(), Configuration.getInstance().getClientName(), this);
			resultCode = Operation.RESULT_SUCCESS;
			result = "Success";
			details = null;
			report("Saved to " + file);
		} catch (SavesetException e) {
			details = "Some settings could not be saved:\n" + e.getMessage();
		} catch (MemoryFileException e) {
			details = e.getMessage();
		} catch (NetworkException e) {
			details = "Save failed: " + e.getMessage();
		} catch (IOException e) {
			details = "Failed to write " + file + ": " + e.getMessage();
		} catch (InterruptedException e) {
			resultCode = Operation.RESULT_CANCELLED;
			result = "Cancelled";
			details = "Save cancelled";
		} finally {
			// BackupManager gives the operation its backup file, and its end time, only once the
			// file is written.
			fileWritten = operation.getBackupFile() != null;
			if (fileWritten && resultCode == Operation.RESULT_ERROR) {
				resultCode = Operation.RESULT_WARNING;
				result = "Warning";
			}
			if (operation.getEndTime() == null) {
				operation.setEndTime();
			}
			operation.setResultCode(resultCode);
			operation.setResult(result);
			operation.setDetails(details);
			History.getInstance().writeUnitHistories();

			if (details != null) {
				report(details);
			}
			final boolean success = resultCode == Operation.RESULT_SUCCESS;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finish(success);
				}
			});
		}
	}

	/**
	 * Closes at once after a success with AUTOCLOSE_ON_SUCCESS; otherwise leaves the result shown
	 * until OK.
	 */
	private void finish(boolean success) {
		finished = true;
		if (success && (flags & AUTOCLOSE_ON_SUCCESS) != 0) {
			dialog.dispose();
			return;
		}
		progressBar.setIndeterminate(false);
		button.setText("OK");
		button.setEnabled(true);
	}

	/**
	 * While the save runs this asks it to stop; the dialog then stays until it has.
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
	private void report(final String text) {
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
