package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.DynamicByteArray;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.event.UpgradeListener;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpgradeImporter implements FileClientListener
{
	private UpgradeListener upgradeListener;

	public UpgradeImporter()
	{
	}

	public void setUpgradeListener(UpgradeListener listener)
	{
		upgradeListener = listener;
	}

	public boolean importUpgradeFromUnit(RollCallElement unit, String hardwareVersion)
		throws InterruptedException
	{
		// Create a file client to connect to the file server on the unit
		FileClient fc = new FileClient(unit);

		// Connect to the unit.
		try
		{
			fc.connect(3);
		}
		catch (NetworkException e)
		{
			upgradeListener.setMessage("Error: Failed to connect to file server - " +
				e.getMessage());
			return false;
		}
		fc.addListener(this);

		// Read the crc file.
		byte[] crcFileBytes = null;
		CRCFile crcFile = null;
		try
		{
			// Read the crc file from the unit.
			upgradeListener.setMessage("Reading \\flash\\file_crc.txt");
			crcFileBytes = fc.readFile("\\flash\\file_crc.txt");
			crcFile = new CRCFile(new String(crcFileBytes));
		}
		catch (NetworkException e)
		{
			upgradeListener.setMessage("Error: Failed to read CRC file from unit - " +
				e.getMessage());
			fc.disconnect();
			upgradeListener.setValue(0);
			return false;
		}

		// Delete the existing installation if it exists.
		String upgradeDirName = UpgradeDatabase.getDefaultUpgradeDirectory();
		String unitId = unit.getUnitID();
		String installDirectory = upgradeDirName + unitId + File.separator +
			unit.getUnitVersion() + File.separator;
		File directory = new ExtendedFile(installDirectory);
		if (directory.exists())
		{
			Utility.deleteDirectory(directory);
		}

		// Write a CRC file (this is a file we need to save to disk).
		if (!writeFile(installDirectory, "file_crc.txt", crcFileBytes, 0))
		{
			upgradeListener.setMessage("Error: failed to save the CRC file");
			fc.disconnect();
			if (directory.exists())
			{
				Utility.deleteDirectory(directory);
			}
			upgradeListener.setValue(0);
			return false;
		}

		// Start a string buffer for the ini file
		StringBuilder iniStringBuilder = new StringBuilder();

		// Add unit specific information for upgrading.
		IdInfoEntry idEntry = IdInfoLookup.getInstance().lookup(unit.getUnitID());
		if (idEntry != null)
		{
			// Save the restart command number
			iniStringBuilder.append("[Reset]\n");
			iniStringBuilder.append("ModuleCmd=");
			iniStringBuilder.append(idEntry.getRestartCmdNum());
			iniStringBuilder.append("\n");
		}

		// Save the unit ID.
		iniStringBuilder.append("[ModuleID]\n");
		iniStringBuilder.append("ID0=");
		iniStringBuilder.append(unit.getUnitID());
		iniStringBuilder.append("\n");

		// Save the file_crc file.
		iniStringBuilder.append("[Files]\n");
		iniStringBuilder.append("file_crc.txt");
		iniStringBuilder.append("=\\flash\\file_crc.txt");
		iniStringBuilder.append("\n");

		// Determine the size of the files on the unit
		int totalBytesToTransfer = 0;
		ArrayList<String> fileList = crcFile.getFilenames();
		for (String filename: fileList)
		{
			try
			{
				FileClient.FileInfo fileInfo = fc.readFileAttributes(filename);
				if (fileInfo != null)
				{
					totalBytesToTransfer += fileInfo.getLength();
				}
			}
			catch (NetworkException e)
			{
			}
		}
		PercentageListener percentageListener = new PercentageListener(totalBytesToTransfer);
		fc.addListener(percentageListener);

		// Download each file on the unit and save it in the installation directory
		for (String filename: fileList)
		{
			byte[] fileBytes;
			try
			{
				// Read the file from the unit.
				upgradeListener.setMessage("Reading " + filename);
				fileBytes = fc.readFile(filename);
			}
			catch (NetworkException e)
			{
				upgradeListener.setMessage("Error: Failed to read file from unit - " + filename +
					"  " + e.getMessage());
				fc.disconnect();
				if (directory.exists())
				{
					Utility.deleteDirectory(directory);
				}
				upgradeListener.setValue(0);
				fc.removeListener(percentageListener);
				return false;
			}

			// Write the file to disk.
			String writeFilename = filename.substring(1);
			if (!writeFile(installDirectory, writeFilename, fileBytes, 0))
			{
				upgradeListener.setMessage("Error: failed to save file " + filename);
				fc.disconnect();
				if (directory.exists())
				{
					Utility.deleteDirectory(directory);
				}
				upgradeListener.setValue(0);
				fc.removeListener(percentageListener);
				return false;
			}

			// Save the filename and path in the upgrade ini file.
			iniStringBuilder.append(writeFilename);
			iniStringBuilder.append("=");
			iniStringBuilder.append(filename);
			iniStringBuilder.append("\n");
		}
		fc.removeListener(percentageListener);

		// Save the upgrade.ini file.
		// (This is a file we need to save to disk)
		if (!writeFile(installDirectory, "upgrade.ini",
			iniStringBuilder.toString().getBytes(), 0))
		{
			upgradeListener.setMessage("Error: failed to save upgrade.ini file");
			fc.disconnect();
			if (directory.exists())
			{
				Utility.deleteDirectory(directory);
			}
			upgradeListener.setValue(0);
			return false;
		}

		// Disconnect from the unit.
		fc.disconnect();
		upgradeListener.setValue(0);

		// Verify the CRCs.
		UpgradeFile upgradeFile = new UpgradeFile(installDirectory + "upgrade.ini");
		UpgradeResources upgradeResources = new UpgradeResources(upgradeFile, installDirectory);
		if (!upgradeResources.verifyCRCs())
		{
			upgradeListener.setMessage("Error: failed to verify checksums");
			return false;
		}

		// Save the unit information to the installed database.
		UpgradeDatabase.getInstance().deleteInstallation(unit.getUnitID(), unit.getUnitVersion(),
			hardwareVersion);
		UpgradeDatabase.getInstance().addInstallation(unit.getUnitID(), unit.getUnitVersion(),
			hardwareVersion, installDirectory + "upgrade.ini", unit.getAddress(), null);

		return true;
	}

	private boolean writeFile(String upgradeDirName, String filename, byte[] fileBytes,
		long timeMillis)
	{
		// Save the file to disk.
		String fullFilename = upgradeDirName + filename;
		if (!isInsideDirectory(upgradeDirName, fullFilename))
		{
			upgradeListener.setMessage("Error: failed to create file - " + filename +
				" is outside the directory (" + upgradeDirName + ")");
			return false;
		}
		String parentName = Utils.getParentPath(fullFilename);
		File parent = new ExtendedFile(parentName);
		if (!parent.exists())
		{
			// Create the parent directory.
			if (!parent.mkdirs())
			{
				upgradeListener.setMessage("Error: failed to create file (" + filename +
					") - could not create parent directory (" + upgradeDirName + ")");
				return false;
			}
		}
		File file = new ExtendedFile(fullFilename);
		try
		{
			if (!file.createNewFile())
			{
				upgradeListener.setMessage("Error: failed to create file - " + filename);
				return false;
			}
		}
		catch (IOException e)
		{
			upgradeListener.setMessage("Error: failed to create file - " + filename +
				" " + e.getMessage());
			return false;
		}

		// Save the file to disk if it's specified.
		if (fileBytes != null)
		{
			FileOutputStream fos = null;
			try
			{
				fos = new ExtendedFileOutputStream(fullFilename);
				fos.write(fileBytes);
			}
			catch (IOException e)
			{
				upgradeListener.setMessage("Error: failed to write file - " + filename +
					" " + e.getMessage());
				return false;
			}
			finally
			{
				if (fos != null)
				{
					try { fos.close(); } catch(IOException e2) {}
				}
			}
		}

		// Set the timestamp on the file.
		if (timeMillis != 0)
		{
			file.setLastModified(timeMillis);
		}
		return true;
	}

	private boolean isInsideDirectory(String baseDirName, String fullName)
	{
		try
		{
			String base = new ExtendedFile(baseDirName).getCanonicalPath();
			String target = new ExtendedFile(fullName).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private class PercentageListener implements FileClientListener
	{
		private int totalBytesToTransfer;
		private int totalBytesTransferred;
		private int bytesProcessed;

		private PercentageListener(int totalBytesToTransfer)
		{
			this.totalBytesToTransfer = totalBytesToTransfer;
		}

		public void resetBytesProcessed()
		{
			bytesProcessed = 0;
		}

		@Override
		public void fileOpened(int maxLength)
		{
			totalBytesTransferred += bytesProcessed;
		}

		@Override
		public void blockProcessed(int procesed)
		{
			bytesProcessed = procesed;
			int percentageTransferred =
				(int)((double)(totalBytesTransferred + procesed) / totalBytesToTransfer * 100);
			upgradeListener.setPercentage(percentageTransferred);
		}

		@Override
		public void fileConnectionTerminated()
		{
		}
	}

	public boolean importUpgradeFromZip(String zipFilename)
	{
		// Strip the last path part from the zip name and use that as the installation name.
		String installationName = Utils.getLastPathPart(zipFilename);

		// Open the zip file.
		Unzipper unzipper = new Unzipper();
		if (!unzipper.unzip(zipFilename))
		{
			return false;
		}

		// Read the package version from the zip file.
		String softwareVersion = null;

		// Save the rope file if it's found.
		byte[] ropeFile = null;

		// Save the new file list file if it's found.
		byte[] newFileList = null;

		// Save each config file.
		ArrayList<byte[]> configFiles = new ArrayList<byte[]>();

		// Save the upgrade ini files if found.
		HashMap<String, byte[]> iniFiles = new HashMap<String, byte[]>();
		byte[] upgradeIniBytes = null;
		boolean generatedIni = false;

		// Process each zip entry.
		String entryName;
		do
		{
			// Process the next zip entry (a file in the zip archive).
			entryName = unzipper.getNextFilename();
			if (entryName != null)
			{
				// Convert the name to lower case.
				entryName = entryName.toLowerCase();

				// Look for special files.
				if (entryName.contains("upgrade") &&
					entryName.contains(".ini"))
				{
					// Add the file to our list to process later.
					// Don't add any loader files.
					// Don't add any files that have a path.
					if (!entryName.contains("loader") && !entryName.contains("/"))
					{
						if (entryName.equalsIgnoreCase("upgrade.ini"))
						{
							// Save the upgrade ini file to get the software version if
							// we don't get one from a rope file.
							upgradeIniBytes = unzipper.getNextFile();
							iniFiles.put(entryName, upgradeIniBytes);
						}
						else
						{
							// Add the file to our list to install later.
							iniFiles.put(entryName, unzipper.getNextFile());
						}
						if (iniFiles.get(entryName) == null)
						{
							upgradeListener.setMessage("Error: failed to read package entry - " +
								entryName);
							unzipper.close();
							return false;
						}
					}
				}
				else if (entryName.contains("rope") &&
					entryName.contains(".ini"))
				{
					// Save the rope file until we are finished processing zip entries.
					// We'll need the file to get some information later.
					ropeFile = unzipper.getNextFile();
				}
				else if (entryName.contains("newfilelist"))
				{
					// Save the file to generate upgrade.ini files later if needed.
					newFileList = unzipper.getNextFile();
				}
				else if (entryName.contains("config") &&
					entryName.contains(".ini") &&
					!entryName.contains("loader"))
				{
					// Save the config file.
					configFiles.add(unzipper.getNextFile());
				}
			}
		}
		while (entryName != null);

		if (newFileList == null)
		{
			// If we have newer upgrade.ini files, we should have a rope file.
			if (iniFiles.size() == 0)
			{
				upgradeListener.setMessage("Error: Missing upgrade ini file");
				unzipper.close();
				return false;
			}

			// We have a newer release - read the version from the rope file.
			softwareVersion = readRopeVersion(ropeFile);
		}
		else
		{
			// We have multiple config files, but only one will be used for the version.
			if (iniFiles.size() == 0)
			{
				// This is an older release - we need to generate ini files.
				// Make sure we have a config file.
				if (configFiles.size() == 0)
				{
					upgradeListener.setMessage("Error: cannot create upgrade file - missing " +
						"config file");
					unzipper.close();
					return false;
				}

				// Get the unit id from each config file.
				ArrayList<String> unitIdList = new ArrayList<String>();
				for (byte[] configBytes: configFiles)
				{
					String unitId = readLOBSId(configBytes);
					unitIdList.add(unitId);
				}

				// We have an older release - we need to generate an ini file.
				String iniFile = createIniFile(unitIdList, newFileList);
				if (iniFile == null)
				{
					upgradeListener.setMessage("Error: cannot create upgrade file - empty " +
						"new file list");
					unzipper.close();
					return false;
				}
				iniFiles.put("upgrade.ini", iniFile.getBytes());
				generatedIni = true;
			}

			// Read the version from the first config file.
			softwareVersion = configFiles.isEmpty() ? null : readLOBSVersion(configFiles.get(0));
		}

		// Make sure we have a valid software version.
		if (softwareVersion == null)
		{
			if (upgradeIniBytes != null)
			{
				UpgradeFile upgradeFile = new UpgradeFile(upgradeIniBytes);
				softwareVersion = upgradeFile.getSoftwareVersion();
			}

			if (softwareVersion == null)
			{
				upgradeListener.setMessage("Error: invalid software version");
				unzipper.close();
				return false;
			}
		}

		// Determine the directory name to store this version of upgrade files.
		TreeSet<String> uniqueUnitIds = new TreeSet<String>();
		Set<String> filenameSet = iniFiles.keySet();
		for (String filename: filenameSet)
		{
			byte[] iniFile = iniFiles.get(filename);
			UpgradeFile upgradeFile = new UpgradeFile(iniFile);
			uniqueUnitIds.addAll(upgradeFile.getModuleIDs());
		}

		// Create the list of unique unit ids
		String totalUnitId = null;
		Iterator<String> itor = uniqueUnitIds.iterator();
		while (itor.hasNext())
		{
			String unitId = itor.next();
			if (totalUnitId == null)
			{
				totalUnitId = unitId;
			}
			else
			{
				totalUnitId += "_" + unitId;
			}
		}

		// Form the installation directory (name).
		String upgradeDirName = UpgradeDatabase.getDefaultUpgradeDirectory();
		String dirName = upgradeDirName + totalUnitId + File.separator + softwareVersion +
			File.separator;

		// Unzip the zip file.
		if (!unzipper.extractTo(dirName))
		{
			// Delete the directory.
			File directory = new ExtendedFile(dirName);
			if (directory.exists())
			{
				Utility.deleteDirectory(directory);
			}
			return false;
		}

		int numPackagesFound = 0;

		// Save the new package data to the installation database.
		// Process each file in the ini file list.
		filenameSet = iniFiles.keySet();
		Iterator<String> filesetItor = filenameSet.iterator();
		while (filesetItor.hasNext())
		{
			// Get the next filename.
			String filename = filesetItor.next();

			// Get the unit id(s) for this file.
			UpgradeFile upgradeFile = new UpgradeFile(iniFiles.get(filename));
			ArrayList<String> unitIdList = upgradeFile.getModuleIDs();
			String unitId = null;
			Iterator<String> itor1 = unitIdList.iterator();
			while (itor1.hasNext())
			{
				String nextUnitId = itor1.next();
				if (unitId == null)
				{
					unitId = nextUnitId;
				}
				else
				{
					unitId += "/" + nextUnitId;
				}
			}

			upgradeListener.setMessage("Unit ID(s) = " + unitId);

			// Get the hardware version from the ini file.
			String hardwareVersion = upgradeFile.getHardwareVersion();
			if (hardwareVersion == null)
			{
				hardwareVersion = "";
			}
			upgradeListener.setMessage("Release version = " + softwareVersion + "  " +
				hardwareVersion);

			// We generated older ini files.  We need to save the generate file to the new
			// location.
			if (generatedIni)
			{
				FileWriter writer = null;
				try
				{
					writer = new FileWriter(dirName + filename);
					writer.write(new String(iniFiles.get(filename)));
					writer.close();
				}
				catch (IOException e)
				{
					if (writer != null)
					{
						try { writer.close(); } catch(IOException e2) {}
					}
					// Delete the directory.
					File directory = new ExtendedFile(dirName);
					if (directory.exists())
					{
						Utility.deleteDirectory(directory);
					}
					return false;
				}
			}

			if (File.separator.equals("\\"))
			{
				filename = filename.replaceAll("/", "\\\\");
			}

			// Save the package to the installation database for each unit id in the file.
			itor1 = unitIdList.iterator();
			while (itor1.hasNext())
			{
				String nextUnitId = itor1.next();
				UpgradeDatabase.getInstance().deleteInstallation(nextUnitId, softwareVersion,
					upgradeFile.getHardwareVersion());
				UpgradeDatabase.getInstance().addInstallation(nextUnitId, softwareVersion,
					upgradeFile.getHardwareVersion(), dirName + filename, installationName,
					upgradeFile.getReleaseFile());
			}

			// Register that we have a valid installation.
			numPackagesFound++;
		}

		// Check to make sure a package was found.
		if (numPackagesFound == 0)
		{
			// Delete the directory.
			File directory = new ExtendedFile(dirName);
			Utility.deleteDirectory(directory);

			return false;
		}
		return true;
	}

	private String readRopeVersion(byte[] ropeFile)
	{
		if (ropeFile == null)
		{
			return null;
		}
		String fileString = new String(ropeFile);
		String major = null;
		String minor = null;
		String alpha = null;
		String menuset = null;

		boolean inVersion = false;
		String[] lines = fileString.split("\n");
		for (String currentLine: lines)
		{
			// Trim leading and trailing whitespace.
			currentLine = currentLine.trim();

			// Check if we have a comment or section.
			if (currentLine.startsWith(";"))
			{
				// Ignore this line - it's a comment.
				continue;
			}

			// Remove all spaces.
			currentLine = currentLine.replaceAll(" ", "");

			// Check if we have a section.
			if (currentLine.toUpperCase().startsWith("[ROLLCALL]"))
			{
				inVersion = true;
			}
			else if (currentLine.toUpperCase().startsWith("["))
			{
				if (inVersion)
				{
					// We've reached the end of the version section.
					break;
				}
				inVersion = false;
			}
			else
			{
				// We found a non-comment line.  If we've found the module version section,
				// parse this line.
				if (inVersion)
				{
					// Parse the name and value.
					String nameValue[] = currentLine.split("=");
					if (nameValue.length == 2)
					{
						String key = nameValue[0];
						String value = nameValue[1];
						if (key.toUpperCase().equals("MAJORVERS"))
						{
							// Save the major version.
							major = value;
						}
						if (key.toUpperCase().equals("MINORVERS"))
						{
							// Save the minor version.
							minor = value;
						}
						if (key.toUpperCase().equals("ALPHAVERS"))
						{
							// Save the alpha version.
							try
							{
								if (value.toLowerCase().contains("0x"))
								{
									value = value.substring(2);
									alpha = Character.toString((char)Integer.parseInt(value, 16));
								}
								else
								{
									alpha = Character.toString((char)Integer.parseInt(value));
								}
							}
							catch (NumberFormatException e)
							{
								// Failed to parse the value as a number.
								// Ignore - not sure how we recover.
							}
						}
						if (key.toUpperCase().equals("MENUVERS"))
						{
							menuset = value;
						}
					}
				}
			}
		}

		if ((major == null) || (minor == null) || (alpha == null) || (menuset == null))
		{
			upgradeListener.setMessage("Error: invalid package version in rope file");
			upgradeListener.setMessage("Major=" + major + " Minor=" + minor + " Alpha=" + alpha +
				" Menuset=" + menuset);
			return null;
		}

		// Combine all the version data and return it as the package version.
		// Example software version:  1.02c.0.
		String softwareVersion = major + "." + minor + alpha + "." + menuset;

		return softwareVersion;
	}

	private String readLOBSVersion(byte[] configFile)
	{
		if (configFile == null)
		{
			return null;
		}
		String fileString = new String(configFile);
		String major = null;
		String minor = null;
		String alpha = null;
		String menuset = null;

		boolean inVersion = false;
		String[] lines = fileString.split("\n");
		for (String currentLine: lines)
		{
			// Trim leading and trailing whitespace.
			currentLine = currentLine.trim();

			// Check if we have a comment or section.
			if (currentLine.startsWith(";"))
			{
				// Ignore this line - it's a comment.
				continue;
			}

			// Remove all spaces.
			currentLine = currentLine.replaceAll(" ", "");

			// Check if we have a section.
			if (currentLine.toUpperCase().startsWith("[PRODUCT]"))
			{
				inVersion = true;
			}
			else if (currentLine.toUpperCase().startsWith("["))
			{
				if (inVersion)
				{
					// We've reached the end of the version section.
					break;
				}
				inVersion = false;
			}
			else
			{
				// We found a non-comment line.  If we've found the module version section,
				// parse this line.
				if (inVersion)
				{
					// Parse the name and value.
					String nameValue[] = currentLine.split("=");
					if (nameValue.length == 2)
					{
						String key = nameValue[0];
						String value = nameValue[1];
						if (key.toUpperCase().equals("MAJOR"))
						{
							// Save the major version.
							major = value;
						}
						if (key.toUpperCase().equals("MINOR"))
						{
							// Save the minor version.
							minor = value;
						}
						if (key.toUpperCase().equals("ALPHA"))
						{
							// Save the alpha version.
							try
							{
								if (value.toLowerCase().contains("0x"))
								{
									value = value.substring(2);
									alpha = Character.toString((char)Integer.parseInt(value, 16));
								}
								else
								{
									alpha = Character.toString((char)Integer.parseInt(value));
								}
							}
							catch (NumberFormatException e)
							{
								// Failed to parse the value as a number.
								// Ignore - not sure how we recover.
							}
						}
						if (key.toUpperCase().equals("COMMANDSET"))
						{
							menuset = value;
						}
					}
				}
			}
		}

		if ((major == null) || (minor == null) || (alpha == null) || (menuset == null))
		{
			upgradeListener.setMessage("Error: invalid package version in rope file");
			upgradeListener.setMessage("Major=" + major + " Minor=" + minor + " Alpha=" + alpha +
				" Menuset=" + menuset);
			return null;
		}

		// Combine all the version data and return it as the package version.
		// Example software version:  1.02c.0.
		String softwareVersion = major + "." + minor + alpha + "." + menuset;

		return softwareVersion;
	}

	private String readLOBSId(byte[] configFile)
	{
		if ((configFile == null) || (configFile.length == 0))
		{
			return null;
		}
		String fileString = new String(configFile);
		String unitId = null;

		boolean inSection = false;
		String[] lines = fileString.split("\n");
		for (String currentLine: lines)
		{
			// Trim leading and trailing whitespace.
			currentLine = currentLine.trim();

			// Check if we have a comment or section.
			if (currentLine.startsWith(";"))
			{
				// Ignore this line - it's a comment.
				continue;
			}

			// Remove all spaces.
			currentLine = currentLine.replaceAll(" ", "");

			// Check if we have a section.
			if (currentLine.toUpperCase().startsWith("[PRODUCT]"))
			{
				inSection = true;
			}
			else if (currentLine.toUpperCase().startsWith("["))
			{
				if (inSection)
				{
					// We've reached the end of the section and we haven't found the ID.
					break;
				}
				inSection = false;
			}
			else
			{
				// We found a non-comment line.  If we've found the product section,
				// parse this line.
				if (inSection)
				{
					// Parse the name and value.
					String nameValue[] = currentLine.split("=");
					if (nameValue.length == 2)
					{
						String key = nameValue[0];
						String value = nameValue[1];
						if (key.toUpperCase().equals("ID"))
						{
							// Save the id.
							unitId = value;
							break;
						}
					}
				}
			}
		}

		return unitId;
	}

	private String createIniFile(ArrayList<String> unitIdList, byte[] newFileListFile)
	{
		if ((newFileListFile == null) || (newFileListFile.length == 0))
		{
			return null;
		}
		String fileString = new String(newFileListFile);
		StringBuilder iniString = new StringBuilder();

		// Write the id portion of the ini file.
		iniString.append("[ModuleID]\n");
		int idNumber = 0;
		Iterator<String> iterator = unitIdList.iterator();
		while (iterator.hasNext())
		{
			String unitId = iterator.next();
			iniString.append("ID");
			iniString.append(idNumber++);
			iniString.append("=");
			iniString.append(unitId);
			iniString.append("\n");
		}

		// Write the files section.
		iniString.append("[Files]\n");
		String[] lines = fileString.split("\n");
		for (String currentLine: lines)
		{
			// Trim leading and trailing whitespace.
			currentLine = currentLine.trim();

			// Skip comment lines.
			if (currentLine.startsWith("#"))
			{
				continue;
			}

			// Write the filename line.  Note that there must be only one space between the
			// filename and path.  Multiple spaces or tabs must be replaced by a single space.
			currentLine = currentLine.replaceAll("\t", " ");
			while (currentLine.contains("  "))
			{
				currentLine = currentLine.replace("  ", " ");
			}
			iniString.append(currentLine.replace(" ", "="));
			iniString.append("\n");
		}

		return iniString.toString();
	}

	@Override
	public void fileOpened(int length)
	{
		// Set the maximum number of entries so we have a progress bar count.
		upgradeListener.setMaximum(length);
	}

	@Override
	public void blockProcessed(int currentCount)
	{
		// Increment the progress bar.
		upgradeListener.setValue(currentCount);
	}

	@Override
	public void fileConnectionTerminated()
	{
	}

	private class Unzipper
	{
		private FileInputStream fileInputStream;
		private ZipInputStream zipIn;
		private ZipEntry currentZipEntry;
		private int totalEntries = 0;
		private String zipFilename;

		public boolean unzip(String filename)
		{
			zipFilename = filename;
			fileInputStream = null;
			try
			{
				fileInputStream = new ExtendedFileInputStream(zipFilename);
			}
			catch (FileNotFoundException e)
			{
				return false;
			}
			zipIn = new ZipInputStream(fileInputStream);
			return true;
		}

		public String getNextFilename()
		{
			try
			{
				currentZipEntry = null;
				currentZipEntry = zipIn.getNextEntry();
				totalEntries++;
				if (currentZipEntry == null)
				{
					return null;
				}
				return currentZipEntry.getName();
			}
			catch (IOException e)
			{
				return null;
			}
		}

		public byte[] getNextFile()
		{
			// Check if the file is valid.
			if (currentZipEntry == null)
			{
				return null;
			}

			// Save the file into a byte array.
			try
			{
				DynamicByteArray dba = new DynamicByteArray();
				byte[] bytes = new byte[1024];
				int numBytesRead = 0;
				int offset = 0;
				while (numBytesRead != -1)
				{
					numBytesRead = zipIn.read(bytes, offset, bytes.length);
					if (numBytesRead > 0)
					{
						dba.append(bytes, numBytesRead);
					}
				}
				zipIn.closeEntry();

				return dba.toByteArray();
			}
			catch (IOException e)
			{
				return null;
			}
		}

		public boolean extractTo(String path)
		{
			close();

			// Create the sub-directory to save all the files.
			File directory = new ExtendedFile(path);
			if (directory.exists())
			{
				Utility.deleteDirectory(directory);
			}
			if (!directory.mkdirs())
			{
				upgradeListener.setMessage("Error: failed to create package directory - " + path);
				return false;
			}

			// Extract the files.
			try
			{
				fileInputStream = new ExtendedFileInputStream(zipFilename);
			}
			catch (FileNotFoundException e)
			{
				upgradeListener.setMessage("Error: failed to extract package - " + e.getMessage());
				close();
				return false;
			}

			upgradeListener.setMessage("Extracting...");
			upgradeListener.setMaximum(totalEntries);

			int entriesProcessed = 0;
			currentZipEntry = null;
			zipIn = new ZipInputStream(fileInputStream);
			do
			{
				// Process the next zip entry (a file in the zip archive).
				try
				{
					currentZipEntry = zipIn.getNextEntry();
					if (currentZipEntry != null)
					{
						// Save the entry to disk.
						String entryName = currentZipEntry.getName();
						if (File.separator.equals("\\"))
						{
							entryName = entryName.replaceAll("/", "\\\\");
						}
						String fullEntryName = path + entryName;
						if (!isInsideDirectory(path, fullEntryName))
						{
							upgradeListener.setMessage("Error: invalid package entry - " +
								currentZipEntry.getName());
							upgradeListener.setMessage("Error: failed to extract package");
							close();
							return false;
						}

						byte[] bytes = getNextFile();
						if (bytes == null)
						{
							upgradeListener.setMessage("Error: failed to read package entry - " +
								currentZipEntry.getName());
							upgradeListener.setMessage("Error: failed to extract package");
							close();
							return false;
						}

						if (currentZipEntry.isDirectory())
						{
							// Create the sub-directory.
							File subdirectory = new ExtendedFile(fullEntryName);
							if (!subdirectory.exists() && !subdirectory.mkdirs())
							{
								upgradeListener.setMessage("Error: failed to create " +
									"package sub-directory - " + subdirectory);
								close();
								return false;
							}
						}
						else
						{
							if (!writeFile(path, entryName, bytes, currentZipEntry.getTime()))
							{
								upgradeListener.setMessage("Error: failed to extract package");
								close();
								return false;
							}

							upgradeListener.setValue(++entriesProcessed);
						}
					}
				}
				catch (IOException e)
				{
					upgradeListener.setMessage("Error: failed to write file - " +
						currentZipEntry.getName() + " " + e.getMessage());
					upgradeListener.setMessage("Error: failed to extract package");
					close();
					return false;
				}
			}
			while (currentZipEntry != null);
			close();
			return true;
		}

		private void close()
		{
			try
			{
				if (fileInputStream != null)
				{
					fileInputStream.close();
				}
				if (zipIn != null)
				{
					zipIn.close();
				}
			}
			catch (IOException e)
			{
			}
			upgradeListener.setValue(0);
		}
	}
}
