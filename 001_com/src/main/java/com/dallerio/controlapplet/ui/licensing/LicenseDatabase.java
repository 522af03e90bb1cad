/*
 * Stores license texts as files under a licenses folder in the client home, with one subfolder per
 * license kind and one for invalid licenses. Adding, removing and checking a license all build the
 * same path: getLicenseDirectory picks, and if needed creates, the folder, and getLicenseFilename
 * builds the name from the serial, issue date and options string. Each read method lists one
 * kind's folder and parses every file with that kind's constructor. It returns the valid licenses
 * and moves the files of invalid ones into the invalid folder. Failures give false, and lastError
 * holds the reason.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LicenseDatabase {
	/**
	 * Every folder below is built from this root, so all license files live under the client home
	 * in a "licenses" subfolder.
	 */
	private static final String licenseDirectory = IOHandler.getClientHome() + "licenses" + File.separator;
	private static final String threeGDirectory = licenseDirectory + "3g" + File.separator;
    private static final String nemoDirectory = licenseDirectory + "nemo" + File.separator;
    private static final String malcmDirectory = licenseDirectory + "malcm" + File.separator;

    private static final String conversionDirectory = licenseDirectory + "conversion" + File.separator;
    private static final String alchemistHDDirectory = conversionDirectory + "Alchemist PhC HD" + File.separator;
    private static final String alchemistHDTXDirectory = conversionDirectory + "Alchemist PhC HD TX" + File.separator;
    private static final String alchemistHDLiveDirectory = conversionDirectory + "Alchemist PhC HD Live" + File.separator; 
    
	/**
	 * Invalid licenses are written here on add, and files that fail parsing on read are moved here
	 * under their original name.
	 */
	private static final String invalidDirectory = licenseDirectory + "invalid" + File.separator;
	
	/**
	 * Only the failing paths of addLicense and removeLicense set this, and later successes do not
	 * clear it, so read it only right after one of them returns false.
	 */
	private String lastError;
	
	public LicenseDatabase() { }
	
	/**
	 * Writes the license's raw text to its derived path. If the path already exists, FileWriter
	 * replaces that file's contents. Returns false when no folder is available or the write fails.
	 */
	public boolean addLicense(License license) {
		File directory = getLicenseDirectory(license);
		
		// A null folder means either an unrecognised license class or a folder that could not be
		// created. Both cases get this one message.
		if (directory == null) {
			lastError = "Cannot create license directory";
			return false;
		}

		String filename = getLicenseFilename(license);
		File file = new ExtendedFile(directory + File.separator + filename);
		
		try {
			FileWriter writer = new FileWriter(file);
			
			writer.write(license.getText());
			writer.close();
			
		} catch (IOException ex) {
			lastError = ex.getMessage();
			return false;
		}
		
		return true;
	}

	/**
	 * Deletes the file at the derived path. A missing file also makes delete return false, so
	 * removing a license that was never stored reports "Failed to delete file".
	 */
	public boolean removeLicense(License license) {
		File directory = getLicenseDirectory(license);
		
		if (directory == null) {
			lastError = "Cannot find license directory";
			return false;
		}

		String filename = getLicenseFilename(license);
		File file = new ExtendedFile(directory + File.separator + filename);
		
		if (!file.delete()) {
			lastError = "Failed to delete file";
			return false;
		}
		
		return true;
	}

	/**
	 * Returns false for an unknown license class. Because getLicenseDirectory can call mkdirs,
	 * even this check may create an empty folder.
	 */
	public boolean existsLicense(License license) {
		File directory = getLicenseDirectory(license);
		if (directory == null)
			return false;

		String filename = getLicenseFilename(license);
		File file = new ExtendedFile(directory + File.separator + filename);

		return file.exists();
	}

	public String getLastError() {
		return lastError;
	}
		
	/**
	 * Builds serial + "_" + issue date as ddMMyy + "_" + options string, for example
	 * "<serial>_<ddMMyy>_10100". Two licenses that differ only in time of day on the same date
	 * therefore share a file name.
	 */
	private String getLicenseFilename(License license) {
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy");
		
		String s = license.getSerialNumber() + "_" + 
			formatter.format(license.getIssueDate()) + "_" +
			license.getOptionsString();
		
		// Only these two kinds get the unit type as a prefix, so that licenses of different unit
		// types in the same folder get different file names.
		if (license instanceof NemoLicense || license instanceof MalcmLicense)
			s = license.getUnitType() + "_" + s;

		return s;
	}
	
	/**
	 * Validity is tested first, so an invalid license of any class goes to the invalid folder.
	 * After that, the first instanceof match chooses the folder.
	 */
	private File getLicenseDirectory(License license) {
		String s;
		
		if (!license.isValid())
			s = invalidDirectory;
			
		else if (license instanceof ThreeGLicense)
			s = threeGDirectory;
		
        else if (license instanceof NemoLicense)
            s = nemoDirectory;
		    
        else if (license instanceof MalcmLicense)
            s = malcmDirectory;
		    
		else if (license instanceof AlchemistPhcHDLicense)
			s = alchemistHDDirectory;
		
		else if (license instanceof AlchemistPhcHDTXLicense)
			s = alchemistHDTXDirectory;

		else if (license instanceof AlchemistPhcHDLiveLicense)
			s = alchemistHDLiveDirectory;
		
	    else
			return null;

		File dir = new ExtendedFile(s);
		
		// The folder is created only when it is missing. If creation fails, the method returns
		// null and the caller reports the error.
		if (!dir.exists() && !dir.mkdirs())
			return null;
			
		return dir;
	}
	
    /**
     * Returns an empty array when the folder does not exist. Subfolders are skipped, and files
     * that cannot be read are left where they are without being parsed.
     */
    public ThreeGLicense[] readThreeGLicenses() {
		ArrayList<ThreeGLicense> list = new ArrayList<ThreeGLicense>();
		File dir = new ExtendedFile(threeGDirectory);
        
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                
                if (file.isDirectory())
                    continue;

                String licenseText = readFile(file);
                if (licenseText != null) {
                    ThreeGLicense license = new ThreeGLicense(licenseText);
                    
                    // A file whose text parses but fails validation is moved to the invalid
                    // folder, so the next read no longer sees it.
                    if (license.isValid())
                        list.add(license);
                    else
                        moveFileToInvalid(file);
                }
            }
        }
            
        // The array is sized from the list, so toArray fills it rather than allocating a new one.
        ThreeGLicense[] result = new ThreeGLicense[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Follows the same steps as readThreeGLicenses, on the Nemo folder with NemoLicense.
     */
    public NemoLicense[] readNemoLicenses() {
		ArrayList<NemoLicense> list = new ArrayList<NemoLicense>();
		File dir = new ExtendedFile(nemoDirectory);
        
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                
                if (file.isDirectory())
                    continue;

                String licenseText = readFile(file);
                if (licenseText != null) {
                    NemoLicense license = new NemoLicense(licenseText);
                    
                    if (license.isValid())
                        list.add(license);
                    else
                        moveFileToInvalid(file);
                }
            }
        }
            
        NemoLicense[] result = new NemoLicense[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Follows the same steps as readThreeGLicenses, on the Malcm folder with MalcmLicense.
     */
    public MalcmLicense[] readMalcmLicenses() {
		ArrayList<MalcmLicense> list = new ArrayList<MalcmLicense>();
		File dir = new ExtendedFile(malcmDirectory);
        
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                
                if (file.isDirectory())
                    continue;

                String licenseText = readFile(file);
                if (licenseText != null) {
                    MalcmLicense license = new MalcmLicense(licenseText);
                    
                    if (license.isValid())
                        list.add(license);
                    else
                        moveFileToInvalid(file);
                }
            }
        }
            
        MalcmLicense[] result = new MalcmLicense[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Follows the same steps, on the HD conversion folder. A file whose license lacks the base
     * option is moved to the invalid folder.
     */
    public AlchemistPhcHDLicense[] readAlchemistPhcHDLicenses() {
		ArrayList<AlchemistPhcHDLicense> list = new ArrayList<AlchemistPhcHDLicense>();
		File dir = new ExtendedFile(alchemistHDDirectory);
        
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                
                if (file.isDirectory())
                    continue;

                String licenseText = readFile(file);
                if (licenseText != null) {
                    AlchemistPhcHDLicense license = new AlchemistPhcHDLicense(licenseText);
                    
                    if (license.isValid())
                        list.add(license);
                    else
                        moveFileToInvalid(file);
                }
            }
        }
            
        AlchemistPhcHDLicense[] result = new AlchemistPhcHDLicense[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Follows the same steps, on the TX conversion folder, where either base option makes a
     * license valid.
     */
    public AlchemistPhcHDTXLicense[] readAlchemistPhcHDTXLicenses() {
		ArrayList<AlchemistPhcHDTXLicense> list = new ArrayList<AlchemistPhcHDTXLicense>();
		File dir = new ExtendedFile(alchemistHDTXDirectory);
        
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                
                if (file.isDirectory())
                    continue;

                String licenseText = readFile(file);
                if (licenseText != null) {
                    AlchemistPhcHDTXLicense license = new AlchemistPhcHDTXLicense(licenseText);
                    
                    if (license.isValid())
                        list.add(license);
                    else
                        moveFileToInvalid(file);
                }
            }
        }
            
        AlchemistPhcHDTXLicense[] result = new AlchemistPhcHDTXLicense[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Follows the same steps, on the Live conversion folder, parsing each file with the Live
     * license class.
     */
    public AlchemistPhcHDLiveLicense[] readAlchemistPhcHDLiveLicenses() {
		ArrayList<AlchemistPhcHDLiveLicense> list = new ArrayList<AlchemistPhcHDLiveLicense>();
		File dir = new ExtendedFile(alchemistHDLiveDirectory);
        
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                
                if (file.isDirectory())
                    continue;

                String licenseText = readFile(file);
                if (licenseText != null) {
                    AlchemistPhcHDLiveLicense license = new AlchemistPhcHDLiveLicense(licenseText);
                    
                    if (license.isValid())
                        list.add(license);
                    else
                        moveFileToInvalid(file);
                }
            }
        }
            
        AlchemistPhcHDLiveLicense[] result = new AlchemistPhcHDLiveLicense[list.size()];
        list.toArray(result);
        return result;
    }
    
	/**
	 * Returns the whole file as text, or null if it cannot be opened or read. The read methods
	 * treat null as "skip this file".
	 */
	private String readFile(File file) {
		try {
			FileReader reader = new FileReader(file);

			// The buffer is sized from the file length and filled by a single read call.
			char[] cbuf = new char[(int)file.length()];
			reader.read(cbuf);
			reader.close();
			return String.valueOf(cbuf);

		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}		
	}
	
	/**
	 * Moves the file by renaming it into the invalid folder under the same name. The boolean
	 * result is ignored by the callers.
	 */
	private boolean moveFileToInvalid(File file) {
		File newFile = new ExtendedFile(invalidDirectory + file.getName());
		return file.renameTo(newFile);
	}
}
