package com.dallerio.controlapplet.rollcall.upgrade.malcm;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ResourceCopier;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

public class Librsync{
	private static boolean libraryLoaded;    
	static {
		// The copy and load run with the permissions of this class's own code.
		AccessController.doPrivileged( new PrivilegedAction<Object>() { 

			public Object run() { 
				// Do not copy library if Main.applet is not null
				if (Main.applet == null) {
					// The DLL is copied into the product bin directory first, because System.load
					// needs an absolute path to an existing file.
					String libPath;
					try {
						String librsync = "librsync";
						libPath = Configuration.getInstance().getProductDirectory()+"bin"+File.separator+librsync+".dll";

						ResourceCopier rcCopier = ResourceCopier.getInstance();
						rcCopier.copyDLL(librsync,libPath);
						System.load(libPath);
						libraryLoaded = true;
					}
					catch (UnsatisfiedLinkError e) {
						libraryLoaded = false;
						String msg = e.getMessage();
						JOptionPane.showMessageDialog(null,msg, "Initialization", JOptionPane.ERROR_MESSAGE);
					}
				}
				return null;
			}
		} );
	}

	/**
	 * Create a delta file
	 * @param basisLocation - signature of old version
	 * @param newLocation - new version
	 * @param deltaLocation - delta file
	 * @return 0 - OK else error code
	 * @throws IOException
	 */
	public int compute_delta_file(String basisLocation, String newLocation, String deltaLocation) throws IOException {
		int callres = 0;
		// -1 means the library is not loaded. A nonzero native result is turned into an
		// IOException.
		if (!libraryLoaded)
			return -1;
		try{
			//Open all files
			Pointer basisFile = RsyncLibrary.INSTANCE.rs_file_open(basisLocation, "rb");
			Pointer newFile = RsyncLibrary.INSTANCE.rs_file_open(newLocation, "rb");
			Pointer deltaFile = RsyncLibrary.INSTANCE.rs_file_open(deltaLocation, "wb");

			//Create storage place for signatures
			PointerByReference sumset_out = new PointerByReference(); 
			try {
			// The old version's signature must be loaded and hashed before rs_delta_file can match
			// the new file's blocks against it.
			callres = RsyncLibrary.INSTANCE.rs_loadsig_file(basisFile, sumset_out,0);
			if(callres !=0)
				throw new IOException("rs_loadsig_file");
			//Create res handle after call
			Pointer sums = sumset_out.getValue();
			//Build hash table
			callres = RsyncLibrary.INSTANCE.rs_build_hash_table(sums);

			if(callres !=0)
				throw new IOException("rs_build_hash_table");
			//Generate delta
			callres = RsyncLibrary.INSTANCE.rs_delta_file(sums, newFile, deltaFile, 0);
			if(callres !=0)
				throw new IOException("rs_delta_file");
			} finally {
			//Close all files
			RsyncLibrary.INSTANCE.rs_file_close(deltaFile);
			RsyncLibrary.INSTANCE.rs_file_close(newFile);
			RsyncLibrary.INSTANCE.rs_file_close(basisFile);
			}
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("Exception" + ule);
			return -1;
		}
		return callres;
	}
}
