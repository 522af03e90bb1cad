/*
 * Contract for a file or directory, local or remote, that the file manager handles alike: tree
 * navigation through parent and children, metadata such as size, attributes and times, and file
 * operations to read, write, create directories, rename and delete. Methods that may block declare
 * InterruptedException, and those that change files also FileTransferException;
 * FileTransferListeners can be attached and removed per entry.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.event.FileTransferListener;
import com.dallerio.controlapplet.exception.FileTransferException;

/**
 * FileEntry interface & implementations are used to describe a local or remote file.
 */
public interface FileEntry {
	public boolean isRoot();
	public String getFilename();
	public String getAbsolutePath();
	
	public long getElapsedTime();
	public String getElapsedTimeAsString();
	public int getAttributes();
	public long getLastModified();
	public long getFileSize();
	
	public boolean exists();
	
	public boolean isFloppyDrive();
	public boolean isDrive();
	public boolean isDirectory();
	public boolean isFile();

	public byte[] readFile() throws FileTransferException, InterruptedException;
	/**
	 * May block, so FileList calls it on a worker thread and treats interruption as the end of the
	 * walk.
	 */
	public FileEntry[] getChildren() throws InterruptedException;
	public int getChildCount();
	/**
	 * The parent is settable, so getParent returns whatever was last set.
	 */
	public void setParent(FileEntry parent);
	public FileEntry getParent();
	public FileEntry createDirectory(String name) throws FileTransferException, InterruptedException;
	public void writeFile(String name, byte[] fileContents, long size) throws FileTransferException, InterruptedException;
	public boolean containsDirectory(String name) throws InterruptedException;
	public boolean containsFile(String name) throws InterruptedException;
	public FileEntry getDirectory(String name) throws InterruptedException;
	public FileEntry getFile(String name) throws InterruptedException;
	public void addFileTransferListener(FileTransferListener listener);
	public void removeFileTransferListener(FileTransferListener listener);
	public void delete() throws FileTransferException, InterruptedException;
	public void rename(String name) throws FileTransferException, InterruptedException;
}
