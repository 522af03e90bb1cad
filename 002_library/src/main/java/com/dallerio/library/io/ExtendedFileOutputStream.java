/*
 * A FileOutputStream whose String-path constructors send the path through Utils.convertPathForOS
 * first. The File and FileDescriptor constructors go straight to FileOutputStream.
 */
package com.dallerio.library.io;

import com.dallerio.library.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ExtendedFileOutputStream extends FileOutputStream {
	public ExtendedFileOutputStream(String path) throws FileNotFoundException {
		super(Utils.convertPathForOS(path));
	}

	/**
	 * When append is true, writes go to the end of an existing file instead of truncating it.
	 */
	public ExtendedFileOutputStream(String path, boolean append)
			throws FileNotFoundException {
		super(Utils.convertPathForOS(path), append);
	}

	public ExtendedFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}

	public ExtendedFileOutputStream(File file, boolean append)
			throws FileNotFoundException {
		super(file, append);
	}

	public ExtendedFileOutputStream(FileDescriptor fdObj) {
		super(fdObj);
	}
}
