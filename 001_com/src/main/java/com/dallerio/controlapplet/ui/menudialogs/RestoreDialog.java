package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.Main;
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
import com.dallerio.controlapplet.ui.event.RestoreListener;
import com.dallerio.rollcall.jrollfluid.JRCVersionStr;
import com.dallerio.rollcall.jrpclassset.JRPDLL;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Restores a save-set file to a unit through the unit's BackupManager, showing the progress: first
 * the settings, then the memory image when the file has one and the unit supports it. A file that
 * is damaged, or made for another unit type, is refused. When the unit restarts after a memory
 * restore, its factory data is handed to PostRestore and the listener is told to disconnect it.
 * The restore runs on its own thread while the modal dialog is shown, so the constructor returns
 * once the dialog is closed.
 */
public class RestoreDialog extends WorkProgressDialog {

	private RollCallElement unit;
	private String file;
	private RestoreListener restoreListener;
	private boolean restarted;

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
		this.restoreListener = restoreListener;

		show(owner, "Restore Setup for  " + unit.getUnitName() + "  " + unit.getAddress(), flags, new Runnable() {
			public void run() {
				restore();
			}
		}, "tRestore");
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
						if (e.getErrorCode() != JRPDLL.ERRORCODETIMEOUT && e.getErrorCode() != JRPDLL.ERRORCODETERM) {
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
			finish(success);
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
	 * A restarted unit is disconnected through the listener, before the dialog closes or shows OK.
	 */
	void ended() {
		if (restarted && restoreListener != null) {
			restoreListener.disconnectUnit(unit);
		}
	}
}
