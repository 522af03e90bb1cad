package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.exception.MemoryFileException;
import com.dallerio.controlapplet.exception.SavesetException;
import com.dallerio.controlapplet.rollcall.backup.BackupManager;
import com.dallerio.controlapplet.rollcall.history.BackupOperation;
import com.dallerio.controlapplet.rollcall.history.History;
import com.dallerio.controlapplet.rollcall.history.Operation;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Window;
import java.io.IOException;

/**
 * Saves a unit's settings to a save-set file through the unit's BackupManager, showing the
 * progress. The save runs on its own thread while the modal dialog is shown, so the constructor
 * returns once the dialog is closed, and isFileWritten can then be read.
 */
public class SaveDialog extends WorkProgressDialog {

	private RollCallElement unit;
	private String file;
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

		show(owner, "Save Setup for  " + unit.getUnitName() + "  " + unit.getAddress(), flags, new Runnable() {
			public void run() {
				save();
			}
		}, "tSave");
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
			finish(resultCode == Operation.RESULT_SUCCESS);
		}
	}
}
