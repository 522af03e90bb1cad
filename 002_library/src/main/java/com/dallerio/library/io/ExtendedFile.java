/*
 * A File subclass that passes every String path argument through Utils.convertPathForOS before the
 * File constructor sees it; File and URI arguments pass through unchanged.
 */
package com.dallerio.library.io;

import com.dallerio.library.util.Utils;

import java.io.File;
import java.net.URI;

public class ExtendedFile extends File {
	public ExtendedFile(String pathname) {
		super(Utils.convertPathForOS(pathname));
	}

	public ExtendedFile(String parent, String child) {
		super(Utils.convertPathForOS(parent), Utils.convertPathForOS(child));
	}

	public ExtendedFile(File parent, String child) {
		super(parent, Utils.convertPathForOS(child));
	}

	public ExtendedFile(URI uri) {
		super(uri);
	}
}
