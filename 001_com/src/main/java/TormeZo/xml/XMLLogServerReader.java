/*
 * Collects server settings into one Properties object from two sources. retrieveMainConfig copies
 * each grandchild element of the XML root in as name to attribute value, resolving file paths
 * against the install directory. readLogging scans a log4cplus-style properties file for the
 * running-log settings and the debug file location. Both write into the same Properties, so a
 * later call overwrites keys set by an earlier one.
 */
package TormeZo.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

public class XMLLogServerReader 
{
	private Properties list;
	private String lsDebug32TxtFileLocation;
	private static final String SCHEDULE_KEY = "log4cplus.appender.R2.Schedule=";
	private String sInstallDir;

	public XMLLogServerReader(String sInstallDir)
	{
		list = new Properties();
		this.sInstallDir = sInstallDir;
	}


	public void retrieveMainConfig(Document doc)
	{
		if (doc != null)
		{
			Element rootElement = doc.getRootElement();
			Elements children = rootElement.getChildElements();
			for (int i=0; i< children.size(); i++)
			{
				Element e = children.get(i);
				Elements children_child = e.getChildElements();
				
				for (int j=0; j< children_child.size(); j++)
				{
					String value = "";

					e = children_child.get(j);
					String name = e.getLocalName();

					// The "value" attribute wins over "string"; an element with neither is stored
					// as "".
					if(e.getAttributeValue("value") != null)
						value = e.getAttribute("value").getValue();
					else if(e.getAttributeValue("string") != null)
						value = e.getAttribute("string").getValue();

					// These five keys name files, and relative ones are resolved against the
					// install directory.
					if (name.equalsIgnoreCase("LogFilterConfigFile") 
							|| name.equalsIgnoreCase("IDNamesFile")
							|| name.equalsIgnoreCase("SysmaskFile")
							|| name.equalsIgnoreCase("PollingFile") 
							|| name.equalsIgnoreCase("StateFile"))
					{
						value = resolveRelativePath(value);
					}

					
					list.setProperty(name, value);
				}
			}
		}
	}

	public String getDebugFileLocation()
	{
		return lsDebug32TxtFileLocation;
	}
	
	
	public Properties getDataList()
	{
		return list;
	}
	
	/**
	 * Absolute paths come back unchanged; otherwise the path is joined to the install directory
	 * and canonicalized, so install "/opt/ls" with "conf/../f.xml" gives "/opt/ls/f.xml". If
	 * canonicalization throws, the non-canonical absolute path is used.
	 */
	private String resolveRelativePath(String filename)
	{
		File f = new File(filename);
		if (f.isAbsolute() == true)
			return filename;
		
		f = new File(sInstallDir, filename);

		try
		{
			return f.getCanonicalPath();
		}
		catch(IOException e)
		{
			return f.getAbsolutePath();
		}
	}
	

	public void readLogging(String logFileLocation) throws IOException
	{
		if (logFileLocation != null && !logFileLocation.equalsIgnoreCase(""))
		{
			File file = new File(logFileLocation);
			BufferedReader in= new BufferedReader(new FileReader(file));
			String line = in.readLine();

			String name = "";
			boolean prop = false;
			String value = "";
			int equals;
			
			while(line != null)
			{
				// The value is everything after the last '=', so "a=b=c" yields "c".
				equals = line.lastIndexOf("=");
				
				// A commented-out line starts with "#" and does not match, so this only ever sets
				// EnableRunningLog to "1". When the line is absent or commented out, the key keeps
				// any earlier value or stays unset.
				if(line.startsWith("log4cplus.logger.logoutput="))
				{
					name = "EnableRunningLog";
					prop = true;
					value = "1";
				}
				else if(line.startsWith("log4cplus.appender.R2.File="))
				{
					value = line.substring(equals+1);
					name = "RunningLogFile";
					prop = true;
				}
				else if(line.startsWith(SCHEDULE_KEY))
				{
					value = line.substring(equals+1);
					name = "RolloverSchedule";
					prop = true;
				}
				else if(line.startsWith("log4cplus.appender.R.File="))
					lsDebug32TxtFileLocation = line.substring(equals+1);

				if(prop)
				{
					list.setProperty(name, value);
					prop = false;
				}

				line = in.readLine();
			}

			in.close();
		}
	}
}
