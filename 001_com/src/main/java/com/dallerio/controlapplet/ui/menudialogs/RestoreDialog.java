package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.exception.MemoryFileException;
import com.dallerio.controlapplet.exception.SavesetException;
import com.dallerio.controlapplet.rollcall.backup.BackupFile;
import com.dallerio.controlapplet.rollcall.backup.BackupFileReader;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.backup.FactoryDataItem;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.backup.PostRestore;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.history.History;
import com.dallerio.controlapplet.rollcall.history.MemoryRestoreOperation;
import com.dallerio.controlapplet.rollcall.history.Operation;
import com.dallerio.controlapplet.rollcall.history.SavesetRestoreOperation;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.event.RestoreListener;
import com.dallerio.library.ui.layout.BagC;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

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
 * Restores a save-set file to a unit through the unit's BackupManager, showing the progress: first
 * the settings, then the memory image when the file has one and the unit supports it. A file that
 * is damaged, or made for another unit type, is refused. When the unit restarts after a memory
 * restore, its factory data is handed to PostRestore and the listener is told to disconnect it.
 * The restore runs on its own thread while the modal dialog is shown, so the constructor returns
 * once the dialog is closed.
 */
public class RestoreDialog implements ProgressTracker {

	/**
	 * Flag: the dialog closes by itself when the restore succeeds. Otherwise it stays open with
	 * the result until OK is pressed.
	 */
	public static final int AUTOCLOSE_ON_SUCCESS = 1;

	private RollCallElement unit;
	private String file;
	private int flags;
	private RestoreListener restoreListener;
	private JDialog dialog;
	private JLabel activityLabel;
	private JProgressBar progressBar;
	private JTextArea reportArea;
	private JButton button;
	private Thread worker;
	private boolean finished;

	public RestoreDialog(Window owner, RollCallElement unit, String file, int flags) {
		this(owner, unit, file, flags, null);
	}

	/**
	 * Restores from the unit's default file in the default backup folder.
	 */
	public RestoreDialog(Window owner, RollCallElement unit, RestoreListener restoreListener) {
		this(owner, unit, BackupManager.getDefaultDirectory() + BackupManager.getDefaultFilename(unit.getAddress()), 0, restoreListener);
	}

	public RestoreDialog(Window owner, RollCallElement unit, String file, RestoreListener restoreListener) {
		this(owner, unit, file, 0, restoreListener);
	}

