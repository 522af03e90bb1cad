/*
 * Backs up a RollCall unit to a backup file and restores it, while also listening for saveset and
 * memory-file progress. save reads saveset values through a SaveSetManager and writes them with
 * unit metadata into a BackupFile. When the unit's IdInfoEntry allows memory, save also zips the
 * memory directory files into that file. restoreSaveSets writes a file's saveset values back to
 * the unit, and restoreMemory unzips a BackupFile's memory image and writes each file back. Each
 * operation runs in quiet mode on a Module's parent, records into the unit's History operation,
 * and drives the given ProgressTracker through the callbacks at the end.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.event.SaveSetListener;
import com.dallerio.controlapplet.exception.MemoryFileException;
import com.dallerio.controlapplet.exception.SavesetException;
import com.dallerio.controlapplet.rollcall.QuietMode;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry.TechnologyType;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient.FileInfo;
import com.dallerio.controlapplet.rollcall.history.BackupOperation;
import com.dallerio.controlapplet.rollcall.history.History;
import com.dallerio.controlapplet.rollcall.history.MemoryRestoreOperation;
import com.dallerio.controlapplet.rollcall.history.SavesetCloneOperation;
import com.dallerio.controlapplet.rollcall.history.SavesetRestoreOperation;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class BackupManager implements SaveSetListener, FileClientListener {

    private static Logger logger = Logger.getLogger(BackupManager.class);

    /**
     * Shared lookup from unit ID to the IdInfoEntry that says whether memory backup is supported
     * and where the unit's memory files live.
     */
    private IdInfoLookup idInfoLookup = IdInfoLookup.getInstance();
    private RollCallElement unit;
    /**
     * Replaced by each save or restore call and read by the listener callbacks below; it stays
     * null until the first such call, so the callbacks depend on one having run.
     */
    private ProgressTracker progressTracker;
    private SaveSetManager saveSetManager;
    private MemoryImageReader memoryImageReader;
    private MemoryImageWriter memoryImageWriter;
    /**
     * Counts saveset commands reported by commandProcessed; save and restoreSaveSets reset it to 0
     * so each run counts from the start.
     */
    private int progressCount;
    /**
     * Path of the most recent backup written by this instance; set only after a write has
     * returned.
     */
    private String lastSavedFile;
    private History history = History.getInstance();
    /**
     * Quiet mode is started on a Module's parent before each operation and stopped in a finally
     * block, so every start is paired with a stop even when the operation throws.
     */
    private QuietMode quietMode = QuietMode.getInstance();

    /**
     * These static helpers are synchronized on the class; the backup directory comes from
     * Configuration.
     */
    public static synchronized String getDefaultDirectory() {
        return Configuration.getInstance().getBackupPath();
    }

    public static synchronized String getUserDefaultDirectory() {
        return IOHandler.getClientHome() + "user" + File.separator;
    }

    /**
     * Joins the first three colon-separated parts of the address and adds ".rct", e.g. "10:2:33"
     * gives "10233.rct"; parts past the third are ignored and fewer than three raise
     * ArrayIndexOutOfBoundsException.
     */
    public static synchronized String getDefaultFilename(String sUnitAddress) {
        String[] kAddressVals = sUnitAddress.split(":");
        StringBuilder kFilename = new StringBuilder();
        kFilename.append(kAddressVals[0]);
        kFilename.append(kAddressVals[1]);
        kFilename.append(kAddressVals[2]);
        kFilename.append(".rct");
        return kFilename.toString();
    }

    /**
     * Concatenates the directory and file name with no separator between them, unlike
     * getUserDefaultDirectory, which appends one itself.
     */
    public static synchronized boolean defaultFileExists(String sUnitAddress) {
        File kFile = new ExtendedFile(getDefaultDirectory() + getDefaultFilename(sUnitAddress));
        return kFile.exists();
    }

    /**
     * Reader and writer are created once and this instance registered with both for its lifetime,
     * so transfers they run report through fileOpened and blockProcessed.
     */
    public BackupManager(RollCallElement kUnit, TemplateDocument kTemplate, MenuTree kMenuTree) {
        unit = kUnit;
        saveSetManager = new SaveSetManager(kTemplate, kMenuTree);
        memoryImageReader = new MemoryImageReader(kUnit);
        memoryImageReader.addListener(this);
        memoryImageWriter = new MemoryImageWriter(kUnit);
        memoryImageWriter.addListener(this);
    }

    /**
     * Same wiring without a template or menu tree; the SaveSetManager receives null for both.
     */
    public BackupManager(RollCallElement kUnit) {
        unit = kUnit;
        saveSetManager = new SaveSetManager(null, null);
        memoryImageReader = new MemoryImageReader(kUnit);
        memoryImageReader.addListener(this);
        memoryImageWriter = new MemoryImageWriter(kUnit);
        memoryImageWriter.addListener(this);
    }

    /**
     * True when the SaveSetManager reports at least one save command.
     */
    public boolean savesetsSupported() {
        return saveSetManager.getTotalSaveCommands() > 0;
    }

    /**
     * Saves to the default directory under the file name derived from the unit's address.
     */
    public void save(ControlMenuClient kCMenuClient, String sClient, ProgressTracker kProgressTracker) throws NetworkException, SavesetException, MemoryFileException, IOException, InterruptedException {
        String sLastSavedFile = BackupManager.getDefaultDirectory() + BackupManager.getDefaultFilename(unit.getAddress());
        save(sLastSavedFile, kCMenuClient, sClient, kProgressTracker);
    }

    public void save(String sFilePath, ControlMenuClient kCMenuClient, String sClient, ProgressTracker kProgressTracker) throws NetworkException, SavesetException, MemoryFileException, IOException, InterruptedException {

        // The lookup may return null; that case is treated below as a unit without memory support,
        // and the serial-number read tolerates it.
        IdInfoEntry kIdInfoEntry = idInfoLookup.lookup(unit.getUnitID());
        SaveSetValues kSaveSetValues = null;
        progressTracker = kProgressTracker;
        // May be null, in which case nothing is recorded in the history.
        BackupOperation kOperation = history.getBackupOperation(unit);
        RollCallElement kParent = unit.getParentUnit();

        // Only Module nodes put their parent into quiet mode; the finally block tests the same
        // condition to stop it.
        if (unit.getNodeType().equals("Module")) {
            quietMode.start(kParent);
        }
        try {
            // Read savesets

            progressTracker.initializeProgress("Saving savesets", ProgressTracker.DETERMINATE);
            // The maximum is the number of save commands, and commandProcessed adds one per
            // command, so the bar is full once every command has reported.
            progressTracker.setProgressMaximum(saveSetManager.getTotalSaveCommands());
            progressCount = 0;

            // The listener is attached only while values are read and removed in finally, so later
            // work by the manager does not move this tracker.
            saveSetManager.addListener(this);
            try {
                kSaveSetValues = saveSetManager.readSaveSetValues(kCMenuClient);
            } finally {
                saveSetManager.removeListener(this);
            }

            BackupFileWriter kWriter = new BackupFileWriter();
            BackupFile kBackupFile = new BackupFile();
            kBackupFile.setFilePath(sFilePath);
            kBackupFile.setUnitID(unit.getUnitID());
            kBackupFile.setCmdSet(unit.getCmdSet());
            kBackupFile.setSaveSetValues(kSaveSetValues);

            // The timestamp is copied only when the unit has one; otherwise the BackupFile keeps
            // its own default.
            String sTimestamp = unit.getTimestamp();
            if (sTimestamp != null) {
                kBackupFile.setTimestamp(sTimestamp);
            }

            kBackupFile.setClientName(sClient);
            kBackupFile.setUserLevel(String.valueOf(kCMenuClient.getUserLevel()));
            // The serial number is optional: a missing IdInfoEntry (NullPointerException) or a
            // failed network read leaves it unset, and the save carries on.
            try {
                kBackupFile.setSerialNumber(kCMenuClient.getValue(kIdInfoEntry.getSerialCmdNum()).stringValue);
            } catch (NullPointerException e) {
            } catch (NetworkException kException) {
            }
            kBackupFile.setSaveSetCount(kSaveSetValues.getValueCount());
            kBackupFile.setSaveSetTotal(saveSetManager.getTotalSaveCommands());

            // Without an IdInfoEntry, or with memory unsupported, the backup holds savesets only
            // and the method ends in this branch.
            if (kIdInfoEntry == null || !kIdInfoEntry.isMemorySupported()) {
                kBackupFile.setContainsMemoryImage(false);

                // A file is written only when at least one saveset value was read; otherwise the
                // disk and lastSavedFile stay untouched, though saveset errors still throw below.
                if (kSaveSetValues.getValueCount() > 0) {
                    kWriter.write(kBackupFile, sFilePath);
                    lastSavedFile = sFilePath;
                    if (kOperation != null) {
                        // These are cleared only after the write, which needs them, so the
                        // BackupFile kept by the history carries the header fields without the
                        // values or memory bytes.
                        kBackupFile.setMemoryData(null);
                        kBackupFile.setSaveSetValues(null);
                        kOperation.setBackupFile(kBackupFile);
                        kOperation.setEndTime();
                    }
                }

                // Saveset errors are raised after the file is written, so a partial backup stays
                // on disk while the caller still sees the failure.
                if (kSaveSetValues.getErrorCount() != 0) {
                    throw new SavesetException(kSaveSetValues.getErrors(), kSaveSetValues.getErrorCount());
                }

                return;
            }

            // Zip memory image

            MemoryFileException kMemoryException = null;

            // Disconnect control client so memory reads aren't blocked by data
            // broadcast
            FileClient kFileClient = new FileClient(unit);
            // A FileClient connection is probed first. Only error code 4 makes the control menu
            // client disconnect; any other network error is ignored. The finally block reconnects
            // the control client at its user level.
            try {
                kFileClient.connect(2, 0);
                kFileClient.disconnect();
            } catch (NetworkException e) {
                if (e.getErrorCode() == 4) {
                    kCMenuClient.disconnect();
                }
            }

            MemoryDirectoryReader kDirectoryReader = new MemoryDirectoryReader(unit);
            Collection<FileInfo> kFileInfoList = null;
            // A failed directory read is kept as a MemoryFileException instead of thrown, so the
            // saveset part of the backup is still written.
            try {
                kFileInfoList = kDirectoryReader.readDirectory(kIdInfoEntry.getMemoryDirectory());
            } catch (NetworkException e) {
                kMemoryException = new MemoryFileException("Failed to read memory file: " + e.getMessage());
            }

            if (kFileInfoList != null) {
                MemoryZipper kMemoryZipper = new MemoryZipper();
                for (FileInfo file : kFileInfoList) {
                    String sFilename = file.getFilename();

                    // A name containing ".tmp" is logged as a dummy file and marks the memory
                    // backup as failed, but the loop still reads the remaining files.
                    if (sFilename.toLowerCase().contains(".tmp")) {
                        logger.warn("Dummy memory file found: " + sFilename + " address: " + unit.getAddress());
                        kMemoryException = new MemoryFileException("Failed to read memory file: tmp found " + sFilename);
                    }

                    // Each file restarts the progress bar; fileOpened and blockProcessed then set
                    // its maximum and position during the read.
                    progressTracker.initializeProgress("Saving memory file - " + sFilename, ProgressTracker.DETERMINATE);
                    try {
                        kMemoryZipper.addEntry(sFilename, memoryImageReader.read(kIdInfoEntry.getMemoryDirectory(), file));
                    } catch (NetworkException e) {
                        kMemoryException = new MemoryFileException("Failed to read memory file: " + e.getMessage());
                        break;
                    }
                }

                // The image is attached only if every file was read without error; the checksum is
                // computed over the zipped bytes, and the flags are set together so that
                // restoreMemory's checks pass.
                if (kMemoryException == null) {
                    kMemoryZipper.close();
                    byte[] baMemoryData = kMemoryZipper.getBytes();
                    if (baMemoryData != null) {
                        kBackupFile.setMemoryChecksum(Utility.calculateChecksum(baMemoryData));
                        kBackupFile.setMemoryData(baMemoryData);
                        kBackupFile.setContainsMemoryImage(true);
                        kBackupFile.setValidChecksum(true);
                    }
                }
            }

            // Written whether or not the memory image succeeded; after a memory failure the file
            // carries the savesets without an attached image.
            kWriter.write(kBackupFile, sFilePath);
            lastSavedFile = sFilePath;
            if (kOperation != null) {
                kBackupFile.setMemoryData(null);
                kBackupFile.setSaveSetValues(null);
                kOperation.setBackupFile(kBackupFile);
                kOperation.setEndTime();
            }

            // Saveset errors are checked before memory errors, so when both occur only the
            // SavesetException reaches the caller.
            if (kSaveSetValues.getErrorCount() != 0) {
                throw new SavesetException(kSaveSetValues.getErrors(), kSaveSetValues.getErrorCount());
            }

            if (kMemoryException != null) {
                throw kMemoryException;
            }

        } finally {
            // Reconnects the control client if it was left disconnected; a failed reconnect is
            // ignored so that it cannot replace the save's own outcome.
            if (!kCMenuClient.isConnected()) {
                try {
                    kCMenuClient.connect(kCMenuClient.getUserLevel());
                } catch (NetworkException kException) {
                }
            }
            if (unit.getNodeType().equals("Module")) {
                quietMode.stop(kParent);
            }

        }
    }

    /**
     * Restores every saveset in the file by passing a null filter.
     */
    public boolean restoreSaveSets(String sFilePath, ControlMenuClient kControlMenuClient, ProgressTracker kProgressTracker) throws NetworkException, SavesetException, IOException, InterruptedException {
        return restoreSaveSets(sFilePath, kControlMenuClient, null, kProgressTracker);
    }

    /**
     * Returns the cancelled flag reported by SaveSetManager.writeSaveSetValues.
     */
    public boolean restoreSaveSets(String sFilePath, ControlMenuClient kControlMenuClient, SaveSetFilter saveSetFilter, ProgressTracker kProgressTracker) throws NetworkException, SavesetException, IOException, InterruptedException {
        boolean bCancelled = false;
        progressTracker = kProgressTracker;
        SavesetRestoreOperation kOperation = history.getSavesetRestoreOperation(unit);

        RollCallElement kParent = unit.getParentUnit();
        if (unit.getNodeType().equals("Module")) {
            quietMode.start(kParent);
        }
        try {
            progressTracker.initializeProgress("Restoring Current Settings", ProgressTracker.DETERMINATE);
            progressCount = 0;

            saveSetManager.addListener(this);

            try {
                // Read savesets
                BackupFileReader kReader = new BackupFileReader();
                BackupFile kBackupFile = kReader.read(sFilePath);

                // The restore count depends on the file's values and the filter, so the progress
                // maximum can only be set after the file has been read.
                int iTotalRestoreCount = saveSetManager.getTotalRestoreCommands(kBackupFile.getSaveSetValues(), saveSetFilter);
                if (kOperation != null) {
                    kOperation.setBackupFile(kBackupFile);
                    // A clone operation also records how many savesets the filter lets through.
                    if (kOperation instanceof SavesetCloneOperation) {
                        SavesetCloneOperation kSSCloneOP = (SavesetCloneOperation) kOperation;
                        kSSCloneOP.setFilteredSavesetCount(iTotalRestoreCount);
                    }
                }

                progressTracker.setProgressMaximum(iTotalRestoreCount);

                bCancelled = saveSetManager.writeSaveSetValues(kBackupFile.getSaveSetValues(), kControlMenuClient, saveSetFilter);
            } finally {
                // Removed in finally, so a failed read or write does not leave this instance
                // registered with the manager.
                saveSetManager.removeListener(this);
            }
        } finally {
            if (unit.getNodeType().equals("Module")) {
                quietMode.stop(kParent);
            }

        }
        return bCancelled;
    }

    /**
     * Validates a BackupFile's memory image, then writes each file in it back to the unit's memory
     * directory.
     */
    public void restoreMemory(BackupFile kBackupFile, ProgressTracker kProgressTracker) throws NetworkException, MemoryFileException, InterruptedException {
        progressTracker = kProgressTracker;
        MemoryRestoreOperation kOperation = history.getMemoryRestoreOperation(unit);
        RollCallElement kParent = unit.getParentUnit();
        if (unit.getNodeType().equals("Module")) {
            quietMode.start(kParent);
        }
        try {
            progressTracker.initializeProgress("Restoring Current Settings + Memories", ProgressTracker.DETERMINATE);
            // The history record receives the file before validation, so a rejected restore is
            // still tied to the file that was tried.
            if (kOperation != null) {
                kOperation.setBackupFile(kBackupFile);
            }
            // Validate memory
            if (!kBackupFile.getContainsMemoryImage()) {
                throw new MemoryFileException("The backup file does not contain a memory image.");
            }

            // The checks run in order (image present, checksum valid, memory supported), and the
            // first one that fails throws MemoryFileException.
            if (!kBackupFile.hasValidChecksum()) {
                throw new MemoryFileException("The backup file memory image has an invalid checksum.");
            }

            // Restore memory
            IdInfoEntry kIdInfoEntry = idInfoLookup.lookup(kBackupFile.getUnitID());
            if (kIdInfoEntry == null || !kIdInfoEntry.isMemorySupported()) {
                throw new MemoryFileException("Memory restore is not supported for this unit.");
            }

            MemoryUnzipper kMemoryUnzipper = new MemoryUnzipper(kBackupFile.getMemoryData());
            TechnologyType eTechnology = kIdInfoEntry.getTechnologyType();
            // For KOS and LOBS, the current directory is listed only to log ".tmp" names, and
            // writeDummy runs before any memory file is written.
            if (eTechnology == TechnologyType.KOS || eTechnology == TechnologyType.LOBS) {
                // KOS & LOBS: report leftover dummy files, then write a dummy
                // file before the memory files are written back.

                MemoryDirectoryReader kMemoryDirectoryReader = new MemoryDirectoryReader(unit);
                Collection<FileInfo> kCurrentFileList = kMemoryDirectoryReader.readDirectory(kIdInfoEntry.getMemoryDirectory());
                if (kCurrentFileList != null) {
                    for (FileInfo kFileInfo : kCurrentFileList) {
                        String sFilename = kFileInfo.getFilename();

                        if (sFilename.toLowerCase().contains(".tmp")) {
                            logger.warn("Dummy memory file found: " + sFilename);
                        }
                    }
                }
                memoryImageWriter.writeDummy(kIdInfoEntry.getMemoryDirectory());
            }

            // Entries are read in pairs, a name and then its data; an entry with null data is
            // skipped, and the loop ends when no name is left.
            String sFilename = kMemoryUnzipper.getNextFilename();
            while (sFilename != null) {
                byte[] baData = kMemoryUnzipper.getNextFile();
                if (baData != null) {
                    try {
                        memoryImageWriter.write(kIdInfoEntry.getMemoryDirectory(), sFilename, baData);
                    } catch (NetworkException kException) {
                        // The unzipper is closed before the network error is rethrown, so a
                        // failure partway through does not leave it open.
                        kMemoryUnzipper.close();
                        throw kException;
                    }
                }

                sFilename = kMemoryUnzipper.getNextFilename();
            }
            kMemoryUnzipper.close();


            if (eTechnology == TechnologyType.FUGUE) {
            }

        } finally {
            if (unit.getNodeType().equals("Module")) {
                quietMode.stop(kParent);
            }

        }
    }

    /**
     * Returns null if nothing has been saved; otherwise it returns the result of
     * IOHandler.readTextFile on the saved path, read as an absolute path, not the path itself.
     */
    public String getLastSavedFile() {
        if (lastSavedFile == null) {
            return null;
        }
        return IOHandler.readTextFile(lastSavedFile, IOHandler.ABSOLUTE_PATH);
    }

    // Interface methods

    @Override
    public void commandProcessed() {
        // The SaveSetManager calls this once per command; because of the pre-increment, the first
        // call reports 1.
        progressTracker.updateProgress(++progressCount);
    }

    @Override
    public void fileConnectionTerminated() {

    }

    /**
     * FileClientListener callback that sets the maximum to the item count of the file just opened.
     */
    @Override
    public void fileOpened(int dItemCount) {
        progressTracker.setProgressMaximum(dItemCount);
    }

    @Override
    public void blockProcessed(int dBlockNumber) {
        // The block number is used as the absolute position, so a file's progress runs up to the
        // item count set by fileOpened.
        progressTracker.updateProgress(dBlockNumber);

    }

}
