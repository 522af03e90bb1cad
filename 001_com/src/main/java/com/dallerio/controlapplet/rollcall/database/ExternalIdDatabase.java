/*
 * Stores and reads the ID database files in the client home directory. writeFile replaces a file
 * with new bytes and stamps them with the caller's timestamp. Before that it copies any existing
 * file to a name with ".ini" changed to ".bak" and keeps the old modification time on that copy.
 * The query methods resolve a name against client home, and getIdCount parses the file text with
 * the converter matching the name.
 */
package com.dallerio.controlapplet.rollcall.database;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.JarResources;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.IOException;

public class ExternalIdDatabase implements IdDatabase {

	protected JarResources jarResources;
	protected boolean runningFromJar;
	
	public void writeFile(String filename, byte[] content, long timestamp){
		// Null content returns before anything is touched, so neither the existing file nor its
		// backup changes.
		if(content == null)
			return;
		
		
		String oldfile = IOHandler.getClientHome() + File.separator + filename;
		File oldFileHandle = new ExtendedFile(oldfile);
		
		if(oldFileHandle.exists()){
			// Captured before copying, because the copy may get the current time as its
			// modification time; it is put back on the backup further down.
			long oldTimestamp = oldFileHandle.lastModified();
			
			// Make a backup of the existing file
			
			String bak = IOHandler.getClientHome() + File.separator +
				filename.replace(".ini", ".bak"); 
			
			try{
				// A failed copy is ignored and the new content is still written; the exists check
				// below keeps the timestamp from being set on a backup that was never made.
				IOHandler.copyFiles(oldfile, bak);
			}catch(IOException e){
				
			}
			
			File bakFileHandle = new ExtendedFile(bak);
			if(bakFileHandle.exists()){
				bakFileHandle.setLastModified(oldTimestamp);
			}
		}
		
		IOHandler.writeBinaryFile(oldfile, content);
		File newFileHandle = new ExtendedFile(oldfile);
		if(newFileHandle.exists()){
			// The file carries the timestamp the caller passed in rather than the time of this
			// write.
			newFileHandle.setLastModified(timestamp);
		}
		
	}
	
	@Override
	public boolean exists(String filename) {
		
		String filePath = IOHandler.getClientHome() + File.separator + filename;
		 File file = new ExtendedFile(filePath);
		 return file.exists();
	}
	
	

	@Override
	public byte[] readFile( String filename) {
		// Reads relative to client home, the same directory the other methods build their paths
		// from.
		return IOHandler.readBinaryFile(filename, IOHandler.RELATIVE_CLIENTHOME); 
		 
	}
	
	@Override
	public long getTimestamp(String filename){
		File file = new ExtendedFile(IOHandler.getClientHome() + File.separator + filename);
		if(file.exists()){
			return file.lastModified();
		}
		else{
			// A missing file reports 0.
			return 0;
		}
	}
	
	@Override
	public int getIdCount(String filename){
		String content = IOHandler.readTextFile(filename, IOHandler.RELATIVE_CLIENTHOME);
		// Names match ignoring case, so "idnames.ini" is parsed by IdConverter; any other name
		// returns 0 even though its text has already been read.
		if(filename.equalsIgnoreCase(IDNAMES)){
			return IdConverter.createNewInstance(content)
					.getIdCount();
		}
		else if(filename.equalsIgnoreCase(IDINFO)){
			return IdInfoLookup.createNewInstance(content)
					.getIdCount();
		}
		else if(filename.equalsIgnoreCase(MANUALS)){
			return ManualConverter.createNewInstance(content)
					.getIdCount();
		}
		else
			return 0;
	}

}