	private RestoreDialog(Window owner, RollCallElement unit, String file, int flags, RestoreListener restoreListener) {
		this.unit = unit;
		this.file = file;
		this.flags = flags;
		this.restoreListener = restoreListener;

		dialog = new JDialog(owner, "Restore Setup for  " + unit.getUnitName() + "  " + unit.getAddress(), Dialog.ModalityType.DOCUMENT_MODAL);

		JPanel panel = new InsetPanel(new Insets(10, 10, 10, 10));
		panel.setLayout(new GridBagLayout());
		activityLabel = new JLabel(" ");
		progressBar = new JProgressBar();
		reportArea = new JTextArea(4, 40);
		reportArea.setEditable(false);
		reportArea.setLineWrap(true);
		reportArea.setWrapStyleWord(true);
		// Cancel while the restore runs, OK once it has ended.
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
				restore();
			}
		}, "tRestore");

		// The restore starts once the dialog is showing, so a quick end cannot dispose it before it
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
	 * Runs on the worker thread. Each history operation is added before its BackupManager call,
	 * so that BackupManager finds it, and the history is written out at the end.
	 */
	private void restore() {
		BackupManager backupManager = unit.getBackupManager();
		ControlMenuClient controlMenuClient = unit.getControlMenuClient();
		SavesetRestoreOperation savesetOperation = null;
		MemoryRestoreOperation memoryOperation = null;
		int resultCode = Operation.RESULT_ERROR;
		String failure = "Restore failed";
		boolean success = false;
		boolean restarted = false;
		try {
			BackupFile backupFile = new BackupFileReader().read(file);
			if (backupFile.hasParseErrors()) {
				failure = "The backup file is damaged:\n" + backupFile.getParseErrorMessages();
				return;
			}
			// A unit ID unknown to IdInfoLookup accepts only files of its own ID.
			IdInfoEntry entry = IdInfoLookup.getInstance().lookup(unit.getUnitID());
			if (entry == null ? !backupFile.getUnitID().equals(unit.getUnitID()) : !entry.isCompatibleWith(backupFile.getUnitID())) {
				failure = "The backup file is for unit ID " + backupFile.getUnitID() + ", not for this unit (ID " + unit.getUnitID() + ")";
				return;
			}

			// Settings. Commands the unit refuses are reported, and the restore goes on.
			savesetOperation = new SavesetRestoreOperation();
			savesetOperation.setUserLevel(controlMenuClient.getUserLevel());
			startOperation(savesetOperation);
			String savesetErrors = null;
			try {
				backupManager.restoreSaveSets(file, controlMenuClient, this);
				savesetOperation.setSavesetsRestored(backupFile.getSaveSetCount());
				endOperation(savesetOperation, Operation.RESULT_SUCCESS, "Success", null);
			} catch (SavesetException e) {
				savesetErrors = "Some settings could not be restored:\n" + e.getMessage();
				savesetOperation.setSavesetsRestored(backupFile.getSaveSetCount() - e.getErrorCount());
				endOperation(savesetOperation, Operation.RESULT_WARNING, "Warning", savesetErrors);
				report(savesetErrors);
			}

			// Memories. Writing the image replaces the unit's factory data, so the current values
			// are read first and kept in PostRestore, which writes them back once the unit is found
			// again after its restart.
			if (backupFile.getContainsMemoryImage() && entry != null && entry.isMemorySupported()) {
				if (entry.getFactoryData() != null) {
					ArrayList<FactoryDataItem> factoryData = new ArrayList<FactoryDataItem>();
					for (FactoryDataItem entryItem : entry.getFactoryData()) {
						FactoryDataItem item = new FactoryDataItem(entryItem.getReadCommand(), entryItem.getWriteCommand());
						item.setValue(controlMenuClient.getValue(item.getReadCommand()));
						factoryData.add(item);
					}
					PostRestore.getInstance().addFactoryData(unit.getAddress(), unit.getSerialNumber(), factoryData);
				}

				memoryOperation = new MemoryRestoreOperation();
				startOperation(memoryOperation);
				backupManager.restoreMemory(backupFile, this);

				JRCVersionStr version = unit.getJrcIdStr().getVersion();
				if (entry.getRestartRequired(version.getMajor(), version.getMinor(), version.getCmdSet())) {
					memoryOperation.setRestartRequired(true);
					try {
						controlMenuClient.setNumericValue(entry.getRestartCmdNum(), 1);
					} catch (NetworkException e) {
						// Errors 3 and 6 are expected when the command restarts the unit.
						if (e.getErrorCode() != 3 && e.getErrorCode() != 6) {
							throw e;
						}
					}
					restarted = true;
					report("The unit is restarting");
				}
				endOperation(memoryOperation, Operation.RESULT_SUCCESS, "Success", null);
			}

			failure = null;
			success = savesetErrors == null;
			report("Restored from " + file);
		} catch (FileNotFoundException e) {
			failure = "Cannot find the backup file " + file;
		} catch (IOException e) {
			failure = "Failed to read the backup file: " + e.getMessage();
		} catch (MemoryFileException e) {
			failure = e.getMessage();
		} catch (NetworkException e) {
			failure = "Restore failed: " + e.getMessage();
		} catch (InterruptedException e) {
			resultCode = Operation.RESULT_CANCELLED;
			failure = "Restore cancelled";
		} finally {
			// An operation that was started but did not end ends with the failure.
			String result = resultCode == Operation.RESULT_CANCELLED ? "Cancelled" : "Failed";
			if (savesetOperation != null && savesetOperation.getResultCode() == Operation.RESULT_UNKNOWN) {
				endOperation(savesetOperation, resultCode, result, failure);
			}
			if (memoryOperation != null && memoryOperation.getResultCode() == Operation.RESULT_UNKNOWN) {
				endOperation(memoryOperation, resultCode, result, failure);
			}
			History.getInstance().writeUnitHistories();

			if (failure != null) {
				report(failure);
			}
			final boolean finalSuccess = success;
			final boolean finalRestarted = restarted;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finish(finalSuccess, finalRestarted);
				}
			});
		}
	}

	private void startOperation(Operation operation) {
		operation.setVersion(unit.getUnitVersion());
		operation.setAuthor("Control Panel " + Main.getSoftwareVersion());
		operation.setStartTime();
		History.getInstance().addOperation(unit, operation);
	}

	private void endOperation(Operation operation, int resultCode, String result, String details) {
		operation.setEndTime();
		operation.setResultCode(resultCode);
		operation.setResult(result);
		operation.setDetails(details);
	}

	/**
	 * A restarted unit is disconnected through the listener. The dialog then closes at once after
	 * a success with AUTOCLOSE_ON_SUCCESS; otherwise it leaves the result shown until OK.
	 */
	private void finish(boolean success, boolean restarted) {
		finished = true;
		if (restarted && restoreListener != null) {
			restoreListener.disconnectUnit(unit);
		}
		if (success && (flags & AUTOCLOSE_ON_SUCCESS) != 0) {
			dialog.dispose();
			return;
		}
		progressBar.setIndeterminate(false);
		button.setText("OK");
		button.setEnabled(true);
	}

	/**
	 * While the restore runs this asks it to stop; the dialog then stays until it has.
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
