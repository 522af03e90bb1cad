/*
 * A FileInputStream whose String constructor sends the name through Utils.convertPathForOS first.
 */
package com.dallerio.library.io;

import com.dallerio.library.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ExtendedFileInputStream extends FileInputStream {
	public ExtendedFileInputStream(String name) throws FileNotFoundException {
		super(Utils.convertPathForOS(name));
	}

	/**
	 * The File is not converted here; an ExtendedFile has already converted its path when it was
	 * built.
	 */
	public ExtendedFileInputStream(File file) throws FileNotFoundException {
		super(file);
	}

	public ExtendedFileInputStream(FileDescriptor fdObj) {
		super(fdObj);
	}
}
