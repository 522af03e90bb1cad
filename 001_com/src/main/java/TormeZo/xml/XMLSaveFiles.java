/*
 * Writes the running-log settings from a panel back into a log4cplus-style file. It first reads
 * three named controls from the panel. It then renames the file to a .bak copy and streams that
 * copy back into the original path line by line, rewriting only the logger-output, appender-file,
 * schedule and appender-class lines. If the rename fails, nothing is written.
 */
package TormeZo.xml;

import com.dallerio.controlapplet.common.Utility;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class XMLSaveFiles
{
	private static final String SCHEDULE_KEY = "log4cplus.appender.R2.Schedule=";
	private static final String FILE_KEY = "log4cplus.appender.R2.File=";
	private static final String APPENDER_KEY = "log4cplus.appender.R2=log4cplus::";

	public void sendDataToLoggingFile(JPanel panel, String fileLoc) throws IOException
	{
		boolean enableLog = false;
		String logFile = "";
		String rolloverSchedule = "NONE";

		Component[] childrenComponents = Utility.getAllChildComponents(panel).toArray(new Component[0]);

		for(Component component:childrenComponents)
		{
			String name = component.getName();
			// Components whose names start with "l_" are skipped. Each of the three names is cast
			// to a fixed control type, so a mismatch throws ClassCastException.
			if((name != null) && (!name.startsWith("l_")))
			{
				name = name.trim();
				if(name.equalsIgnoreCase("EnableRunningLog"))
					enableLog = ((JCheckBox)component).isSelected();
				else if(name.equalsIgnoreCase("RunningLogFile"))
					logFile = ((JTextField)component).getText();
				else if(name.equalsIgnoreCase("RolloverSchedule"))
					rolloverSchedule = ((JComboBox)component).getSelectedItem().toString();
			}
		}

		File options = new File(fileLoc);
		File bakOptions = new File(fileLoc+".bak");

		if(bakOptions.exists())
			bakOptions.delete();

		if(options.renameTo(bakOptions))
		{
			BufferedReader in = new BufferedReader(new FileReader(bakOptions));
			BufferedWriter out = new BufferedWriter(new FileWriter(options));
			String line = in.readLine();

			while (line != null)
			{
				if(line.startsWith("log4cplus.logger.logoutput=") 
						|| line.startsWith("#log4cplus.logger.logoutput="))
				{
					// Enabling writes the uncommented line. Disabling comments the line out only
					// if it is active, and an already-commented line is copied unchanged.
					if(enableLog)
						line = "log4cplus.logger.logoutput=TRACE, R2, STDOUT";
					else if(!enableLog && line.startsWith("log4cplus.logger.logoutput="))
						line = "#log4cplus.logger.logoutput=TRACE, R2, STDOUT";
				}
				else if(line.startsWith(FILE_KEY))
					line = FILE_KEY + logFile;
				else if(line.startsWith(SCHEDULE_KEY))
					line = SCHEDULE_KEY + rolloverSchedule;
				else if(line.startsWith(APPENDER_KEY))
				{
					// A schedule of "none", which is also the default when no combo is found,
					// selects the plain rolling appender; any other schedule selects the daily
					// one.
					if(rolloverSchedule.equalsIgnoreCase("none"))
						line = APPENDER_KEY + "RollingFileAppender";
					else
						line = APPENDER_KEY + "DailyRollingFileAppender";
				}

				// Every line is written with CRLF endings, whatever the input used.
				out.write(line + "\r\n");
				line = in.readLine();
			}
			
			in.close();
			out.close();
		}
	}
}
