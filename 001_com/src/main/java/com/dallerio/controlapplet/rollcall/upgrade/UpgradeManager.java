package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.KeyValuePair;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.event.NetworkBuilderAdapter;
import com.dallerio.controlapplet.event.UpgradeListener;
import com.dallerio.controlapplet.exception.DecompressException;
import com.dallerio.controlapplet.rollcall.QuietMode;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.history.Operation;
import com.dallerio.controlapplet.rollcall.history.UpgradeOperation;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.rollcall.upgrade.malcm.Librsync;
import com.dallerio.controlapplet.ui.licensing.License;
import com.dallerio.controlapplet.ui.licensing.RemoteLicenseIO;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class UpgradeManager implements FileClientListener {
	/**
	 * Builds the per-client upgrade temp path and creates its last directory level; the result of
	 * mkdir is ignored, so the path is returned whether or not the directory could be made. Being
	 * static synchronized, calls from managers on different threads are serialised.
	 */
	private static synchronized String getTempDirectory() {
		String tempDirName =
				IOHandler.getClientHome() + "upgrade"
				+ File.separator + "temp";
		(new ExtendedFile(tempDirName)).mkdir();
		return tempDirName;
	}
	
	/**
	 * Registered with the NetworkBuilder only for network nodes; it stops the current timeout when
	 * an IP session connects while waitingForNetwork is set.
	 */
	private NetworkBuilderListenerImpl networkBuilderListener;
	/**
	 * The original values of these three settings are captured in upgrade before they are
	 * overridden, and tidyUp writes them back.
	 */
	private boolean originalRedundancyEnabled;
	private boolean originalAutoReconnect;
	private int originalAutoReconnectDelay;
	/**
	 * Set just before each network rebuild and cleared by the listener on the first connection, so
	 * a later connection event cannot stop an unrelated timeout.
	 */
	private boolean waitingForNetwork = false;
	
	
	public static Logger logger = Logger.getLogger(UpgradeManager.class);
	/**
	 * Unit ID reported while the unit runs its loader; after a reboot into the loader the code
	 * polls until the ID equals this value, and after a reboot into the application until it
	 * differs.
	 */
	public static final String UNPROGRAMMED_UNIT = "327";

	/**
	 * Poll interval for the status and reconnection loops, also used as the auto-reconnect delay
	 * while a network node is upgrading.
	 */
	private static final int WAIT_TIME = 2000; // milliseconds
	private static final int SHORT_WAIT_TIME = 100; // milliseconds
	/**
	 * Extra attempts copyFiles makes for one file when a write fails with error code 7; a value of
	 * 1 allows at most two writes per file.
	 */
	private static final int MAX_FILE_LEVEL_RETRIES = 1;

	/**
	 * Remote directory whose contents are removed by listing it; a [Files] entry containing this
	 * path only sets hasMenuFiles and is not deleted by name.
	 */
	private static final String MENU_DIRECTORY =
		"\\flash\\soft\\language\\english\\menu";

	/**
	 * Shared by all managers to block concurrent upgrades of a unit with the same address or
	 * serial number; entries are added in upgradeInternal and removed in tidyUp, each time under a
	 * lock on the vector itself.
	 */
	private static final Vector<RollCallElement> upgradesInProgress =
		new Vector<RollCallElement>();

	private NetworkBuilder networkBuilder;
	private QuietMode quietMode;

	/**
	 * The mode the caller asked for; it is handed to the non-loader route, which applies its own
	 * package's full-upgrade-only flag again.
	 */
	private UpgradeMode userUpgradeMode;
	/**
	 * Effective mode for the loader route; it becomes ALL_FILES for a full-upgrade-only package,
	 * for format and defrag-loader commands, and in upgradeLoader after a DEFRAG_FLASH_COMMAND.
	 */
	private UpgradeMode upgradeMode;
	private UpgradeFile upgradeFile;
	private String upgradeDirectory;

	private UpgradeListener upgradeListener;
	private FileClient fileClient;
	private ControlMenuClient controlMenuClient;
	
	/**
	 * Each wait replaces this with a new Timeout; tidyUp and the network listener act on whichever
	 * one is current.
	 */
	private Timeout timeout;

	/**
	 * Decompressed contents of the last copied file whose name contains template.zip; written to
	 * the TemplateCacher once the unit is back online.
	 */
	private String template;

	/**
	 * CRC listings of the new package and of the unit, passed to CRCFile.hasCRCChanged;
	 * existingCRCFile stays null when the unit's CRC file is not read, and obsolete-file removal
	 * runs only when both are set.
	 */
	private CRCFile newCRCFile;
	private CRCFile existingCRCFile;

	/**
	 * Per-unit local directory, named from the address with colons turned into dashes, holding
	 * saved, signature and delta files; wiped before reuse and deleted by tidyUp.
	 */
	private String tempDirName;

	private UpgradeOperation upgradeOperation;

	/**
	 * When true, deleteFile skips the remote delete and goes straight to overwriting the file; the
	 * non-loader route always sets it to false.
	 */
	private boolean singleSession;

	private RollCallElement upgradeUnit;
	private RollCallElement parentUnit;

	/**
	 * Last failure text; helpers set it and return false, the caller usually passes it on to
	 * fatalError, and getError exposes it after upgrade returns.
	 */
	private String error;

    private ArrayList<License> licenses;
    
	private boolean networkNode;

	/**
	 * The parent unit is captured once because modules need it for quiet mode and for the
	 * single-session flag.
	 */
	public UpgradeManager(RollCallElement upgradeUnit) {
		networkBuilder = NetworkBuilder.getInstance();
		networkBuilderListener = new NetworkBuilderListenerImpl();
		quietMode = QuietMode.getInstance();
		
		this.upgradeUnit = upgradeUnit;
		parentUnit = upgradeUnit.getParentUnit();
	}

	public void setUpgradeListener(UpgradeListener upgradeListener) {
		this.upgradeListener = upgradeListener;
	}

	/**
	 * Same as the full overload with no licenses to restore after copying.
	 */
	public boolean upgrade(
			String upgradeFilename,
			UpgradeOperation upgradeOperation,
			UpgradeMode upgradeMode,
			boolean networkNode) throws InterruptedException {
	    return upgrade(
	            upgradeFilename, upgradeOperation,
	            upgradeMode, networkNode, null);
	}
	
	/**
	 * Returns true on success or when the unit is already up to date, false after fatalError has
	 * recorded why. setUpgradeListener must be called first, because every step reports through
	 * upgradeListener. Auto-reconnect stays off except while a wait loop rebuilds the network, and
	 * tidyUp in the finally block restores the saved settings even when InterruptedException
	 * escapes.
	 */
	public boolean upgrade(
			String upgradeFilename,
			UpgradeOperation upgradeOperation,
			UpgradeMode upgradeMode,
			boolean networkNode,
			ArrayList<License> licenses) throws InterruptedException {
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Started");

		try {
			upgradeFile = new UpgradeFile(upgradeFilename);
			this.upgradeOperation = upgradeOperation;
			this.userUpgradeMode = upgradeMode;
			// A package marked full-upgrade-only turns a CHANGED_FILES_ONLY request into
			// ALL_FILES; userUpgradeMode keeps the original request.
			this.upgradeMode = upgradeFile.isFullUpgradeOnly() ?
				UpgradeMode.ALL_FILES : upgradeMode;
			this.licenses = licenses;
			this.networkNode = networkNode;

			// Resource files, loader and non-loader packages named in the upgrade file are
			// resolved relative to this directory.
			upgradeDirectory = Utils.getParentPath(upgradeFilename);

			if (networkNode) {
				networkBuilder.addListener(networkBuilderListener);
				originalRedundancyEnabled = networkBuilder.isRedundancyEnabled();
				originalAutoReconnect = networkBuilder.isAutoReconnect();
				originalAutoReconnectDelay = networkBuilder.getAutoReconnectDelay();
				
				networkBuilder.setRedundancyEnabled(false);
				networkBuilder.setAutoReconnect(false);
				networkBuilder.setAutoReconnectDelay(WAIT_TIME);
			}
			
			return upgradeInternal();
		} finally {
			tidyUp();
		}
	}

	public String getError() {
		return error;
	}

	/**
	 * Records the failure in the listener, the history operation and the error field; it stops
	 * nothing itself, so each caller returns false straight after it.
	 */
	private void fatalError(String error) {
		logger.error("Upgrade: " + upgradeUnit.getAddress() + "  fatal error - " + error);

		upgradeListener.setMessage(error);

		upgradeOperation.setResult("Failed");
		upgradeOperation.setDetails(error);
		upgradeOperation.setResultCode(Operation.RESULT_ERROR);
		this.error = error;
	}

	private boolean upgradeInternal() throws InterruptedException {

		// Block upgrades of the same unit (same address or serial number) at the same time

		boolean verifySN = RollCallUtils.validateSerialNumber(upgradeUnit.getSerialNumber());

		// The scan and the add sit in one synchronized block, so two managers cannot both pass the
		// check for the same unit.
		synchronized (upgradesInProgress) {
			for (RollCallElement unit : upgradesInProgress) {
				if (unit.getAddress().equals(upgradeUnit.getAddress())) {
					fatalError("Error: unit with this address is currently upgrading");
					return false;
				}
				
				if (verifySN && RollCallUtils.validateSerialNumber(unit.getSerialNumber()) &&
						unit.getSerialNumber().equals(upgradeUnit.getSerialNumber())) {
					fatalError("Error: unit with this serial number (" + upgradeUnit.getSerialNumber() + ") is currently upgrading: " + unit.getAddress());
					return false;
				}
			}
			// From here tidyUp must remove this entry, which the finally block in upgrade ensures.
			upgradesInProgress.add(upgradeUnit);
		}

		// Setup rollcall clients (not connected yet)
		controlMenuClient = new ControlMenuClient(upgradeUnit);
		fileClient = new FileClient(upgradeUnit);

		// Read all files into memory
		UpgradeResources upgradeResources = new UpgradeResources(
				upgradeFile,
				upgradeDirectory);

		// Check for missing files
		ArrayList missingFiles = upgradeResources.getMissingFiles();
		// Example: with missing files a, b and c the message reads "Error: 3 missing resource
		// files - a, b, more...", and with exactly two it lists both without the suffix.
		if (missingFiles.size() > 0) {

			if (missingFiles.size() == 1) {
				error = "Error: missing resource file - " +
					(String)missingFiles.get(0);
			}
			else {
				error = "Error: " + missingFiles.size() +
						" missing resource files - " +
						(String)missingFiles.get(0) + ", " +
						(String)missingFiles.get(1);
				if (missingFiles.size() > 2) error += ", more...";
			}
				
			fatalError(error);
			return false;
		}

		// Connect to unit
		if (!connectRollCallClients(upgradeUnit)) {
			// connectRollCallClients leaves the network message in error, and it is wrapped here.
			fatalError("Error: could not start upgrade - " + error);
			return false;
		}

		// Upgrade MALCM if necessary

		if (upgradeFile.isMalcm()) {
			if (upgradeMalcm(upgradeFile, upgradeResources)) {
				upgradeListener.setMessage("Upgrade Complete");
				upgradeOperation.setResult("Success");
				upgradeOperation.setResultCode(Operation.RESULT_SUCCESS);
				logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Complete");
				return true;
			}
			else return false;
		}

		// Put the parent unit into quiet mode while one of its modules is upgraded
		if (upgradeUnit.getNodeType().equals("Module")) {
			// Quiet mode on the parent is stopped in tidyUp, but only while networkBuilder reports
			// an IP connection.
			quietMode.start(parentUnit);
		}

		// Upgrade non-loader if necessary

		if (upgradeFile.isNonLoader()) {
			// A package that is itself a non-loader package is applied with the caller's mode and
			// ends the upgrade here.
			if (upgradeNonLoader(upgradeFile, upgradeResources,
					userUpgradeMode)) {
				upgradeListener.setMessage("Upgrade Complete");
				upgradeOperation.setResult("Success");
				upgradeOperation.setResultCode(Operation.RESULT_SUCCESS);
				logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Complete");
				return true;
			}
			else return false;
		}

		// Check CRCs
		if ((upgradeFile.getDefragCmd() != UpgradeFile.DEFRAG_LOADER_COMMAND) &&
			(upgradeFile.getDefragCmd() != UpgradeFile.FORMAT_LOADER_COMMAND) &&
			!upgradeResources.verifyCRCs()) {
			fatalError("Error: resource file checksum error");
			return false;
		}

		// Determine whether unit uses a single rollcall session
		if (upgradeUnit.getNodeType().equals("Module")) {
			// A module inherits the single-session flag of its parent unit.
			singleSession = parentUnit.isSingleSession();
		} else {
			singleSession = upgradeUnit.isSingleSession();
		}
		
		// Read CRC file from unit
		if (!upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Read CRC file from the unit");
			
			String str = upgradeResources.getStringResource(upgradeFile.getCRCFilename());
			if (str == null) {
				fatalError("Error: missing CRC file");
				return false;
			}
			
			newCRCFile = new CRCFile(str);
			
			try {
				// A failed read is only a warning: existingCRCFile keeps its previous value and
				// the upgrade continues.
				byte[] crcFileBytes = fileClient.readFile(upgradeFile.getCRCFilename());
				existingCRCFile =
					new CRCFile(new String(crcFileBytes));
		
				// The early success needs changed-files-only mode, identical CRC listings and no
				// chained non-loader package, since that package still has to be checked.
				if ((upgradeMode == UpgradeMode.CHANGED_FILES_ONLY) &&
						existingCRCFile.equals(newCRCFile) &&
							upgradeFile.getNonLoaderUpgrade() == null) {
					logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  All files are up to date");
					upgradeListener.setMessage("Upgrade Complete - all files up to date");
					upgradeListener.setPercentage(100);
					upgradeOperation.setResult("Success - all files are up to date");
					upgradeOperation.setResultCode(Operation.RESULT_SUCCESS);
					return true;
				}
			}
			catch (NetworkException networkException) {
				upgradeListener.setMessage("Warning: Failed to read CRC file from unit - " +
					upgradeFile.getCRCFilename() +
					"  " + networkException.getMessage());
			}
		}

		// Formatting requires full upgrade
		
		if (UpgradeFile.isFormat(upgradeFile.getDefragCmd())) {
			// Both the format commands and the defrag-loader command force every file to be sent.
			upgradeMode = UpgradeMode.ALL_FILES;
		} else if (upgradeFile.getDefragCmd() == UpgradeFile.DEFRAG_LOADER_COMMAND) {
			upgradeMode = UpgradeMode.ALL_FILES;
		}
		
		// Read Save files

		if (!readSaveFiles(upgradeFile, upgradeResources)) {
			fatalError(error);
			return false;
		}

		// Reboot into loader

		if (upgradeFile.getModuleCmd() == 0 &&
				!upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
			fatalError("No application restart command specified");
			return false;
		}

		if (!upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Delete CRC file on the unit");
			
			// Delete CRC file
			if (!deleteFile(upgradeFile.getCRCFilename(),
					UpgradeMode.ALL_FILES)) {
				fatalError("Failed to delete remote CRC file");
				return false;
			}
		}

		fileClient.disconnect();

		upgradeListener.setMessage("Rebooting unit into loader...");
		try {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Reboot the unit");
			// A 500 ms timeout with no retries, and the NetworkException is ignored, because the
			// unit may reboot before it answers the command.
			controlMenuClient.setTimeoutTime(500);
			controlMenuClient.setTimeoutRetries(0);
			if (!upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
				controlMenuClient.setNumericValue(upgradeFile.getModuleCmd(), 1);
			} else { // unprogrammed unit, already running the loader
				controlMenuClient.setNumericValue(upgradeFile.getLoaderCmd(), 1);
			}
		}
		catch (NetworkException networkException) {
			
		}
		finally {
			controlMenuClient.disconnect();
		}

		// Give the unit 10 seconds for it to reboot

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Waiting 10 seconds for the unit to disappear");

		// This loop only ends on expiry; TimeoutTask expires on the tick where elapsedTime exceeds
		// the limit, so Timeout(10) waits about 11 seconds.
		timeout = new Timeout(10);
		timeout.start();
		while (!timeout.expired()) {
			Thread.sleep(SHORT_WAIT_TIME);
		}

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Unit assumed to have disappeared");

		// Reconnect to the network

		if (networkNode) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Reconnect to the network");
			upgradeListener.setMessage("Reconnecting to network...");
			timeout = new Timeout(20);
			timeout.start();
			// waitingForNetwork is set before buildLocalNetwork so the listener stops this
			// timeout; the loop then sees running false and expired false, which counts as
			// reconnected.
			waitingForNetwork = true;
			
			networkBuilder.setAutoReconnect(true);
			networkBuilder.buildLocalNetwork();
			
			while (timeout.running()) {
				Thread.sleep(WAIT_TIME);
			}
			
			if (timeout.expired()) {
				fatalError("Failed to reconnect to the network");
				return false;
			}
			
			upgradeListener.setMessage("Network reconnected");
		}

		// At least 30 seconds; a larger loader boot time from the upgrade file replaces it, e.g.
		// 45 gives a 45 second wait.
		int loaderBootTime = 30;
		if (upgradeFile.getLoaderBootTime() > loaderBootTime) {
			loaderBootTime = upgradeFile.getLoaderBootTime();
		}
		
		// Wait for unit to come back on line
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Waiting for the loader to come back on line");

		timeout = new Timeout(loaderBootTime);
		timeout.start();
		while (timeout.running()) {
			// A null result means the unit is not answering yet; updateElement refreshes the unit
			// ID that the UNPROGRAMMED_UNIT test reads.
			JRCIdStr idStr = getIdStr(upgradeUnit.getJAddress());
			if (idStr != null) {
				upgradeUnit.updateElement(idStr);
				if (upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
					timeout.stop();
					break;
				}
			}
			Thread.sleep(WAIT_TIME);
		}

		if (timeout.expired()) {
			fatalError("Failed to reboot unit into loader");
			return false;
		}

		// Upgrade the loader
		if (upgradeFile.getLoaderUpgrade() != null) {
			// upgradeLoader reboots the unit again and can change upgradeMode and the defrag
			// command used further down.
			if (!upgradeLoader(networkNode)) return false;
		}

		// The loader reboot dropped both clients, so they are reconnected before any file is
		// deleted.
		if (!connectRollCallClients(upgradeUnit)) {
			fatalError("Error: delete files - " + error);
			return false;
		}

		// Delete files that need to be deleted

		ArrayList<String> deleteFiles = upgradeFile.getDeleteFiles();
		for (String deleteFile : deleteFiles) {
			// Each delete goes through deleteFile, which skips files with unchanged CRCs in
			// changed-files-only mode.
			if (!deleteFile(deleteFile, upgradeMode)) {
				fatalError(error);
				return false;
			}
		}

		// Delete files indicated in the [Files] section unless
		// qualifier(s) prevent this
		boolean hasMenuFiles = false;

		// Deleting the [Files] entries, menu files and obsolete files is skipped when the package
		// asks to skip deletes or the defrag command is a format.
		if (!upgradeFile.isSkipDeletes() &&
			!UpgradeFile.isFormat(upgradeFile.getDefragCmd())) {
			ArrayList<KeyValuePair> files = upgradeFile.getFiles();
			for (KeyValuePair entry : files) {
				if (entry.value.contains(MENU_DIRECTORY)) {
					hasMenuFiles = true;
				}
				else {
					if (!deleteFile(entry.value, upgradeMode)) {
						fatalError(error);
						return false;
					}
				}
			}

			if (hasMenuFiles) {
				upgradeListener.setMessage("Deleting menu files");
				if (!deleteMenuFiles(fileClient, upgradeMode)) {
					fatalError(error);
					return false;
				}
			}

			// Delete removed files

			if ((existingCRCFile != null) && (newCRCFile != null)) {
				// Files listed in the unit's old CRC file but not in the new one; a failed delete
				// here is only a warning.
				ArrayList unmentionedFiles =
					existingCRCFile.getUnmentionedEntries(newCRCFile);
				if (unmentionedFiles.size() > 0) {
					upgradeListener.setMessage("Removing obsolete files");
					logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Deleting obsolete files");
					for (Iterator it = unmentionedFiles.iterator();
							it.hasNext(); ) {
						String unmentionedFile = (String)it.next();
						if (!deleteFile(unmentionedFile,
								UpgradeMode.ALL_FILES)) {
							upgradeListener.setMessage("Warning: failed to delete file " + unmentionedFile);
						}
					}
				}
			}
		}

		// Defrag or Reformat the unit if necessary
		if (upgradeFile.getDefragCmd() == 0) {
			// Unlike upgradeLoader, the main route treats a zero defrag command as fatal.
			fatalError("Defrag command not specified");
			return false;
		}
		
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  " + upgradeFile.getDefragString() + "...");
		upgradeListener.setMessage(upgradeFile.getDefragString() + "...");
		
		// For the two ancient commands the timeout starts before the command is sent and is
		// stopped right after it returns, with no completion poll.
		if ((upgradeFile.getDefragCmd() == UpgradeFile.ANCIENT_FORMAT_FLASH_COMMAND)
			|| (upgradeFile.getDefragCmd() == UpgradeFile.ANCIENT_DEFRAG_FLASH_COMMAND)) {
			// For these commands the completion status is not polled
			
			int defragTime = 120;
			if (upgradeFile.getDefragTime() > defragTime) {
				defragTime = upgradeFile.getDefragTime();
			}
			timeout = new Timeout(defragTime);
			timeout.start();
		}

		try {
			if (upgradeFile.getDefragTypeCmd() != 0) {
				try {
					// Setting the defrag type is best effort; a failure is ignored and the defrag
					// command is still sent.
					controlMenuClient.setStringValue(
						upgradeFile.getDefragTypeCmd(),
						upgradeFile.getDefragType());
				}
				catch (NetworkException networkException) {
				}
			}
			controlMenuClient.setNumericValue(upgradeFile.getDefragCmd(), 1);
		}
		catch (NetworkException networkException) {
			fatalError("Failed to defragment/reformat - " +
				networkException.getMessage());
			return false;
		}

		if ((upgradeFile.getDefragCmd() == UpgradeFile.ANCIENT_FORMAT_FLASH_COMMAND)
			|| (upgradeFile.getDefragCmd() == UpgradeFile.ANCIENT_DEFRAG_FLASH_COMMAND)) {
			timeout.stop();
		}
		else {
			// The wait is at least 120 seconds, or the package's defrag time if larger, polling
			// every WAIT_TIME.
			int defragTime = 120;
			if (upgradeFile.getDefragTime() > defragTime) {
				defragTime = upgradeFile.getDefragTime();
			}
			timeout = new Timeout(defragTime);
			timeout.start();

			while (timeout.running()) {
				// Check to see if unit is done defragmenting (by polling the
				// control menu

				ControlEntry controlEntry = null;

				try {
					controlEntry = controlMenuClient.getValue(
						upgradeFile.getStatusMessageCmd());
				}
				catch (NetworkException networkException) {
					fatalError("Error trying to defragment/reformat " +
						networkException.getMessage());
					timeout.stop();
					return false;
				}
				// The status value is compared case-insensitively with the completion string from
				// the upgrade file; any other value keeps the loop polling.
				if (controlEntry.stringValue.toLowerCase().equals(
					upgradeFile.getCompletedStr().toLowerCase())) {
					timeout.stop();
				}
				else Thread.sleep(WAIT_TIME);
			}

			if (timeout.expired()) {
				fatalError("Failed to defragment/reformat");
				return false;
			}
		}

		// Copy files to unit

		upgradeListener.setMessage("Copying Files...");
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Copying files");
		
		// upgradeMode decides whether files with unchanged CRCs are sent.
		if (!copyFiles(upgradeResources, upgradeMode)) {
			fatalError(error);
			return false;
		}

		fileClient.disconnect();

		// Restore licenses if any were supplied
		if (licenses != null) {
		    // Each license is written with one-second pauses before and after; a failed write is
		    // reported and the loop moves on to the next license.
		    Thread.sleep(1000L);

		    RemoteLicenseIO remoteLicensing = new RemoteLicenseIO();

		    for (License license : licenses) {
		        try {
		            remoteLicensing.writeLicense(upgradeUnit, license);
		            upgradeListener.setMessage("License file restored");
		        }
		        catch (NetworkException networkException) {
		            upgradeListener.setMessage("Failed to restore license file");
		            logger.error("Upgrade: " + upgradeUnit.getAddress() + "  Failed to restore license file");
		        }

		        Thread.sleep(1000L);
		    }

		}

		upgradeListener.setMessage("Rebooting unit...");
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Reboot into the application");
		try {
			// Same short timeout as the earlier reboot, since the unit may drop off before
			// answering the loader command.
			controlMenuClient.setTimeoutTime(500);
			controlMenuClient.setTimeoutRetries(0);
			controlMenuClient.setNumericValue(upgradeFile.getLoaderCmd(), 1);
		}
		catch (NetworkException networkException) {
		}
		finally {
			controlMenuClient.disconnect();
		}

		// Give the unit 10 seconds for it to reboot

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Waiting 10 seconds for the unit to disappear");

		timeout = new Timeout(10);
		timeout.start();
		while (!timeout.expired()) {
			Thread.sleep(SHORT_WAIT_TIME);
		}
		
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Unit assumed to have disappeared");

		// Reconnect to the network

		if (networkNode) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Reconnect to the network");
			upgradeListener.setMessage("Reconnecting to network...");
			// The reconnect after booting the application allows 120 seconds, against 20 seconds
			// after the reboot into the loader.
			timeout = new Timeout(120);
			timeout.start();
			waitingForNetwork = true;
			
			networkBuilder.setAutoReconnect(true);
			networkBuilder.buildLocalNetwork();
			
			while (timeout.running()) {
				Thread.sleep(WAIT_TIME);
			}
			
			if (timeout.expired()) {
				fatalError("Failed to reconnect to the network");
				return false;
			}
		}

		// Wait for unit to come back as application

		timeout = new Timeout(120);
		timeout.start();
		while (timeout.running()) {
			JRCIdStr idStr = getIdStr(upgradeUnit.getJAddress());
			if (idStr != null) {
				upgradeUnit.updateElement(idStr);
				if (!upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
					timeout.stop();
					break;
				}
			}
			Thread.sleep(WAIT_TIME);
		}

		if (timeout.expired()) {
			fatalError("Failed to restart the unit into the application");
			return false;
		}
		
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Unit re-appear in the application");
		upgradeListener.setMessage("Unit back online");

		// The template is cached under the unit ID, command set and timestamp read after the
		// restart, so it is keyed to the new software.
		if (template != null) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Cache the template");
			TemplateCacher templateCacher = TemplateCacher.getInstance();
			try {
				templateCacher.writeTemplate(
					upgradeUnit.getUnitID(),
					upgradeUnit.getCmdSet(),
					template,
					upgradeUnit.getTimestamp());
			}
			catch (IOException ioException) {
				logger.error("Failed to cache template for " +
					upgradeUnit.getAddress() +
					"  " +
					ioException.getMessage());
			}
		}

		// The chained non-loader package is resolved relative to upgradeDirectory and must itself
		// contain a non-loader section.
		if (upgradeFile.getNonLoaderUpgrade() != null) {
			upgradeListener.setMessage("Upgrade of loader subsystem complete");

			upgradeListener.setMessage("Upgrading non-loader subsystem");

			if (!connectRollCallClients(upgradeUnit)) {
				fatalError("Error: could not continue upgrade - " + error);
				return false;
			}

			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Upgrade the non-loader subsystem");

			File nonLoaderUpgrade = new ExtendedFile(
				upgradeDirectory,
				upgradeFile.getNonLoaderUpgrade());
			String nonLoaderUpgradePath = null;
			try {
				nonLoaderUpgradePath = nonLoaderUpgrade.getCanonicalPath();
			}
			catch (IOException ioException) {
				fatalError("Error: cannot locate non-loader upgrade file - " +
					upgradeFile.getNonLoaderUpgrade());
				return false;
			}

			UpgradeFile nonLoaderUpgradeFile = new UpgradeFile(nonLoaderUpgradePath);

			if (!nonLoaderUpgradeFile.isNonLoader()) {
				fatalError("Error: Non-loader upgrade file does not contain a" +
				" non-loader section");
				return false;
			}

			UpgradeResources nonLoaderUpgradeResources = new
				UpgradeResources(nonLoaderUpgradeFile, upgradeDirectory);

			// Check for missing files
			ArrayList missingNonLoaderFiles = nonLoaderUpgradeResources.getMissingFiles();
			// Unlike the main missing-file message, every missing name is listed here.
			if (missingNonLoaderFiles.size() > 0) {
				error = "Error: missing non-loader upgrade file(s) - ";
				for (Iterator it = missingNonLoaderFiles.iterator(); it.hasNext(); ) {
					String missingFile = (String)it.next();
					error += " " + missingFile;
				}
				fatalError(error);
				return false;
			}

			if (!upgradeNonLoader(nonLoaderUpgradeFile,
						nonLoaderUpgradeResources,
						userUpgradeMode)) {
				upgradeListener.setMessage("Failed to upgrade non-loader subsystem");
				return false;
			}
			else {
				upgradeListener.setMessage("Upgrade of non-loader subsystem complete");
			}
		}

		upgradeListener.setMessage("Upgrade Complete");
		upgradeOperation.setResult("Success");
		upgradeOperation.setResultCode(Operation.RESULT_SUCCESS);
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Complete");
		return true;
	}

	/**
	 * Applies a package through the running application: initialize, reconnect, compare CRCs,
	 * save, delete and copy files, then finalize and wait for the unit. Once initialize succeeds,
	 * any failure before finalize sends the abort command, and an up-to-date unit gets the cancel
	 * command instead. InterruptedException also aborts before being rethrown.
	 */
	private boolean upgradeNonLoader(UpgradeFile upgradeFile,
			UpgradeResources upgradeResources,
			UpgradeMode initialUpgradeMode)
			throws InterruptedException {

		// Check CRCs

		if (!upgradeResources.verifyCRCs()) {
			fatalError("Error: resource file checksum error");
			return false;
		}

		// Find out whether the router controller is active or not
		boolean routerIsActive = false;
		IdInfoEntry idInfoEntry = IdInfoLookup.getInstance().lookup(
			upgradeUnit.getUnitID());
		if (idInfoEntry != null) {
			if (idInfoEntry.isRouterController()) {
				try {
					ControlEntry controlEntry = controlMenuClient.getValue(
						idInfoEntry.getControllerStateCmdNum());
					if (controlEntry.numericValue == 1) routerIsActive = true;
				}
				catch (NetworkException networkException) {
					// Error code 1 suppresses the warning; in every failure case the controller
					// counts as inactive.
					if (networkException.getErrorCode() != 1) {
						upgradeListener.setMessage("Warning: Failed to determine" +
							" whether the router controller is active" +
							" or not - assuming inactive");
					}
				}
			}
		}

		// Forces deleteFile to try a real remote delete, replacing any value set on the loader
		// route.
		singleSession = false;

		UpgradeMode upgradeMode = upgradeFile.isFullUpgradeOnly() ?
			UpgradeMode.ALL_FILES : initialUpgradeMode;

		try {

			// Initialize the upgrade
			if (networkNode) {
				upgradeListener.setMessage(networkBuilder.getIpAddress().toString());
			}
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Initializing upgrade");
			// Initialize is retried every 100 ms while the unit answers with error code 1; any
			// other error stops the timeout, disconnects both clients and fails at once.
			timeout = new Timeout(5000);
			timeout.start();

			while (timeout.running()) {
				try {
					controlMenuClient.setNumericValue(upgradeFile.getInitializeCmd(), 1);
					timeout.stop();
				}
				catch (NetworkException networkException) {
					if (networkException.getErrorCode() == 1) {
						Thread.sleep(SHORT_WAIT_TIME);
					}
					else {
						timeout.stop();
						fatalError("Failed to initialize the upgrade: " +
							networkException.getMessage());
						fileClient.disconnect();
						controlMenuClient.disconnect();
						return false;
					}
				}
			}

			// Both clients are dropped after initialize and connected again before the CRC file is
			// read.
			fileClient.disconnect();
			controlMenuClient.disconnect();

			if (!connectRollCallClients(upgradeUnit)) {
				fatalError("Error: could not reconnect RollCall clients - " +
					error);
				abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
				return false;
			}

			// Read CRC file from unit
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Read CRC file from the unit");
			String str = upgradeResources.getStringResource(upgradeFile.getCRCFilename());
			if (str == null) {
				fatalError("Error: missing CRC file");
				abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
				return false;
			}
			newCRCFile = new CRCFile(str);
			try {
				byte[] crcFileBytes = fileClient.readFile(upgradeFile.getCRCFilename());
				existingCRCFile = new CRCFile(new String(crcFileBytes));

				// When nothing changed the cancel command is sent rather than abort, and the route
				// reports success.
				if ((upgradeMode == UpgradeMode.CHANGED_FILES_ONLY) &&
						existingCRCFile.equals(newCRCFile)) {
					logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  All files are up to date");
					upgradeListener.setMessage("All files are up to date");
					upgradeListener.setPercentage(100);
					upgradeOperation.setResult("Success - all files" +
						" are up to date");
					upgradeOperation.setResultCode(Operation.RESULT_SUCCESS);

					cancelNonLoaderUpgrade(upgradeFile.getCancelCmd());
					return true;
				}
			}
			catch (NetworkException networkException) {
				upgradeListener.setMessage("Warning: Failed to read CRC file" +
					" from unit - " + upgradeFile.getCRCFilename() +
					"  " + networkException.getMessage());
			}

			// Read Save files

			if (!readSaveFiles(upgradeFile, upgradeResources)) {
				fatalError(error);
				abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
				return false;
			}

			// Delete files that need to be deleted

			ArrayList<String> deleteFiles = upgradeFile.getDeleteFiles();
			for (String deleteFile : deleteFiles) {
				if (!deleteFile(deleteFile, upgradeMode)) {
					fatalError(error);
					abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
					return false;
				}
			}

			// Delete menu files
			boolean hasMenuFiles = false;
			ArrayList<KeyValuePair> files = upgradeFile.getFiles();
			for (KeyValuePair entry : files) {
				if (entry.value.contains(MENU_DIRECTORY)) {
					hasMenuFiles = true;
				}
				else {
					if (!deleteFile(entry.value, upgradeMode)) {
						fatalError(error);
						abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
						return false;
					}
				}
			}
			if (hasMenuFiles) {
				upgradeListener.setMessage("Deleting menu files");
				if (!deleteMenuFiles(fileClient, upgradeMode)) {
					fatalError(error);
					abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
					return false;
				}
			}

			// Delete removed files

			if ((existingCRCFile != null) && (newCRCFile != null)) {
				ArrayList unmentionedFiles =
					existingCRCFile.getUnmentionedEntries(newCRCFile);
				if (unmentionedFiles.size() > 0) {
					upgradeListener.setMessage("Removing obsolete files");
					logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Deleting obsolete files");
					for (Iterator it = unmentionedFiles.iterator();
							it.hasNext(); ) {
						String unmentionedFile = (String)it.next();
						if (!deleteFile(unmentionedFile,
								UpgradeMode.ALL_FILES)) {
							upgradeListener.setMessage("Warning: failed to delete file " + unmentionedFile);
						}
					}
				}
			}

			// Copy files to unit

			upgradeListener.setMessage("Copying Files...");
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Copying files");
			if (!copyFiles(upgradeResources, upgradeMode)) {
				fatalError(error);
				abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
				return false;
			}
		} catch (InterruptedException interruptedException) {
			// The abort command is sent before the interrupt is rethrown to upgrade's finally
			// block.
			abortNonLoaderUpgrade(upgradeFile.getAbortCmd());
			throw interruptedException;
		}
		
		fileClient.disconnect();

		// Finalize the upgrade
		String finalizeMessage = "";
		// A finalize time of 120 seconds or more adds a warning to the message, e.g. 300 does and
		// 60 does not.
		if (upgradeFile.getFinalizeTime() >= 120) {
			finalizeMessage = " (this may take several minutes)";
		}
		upgradeListener.setMessage("Finalizing upgrade..." + finalizeMessage);
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Finalizing upgrade");
		ControlEntry controlEntry = null;
		try {
			// A 3 second timeout with no retries for the finalize command.
			controlMenuClient.setTimeoutTime(3000);
			controlMenuClient.setTimeoutRetries(0);
			controlEntry = controlMenuClient.setNumericValue(upgradeFile.getFinalizeCmd(), 1);
		}
		catch (NetworkException networkException) {
			// Error code 1 means the server refused the upgrade; other errors are ignored and the
			// wait below goes ahead with controlEntry still null.
			if (networkException.getErrorCode() == 1) {
				fatalError("Upgrade ABORTED by the server");
				return false;
			}
		}
		finally {
			controlMenuClient.disconnect();
		}
		
		if (controlEntry != null) {
			// A returned numeric value of -1 marks a failed finalize.
			if (controlEntry.numericValue == (long)-1) {
				fatalError("Upgrade FAILED by the server");
				return false;
			}
		}
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Waiting for unit to finalize the upgrade");
		
		timeout = new Timeout(upgradeFile.getFinalizeTime());
		timeout.start();
		
		// A direct unit is polled until it answers; for a network node the network is rebuilt and
		// the listener ends the wait.
		if (!networkNode) {
			while (timeout.running()) {
				// Check for unit on line
				JRCIdStr idStr = getIdStr(upgradeUnit.getJAddress());
				if (idStr != null) {
					timeout.stop();
					break;
				} else {
					Thread.sleep(WAIT_TIME);
				}
			}
		} else {
			// Reconfigure network
			waitingForNetwork = true;
			networkBuilder.setAutoReconnect(true);
			networkBuilder.buildLocalNetwork();
			
			while (timeout.running()) {
				Thread.sleep(WAIT_TIME);
			}
		}
		
		if (timeout.expired()) {
			// An active router controller may have failed over to its partner, so silence after
			// finalize is reported as a warning, not a failure.
			if (routerIsActive) {
				upgradeListener.setMessage("Warning: no response from the unit" +
					" after upgrade finalization");
				upgradeListener.setMessage("Assuming redundant controller fail over");

				return true;
			}
			else {
				fatalError("No response from the unit after upgrade finalization");
				return false;
			}
		}

		if (networkNode) {
			upgradeListener.setMessage(networkBuilder.getIpAddress().toString());
		}
		
		if (template != null) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Cache the template");
			TemplateCacher templateCacher = TemplateCacher.getInstance();
			try {
				templateCacher.writeTemplate(
					upgradeUnit.getUnitID(),
					upgradeUnit.getCmdSet(),
					template,
					upgradeUnit.getTimestamp());
			}
			catch (IOException ioException) {
				logger.error("Failed to cache template for " +
					upgradeUnit.getAddress() +
					"  " +
					ioException.getMessage());
			}
		}

		return true;
	}

	/**
	 * Tells the unit to drop the upgrade begun by initialize; a failure is reported but not
	 * escalated, and both clients end up disconnected either way.
	 */
	private void cancelNonLoaderUpgrade(int cancelCmd)
			throws InterruptedException {
		fileClient.disconnect();
		try {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Cancelling upgrade");
			controlMenuClient.setNumericValue(cancelCmd, 1);
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Upgrade cancelled");
		}
		catch (NetworkException networkException) {
			upgradeListener.setMessage("Cancel failed: " +
				networkException.getMessage());
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Cancel failed: " + networkException.getMessage());
			return;
		}
		finally {
			controlMenuClient.disconnect();
		}
	}

	/**
	 * Same as cancelNonLoaderUpgrade but sends the abort command; it is used on each failure after
	 * initialize succeeded.
	 */
	private void abortNonLoaderUpgrade(int abortCmd)
			throws InterruptedException {

		fileClient.disconnect();
		try {
			upgradeListener.setMessage("Aborting upgrade...");
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Aborting upgrade");
			controlMenuClient.setNumericValue(abortCmd, 1);
			upgradeListener.setMessage("Upgrade aborted");
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Upgrade aborted");
		}
		catch (NetworkException networkException) {
			upgradeListener.setMessage("Abort failed: " +
				networkException.getMessage());
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Abort failed: " + networkException.getMessage());
			return;
		}
		finally {
			controlMenuClient.disconnect();
		}
	}

	/**
	 * For each [Collections] pair (source file in the package, signature file on the unit) it
	 * finds the [DeltaFiles] entry containing the source name, reads the unit's signature,
	 * computes a delta with Librsync, gzips it and registers it as that entry's resource. It then
	 * sends initialize, copies every resource and sends finalize.
	 */
	private boolean upgradeMalcm(UpgradeFile upgradeFile,
			UpgradeResources upgradeResources)
			throws InterruptedException {

		ArrayList missingFiles = upgradeResources.getMissingFiles();
		if (missingFiles.size() > 0) {
			error = "Error: missing loader file(s) - ";
			for (Iterator it = missingFiles.iterator(); it.hasNext(); ) {
				String missingFile = (String)it.next();
				error += " " + missingFile;
			}
			fatalError(error);
			return false;
		}

		// Retrieve the Signature files from the unit, create the Delta
		// files with librsync, then send the Delta files to the unit

		ArrayList deltaFiles = upgradeFile.getDeltaFiles();
		ArrayList collections = upgradeFile.getCollections();

		Librsync librsync = new Librsync();
		
		try {
			// The manager listens for per-file progress while signatures are read and deltas are
			// copied; the finally block removes it on every exit.
			fileClient.addListener(this);
			tempDirName = getTempDirectory() + File.separator +
				upgradeUnit.getAddress().replaceAll(":","-");
			File tempDir = new ExtendedFile(tempDirName);
			// Any leftovers from an earlier run for the same address are removed first.
			if (tempDir.exists()) Utility.deleteDirectory(tempDir);
			tempDir.mkdir();
	
			for (KeyValuePair collection : (ArrayList<KeyValuePair>)collections) {
				String sourceFile = collection.key;
				String sourceFilenameOnly = Utils.getLastPathPart(sourceFile);
				String signatureFile = collection.value;
				String signatureFilenameOnly =
					Utils.getLastPathPart(signatureFile);
	
				String deltaFile = null;
				String deltaFilenameOnly = null;
				String deltaZipFilenameOnly = null;
	
				for (Iterator it = deltaFiles.iterator(); it.hasNext(); ) {
					String deltaEntry = (String)it.next();
					// A plain substring test, and when several entries match the last one wins;
					// e.g. source fw.bin and entry fw.bin.gz give deltaZipFilenameOnly fw.bin.gz
					// and deltaFilenameOnly fw.bin.
					if (deltaEntry.contains(sourceFilenameOnly)) {
						deltaZipFilenameOnly = Utils.getLastPathPart(deltaEntry);
						deltaFilenameOnly =
							deltaZipFilenameOnly.replace(".gz","");
						deltaFile = deltaEntry;
					}
				}
	
				// A collection with no matching delta entry stops the upgrade before anything is
				// sent to the unit.
				if (deltaFilenameOnly == null) {
					fatalError("Mismatch between [Collections] entries and" +
						" [DeltaFiles] entries");
					return false;
				}
	
				logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Retrieving Signature file " + signatureFile);
				
				// Retrieve Signature file from unit
				upgradeListener.setMessage("Retrieving Signature file " + signatureFile);
				byte[] signatureFileBytes = null;
				try {
					signatureFileBytes = fileClient.readFile(collection.value);
				}
				catch (NetworkException networkException) {
					fatalError("Error: Failed to read Signature file from unit - " +
						signatureFile);
					return false;
				}
	
				// Save Signature file
				File tempSigFile = new ExtendedFile(tempDir, signatureFilenameOnly);
				try {
					FileOutputStream fos = new ExtendedFileOutputStream(tempSigFile);
					fos.write(signatureFileBytes);
					fos.close();
				}
				catch (IOException ioException) {
					fatalError("Error: Failed to write Signature file to disk - " +
						signatureFile);
					return false;
				}
	
				// Compute Delta
				upgradeListener.setMessage("Calculating delta for " + sourceFile + " ...");
				upgradeListener.setValue(0);
	
				String sourceFilePath = upgradeDirectory + File.separator + sourceFile;
				String sigFilePath =  tempSigFile.getAbsolutePath();
				String deltaFilePath = tempDirName + File.separator + deltaFilenameOnly;
	
				String deltaZipFilePath = tempDirName + File.separator + deltaZipFilenameOnly;
	
				try {
					librsync.compute_delta_file(sigFilePath,
							sourceFilePath,
							deltaFilePath);
				}
				catch (IOException ioException) {
					fatalError("Error: Failed to create Delta file for - " + sourceFile);
					return false;
				}
	
				// gzip calls fatalError itself, so only false is returned here.
				if (!gzip(deltaFilePath, deltaZipFilePath)) return false;
	
				// The gzipped delta is registered under the [DeltaFiles] entry name, so copyFiles
				// sends it like any other resource.
				upgradeResources.addFile(deltaFile, new ExtendedFile(deltaZipFilePath));
			}

			upgradeListener.setMessage("Sending initialize command");

			try {
				controlMenuClient.setNumericValue(upgradeFile.getInitializeCmd(), 1);
			}
			catch (NetworkException networkException) {
				fatalError("Failed to initialize the upgrade: " +
					networkException.getMessage());
				return false;
			}

			upgradeListener.setMessage("Copying Files...");
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Copying files");
			// ALL_FILES because no CRC comparison is made on this route.
			if (!copyFiles(upgradeResources, UpgradeMode.ALL_FILES)) {
				fatalError(error);
				return false;
			}

			upgradeListener.setMessage("Sending finalize command");
			try {
			controlMenuClient.setNumericValue(upgradeFile.getFinalizeCmd(), 1);
			}
			catch (NetworkException networkException) {
				fatalError("Failed to finalize the upgrade: " +
					networkException.getMessage());
				return false;
			}
		} finally {
			fileClient.removeListener(this);
		}
				
		upgradeListener.setMessage(
			"After the 'Upgrade Complete' message, the unit will continue to finalize for several minutes.");
		upgradeListener.setMessage(
			"The unit will then temporarily go offline before the new version takes effect.");
		return true;


	}

	/* Gzip a file on disk. */

	public boolean gzip(String sourceFile, String targetFile) {
		byte[] buffer = new byte[2048];
		GZIPOutputStream zipper;

		// Open the input and output streams
		FileInputStream input;

		try {
			zipper = new GZIPOutputStream(new ExtendedFileOutputStream(targetFile));
			input = new ExtendedFileInputStream(sourceFile);
			int read;

			// Transfer bytes from the inputstream to the gzipoutputstream
			while((read = input.read(buffer)) > 0) {
				zipper.write(buffer, 0, read);
			}

			input.close();
			zipper.close();
			return true;
		}
		catch (IOException e) {
			fatalError("Failed to compress delta file " + sourceFile +
				"  " + e.getMessage());
			return false;
		}
	}

	/**
	 * networkNode decides whether to rebuild the network after the reboot.
	 */
	private boolean upgradeLoader(boolean networkNode) throws InterruptedException {
		upgradeListener.setMessage("Upgrading loader");
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Upgrade the loader");

		// The loader package path is resolved relative to upgradeDirectory and made canonical
		// before parsing.
		File loaderUpgrade = new ExtendedFile(upgradeDirectory, upgradeFile.getLoaderUpgrade());
		String loaderUpgradePath = null;
		try {
			loaderUpgradePath = loaderUpgrade.getCanonicalPath();
		}
		catch (IOException ioException) {
			fatalError("Error: cannot locate loader upgrade file - " +
				upgradeFile.getLoaderUpgrade());
			return false;
		}

		UpgradeFile loaderUpgradeFile = new UpgradeFile(loaderUpgradePath);

		// The loader is running at this point, so both clients are connected afresh.
		if (!connectRollCallClients(upgradeUnit)) {
			fatalError("Error: upgrading loader - " + error);
			return false;
		}

		// Check to see if there is a need to upgrade the loader
		if (loaderUpgradeFile.getSoftwareVersion() != null) {
			try {
				ControlEntry controlEntry =
				controlMenuClient.getValue(2L);
				String currentLoaderVersion = controlEntry.stringValue;

				logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Current loader version=" +
				currentLoaderVersion);
				logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  New loader version=" +
				loaderUpgradeFile.getSoftwareVersion());

				String[] currentFields = currentLoaderVersion.split("\\.");
				String[] newFields =
				loaderUpgradeFile.getSoftwareVersion().split("\\.");

				if ((currentFields.length >= 2) &&
				(newFields.length >= 2)) {
					String currentMajor =
					currentFields[0].trim();
					String currentMinor =
					currentFields[1].trim();
					String newMajor =
					newFields[0].trim();
					String newMinor =
					newFields[1].trim();

					if (currentMajor.equals(newMajor) &&
					currentMinor.equals(newMinor)) {
						upgradeListener.setMessage(
						"Loader up to date");
						return true;
					}
				}
			}
			catch (NetworkException networkException) {
			}
		}

		// Transfer files

		// Read all files into memory
		UpgradeResources upgradeResources = new UpgradeResources(
			loaderUpgradeFile,
			upgradeDirectory);

		// Check for missing files
		ArrayList missingFiles = upgradeResources.getMissingFiles();
		if (missingFiles.size() > 0) {
			error = "Error: missing loader upgrade file(s) - ";
			for (Iterator it = missingFiles.iterator(); it.hasNext(); ) {
				String missingFile = (String)it.next();
				error += " " + missingFile;
			}
			fatalError(error);
			return false;
		}

		// Delete existing files
		if (!loaderUpgradeFile.isSkipDeletes()) {
			ArrayList<KeyValuePair> files = loaderUpgradeFile.getFiles();
			for (KeyValuePair entry : files) {
				// Loader files are always deleted with ALL_FILES, since the CRC listings describe
				// the main package.
				if (!deleteFile(entry.value, UpgradeMode.ALL_FILES)) {
					fatalError(error);
					return false;
				}
			}
		}

		// Defrag or Reformat the unit if necessary
		if (loaderUpgradeFile.getDefragCmd() != 0) {
			upgradeListener.setMessage(loaderUpgradeFile.getDefragString() +
					"...");
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  loaderUpgradeFile.getDefragString() + \"...\"");
			
			try {
				if (loaderUpgradeFile.getDefragTypeCmd() != 0) {
					try {
						controlMenuClient.setStringValue(
							loaderUpgradeFile.getDefragTypeCmd(),
							loaderUpgradeFile.getDefragType());
					}
					catch (NetworkException networkException) {
					}
				}
				controlMenuClient.setNumericValue(loaderUpgradeFile.getDefragCmd(), 1);
			}
			catch (NetworkException networkException) {
				fatalError("Failed to defragment/reformat loader - " +
					networkException.getMessage());
				return false;
			}

			int defragTime = 120;
			if (loaderUpgradeFile.getDefragTime() > defragTime) {
				defragTime = loaderUpgradeFile.getDefragTime();
			}
			timeout = new Timeout(defragTime);
			timeout.start();
			// Unlike the main route, a poll failure here stops the timeout and fails the loader
			// upgrade.
			while (timeout.running()) {
				// Poll the status message until it reports completion
				try {
					ControlEntry controlEntry = controlMenuClient.getValue(
						loaderUpgradeFile.getStatusMessageCmd());
					if (controlEntry.stringValue.toLowerCase().equals(
						loaderUpgradeFile.getCompletedStr().toLowerCase())) {
						timeout.stop();
					}
					else Thread.sleep(WAIT_TIME);
				}
				catch (NetworkException networkException) {
					timeout.stop();
					fatalError("Failed to detect end of defragment/reformat" +
						" of loader");
					return false;
				}
			}

			if (timeout.expired()) {
				fatalError("Failed to defragment/reformat loader");
				return false;
			}
		}

		// Copy files to unit

		upgradeListener.setMessage("Copying Files...");
		if (!copyFiles(upgradeResources, UpgradeMode.ALL_FILES)) {
			fatalError(error);
			return false;
		}

		fileClient.disconnect();

		// Reboot into upgraded loader

		upgradeListener.setMessage("Rebooting unit into loader...");
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Rebooting the loader");
		try {
			controlMenuClient.setTimeoutTime(500);
			controlMenuClient.setTimeoutRetries(0);
			// The reboot uses the main package's loader command, not the loader package's.
			controlMenuClient.setNumericValue(upgradeFile.getLoaderCmd(), 1);
		}
		catch (NetworkException networkException) {
		}
		finally {
			controlMenuClient.disconnect();
		}

		// Give the unit 10 seconds for it to reboot

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Waiting 10 seconds for the unit to disappear");

		timeout = new Timeout(10);
		timeout.start();
		while (!timeout.expired()) Thread.sleep(SHORT_WAIT_TIME);

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Unit assumed to have disappeared");

		// Reconfigure the network
		if (networkNode) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Reconnect to the network");
			upgradeListener.setMessage("Reconnecting to network...");
			// Only 10 seconds are allowed for the network to come back after the loader reboot.
			timeout = new Timeout(10);
			timeout.start();
			waitingForNetwork = true;
			
			networkBuilder.setAutoReconnect(true);
			networkBuilder.buildLocalNetwork();
			
			while (timeout.running()) {
				Thread.sleep(WAIT_TIME);
			}
			
			if (timeout.expired()) {
				fatalError("Failed to reconnect to the network");
				return false;
			}
		}

		int loaderBootTime = 30;
		if (upgradeFile.getLoaderBootTime() > loaderBootTime) {
			loaderBootTime = upgradeFile.getLoaderBootTime();
		}

		// Wait for unit to come back on line
		timeout = new Timeout(loaderBootTime);
		timeout.start();
		while (timeout.running()) {
			JRCIdStr idStr = getIdStr(upgradeUnit.getJAddress());
			if (idStr != null) {
				upgradeUnit.updateElement(idStr);
				if (upgradeUnit.getUnitID().equals(UNPROGRAMMED_UNIT)) {
					timeout.stop();
					break;
				}
			}
			Thread.sleep(WAIT_TIME);
		}
		
		if (timeout.expired()) {
			fatalError("Failed to reboot unit into loader");
			return false;
		}

		// upgradeFile is the shared main package and upgradeMode the field, so both changes affect
		// the defrag, delete and copy steps upgradeInternal runs after this returns.
		if (upgradeFile.getDefragCmd() == UpgradeFile.DEFRAG_FLASH_COMMAND) {
			// Force a format and a full upgrade of the remaining files
			upgradeFile.forceFormat();
			upgradeMode = UpgradeMode.ALL_FILES;
		}

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Loader upgraded");
		upgradeListener.setMessage("Loader upgrade complete");
		return true;
	}

	/**
	 * Reuses and reconnects existing clients or creates them on first use, control menu first,
	 * then the file client. On a connection failure it stores the message in error and calls
	 * tidyUp, which releases the in-progress entry early; upgrade's finally block calls tidyUp
	 * again.
	 */
	private boolean connectRollCallClients(RollCallElement upgradeUnit)
			throws InterruptedException {

		if (controlMenuClient != null) {
			controlMenuClient.disconnect();
		}
		else {
			controlMenuClient = new ControlMenuClient(upgradeUnit);
		}
		try {
			controlMenuClient.connect(
				3,
				0,
				11);
		}
		catch (NetworkException networkException) {
			error = networkException.getMessage();
			tidyUp();
			return false;
		}

		if (fileClient != null) {
			fileClient.disconnect();
		}
		else {
			fileClient = new FileClient(upgradeUnit);
		}
		try {
			fileClient.connect(3);
		}
		catch (NetworkException networkException) {
			error = networkException.getMessage();
			tidyUp();
			return false;
		}

		return true;
	}

	/**
	 * Reads each [Save] entry's remote file (the value) and writes it under the temp directory at
	 * the entry's key path, creating subdirectories when the key has a path. It registers the
	 * local copy as the resource for the remote name, so copyFiles writes it back. The listener is
	 * removed before each false return and before returning true.
	 */
	private boolean readSaveFiles(UpgradeFile upgradeFile,
			UpgradeResources upgradeResources)
			throws InterruptedException {
		fileClient.addListener(this);
		tempDirName = getTempDirectory() + File.separator +
			upgradeUnit.getAddress().replaceAll(":","-");
		File tempDir = new ExtendedFile(tempDirName);
		if (tempDir.exists()) Utility.deleteDirectory(tempDir);
		tempDir.mkdir();
		ArrayList<KeyValuePair> saveFiles = upgradeFile.getSaveFiles();

		for (KeyValuePair entry : saveFiles) {
			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Saving file " + entry.value);

			// Retrieve file from unit

			upgradeListener.setMessage("Saving " + entry.value);
			byte[] fileBytes = null;
			try {
				fileBytes = fileClient.readFile(entry.value);
			}
			catch (NetworkException networkException) {
				error = "Error: Failed to read Save file from unit - " +
					entry.value;
				fileClient.removeListener(this);
				return false;
			}

			if (Utils.isPath(entry.key)) {
				String directoryName = Utils.getParentPath(entry.key);
				File directory =
					new ExtendedFile(tempDirName +
					File.separator +
					directoryName);
				directory.mkdirs();
			}

			// Save file
			ExtendedFile tempFile = new ExtendedFile(tempDir, entry.key);
			try {
				FileOutputStream fos = new ExtendedFileOutputStream(tempFile);
				fos.write(fileBytes);
				fos.close();

				upgradeResources.addFile(entry.value, tempFile);
			}
			catch (IOException ioException) {
				error = "Error: Failed to write Save file to disk - " +
					entry.value;
				fileClient.removeListener(this);
				return false;
			}
		}

		fileClient.removeListener(this);
		return true;
	}

	/**
	 * Returns true when the file was deleted, skipped or overwritten. In changed-files-only mode a
	 * file with an unchanged CRC is left alone. On units that are not single-session a remote
	 * delete is tried first; error code 1 counts as success and other errors fall through to
	 * overwriting. The CRC file is overwritten with a fixed text line and any other file with one
	 * zero byte.
	 */
	private boolean deleteFile(String filename, UpgradeMode upgradeMode)
			throws InterruptedException {
		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Delete file " + filename);

		if ((upgradeMode != UpgradeMode.ALL_FILES) &&
				!CRCFile.hasCRCChanged(
				existingCRCFile,
				newCRCFile,
				filename)) {
			upgradeListener.setMessage("Skipping file " + filename);
			return true;
		}

		if (!singleSession) {
			upgradeListener.setMessage("Deleting file " + filename);
			try {
				fileClient.deleteFile(filename);
				return true;
			}
			catch (NetworkException networkException) {
				if (networkException.getErrorCode() == 1) {
					return true;
				}
				else {
					// Continue by zeroing the file instead
					upgradeListener.setMessage("Warning: failed to delete" +
						" file " + filename + " - " +
						networkException.getMessage());
				}
			}
		}

		byte[] emptyBuffer = null;
		if (filename.equals(upgradeFile.
			getCRCFilename())) {
			emptyBuffer = new String("0xAAAAAAAA \\flash\\autoexec.bat").getBytes();
		}
		else emptyBuffer = new byte[1];

		upgradeListener.setMessage("Zeroing file " + filename);
		try {
			fileClient.writeFile(filename, emptyBuffer);
			return true;
		}
		catch (NetworkException networkException) {
			error = "Error: failed to zero file " + filename + " - " +
				networkException.getMessage();
			return false;
		}
	}

	/**
	 * Lists the menu directory and deletes every entry except "." and "..", using deleteFile with
	 * the given mode so unchanged menu files are kept in changed-files-only mode; the first
	 * failure stops the loop.
	 */
	private boolean deleteMenuFiles(FileClient fileClient,
			UpgradeMode upgradeMode)
			throws InterruptedException {

		logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Delete menu files");

		ArrayList files = null;
		try {
			files = fileClient.readDirectory(MENU_DIRECTORY);
		}
		catch (NetworkException networkException) {
			error = "Error: failed to read menu directory - " +
				networkException.getMessage();
			return false;
		}

		for (Iterator it = files.iterator(); it.hasNext(); ) {
			FileClient.FileInfo fileInfo = (FileClient.FileInfo)it.next();
			if (!fileInfo.getFilename().equals("..") &&
					!fileInfo.getFilename().equals(".")) {
				if (!deleteFile(MENU_DIRECTORY + "\\" +
						fileInfo.getFilename(), upgradeMode)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Two passes over the resources: the first adds up the sizes of the files that will be sent so
	 * PercentageListener can report overall progress, the second writes each one with its
	 * last-modified time. A write failing with error code 7 is retried once after WAIT_TIME; any
	 * other failure, or a second failure, returns false with error set.
	 */
	private boolean copyFiles(UpgradeResources upgradeResources,
			UpgradeMode upgradeMode) throws InterruptedException {
		// Calculate the number of bytes that need to be sent to unit
		ArrayList files = upgradeResources.getFiles();
		int totalBytes = 0;
		for (Iterator it = files.iterator(); it.hasNext(); ) {
			String filename = (String)it.next();

			if (upgradeMode == UpgradeMode.ALL_FILES ||
				CRCFile.hasCRCChanged(
				existingCRCFile,
				newCRCFile,
				filename)) {
				// Sizes are counted under the same rule the second pass uses to skip files, so the
				// percentage reaches 100 only if every counted file is sent.
				totalBytes += upgradeResources.getResource(filename).length;
			}
		}

		fileClient.addListener(this);

		PercentageListener percentageListener =
			new PercentageListener(totalBytes);
		fileClient.addListener(percentageListener);

		for (Iterator it = files.iterator(); it.hasNext(); ) {
			String filename = (String)it.next();

			if (upgradeMode != UpgradeMode.ALL_FILES &&
					!CRCFile.hasCRCChanged(
					existingCRCFile,
					newCRCFile,
					filename)) {
				logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  File up to date " + filename);
				continue;
			}

			logger.debug("Upgrade: " + upgradeUnit.getAddress() + "  Copy file " + filename);

			int retries = 0;
			boolean written = false;

			while (!written) {
				byte[] data = upgradeResources.getResource(filename);

				try {
					upgradeListener.setMessage("Copying file " + filename);
					fileClient.writeFile(filename, data, upgradeResources.getLastModifiedTime(filename));
					written = true;
				}
				catch (NetworkException networkException) {
					if (networkException.getErrorCode() == 7 &&
							retries < MAX_FILE_LEVEL_RETRIES) {
						// Clearing the partial count stops the failed attempt's bytes from being
						// added when the retry's fileOpened fires.
						percentageListener.resetBytesProcessed();
						retries++;
						Utility.sleep(WAIT_TIME);
						continue;
					}
					else {
						error = "Error: failed to write " + filename + " - " +
							networkException.getMessage();
						fileClient.removeListener(this);
						fileClient.removeListener(percentageListener);
						return false;
					}
				}

				// Checked after each successful write; a retry reaches it only once the write
				// succeeds.
				if (filename.toLowerCase().contains("template.zip")) {
					try {
						template = Utility.decompress(data);
					}
					catch (DecompressException decompressException) {
						upgradeListener.setMessage("Warning: failed to cache template - " +
							decompressException.getMessage());
					}
				}
			}
		}

		fileClient.removeListener(this);
		fileClient.removeListener(percentageListener);

		return true;
	}

	public enum UpgradeMode {
		CHANGED_FILES_ONLY,
		ALL_FILES
	}


	/**
	 * Seconds-based countdown driven by a java.util.Timer that ticks once a second and shows
	 * elapsed seconds on the listener's progress bar. running is true from start until stop or
	 * expiry, and expired is true only after the limit passes, so a loop ended by stop sees both
	 * false. Example: Timeout(10) reports 1 to 10 on the first ten ticks and expires on the
	 * eleventh, when elapsedTime 11 exceeds 10.
	 */
	private class Timeout {
		private Timer timer;
		private boolean finished;
		private int timeoutTime;
		private int elapsedTime;

		public Timeout(int timeoutTime) {
			this.timeoutTime = timeoutTime;
		}

		public synchronized void start() {
			upgradeListener.setMaximum(timeoutTime);
			finished = false;
			elapsedTime = 0;
			// Each start makes a new Timer with its own non-daemon thread, which stop or expiry
			// must cancel.
			timer = new Timer("tTimeout");
			timer.schedule(new TimeoutTask(), 1000L, 1000L);
		}

		public synchronized boolean running() {return timer != null;}

		public synchronized boolean expired() {return finished;}

		/**
		 * Safe to call more than once; it never sets finished, so a stopped wait does not look
		 * expired.
		 */
		public synchronized void stop() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
				upgradeListener.setValue(0);
			}
		}

		private class TimeoutTask extends TimerTask {
			public void run() {
				synchronized (Timeout.this) {
					// A tick that fires after stop finds the timer cleared and does nothing.
					if (timer == null) return;
					
					elapsedTime++;
					if (elapsedTime > timeoutTime) {
						timer.cancel();
						timer.purge();
						timer = null;
						finished = true;
						upgradeListener.setValue(0);
					} else {
						upgradeListener.setValue(elapsedTime);
					}
				}
			}
		}
	}

	/**
	 * Per-file progress: the bar's maximum is the file length and its value the bytes uploaded so
	 * far, while the manager is registered with the file client.
	 */
	public void fileOpened(int length) {upgradeListener.setMaximum(length);}

	public void blockProcessed(int uploadedData) {
		upgradeListener.setValue(uploadedData);
	}

	public void fileConnectionTerminated() {
	}

	/**
	 * Turns per-file upload counts into an overall percentage. blockProcessed receives the bytes
	 * sent so far for the current file, and fileOpened adds the previous file's last count to the
	 * running total. Example: 1000 bytes to send, first file finishes at 400, the second opens
	 * (total 400), and 300 more bytes give 70 percent.
	 */
	private class PercentageListener implements FileClientListener {
		private int totalBytesToTransfer;
		private int totalBytesTransferred;
		private int bytesProcessed;
		
		private PercentageListener(int totalBytesToTransfer) {
			this.totalBytesToTransfer = totalBytesToTransfer;
		}

		public void resetBytesProcessed() {
			bytesProcessed = 0;
		}

		public void fileOpened(int length) {
			this.totalBytesTransferred += bytesProcessed;
		}

		public void blockProcessed(int uploadedData) {
			bytesProcessed = uploadedData;
			int percentage = (int)((double)(totalBytesTransferred +
						uploadedData) /
					(double)totalBytesToTransfer * 100d);
			upgradeListener.setPercentage(percentage);
		}

		public void fileConnectionTerminated() {
		}
	}

	/**
	 * Returns null while the unit does not answer; callers poll it every WAIT_TIME until their
	 * timeout ends.
	 */
	private JRCIdStr getIdStr(JAddress address)
			throws InterruptedException {
		JRCIdStr idStr = null;
		try {
			idStr = JRPImplicitSession.getIdStr(
				address,
				200,
				0);
		}
		catch (NetworkException networkException) {
			// Unit is not yet on-line
		}
		return idStr;
	}

	/**
	 * Runs from upgrade's finally block and possibly earlier from connectRollCallClients. Clients
	 * are disconnected and quiet mode stopped only while networkBuilder reports an IP connection.
	 * The timeout is then stopped, the temp directory deleted and the unit removed from
	 * upgradesInProgress, and for a network node the listener is removed and the saved settings
	 * restored.
	 */
	private void tidyUp() throws InterruptedException {
		if (networkBuilder.hasIPConnection()) {
		    if (upgradeUnit.getNodeType().equals("Module")) {
				quietMode.stop(parentUnit);
			}

			if (fileClient != null) fileClient.disconnect();
			if (controlMenuClient != null) controlMenuClient.disconnect();
		}

		if (timeout != null) timeout.stop();
		if (tempDirName != null) Utility.deleteDirectory(tempDirName);

		synchronized (upgradesInProgress) {
			upgradesInProgress.remove(upgradeUnit);
		}
		
		if (networkNode) {
			networkBuilder.removeListener(networkBuilderListener);
			networkBuilder.setAutoReconnect(originalAutoReconnect);
			networkBuilder.setAutoReconnectDelay(originalAutoReconnectDelay);
			networkBuilder.setRedundancyEnabled(originalRedundancyEnabled);
		}
	}
	
	
	/**
	 * Ends a network wait early: the first IP session connected while waitingForNetwork is set
	 * stops the current timeout, which the wait loop reads as success. Auto-reconnect is turned
	 * off on every connection event, whether or not a wait was pending.
	 */
	private class NetworkBuilderListenerImpl extends NetworkBuilderAdapter {
		@Override
		public void ipSessionConnected(RollCallElement connectedUnit) {
			if (timeout != null && waitingForNetwork) {
				waitingForNetwork = false;
				timeout.stop();
			}
			// Auto reconnect is only switched on while waiting for the network
			networkBuilder.setAutoReconnect(false);
		}
	}	
}
