package com.dallerio.controlapplet.logging;

import com.dallerio.controlapplet.event.SocketListener;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Singleton that owns the log4j appenders and the loggers they are attached to. Each output (file,
 * socket, console) is switched on or off across every tracked logger at once.
 */
public class LogForJ implements SocketListener
{
	private static LogForJ instance;

	private String log4jFile;
	private RollingFileAppender fileAppender;
	private SocketAppender socketAppender;
	private ConsoleAppender consoleAppender;
	private PatternLayout layout;
	private LogSocketReader logSocketReader;

	/**
	 * Array used to hold references to all the Logger objects that RollCall-related
	 * internal classes are assigned. Tracking is required for proper configuration at runtime.
	 */
	private ArrayList<Logger> loggers = new ArrayList<Logger>();

	private boolean outputToFile;
	private boolean outputToSocket;
	private boolean outputToConsole;

	/**
	 * This is a singleton class, use this method to prevent multiple creations of the log
	 *
	 * @return Singleton instance of LogForJ
	 */
	public static LogForJ getInstance()
	{
		if(instance == null)
		{
			instance = new LogForJ();
		}
		return instance;
	}

	/**
	 * Prevents cloning of log
	 *
	 * @return					never returns
	 * @throws CloneNotSupportedException	always
	 */
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	/**
	 * runningLog is made available here because the error paths in this class and in
	 * LogSocketReader report through it.
	 */
	private LogForJ()
	{
		this.layout = new PatternLayout("%5p %d{HH:mm:ss,SSS} %-25t (%F:%L) - %m%n");

		this.outputToFile = false;
		this.outputToSocket = false;
		this.outputToConsole = false;

		if(NetworkLog.runningLog == null)
		{
			NetworkLog.runningLog = NetworkLog.getInstance();
		}
	}

