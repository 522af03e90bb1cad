/*
 * Represents one local file, directory or drive as a FileEntry by wrapping a java.io.File. Its
 * kind is decided once in the constructor through FileSystemView, and all type checks read that
 * fixed value; size, times and existence are read from disk on each call. getChildren rebuilds and
 * caches the child list with directories first, and the name lookups search that cache. Reads,
 * writes and copies move whole files, telling registered FileTransferListeners the total size
 * first and then the bytes processed in one step.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.event.FileTransferListener;
import com.dallerio.controlapplet.exception.FileTransferException;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

public class LocalFileEntry implements FileEntry, Serializable {
	private static FileSystemView fileSystemView = FileSystemView.getFileSystemView();
	/**
	 * UNKNOWN covers a path that is none of the other kinds, for example one that does not exist.
	 */
	private enum Type {UNKNOWN, FILE, DIRECTORY, DRIVE, FLOPPYDRIVE};
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
	private File file;
	private FileEntry parent;
	private FileEntry[] children;
	private final Vector<FileTransferListener> listeners = new Vector<FileTransferListener>();
	/**
	 * Set only in the constructor, so a file created or deleted afterwards keeps the
	 * classification it had then.
	 */
	private Type type = Type.UNKNOWN;
	
	public LocalFileEntry(File file) {
		this.file = file;
		// Floppy is tested before drive, and both before directory, because a drive root also
		// passes the directory check.
		if (fileSystemView.isFloppyDrive(file)) {
			type = Type.FLOPPYDRIVE;
		} else if (fileSystemView.isDrive(file)) {
			type = Type.DRIVE;
		} else if (file.isDirectory()) {
			type = Type.DIRECTORY;
		} else if (file.isFile()) {
			type = Type.FILE;
		} else {
			type = Type.UNKNOWN;
		}
	
	}
	
	public boolean isRoot() {
		return false;
	}

	public String getFilename() {
		// A drive's name is the first two characters of its path, e.g. "C:\" gives "C:"; an
		// UNKNOWN entry has an empty name.
		if ((type == Type.DRIVE) || (type == Type.FLOPPYDRIVE))
			return file.toString().substring(0, 2);
		if ((type == Type.DIRECTORY) || (type == Type.FILE))
			return file.getName();
		return "";
	}
	
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}
	
	/**
	 * Returns the last-modified time in milliseconds, the same value as getLastModified; the
	 * string form formats it in the default time zone.
	 */
	public long getElapsedTime() {
		return file.lastModified();
	}
	
	public String getElapsedTimeAsString() {
		return dateFormat.format(new Date(file.lastModified()));
	}
	
	public long getLastModified() {
		return file.lastModified();
	}
	
	public long getFileSize() {
		return file.length();
	}
	
	/**
	 * Local entries report no attributes.
	 */
	public int getAttributes() {
		return 0;
	}
	
	public boolean exists() {
		return file.exists();
	}

	public boolean isFloppyDrive() {
		return type == Type.FLOPPYDRIVE;
	}
	
	public boolean isDrive() {
		return type == Type.DRIVE;
	}

	public boolean isDirectory() {
		return type == Type.DIRECTORY;
	}

	public boolean isFile() {
		return type == Type.FILE;
	}

	/**
	 * Reads the whole file with one read call into an array sized by the file length. Listeners
	 * get startRead and then bytesProcessed, both with that size. The stream is closed on both the
	 * success and the failure path, and open or read errors become FileTransferException.
	 */
	public byte[] readFile() throws FileTransferException {
		FileInputStream f = null;
		try {
			f = new ExtendedFileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new FileTransferException("Failed to read file " + getFilename() + "  " + e.getMessage());
		}
		byte[] b = new byte[(int)file.length()];
		fireStartFileRead(b.length);
		try {
			f.read(b);
			fireBytesRead(b.length);
		} catch (IOException e) {
			try {
				f.close();
			} catch (IOException e1) {
			}
			throw new FileTransferException("Failed to read file " + getFilename() + "  " + e.getMessage());
		}
		try {
			f.close();
		} catch (IOException e1) {
		}
		return b;
	}

	/**
	 * Each call lists the directory again, builds fresh child entries whose parent is this entry,
	 * and replaces the cache. When listFiles returns null, as for a plain file, an empty array is
	 * returned and the cache keeps its earlier value.
	 */
	public FileEntry[] getChildren() {
		File[] files = file.listFiles();
		if (files == null)
			return new FileEntry[0];
		children = new FileEntry[files.length];
		for (int i = 0; i < files.length; i++) {
			children[i] = new LocalFileEntry(files[i]);
			children[i].setParent(this);
		}
		children = sort(children);
		return children;
	}
	
	/**
	 * Counts the cached children, so getChildren or one of the lookups must have run first.
	 */
	public int getChildCount() {
		return children.length;
	}
	
	public void setParent(FileEntry parent) {
		this.parent = parent;
	}
	
	public FileEntry getParent() {
		return parent;
	}

	/**
	 * Refused only when this entry is an existing file; the returned entry is classified from disk
	 * after mkdir.
	 */
	public FileEntry createDirectory(String filename) throws FileTransferException {
		if (file.isFile())
			throw new FileTransferException("Trying to create a directory in a file entry.");
		String path = getAbsolutePath() + File.separator + filename;
		File file = new ExtendedFile(path);
		file.mkdir();
		return new LocalFileEntry(file);
	}
	
	/**
	 * A null buffer is ignored without error. Otherwise the buffer is written in one call,
	 * listeners get startWrite and then bytesProcessed with its length, and the new file takes the
	 * given modified time so a copy keeps its source's timestamp.
	 */
	public void writeFile(String filename, byte[] buffer, long lastModified) throws FileTransferException {
		if (buffer == null)
			return;
		if (file.isFile())
			throw new FileTransferException("Destination is not a directory.");
		String path = getAbsolutePath() + File.separator + filename;
		fireStartFileWrite(buffer.length);
		File file = new ExtendedFile(path);
		FileOutputStream f0 = null;
		try {
			f0 = new ExtendedFileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new FileTransferException("Failed to write file " + filename + "  " + e.getMessage());
		}
		try {
			f0.write(buffer);
			fireBytesWritten(buffer.length);
		} catch (IOException e) {
			try {
				f0.close();
			} catch (IOException e1) {
			}
			throw new FileTransferException("Failed to write file " + filename + "  " + e.getMessage());
		}
		try {
			f0.close();
		} catch (IOException e1) {
		}
		file.setLastModified(lastModified);
	}
	
	public File getFile() {
		return file;
	}
	
	/**
	 * Copies a file into this directory under the source's own name using FileChannel.transferTo.
	 * It first checks that this entry is not a file and that the source exists and is a file, and
	 * afterwards gives the destination the source's modified time.
	 */
	public void copyFile(LocalFileEntry sourceEntry) throws FileTransferException {
		if (file.isFile())
			throw new FileTransferException("Destination is not a directory.");
		if (!sourceEntry.getFile().exists())
			throw new FileTransferException("Source file does not exist.");
		if (!sourceEntry.getFile().isFile())
			throw new FileTransferException("Source is not a file.");
		fireStartFileWrite((int)sourceEntry.getFile().length());
		String path = getAbsolutePath() + File.separator + sourceEntry.getFilename();
		File destinationFile = new ExtendedFile(path);
		FileChannel in = null;
		FileChannel out = null;
		try {
			destinationFile.createNewFile();
			in = new ExtendedFileInputStream(sourceEntry.getFile()).getChannel();
			out = new ExtendedFileOutputStream(destinationFile).getChannel();
			// Both channels are closed here on success and in the catch block on failure, each
			// close guarded so that one failing close does not skip the other.
			in.transferTo(0, in.size(), out);
			in.close();
			out.close();
		} catch (IOException e) {
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e1) {
			}
			throw new FileTransferException("Failed to copy file " + sourceEntry.getAbsolutePath() + "  " + e.getMessage());
		}
		fireBytesWritten((int)sourceEntry.getFile().length());
		destinationFile.setLastModified(sourceEntry.getElapsedTime());
	}

	/**
	 * Two passes keep the listed order within each group, e.g. [a.txt, lib, b.txt, src] becomes
	 * [lib, src, a.txt, b.txt]; drives and unknown entries go with the files.
	 */
	private FileEntry[] sort(FileEntry[] entries) {
		FileEntry[] newEntries = new FileEntry[entries.length];
		int index = 0;
		for (FileEntry entry : entries) {
			if (entry.isDirectory()) {
				newEntries[index] = entry;
				index++;
			}
		}
		for (FileEntry entry : entries) {
			if (!entry.isDirectory()) {
				newEntries[index] = entry;
				index++;
			}
		}
		return newEntries;
	}

	/**
	 * The lookups fill the cache only when it is null, so changes on disk stay unseen until
	 * getChildren runs again. Names match ignoring case, so "README.TXT" finds "readme.txt".
	 */
	public boolean containsDirectory(String filename) {
		if (children == null) {
			children = getChildren();
		}
		for (FileEntry child : children) {
			if (child.isDirectory())
				if (child.getFilename().equalsIgnoreCase(filename))
					return true;
		}
		return false;
	}
	
	public boolean containsFile(String filename) {
		if (children == null) {
			children = getChildren();
		}
		for (FileEntry child : children) {
			if (child.isFile())
				if (child.getFilename().equalsIgnoreCase(filename))
					return true;
		}
		return false;
	}
	
	public FileEntry getDirectory(String filename) {
		if (children == null) {
			children = getChildren();
		}
		for (FileEntry child : children) {
			if (child.isDirectory()) {
				if (child.getFilename().equalsIgnoreCase(filename)) {
					return child;
				}
			}
		}
		return null;
	}
	
	public FileEntry getFile(String filename) {
		if (children == null) {
			children = getChildren();
		}
		for (FileEntry child : children) {
			if (child.isFile())
				if (child.getFilename().equalsIgnoreCase(filename)) {
					return child;
				}
		}
		return null;
	}
	
	public void addFileTransferListener(FileTransferListener listener) {
		// Adding, removing and firing share the listeners lock, so the set cannot change while
		// events are delivered; listener callbacks run while the lock is held.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeFileTransferListener(FileTransferListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	private void fireStartFileRead(int size) {
		synchronized (listeners) {
			for (FileTransferListener listener : listeners) {
				listener.startRead(size);
			}
		}
	}
	
	private void fireBytesRead(int size) {
		synchronized (listeners) {
			for (FileTransferListener listener : listeners) {
				listener.bytesProcessed(size);
			}
		}
	}
	
	private void fireStartFileWrite(int size) {
		synchronized (listeners) {
			for (FileTransferListener listener : listeners) {
				listener.startWrite(size);
			}
		}
	}
	
	private void fireBytesWritten(int size) {
		synchronized (listeners) {
			for (FileTransferListener listener : listeners) {
				listener.bytesProcessed(size);
			}
		}
	}
	
	/**
	 * Also fails for a directory that still has contents, since File.delete removes only empty
	 * directories.
	 */
	public void delete() throws FileTransferException {
		if (!file.delete())
			throw new FileTransferException("Failed to delete file " + getAbsolutePath());
	}
	
	public void rename(String newFilename) {
		// Replace only the trailing file name, not matches elsewhere in the path
		String path = file.getAbsolutePath();
		// For example, "/data/logs/log" renamed to "x" keeps "/data/logs/" and gives
		// "/data/logs/x", whereas replacing every "log" would also change "logs".
		path = path.substring(0, path.length() - file.getName().length()) + newFilename;
		file.renameTo(new ExtendedFile(path));
	}
}
