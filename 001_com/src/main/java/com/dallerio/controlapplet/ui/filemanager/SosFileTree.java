package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.common.Cancellable;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.event.FileTransferListener;
import com.dallerio.controlapplet.exception.DecompressException;
import com.dallerio.controlapplet.exception.FileTransferException;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.NetworkOperation;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.common.FileViewer;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.time.DosTime;
import com.dallerio.library.ui.dragdrop.EmptyContent;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SosFileTree extends FileTree {
    private RollCallElement unit;

    /**
     * unit supplies the unit ID written into wrappers, decides the special config-file handling
     * and is the target of every FileClient.
     */
    public SosFileTree(RollCallElement element) {
        super();
        unit = element;
    }

    public SosFileTree(FileSystemModel newModel, RollCallElement element) {
        super(newModel);
        unit = element;
    }

    // Tailor the tree popup menu
    protected void initialize() {
        super.initialize();
        // Replaces the popup set up by the base class with the View, Copy and Paste menu.
        popupListener.setPopup(new SosPopupMenu());
    }

    // Determine whether the GUI is capable of importing the specified transferable object at the specified location
    public boolean canImport(Transferable transferable, Point location) {
        FileEntry[] draggedEntries;

        // Check that a transferable object exists
        if (transferable == null) {
            return(false);
        }

        // Check that the transferable object is an array of FileTree entries
        if (!transferable.isDataFlavorSupported(FILE_ENTRY_ARRAY_FLAVOR)) {
            return(false);
        }
        try {
            draggedEntries = (FileEntry[])transferable.getTransferData(FILE_ENTRY_ARRAY_FLAVOR);
        } catch(UnsupportedFlavorException ex) {
            return(false);
        } catch(IOException ex) {
            return(false);
        }

        // Check that all files are transferable
        for(FileEntry draggedEntry:draggedEntries) {
            if (!draggedEntry.isFile()) {
                return(false);
            }
        }

        // Check that a tree path beneath the specified location exists
        if (getClosestPathForLocation(location.x, location.y) == null) {
            return(false);
        }

        return(true);
    }

    // Copy the supplied transferable object into the directory beneath the specified location
    public boolean importData(Transferable transferable, Point location) {
        FileEntry[] draggedEntries;
        FileEntry   targetDirectory;

        // Check whether the supplied arguments are acceptable
        if (!canImport(transferable, location)) {
            return(false);
        }

        // Determine the dragged entries and target directory
        try {
            draggedEntries = (FileEntry[])transferable.getTransferData(FILE_ENTRY_ARRAY_FLAVOR);
        } catch(UnsupportedFlavorException ex) {
            return(false);
        } catch(IOException ex) {
            return(false);
        }
        // canImport has already ensured this path is not null.
        targetDirectory = (FileEntry)getClosestPathForLocation(location.x, location.y).getLastPathComponent();

        // Copy the entries
        copy(draggedEntries, targetDirectory, CopyMode.ASK_PERMISSION);
        // Returns true whenever the copy was attempted, even if the user declined or the copy
        // failed.
        return(true);
    }

    // Copy the supplied file entries to the supplied target directory (includes confirmation)
    public boolean copy(FileEntry[] draggedEntries, FileEntry targetDirectory, CopyMode copyMode) {
        // Starts at 0, the accepting response, so modes other than ASK_PERMISSION copy without a
        // prompt.
        int     response = JOptionPane.OK_OPTION;
        boolean result;

        // Units 126 and 127 get special handling when a single entry is copied. Dropping onto
        // CONFIG.TXT or SETUP.CFG, or dragging a file with one of those names, writes the entry
        // under that fixed name. CONFIG.TXT is checked first, so it wins when both names are
        // involved.
        if ((unit.getUnitID().equals("126") || unit.getUnitID().equals("127")) && (draggedEntries.length == 1)) {
            if ((targetDirectory.isFile() && targetDirectory.getFilename().equalsIgnoreCase("CONFIG.TXT")) || (draggedEntries[0].getFilename().equalsIgnoreCase("CONFIG.TXT"))) {
                if (copyMode == CopyMode.ASK_PERMISSION) {
                    // ask user if they really want to copy to CONFIG.TXT
                    response = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL).showConfirmation("Copy to CONFIG.TXT?", JOptionPane.OK_CANCEL_OPTION);
                }
                if (response == JOptionPane.OK_OPTION) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // A target that is a file is replaced by its parent directory.
                    result = new ConfigFileCopier().copy(draggedEntries[0], targetDirectory.isFile() ? targetDirectory.getParent() : targetDirectory, "CONFIG.TXT");
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                } else {
                    result = false;
                }
                return(result);
            } else if ((targetDirectory.isFile() && targetDirectory.getFilename().equalsIgnoreCase("SETUP.CFG")) || (draggedEntries[0].getFilename().equalsIgnoreCase("SETUP.CFG"))) {
                if (copyMode == CopyMode.ASK_PERMISSION) {
                    // ask user if they really want to copy to SETUP.CFG
                    response = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL).showConfirmation("Copy to SETUP.CFG?", JOptionPane.OK_CANCEL_OPTION);
                }
                if (response == JOptionPane.OK_OPTION) {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    result = new ConfigFileCopier().copy(draggedEntries[0], targetDirectory.isFile() ? targetDirectory.getParent() : targetDirectory, "SETUP.CFG");
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                } else {
                    result = false;
                }
                return(result);
            }
        }
        if (copyMode == CopyMode.ASK_PERMISSION) {
            // ask user if they really want to copy to the unit
            response = new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL).showConfirmation("Copy to unit?", JOptionPane.OK_CANCEL_OPTION);
        }
        if (response == JOptionPane.OK_OPTION) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // No target directory is passed. FileCopier writes every entry under the remote name
            // HARDWARE.
            result = new FileCopier().copy(draggedEntries);
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else {
            result = false;
        }
        return(result);
    }

    // Create a wrapper containing the supplied file
    protected byte[] createHDWWrapper(FileEntry fileEntry) throws FileTransferException, InterruptedException {
        byte[]   fileName;
        byte[]   content;
        byte[]   wrapper;
        int      offset;
        int      unitID   = 0;
        int      fixedID  = 0;
        long     dateTime = 0;
        long     dosTime  = 0;

        // Create a buffer containing the file name and content
        byte[] nameBytes = fileEntry.getFilename().getBytes();
        fileName = new byte[nameBytes.length+1];
        System.arraycopy(nameBytes, 0, fileName, 0, nameBytes.length);
        fileName[nameBytes.length] = 0;
        content = fileEntry.readFile();
        try {
            // A non-numeric unit ID becomes a FileTransferException, so the copy loop counts that
            // file as failed and asks whether to continue.
            unitID = Integer.parseInt(unit.getUnitID());
        } catch(NumberFormatException exception) {
            throw new FileTransferException("Failed to write file "+fileEntry.getFilename()+"  "+exception.getMessage());
        }
        dateTime = fileEntry.getElapsedTime();
        dosTime  = DosTime.convertMillisToDos(dateTime);

        // Create a wrapper
        wrapper = new byte[2+2+4+4+4+2+fileName.length+content.length];
        // Only the low 16 bits of the unit ID are kept. Unit 300 (0x012C) is written as 0x2C,
        // 0x01.
        wrapper[offset=0] = (byte)(unitID & 0x00FF);
        wrapper[++offset] = (byte)(unitID >>> 8 & 0x00FF);
        wrapper[++offset] = (byte)(fixedID & 0x00FF);
        wrapper[++offset] = (byte)(fixedID >>> 8 & 0x00FF);
        // getElapsedTime is a long, but only its low 32 bits reach the wrapper.
        wrapper[++offset] = (byte)(dateTime & 0x00FF);
        wrapper[++offset] = (byte)(dateTime >>> 8 & 0x00FF);
        wrapper[++offset] = (byte)(dateTime >>> 16 & 0x00FF);
        wrapper[++offset] = (byte)(dateTime >>> 24 & 0x00FF);
        wrapper[++offset] = (byte)(dosTime & 0x00FF);
        wrapper[++offset] = (byte)(dosTime >>> 8 & 0x00FF);
        wrapper[++offset] = (byte)(dosTime >>> 16 & 0x00FF);
        wrapper[++offset] = (byte)(dosTime >>> 24 & 0x00FF);
        wrapper[++offset] = (byte)(content.length & 0x000000FF);
        wrapper[++offset] = (byte)(content.length >>> 8 & 0x000000FF);
        wrapper[++offset] = (byte)(content.length >>> 16 & 0x000000FF);
        wrapper[++offset] = (byte)(content.length >>> 24 & 0x000000FF);
        wrapper[++offset] = (byte)(fileName.length & 0x000000FF);
        wrapper[++offset] = (byte)(fileName.length >>> 8 & 0x000000FF);
        System.arraycopy(fileName, 0, wrapper, ++offset, fileName.length);
        offset+=fileName.length;
        System.arraycopy(content, 0, wrapper, offset, content.length);

        return(wrapper);
    }

    // Allow a file copy operation to be cancelled and progress monitored
    private class FileCopier implements FileTransferListener, FileClientListener, Cancellable {
        /**
         * Sentinel meaning the error dialog has not answered yet.
         */
        private final int NO_RESPONSE = -1000;
        private volatile boolean cancelled = false;
        private int totalFilesCopied;
        private int filesFailed;
        private ProgressDialog progressDialog;
        private volatile int response;
        private NetworkOperation networkOperation;
        private boolean singleFileCopy;
        private String  singleFileName;
        private Thread  copyThread;

        // Copy the supplied file entries to the unit
        private boolean copy(final FileEntry[] draggedEntries) {
            if (draggedEntries == null) {
                return(false);
            }
            // This flag only selects the form of the final message.
            if ((draggedEntries.length == 1) && (draggedEntries[0].isFile())) {
                singleFileCopy = true;
                singleFileName = draggedEntries[0].getFilename();
            } else {
                singleFileCopy = false;
            }

            // Allow the copy operation to be cancelled and progress monitored
            networkOperation = new NetworkOperation(this);
            networkOperationsManager.addOperation(networkOperation);
            progressDialog = new ProgressDialog(owner);
            progressDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent ev) {
                    cancel();
                }
            });

            // Copy the supplied files to the unit, prompting on errors
            copyThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        copyFiles(draggedEntries);
                    } catch(InterruptedException exception) {
                        // Copy thread interrupted
                    }
                    // Runs even after an interrupt, so the operation is always unregistered and
                    // the progress dialog closed. The whole tree is then refreshed from its root.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tidyUp();
                            TreeModel model = getModel();
                            if ((model != null) && (model instanceof FileSystemModel)) {
                                ((FileSystemModel)model).refresh((FileEntry)model.getRoot());
                            }
                        }
                    });
                }
            }, "tCopyFiles");
            copyThread.start();

            progressDialog.changeModality(Dialog.ModalityType.DOCUMENT_MODAL);
            // Both counters are updated on the copy thread, and this value is read as soon as
            // changeModality returns. It is true only if at least one file was written and none
            // failed.
            return((filesFailed==0) && (totalFilesCopied!=0));
        }

        // Stop the copy operation and remove the progress dialog
        public void cancel() {
            // The flag is checked between files and before each write. The interrupt breaks a
            // pending wait on the error dialog.
            cancelled = true;
            copyThread.interrupt();
        }

        // Remove the progress dialog
        private void tidyUp() {
            networkOperationsManager.removeOperation(networkOperation);
            progressDialog.close();

            // Don't display anything if no files were copied
            if ((totalFilesCopied==0) && (filesFailed==0)) {
                return;
            }

            // Display a dialog indicating what was copied (plain message if single file)
            if ((singleFileCopy) && (totalFilesCopied==1)) {
                new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL).showMessage(singleFileName+" copied", JOptionPane.PLAIN_MESSAGE);
            } else {
                int     messageType = JOptionPane.PLAIN_MESSAGE;
                StringBuilder message     = new StringBuilder();
                if (totalFilesCopied > 0) {
                    message.append(totalFilesCopied);
                    message.append(" files copied\n");
                }
                if (filesFailed > 0) {
                    message.append(filesFailed);
                    message.append(" files failed to copy\n");
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
                
                new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL).showMessage(message.toString(), messageType);
            }
        }

        // Copy the supplied file entries to the unit
        private void copyFiles(FileEntry[] draggedEntries) throws java.lang.InterruptedException {
            int totalFiles   = draggedEntries.length;
            int filesCopied  = 0;

            // Display a tree progress meter
            progressDialog.setCurrentDirectory("Hardware");
            progressDialog.setFileCount(totalFiles);
            progressDialog.setFilesCopied(filesCopied);

            // Process each file
            for(FileEntry fileEntry:draggedEntries) {
                // Return if the copy operation was cancelled
                if (cancelled) {
                    return;
                }

                // Display the source file
                progressDialog.setCurrentFile(fileEntry.getFilename());

                try {
                    // Read the file content
                    byte[] content;
                    // Removed in the finally block for every file, so the listener never stays
                    // registered after a failure.
                    fileEntry.addFileTransferListener(this);
                    // Files already ending in .hdw (any case) are sent unchanged and every other
                    // file is wrapped first. Either way the content is written under the single
                    // remote name HARDWARE.
                    if (fileEntry.getFilename().toLowerCase().endsWith(".hdw")) {
                        content = fileEntry.readFile();
                    } else {
                        content = createHDWWrapper(fileEntry);
                    }

                    // Write the file to the device unless the copy operation was cancelled
                    if (!cancelled) {
                        FileClient fileClient = new FileClient(unit);
                        fileClient.addListener(this);
                        try {
                            fileClient.connect(2);
                            startWrite(content.length);
                            // The file time goes to the unit in whole seconds.
                            fileClient.writeFile("HARDWARE", content, (int)(fileEntry.getElapsedTime() / 1000));
                            // A write that completes after cancel() is not counted as copied.
                            if (!cancelled) {
                                totalFilesCopied++;
                            }
                        } catch(NetworkException exception) {
                            throw new FileTransferException("Failed to write file "+fileEntry.getFilename()+"  "+exception.getMessage());
                        } finally {
                            fileClient.disconnect();
                            fileClient.removeListener(this);
                        }
                    }
                } catch(FileTransferException exception) {
                    // Display a message and allow the user to fix the problem
                    response = NO_RESPONSE;
                    filesFailed++;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            OptionDialog optionDialog = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
                            response = optionDialog.showConfirmation(exception.getMessage()+"\n\nDo you wish to continue?", JOptionPane.YES_NO_OPTION);
                        }
                    });
                    // Polls every millisecond. If cancel() interrupts this thread, Thread.sleep
                    // throws InterruptedException, which ends copyFiles and skips the remaining
                    // files.
                    while (response == NO_RESPONSE) {
                        Thread.sleep(1);
                    }
                    // Responses 1 and -1 stop the whole copy. Any other response moves on to the
                    // next file, and the failed file stays counted in filesFailed.
                    if ((response == JOptionPane.NO_OPTION) || (response == JOptionPane.CLOSED_OPTION)) {
                        cancelled = true;
                        return;
                    }
                } finally {
                    fileEntry.removeFileTransferListener(this);
                }

                // Update the number of files processed
                filesCopied++;
                progressDialog.setFilesCopied(filesCopied);
            }
        }

        /**
         * Reading and writing both drive the same size and byte display, so the progress restarts
         * for the write.
         */
        public void startRead(int totalBytes) {
            // Display the size of the file being copied
            progressDialog.setFileSize(totalBytes);
        }

        public void bytesProcessed(int bytesCopied) {
            // Display the number of bytes copied
            progressDialog.setFileBytesCopied(bytesCopied);
        }

        public void startWrite(int totalBytes) {
            // Display the size of the file being copied
            progressDialog.setFileSize(totalBytes);
        }

        public void fileOpened(int fileNo) {

        }

        public void blockProcessed(int bytesProcessed) {
            // Display the number of bytes copied
            progressDialog.setFileBytesCopied(bytesProcessed);
        }

        public void fileConnectionTerminated() {

        }
    }

    // Allow a config file copy operation to be cancelled and progress monitored
    protected class ConfigFileCopier implements FileTransferListener, FileClientListener, Cancellable {
        private final int NO_RESPONSE = -1000;
        private ProgressDialog  progressDialog;
        private volatile int    response;
        private NetworkOperation networkOperation;
        private volatile boolean   cancelled    = false;
        private boolean         	copyFailed   = false;
        private Thread          pasteThread;

        // Copy the supplied file entry to the supplied target directory under the supplied name
        boolean copy(final FileEntry fileEntry, final FileEntry targetDirectory, final String destinationFilename) {
            if ((fileEntry == null) || (targetDirectory == null)) {
                return(false);
            }
            if (!fileEntry.isFile()) {
                return(false);
            }

            // Allow the paste operation to be cancelled and progress monitored
            networkOperation = new NetworkOperation(this);
            networkOperationsManager.addOperation(networkOperation);
            progressDialog = new ProgressDialog(owner);
            progressDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent ev) {
                    cancel();
                }
            });
            progressDialog.setCurrentDirectory(targetDirectory.getAbsolutePath());
            // Shows both names, because the destination name can differ from the source name.
            progressDialog.setCurrentFile(fileEntry.getFilename()+" -> "+destinationFilename);

            // Copy the file to the unit on a separate thread
            pasteThread = new Thread(new Runnable() {
                public void run() {
                    copyFile(fileEntry, targetDirectory, destinationFilename);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tidyUp(fileEntry, destinationFilename);
                        }
                    });
                }
            }, "tSingleFileCopy");
            pasteThread.start();

            progressDialog.changeModality(Dialog.ModalityType.DOCUMENT_MODAL);
            return(!copyFailed && !cancelled);
        }

        // Stop the paste operation and remove the progress dialog
        public void cancel() {
            cancelled = true;
            pasteThread.interrupt();
        }

        // Remove the progress dialog
        private void tidyUp(FileEntry fileEntry, String destinationFilename) {
            networkOperationsManager.removeOperation(networkOperation);
            progressDialog.close();

            // Don't report a copy that failed or was cancelled
            if (copyFailed || cancelled) {
                return;
            }

            // Report back the source-destination info to the user
            String message;
			// Names are compared ignoring case, matching how CONFIG.TXT and SETUP.CFG are
			// detected.
			if (fileEntry.getFilename().equalsIgnoreCase(destinationFilename)) {
	            message = destinationFilename+" copied";
			} else {
	            message = "copied "+fileEntry.getFilename()+" to "+destinationFilename;
			}
            new OptionDialog(owner, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL).showMessage(message, JOptionPane.PLAIN_MESSAGE);
        }

        // Copy the supplied file entry to the supplied target directory
        private void copyFile(FileEntry fileEntry, FileEntry targetDirectory, String destinationFilename) {
            try {
                byte[] content;
                targetDirectory.getChildren();
                fileEntry.addFileTransferListener(this);
                content = fileEntry.readFile();
                if (!cancelled) {
                    FileClient fileClient = new FileClient(unit);
                    fileClient.addListener(this);
                    try {
                        fileClient.connect(2);
                        startWrite(content.length);
                        fileClient.writeFile(destinationFilename, content, (int)(fileEntry.getElapsedTime() / 1000));
                    } catch(NetworkException exception) {
                        throw new FileTransferException("Failed to write file "+fileEntry.getFilename()+"  "+exception.getMessage());
                    } finally {
                        fileClient.disconnect();
                        fileClient.removeListener(this);
                    }
                }
            } catch(FileTransferException exception) {
                // Display a message and allow the user to fix the problem
                copyFailed = true;
                response = NO_RESPONSE;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        OptionDialog.ResponseButton[]	     options      = new OptionDialog.ResponseButton[1];
                        options[0] = new OptionDialog.ResponseButton("OK");
                        OptionDialog                optionDialog = new OptionDialog(progressDialog, "File Copy", Dialog.ModalityType.DOCUMENT_MODAL);
                        response = optionDialog.showOptions("Failed to copy the config file.\n"+exception.getMessage(), options, options[0]);
                    }
                });
                // Waits until the event thread stores the response from the single OK button.
                while (response == NO_RESPONSE) {
                    Utility.sleep(1);
                }
            } catch(InterruptedException exception) {
                // Paste thread interrupted
            } finally {
                fileEntry.removeFileTransferListener(this);
                targetDirectory.removeFileTransferListener(this);
            }

            // Refresh the tree if the target directory is expanded
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The tree is refreshed only when the target directory is expanded, and then
                    // from the root.
                    if (isExpanded(getPathForNode(targetDirectory))) {
                        TreeModel model = getModel();
                        if ((model != null) && (model instanceof FileSystemModel)) {
                            ((FileSystemModel)model).refresh((FileEntry)model.getRoot());
                        }
                    }
                }
            });
        }

        public void startRead(int totalBytes) {
            // Display the size of the file being copied
            progressDialog.setFileSize(totalBytes);
        }

        public void bytesProcessed(int bytesCopied) {
            // Display the number of bytes copied so far
            progressDialog.setFileBytesCopied(bytesCopied);
        }

        public void startWrite(int totalBytes) {
            // Display the size of the file being copied
            progressDialog.setFileSize(totalBytes);
        }

        public void fileOpened(int fileNo) {

        }

        public void blockProcessed(int bytesProcessed) {
            // Display the number of bytes copied so far
            progressDialog.setFileBytesCopied(bytesProcessed);
        }

        public void fileConnectionTerminated() {

        }
    }

    // Display a popup menu of SOS files operations
    protected class SosPopupMenu extends JPopupMenu {
        protected JMenuItem view;
        protected JMenuItem copy;
        protected JMenuItem paste;
        protected Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        protected SosPopupMenu() {
            // Add a menu item to view a file
            view = new JMenuItem("View");
            view.addActionListener(new ViewAction());
            add(view);

            // Add a menu item to copy selected files to the clipboard
            copy = new JMenuItem("Copy");
            copy.addActionListener(new CopyAction());
            add(copy);

            // Add a menu item to paste files onto a directory
            paste = new JMenuItem("Paste");
            paste.addActionListener(new PasteAction());
            add(paste);
        }

        // Display the popup menu at the supplied location
        public void show(Component invoker, int x, int y) {
            if (setMenus()) {
                super.show(invoker, x, y);
            }
        }

        // Update the menus that will be added to the popup menu
        protected boolean setMenus() {
            TreePath[] selectedPaths = getSelectionPaths();

            // Don't show the popup menu if no entries are selected
            if (selectedPaths == null) {
                return(false);
            }

            // Enable the view, copy and paste menu items as appropriate if a single item is selected
            if (selectedPaths.length != 1) {
                view.setVisible(false);
                copy.setVisible(true);
                paste.setVisible(false);
                for(TreePath path:selectedPaths) {
                    if (!((FileEntry)path.getLastPathComponent()).isFile()) {
                        copy.setVisible(false);
                        break;
                    }
                }
            } else {
                FileEntry selectedEntry      = (FileEntry)selectedPaths[0].getLastPathComponent();
                FileEntry[] clipboardEntries = null;

                // Enable the view and copy menu items as appropriate
                view.setVisible(selectedEntry.isFile());
                copy.setVisible(selectedEntry.isFile());

                // Enable the paste menu item if an array of file entries is on the clipboard
                clipboardEntries = getClipboardEntries();
                if (clipboardEntries != null) {
                    paste.setVisible(true);
                    for(FileEntry entry:clipboardEntries) {
                        if (!entry.isFile()) {
                            paste.setVisible(false);
                            break;
                        }
                    }
                } else {
                    paste.setVisible(false);
                }
            }

            // View is only ever visible together with Copy, so the menu appears only when Copy or
            // Paste applies.
            return(copy.isVisible() || paste.isVisible());
        }

        // Remove an array of file entries from the clipboard and inject them into the selected file entry directory
        protected class PasteAction implements ActionListener {
            public void actionPerformed(ActionEvent actionEvent) {
                FileEntry   selectedEntry;
                FileEntry[] clipboardEntries;
                TreePath[]  selectedPaths = getSelectionPaths();

                // Return now if a single entry is not selected
                if (selectedPaths.length != 1) {
                    return;
                }

                // Return now if no array of file entries is on the clipboard
                clipboardEntries = getClipboardEntries();
                if (clipboardEntries == null) {
                    return;
                }

                // Return now if the array of file entries contains directories
                for(FileEntry entry:clipboardEntries) {
                    if (!entry.isFile()) {
                        return;
                    }
                }

                // Copy the clipboard entries to the selected directory
                selectedEntry = (FileEntry)selectedPaths[0].getLastPathComponent();
                copy(clipboardEntries, selectedEntry, CopyMode.ASK_PERMISSION);

                // Clear the clipboard contents
                clipboard.setContents(new EmptyContent(), null);
            }
        }

        // Place a transferable object on the clipboard that represents an array of file entries
        protected class CopyAction implements ActionListener {
            public void actionPerformed(ActionEvent actionEvent) {
                // Copy the selected file entries to the clipboard
                FileEntry[] selectedEntries;
                TreePath[]  selectedPaths = getSelectionPaths();
				selectedEntries = new FileEntry[selectedPaths.length];
                for(int index=0; index<selectedPaths.length; index++) {
                    selectedEntries[index] = (FileEntry)selectedPaths[index].getLastPathComponent();
                }					
                clipboard.setContents(new TransferableSelection(selectedEntries), null);
            }
        }

        // View the selected file
        protected class ViewAction implements ActionListener {
            public void actionPerformed(ActionEvent actionEvent) {
                // Determine the selected entry
                FileEntry selectedEntry = (FileEntry)getSelectionPath().getLastPathComponent();

                // Copy the file locally so that it can be viewed
                File selectedFile = new TempFileCopier().copyToTemp(selectedEntry);
                if (selectedFile != null) {
                    // Matched case-insensitively. The zip is decompressed into a new .tpl temp
                    // file, and that file is viewed instead of the zip.
                    if (selectedEntry.getFilename().toLowerCase().equals("template.zip")) {
                        // Read the zip template file
                        byte[]    zippedTemplate;
                        try {
                            FileInputStream fis = new ExtendedFileInputStream(selectedFile);
                            // The buffer is sized from the file length and filled by a single read
                            // call.
                            zippedTemplate = new byte[(int)selectedFile.length()];
                            fis.read(zippedTemplate);
                            fis.close();
                        } catch(java.io.FileNotFoundException ex) {
                            JOptionPane.showMessageDialog(owner, "Failed to read .zip temp file "+selectedFile.getName()+"  "+ex.getMessage(), "View Template", JOptionPane.ERROR_MESSAGE);
                            return;
                        } catch(java.io.IOException ex) {
                            JOptionPane.showMessageDialog(owner, "Failed to read .zip temp file "+selectedFile.getName()+"  "+ex.getMessage(), "View Template", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // Create a local tpl file
                        try {
                            selectedFile = File.createTempFile("Template", ".tpl");
                        } catch(java.io.IOException ex) {
                            JOptionPane.showMessageDialog(owner, "Failed to create .tpl temp file   "+ex.getMessage(), "View Template", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // Decompress the template file
                        try {
                            byte[]              unzippedTemplate = Utility.decompress(zippedTemplate).getBytes();
                            FileOutputStream fos              = new ExtendedFileOutputStream(selectedFile);
                            fos.write(unzippedTemplate, 0, unzippedTemplate.length);
                            fos.close();
                        } catch(DecompressException ex) {
                            JOptionPane.showMessageDialog(owner, "Failed to extract .tpl from zip file   "+ex.getMessage(), "View Template", JOptionPane.ERROR_MESSAGE);
                            return;
                        } catch(java.io.IOException ex) {
                            JOptionPane.showMessageDialog(owner, "Failed to write .tpl temp file   "+ex.getMessage(), "View Template", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }

                    // Display the file in a viewer
                    new FileViewer(owner, selectedFile.getAbsolutePath());
                }
            }
        }
    }
}