	/**
	 * Sets the log file to write to
	 *
	 * @param dirName  the directory name to write to
	 * @param fileName the file name to write to
	 */
	public void setLogFile(final String dirName, final String fileName)
	{
		// Runs with this class's own permissions, so file access still works when the calling code
		// is less privileged.
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				// This must be set before setOutputToFile(true), which opens this path.
				log4jFile = dirName + File.separator + fileName;

				// Make sure the directory exists, and if it does, delete any logfiles
				File parentDir = new ExtendedFile(dirName);
				if(!parentDir.exists())
				{
					parentDir.mkdirs();
				}
				else
				{
					File logFiles[] = parentDir.listFiles();
					for(File f : logFiles)
					{
						// Every file in an existing directory is deleted, not only earlier log
						// files, so dirName should be a directory used only for logs.
						f.delete();
					}
				}
				return null;
			}
		});
	}

	/**
	 * Add the given logger to the appenders if needed (log files are appended
	 * to loggers added dynamically after the appender is created).
	 *
	 * @param loggerName The name of the logger to add
	 */
	public void addLogger(final String loggerName)
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				Logger matchingLogger = null;
				for(Logger l : loggers)
				{
					if(l.getName().equals(loggerName))
					{
						matchingLogger = l;
						break;
					}
				}
				// A name that is already tracked is ignored, so repeated calls never attach the
				// appenders twice.
				if(matchingLogger == null)
				{
					Logger newLogger = Logger.getLogger(loggerName);
					// New loggers start at OFF and emit nothing until setLogLevel raises them. Any
					// appenders already active are attached straight away.
					newLogger.setLevel(Level.OFF);
					loggers.add(newLogger);
					if(fileAppender != null)
					{
						newLogger.addAppender(fileAppender);
					}
					if(socketAppender != null)
					{
						newLogger.addAppender(socketAppender);
					}
					if(consoleAppender != null)
					{
						newLogger.addAppender(consoleAppender);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Removes and closes the given logger
	 *
	 * @param loggerName The name of the logger to close
	 */
	public void removeLogger(final String loggerName)
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				Logger matchingLogger = null;
				for(Logger l : loggers)
				{
					if(l.getName().equals(loggerName))
					{
						matchingLogger = l;
						break;
					}
				}
				// Unknown names are a no-op. The logger stays in log4j's repository, so it is
				// silenced and stripped of its appenders rather than discarded.
				if(matchingLogger != null)
				{
					matchingLogger.removeAllAppenders();
					matchingLogger.setLevel(Level.OFF);
					loggers.remove(matchingLogger);
				}
				return null;
			}
		});
	}

	/**
	 * Return the arraylist of loggers
	 *
	 * @return The arraylist of loggers used
	 */
	public ArrayList<Logger> getLoggers()
	{
		return loggers;
	}

	/**
	 * Sets the logLevel for the given logger by level
	 *
	 * @param loggerName  the name of the logger to set
	 * @param loggerLevel the Level to set
	 */
	public void setLogLevel(final String loggerName, final Level loggerLevel)
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				// Only the first tracked logger with this name is changed, and an untracked name
				// is silently ignored.
				for(Logger l : loggers)
				{
					if(l.getName().equals(loggerName))
					{
						l.setLevel(loggerLevel);
						break;
					}
				}
				return null;
			}
		});
	}

	/**
	 * Sets the logLevel for the given logger by loggerString
	 *
	 * @param loggerName  the name of the logger to set
	 * @param loggerLevel the level to set
	 */
	public void setLogLevel(final String loggerName, final String loggerLevel)
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				for(Logger l : loggers)
				{
					if(l.getName().equals(loggerName))
					{
						// Unrecognised level strings map to OFF, so a typo silences the logger
						// rather than failing.
						l.setLevel(stringToLevel(loggerLevel));
						break;
					}
				}
				return null;
			}
		});
	}

	/**
	 * sets the given logger to the given log level
	 *
	 * @param logger   The logger to set
	 * @param setLevel The new log level
	 */
	public void setLogLevel(final Logger logger, final Level setLevel)
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				logger.setLevel(setLevel);
				return null;
			}
		});
	}

	/**
	 * Returns true if the logger is outputting to a log file
	 *
	 * @return Flag indicating whether logger is writing to a file
	 */
	public boolean isOutputToFile()
	{
		return outputToFile;
	}

	/**
	 * Appends the file appender to the logging loggers if true, or removes the file appender and closes
	 * the file if false
	 *
	 * @param outputToFile Flag indicating whether to write to a file
	 */
	public void setOutputToFile(final boolean outputToFile)
	{
		this.outputToFile = outputToFile;
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				if(outputToFile)
				{
					try
					{
						// This opens log4jFile, so setLogFile must have been called first.
						fileAppender = new RollingFileAppender(layout, log4jFile);
						// keep two backups, each file up to 5MB
						fileAppender.setMaxBackupIndex(2);
						fileAppender.setMaxFileSize("5MB");
						for(Logger rcLog : loggers)
						{
							rcLog.addAppender(fileAppender);
						}
					}
					catch(IOException e)
					{
						NetworkLog.runningLog.addMessage("Error creating File Appender: " + e);
					}
				}
				else if(fileAppender != null)
				{
					// Loggers are detached before the close, so none of them writes to a closed
					// appender.
					for(Logger rcLog : loggers)
					{
						rcLog.removeAppender(fileAppender);
					}
					fileAppender.close();
					fileAppender = null;
				}
				return null;
			}
		});
	}

	/**
	 * Returns true if the loggers are outputting to a network socket
	 *
	 * @return flag indicating whether the log is currently writing to a socket
	 */
	public boolean isOutputToSocket()
	{
		return outputToSocket;
	}

	/**
	 * Appends the socket appender to the logging loggers if true, or removes the socket appender if false.
	 *
	 * @param outputToSocket A flag indicating if logger is writing to a socket
	 */
	public void setOutputToSocket(final boolean outputToSocket)
	{
		this.outputToSocket = outputToSocket;
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				if(outputToSocket)
				{
					// Socket output is a loopback round trip. The SocketAppender serializes events
					// to the reader's port, and the reader hands them back to objectReceived,
					// which adds them to the network log.
					logSocketReader = new LogSocketReader();
					// A port of -1 means the reader could not open its server socket.
					if(logSocketReader.getSocketPort() >= 0)
					{
						// Registered before the appender is created, so events from its first
						// connection are delivered.
						logSocketReader.addListener(LogForJ.this);
						socketAppender = new SocketAppender("localhost", logSocketReader.getSocketPort());
						for(Logger rcLog : loggers)
						{
							rcLog.addAppender(socketAppender);
						}
					}
					else
					{
						NetworkLog.runningLog.addMessage("Failed to initialize socket appender");
						logSocketReader.destroySocket();
						logSocketReader = null;
					}
				}
				else
				{
					// Closing the reader's sockets ends its listening thread.
					if(logSocketReader != null)
					{
						logSocketReader.removeListener(LogForJ.this);
						logSocketReader.destroySocket();
						logSocketReader = null;
					}
					for(Logger rcLog : loggers)
					{
						rcLog.removeAppender(socketAppender);
					}
					if(socketAppender != null)
					{
						socketAppender.close();
					}
					socketAppender = null;
				}
				return null;
			}
		});
	}

	/**
	 * Returns true if the loggers are writing to console
	 *
	 * @return Flag to indicate whether the logger is writing to the console
	 */
	public boolean isOutputToConsole()
	{
		return outputToConsole;
	}

	/**
	 * Appends the console appender to the logging loggers if true, or removes the console appender if false
	 *
	 * @param outputToConsole Flag to indicate whether logger is writing to console
	 */
	public void setOutputToConsole(final boolean outputToConsole)
	{
		this.outputToConsole = outputToConsole;
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				if(outputToConsole)
				{
					consoleAppender = new ConsoleAppender(layout);
					for(Logger rcLog : loggers)
					{
						rcLog.addAppender(consoleAppender);
					}
				}
				else
				{
					for(Logger rcLog : loggers)
					{
						rcLog.removeAppender(consoleAppender);
					}
					consoleAppender = null;
				}
				return null;
			}
		});
	}

	public void stopLogging()
	{
		//kill all appenders first
		setOutputToFile(false);
		setOutputToSocket(false);
		setOutputToConsole(false);

		//then set all the loggers back to OFF.
		for(Logger rcLog : loggers)
		{
			rcLog.setLevel(Level.OFF);
		}
	}

	/**
	 * Matching is case-insensitive. For example, "Debug" gives DEBUG, and anything not in the
	 * list, such as "verbose", gives OFF.
	 */
	private Level stringToLevel(String levelString)
	{
		if(levelString.toLowerCase().equals("off"))
		{
			return Level.OFF;
		}
		if(levelString.toLowerCase().equals("fatal"))
		{
			return Level.FATAL;
		}
		if(levelString.toLowerCase().equals("error"))
		{
			return Level.ERROR;
		}
		if(levelString.toLowerCase().equals("warn"))
		{
			return Level.WARN;
		}
		if(levelString.toLowerCase().equals("info"))
		{
			return Level.INFO;
		}
		if(levelString.toLowerCase().equals("debug"))
		{
			return Level.DEBUG;
		}
		if(levelString.toLowerCase().equals("trace"))
		{
			return Level.TRACE;
		}
		else
		{
			return Level.OFF;
		}
	}

	public void objectReceived(Object object)
	{
		// Anything other than a log4j event that comes off the socket is dropped.
		if(object instanceof LoggingEvent)
		{
			NetworkLog.runningLog.addMessage((LoggingEvent)object);
		}
	}
}
