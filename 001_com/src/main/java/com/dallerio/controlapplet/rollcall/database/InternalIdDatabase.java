/*
 * Reads the three ID databases bundled with the application, and the constructor fixes the source
 * once. In jar mode, readFile and getTimestamp look a name up through JarResources and use the
 * first resource name it returns. Otherwise they resolve the name with Main.class.getResource.
 * exists reports the three constant names as present without looking at any file. getIdCount reads
 * text relative to the class root and parses it with the converter matching the name.
 */
package com.dallerio.controlapplet.rollcall.database;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.JarResources;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.jar.JarFile;

/**
 * Reads the databases packed with the application. If Main's package URL uses the jar protocol,
 * they come from that jar; otherwise they come from files beside Main's classes.
 */
public class InternalIdDatabase implements IdDatabase {
	
	protected JarResources jarResources;
	protected boolean runningFromJar;
	
	public InternalIdDatabase() {
		// On initialisation, check whether the application is running from the
		// local file system or from the internal jar file.
		URL baseUrl = Main.class.getResource("");
		if("jar".equalsIgnoreCase(baseUrl.getProtocol())){
			runningFromJar = true; 
			// For a URL such as "jar:file:/app/x.jar!/com/dallerio/controlapplet/" the cut keeps
			// "jar:file:/app/x.jar!/", the URL of the jar root.
			int endIndex = baseUrl.toString().indexOf("!/");
			String jarUrlString = baseUrl.toString().substring(0, endIndex+2);
			URL jarUrl;
			try {
				jarUrl = new URL(jarUrlString);
			} catch (MalformedURLException e) {
				// jarResources stays null, so readFile then returns null and getTimestamp returns
				// 0.
				return;
			}

			JarURLConnection jarConnection;
			try {
				jarConnection = (JarURLConnection)jarUrl.openConnection();
				// With caching off, getJarFile opens its own JarFile instead of a shared cached
				// one.
				jarConnection.setUseCaches(false);
				JarFile jarFile = jarConnection.getJarFile();
				// An IOException here also leaves jarResources null.
				jarResources = new JarResources(jarFile);
				
			} catch (IOException e) {
				
			}
		}
		else{
			runningFromJar = false; 
		}
	}
	
	@Override
	public byte[] readFile(String filename ){
		if(runningFromJar){
			if(jarResources == null)
				return null;
			
			// Of the names JarResources matches, only the first is used.
			ArrayList<String> fileSearchResults =  
					this.jarResources.getResourceNames(filename); 
			

			return jarResources != null ? 
					jarResources.getResource(fileSearchResults.get(0)) : null;

		}
		else{
			// A name without a leading slash resolves relative to Main's package directory.
			URL url = Main.class.getResource( filename );		
			return IOHandler.readBinaryFileFromURL(url);
		}
		
		
	}
	
	@Override
	public boolean exists(String filename) {
		// True for the three known names without checking the jar or the disk.
		if(filename.equalsIgnoreCase(IDNAMES))	
			return true;
		else if (filename.equalsIgnoreCase(IDINFO))
			return true;
		else if (filename.equalsIgnoreCase(MANUALS))
			return true;
		else
			return false;
	}

	@Override
	public long getTimestamp(String filename){
		if(runningFromJar == true){
			if(jarResources == null)
				return 0;

            ArrayList<String> fileSearchResults =  
                        this.jarResources.getResourceNames(filename);
            return jarResources != null ? 
                        jarResources.getLastModified(fileSearchResults.get(0)) : 0;
		}
		else{
			URL url = Main.class.getResource( filename );
			File file;
			try{
				// The resource URL is turned into a file path; a URI syntax error gives 0.
				file = new ExtendedFile(url.toURI());
			}catch(URISyntaxException e){
				return 0;
			}
			// File.lastModified returns 0 when the file does not exist.
			return file.lastModified();
		}
	}

	@Override
	public int getIdCount(String filename) {
		// Reads relative to the class root, not client home.
		String content = IOHandler.readTextFile(filename, IOHandler.RELATIVE_CLASSROOT);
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
