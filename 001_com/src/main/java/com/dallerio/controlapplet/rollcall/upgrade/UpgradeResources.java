package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.KeyValuePair;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.util.SnellAdler32;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Collects the files an upgrade lists, mapped by resource name, and records the ones absent from
 * the directory.
 */
public class UpgradeResources {

	private ArrayList<String> resources = new ArrayList<String>();
	private ArrayList<String> missingResources = new ArrayList<String>();
	private HashMap<String, File> resourcesMap = new HashMap<String, File>();
	private String crcFilename;

	/**
	 * @param upgradeFile - Upgrade File
	 * @param dir - directory containing the upgrade files
	 */
	public UpgradeResources(UpgradeFile upgradeFile, String dir) {
		this.crcFilename = upgradeFile.getCRCFilename();
		Iterator<KeyValuePair> i = upgradeFile.getFiles().iterator();
		while (i.hasNext()) {
			KeyValuePair pair = i.next();
			// A file is looked up on disk by its key but stored under its value as the resource
			// name. Missing files are reported by key.
			File f = new ExtendedFile(dir,pair.key);
			if (f.exists()) {
				this.resources.add(pair.value);
				this.resourcesMap.put(pair.value, f);
			}
			else {
				this.missingResources.add(pair.key);
			}
		}
	}

	/**
	 * adds an extra file
	 * @param resName - resource name
	 * @param f - file
	 */
	public void addFile(String resName, File f) {
		this.resourcesMap.put(resName, f);
		this.resources.add(resName);
	}

	/**
	 * @return a list of missing files
	 */
	public ArrayList<String> getMissingFiles() {
		return this.missingResources;
	}
	
	/**
	 * @return a list of present files
	 */
	public ArrayList<String> getFiles() {
		return this.resources;
	}

	/**
	 * Get the content of a resource as string
	 * @param resName - resource name
	 * @return the content as string
	 */
	public String getStringResource(String resName) {
		File f = this.resourcesMap.get(resName);
		if (f == null)
			return null;

		FileReader fileReader = null;
		try {
			fileReader = new FileReader(f);
			char[] c = new char[(int) f.length()];
			fileReader.read(c);
			fileReader.close();
			return String.valueOf(c);
		}
		catch (FileNotFoundException e) {
			return null;
		}
		catch (IOException e) {
			if (fileReader != null) {
				try {
					fileReader.close();
				}
				catch (IOException e2) {
				}
			}
			return null;
		}
	}

	/**
	 * Get the content of a resource as byte array
	 * @param resName - resource name
	 * @return the content as byte array
	 */
	public byte[] getResource(String resName) {
		File f = this.resourcesMap.get(resName);
		FileInputStream fis;
		try {
			fis = new ExtendedFileInputStream(f);
		}
		catch (FileNotFoundException e) {
			return null;
		}
		byte[] b = new byte[(int) f.length()];
		try {
			fis.read(b);
			fis.close();
		}
		catch (IOException e) {
			try {
				fis.close();
			}
			catch (IOException e2) {
			}
			return null;
		}
		return b;
	}
	
	public int getLastModifiedTime(String resource) {
		File f = this.resourcesMap.get(resource);
		// Converts milliseconds to whole seconds, so 1500 ms becomes 1.
		return (int) (f.lastModified() / 1000);
	}

	/**
	 * Verify the CRC of all resources
	 * @return true if OK, false otherwise
	 */
	public boolean verifyCRCs() {
		String crcs = this.getStringResource(this.crcFilename);
		// With no CRC resource there is nothing to compare against, so verification passes.
		if (crcs == null)
			return true;

		CRCFile cf = new CRCFile(crcs);
		SnellAdler32 adler32 = new SnellAdler32();

		Iterator<String> i = this.resources.iterator();
		while (i.hasNext()) {
			String s = i.next();
			// Resources with no entry in the CRC file are not checked. The first mismatch fails
			// the whole check.
			if (cf.hasCRC(s)) {
				byte[] b = this.getResource(s);
				if (b == null) {
					return false;
				}
				// Reset before each resource so the checksum covers only that file.
				adler32.reset();
				adler32.update(b);
				if (adler32.getValue() != cf.getCRC(s)) {
					return false;
				}
			}
		}
		return true;
	}

}
