/*
 * Loads the three ID database files from a zip archive once, in the constructor, and answers every
 * later query from fields. Each entry whose full name equals one of the three constant names,
 * ignoring case, is read completely into bytes. For that entry the existence flag, the zip entry
 * time, the ID count parsed from its text and the raw bytes are stored. If the archive cannot be
 * opened, or reading stops on an IOException, the fields not yet filled keep their defaults of
 * false, 0 and null.
 */
package com.dallerio.controlapplet.rollcall.database;

import com.dallerio.controlapplet.common.DynamicByteArray;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.library.io.ExtendedFileInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportedIdDatabase implements IdDatabase {
	
	/**
	 * Set only after the matching entry has been read in full.
	 */
	boolean idnamesExists = false;
	boolean idinfoExists = false;
	boolean manualsExists = false;
	
	/**
	 * Entry times from the zip; they stay 0 when that entry is absent.
	 */
	long idnamesTimestamp;
	long idinfoTimestamp;
	long manualsTimestamp;
	
	int idnamesCount;
	int idinfoCount;
	int manualsCount;
	
	/**
	 * Raw entry bytes, null when that entry is absent.
	 */
	byte[] idnamesContent;
	byte[] idinfoContent;
	byte[] manualsContent;
	
	public ImportedIdDatabase(File zipFile){
		
		ExtendedFileInputStream input;
		try{
			input = new ExtendedFileInputStream(zipFile);
		} catch (FileNotFoundException e) {
			// A missing file leaves an empty database in which exists is false for every name.
			return;
		}
		ZipInputStream zipInputStream = new ZipInputStream(input);
		
		try{
			ZipEntry zipEntry;
			while( (zipEntry = zipInputStream.getNextEntry()) != null ){

				String zipFilename = zipEntry.getName();
				// The whole entry name is compared, so a file such as "data/Idnames.ini" inside a
				// folder in the zip is skipped.
				if( zipFilename.equalsIgnoreCase(IDNAMES) || 
					zipFilename.equalsIgnoreCase(IDINFO) ||
					zipFilename.equalsIgnoreCase(MANUALS)){

					//Fill up a byte array with the contents of this zip entry
					DynamicByteArray contents = new DynamicByteArray();
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					int lastRead = 0;
					// read returns -1 at the end of the current entry, which ends the loop.
					while(lastRead != -1){
						// The offset stays 0, so each read refills the buffer from the start after
						// the previous chunk has been appended.
						lastRead = zipInputStream.read(buffer, bytesRead, 1024);
						if(lastRead > 0){
							// Only the count actually read is appended; a final chunk of 300 bytes
							// adds 300, not 1024.
							contents.append(buffer, lastRead);
						}
					}
					zipInputStream.closeEntry();

					//convert the content byte array to a string using the default charset
					String fileContents = new String(contents.toByteArray());

					if(zipFilename.equalsIgnoreCase(IDNAMES)){
						idnamesExists = true;
						// ZipEntry.getTime gives -1 when the archive records no time for the
						// entry.
						idnamesTimestamp = zipEntry.getTime();
						idnamesCount = IdConverter.createNewInstance(fileContents)
														.getIdCount();
						idnamesContent = contents.toByteArray();
					}
					else if(zipFilename.equalsIgnoreCase(IDINFO)){
						idinfoExists = true;
						idinfoTimestamp = zipEntry.getTime();
						idinfoCount = IdInfoLookup.createNewInstance(fileContents)
														.getIdCount();
						idinfoContent = contents.toByteArray();
					}
					else if(zipFilename.equalsIgnoreCase(MANUALS)){
						manualsExists = true;
						manualsTimestamp = zipEntry.getTime();
						manualsCount = ManualConverter.createNewInstance(fileContents)
														.getIdCount();
						manualsContent = contents.toByteArray();
					}
				}
			}

		}
		catch (IOException e){

		}
		finally {
			try{
				// Closing the ZipInputStream also closes the file stream underneath it.
				zipInputStream.close();
			} catch (IOException e) {
			}
		}

		
	}

	@Override
	public boolean exists(String filename) {
		// Lookups ignore case, and unknown names give false here, 0 for timestamp and count, and
		// null for content.
		if(filename.equalsIgnoreCase(IDNAMES))
			return idnamesExists;
		else if(filename.equalsIgnoreCase(IDINFO))
			return idinfoExists;
		else if(filename.equalsIgnoreCase(MANUALS))
			return manualsExists;
		else
			return false;
	}
	
	@Override
	public long getTimestamp(String filename){
		if(filename.equalsIgnoreCase(IDNAMES))
			return idnamesTimestamp;
		else if(filename.equalsIgnoreCase(IDINFO))
			return idinfoTimestamp;
		else if(filename.equalsIgnoreCase(MANUALS))
			return manualsTimestamp;
		else
			return 0;
	}

	@Override
	public int getIdCount(String filename) {
		if(filename.equalsIgnoreCase(IDNAMES))
			return idnamesCount;
		else if(filename.equalsIgnoreCase(IDINFO))
			return idinfoCount;
		else if(filename.equalsIgnoreCase(MANUALS))
			return manualsCount;
		else
			return 0;
	}

	@Override
	public byte[] readFile(String filename){
		// Returns the stored array itself, not a copy.
		if(filename.equalsIgnoreCase(IDNAMES))
			return idnamesContent;
		else if(filename.equalsIgnoreCase(IDINFO))
			return idinfoContent;
		else if(filename.equalsIgnoreCase(MANUALS))
			return manualsContent;
		else
			return null;
	}

}
