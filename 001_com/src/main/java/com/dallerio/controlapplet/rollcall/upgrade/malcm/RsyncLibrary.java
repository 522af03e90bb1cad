/*
 * JNA binding to a native library loaded under the name Librsync into the INSTANCE constant;
 * rs_file_open returns opaque Pointer file handles that the other calls take.
 */
package com.dallerio.controlapplet.rollcall.upgrade.malcm;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

interface RsyncLibrary extends Library {
	RsyncLibrary INSTANCE = (RsyncLibrary)
	Native.loadLibrary("Librsync", RsyncLibrary.class);

	Pointer rs_file_open(String filename, String flag);
	int rs_loadsig_file(Pointer fromfile, PointerByReference psums, int stats);
	int rs_build_hash_table(Pointer sums);
	int rs_delta_file(Pointer sigs, Pointer new_file, Pointer delta, int stats);
	int rs_file_close(Pointer file);
}
