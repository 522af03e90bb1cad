/*
 * Collects a plain-text run log in memory and writes it once to a timestamped .log file. The file
 * goes in a shared folder, which the static block creates when the class loads. Callers construct
 * it with a header line, call start, append lines, call stop and finally close. start must come
 * before stop, because stop measures from the time that start records.
 */
package com.dallerio.controlapplet.rollcall.history;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class LogFile
{
	private static Logger logger = Logger.getLogger(LogFile.class);
	protected static final String  NEWLINE = "\r\n";
	protected static          String  logHome;
	/**
	 * Set when the object is built, so close names the file after the creation time, not the write
	 * time.
	 */
	protected                 Date    creationDate = new Date();
	protected                 long    startTime;
	protected                 StringBuilder log;
	
	static
	{
		String separator = File.separator;
		logHome = System.getenv("ALLUSERSPROFILE");
		logHome += separator + ".snell";
		logHome += separator + "controlpanel";
		logHome += separator + "history";
		logHome += separator + "logs"; 
		logHome += separator;
		
		File file = new ExtendedFile(logHome);
		if (!file.exists())
		{
			file.mkdirs();	
		}
	}
	
	public LogFile(String input)
	{
		log = new StringBuilder();
		log.append(input);
		log.append(NEWLINE);
	}
	
	public void start()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

		log.append(formatter.format(new Date()));
		log.append(NEWLINE);
		log.append(NEWLINE);
		
		startTime = System.currentTimeMillis();
	}
	
	public void stop()
	{
	    log.append(NEWLINE);
	    
	    long endTime = System.currentTimeMillis();
	    log.append("elapsed time = ");
	    // Integer division truncates to whole seconds, so 2999 ms prints as 2 secs.
	    log.append((endTime - startTime) / 1000);
	    log.append(" secs");
	    log.append(NEWLINE);
	    log.append(NEWLINE);
	}
	
	public void append(String input)
	{
		// Null and empty input is skipped, so this method never writes a blank line.
		if((input != null) && !input.equals(""))
		{
			log.append(input);
			log.append(NEWLINE);
		}
	}
	
	public String getText()
	{
		if(log == null) {

			return null;

		}
		return (log.toString());
	}
	
	public void close()
	{
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'@'HH.mm");
		String name = formatter.format(creationDate);
		
		File file = new ExtendedFile(logHome + name + ".log");
		// Names built from creationDate only go down to the minute. When such a file already
		// exists, the current time with seconds is used instead.
		if (file.exists())
		{
		    formatter = new SimpleDateFormat("yyyy-MM-dd'@'HH.mm.ss");
			name = formatter.format(new Date());
			file = new ExtendedFile(logHome + name + ".log");
		}
		try
		{
        	IOHandler.writeTextFile(file.getAbsolutePath(), log.toString());
		}
		catch (IOException e)
		{
			logger.error("Failed to write log file " + file.getAbsolutePath() + ": " + e.getMessage());
		}
	}
}
