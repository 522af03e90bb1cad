/*
 * Reads a zipped license file and builds a License from the first recognized entry inside it. The
 * unit type is taken from the file name, and the zip entries are scanned in order. The first entry
 * named upgrade.opt, upgrade.lic, licence.txt or license.txt (in any case) is read in full. The
 * License subclass is chosen from that entry name and, for license.txt, from the unit type. On
 * failure it returns null and stores a message for getLastError, which a later success does not
 * clear.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.common.DynamicByteArray;
import com.dallerio.library.io.ExtendedFileInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZippedLicenseExtractor {
	/////////////////////////////////////////////////////////////////////////////
	// Member Data
	/////////////////////////////////////////////////////////////////////////////
	private String errorMessage;

	public License extractLicense(File ziplic) {
		ExtendedFileInputStream eFileStream;
		try {
			eFileStream = new ExtendedFileInputStream(ziplic);
		} catch (FileNotFoundException e) {
			errorMessage = e.getMessage();
			return null;
		}
		// The name is lowercased and ".zip" is removed before splitting. For example,
		// "Unit-42.zip" gives ["unit", "42"], so the unit type is "unit". A name with no dash, or
		// with two or more dashes, is rejected.
		String fileName = ziplic.getName().toLowerCase();
		fileName = fileName.replace(".zip","");
		String nameParts[] = fileName.split("-");
		if (nameParts.length != 2) {
			errorMessage = "Illegal license file name: " + ziplic.getName();
			return null;
		}
		String unitType = nameParts[0];
		
		ZipInputStream zis = new ZipInputStream(eFileStream);
		try {
			ZipEntry ze;
			while((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName().toLowerCase();
				if (entryName.equals("upgrade.opt") || entryName.equals("upgrade.lic") || entryName.equals("licence.txt") || entryName.equals("license.txt")) {
					DynamicByteArray buf = new DynamicByteArray();
					byte[] in = new byte[1024];
					int bytesRead = 0;
					int offset = 0;
					// Reads until read returns -1 at the end of this entry. A zero-length read
					// appends nothing.
					while (bytesRead != -1) {
						bytesRead = zis.read(in,offset,in.length);
						if (bytesRead > 0)
							buf.append(in, bytesRead);
					}
					zis.closeEntry();
					String licData = new String(buf.toByteArray());
					if (entryName.equals("upgrade.opt"))
						return new ThreeGLicense(licData);
					if (entryName.equals("upgrade.lic"))
						return new NemoLicense(licData);
					if (entryName.equals("licence.txt"))
						return new MalcmLicense(licData);
					// A license.txt entry with an unrecognized unit type ends the scan with an
					// error rather than trying later entries.
					if (entryName.equals("license.txt")) {
						if (unitType.equalsIgnoreCase("Alchemist PhC HD"))
							return new AlchemistPhcHDLicense(licData);
						if (unitType.equalsIgnoreCase("Alchemist PhC HD TX"))
							return new AlchemistPhcHDTXLicense(licData);
						if (unitType.equalsIgnoreCase("Alchemist PhC HD Live"))
							return new AlchemistPhcHDLiveLicense(licData);
						errorMessage = "Unknown unit type: " + unitType;
						return null;
					}
				}
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
		// Reached when no entry has one of the four names, which includes an empty archive.
		errorMessage = "License file not found";
		return null;
	}

	public String getLastError() {
		return errorMessage;
	}
}
