package com.dallerio.controlapplet.logging;

import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.NetworkLogListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Timer;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Singleton in-memory log holding formatted strings and raw log4j events. Listeners get new lines
 * in batches from a Swing timer.
 */
public class NetworkLog
{
	/**
	 * This is the currently running app or applet's logging instance
	 */
	public static NetworkLog runningLog = getInstance();

	/**
	 * This field must have no initializer. runningLog above is initialized first and already sets
	 * this field through getInstance, so an initializer would reset it and a later call would
	 * build a second log.
	 */
	private static NetworkLog instance;

	private List<Object> log;
	private final Vector<NetworkLogListener> listeners;

	private ConcurrentLinkedQueue<String> receiveQ;
	private Timer receiveTimer;
	private static final int RECEIVE_DELAY = 500;

	public static NetworkLog getInstance()
	{
		if(instance == null)
		{
			instance = new NetworkLog();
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

	private NetworkLog()
	{
		log = Collections.synchronizedList(new ArrayList<Object>());
		listeners = new Vector<NetworkLogListener>();
		startReceiveQueue();
	}

	/**
	 * Add a formatted message to the log.  Format is:
	 * Current time: Thread object's name + Class of source's object + message
	 *
	 * @param source  The Object calling addMessage (usually 'this')
	 * @param message The message to add
	 */
	public synchronized void addMessage(Object source, String message)
	{
		Date date = new Date();
		String time = new SimpleDateFormat("HH:mm:ss.SSS").format(date);

		StringBuilder fmtMsg = new StringBuilder();
		fmtMsg.append(time);
		fmtMsg.append("   ");
		// These five characters fill the same column that formatLog4jMessage gives the log4j
		// level, so both kinds of line share one layout.
		fmtMsg.append("!!!!!");
		fmtMsg.append(" (thread) ");
		fmtMsg.append(Utility.rightPad(Thread.currentThread().getName(), 25));
		fmtMsg.append(" (class) ");
		if(source == null)
		{
			fmtMsg.append(Utility.rightPad("", 20));
		}
		else
		{
			fmtMsg.append(Utility.rightPad(getShortClassname(source.getClass().getName()), 20));
		}
		fmtMsg.append(" > ");
		fmtMsg.append(message);
		log.add(fmtMsg.toString());

		// After destroy the queue is null. Messages are still kept in the log, but no listener
		// hears of them.
		if(receiveQ != null)
		{
			// Add this message to the receive queue
			receiveQ.add(fmtMsg.toString() + "\n");
		}
	}

	/**
	 * Add a formatted message to the log.  Format is:
	 * Current time: Thread object's name + Class of source's object + message
	 *
	 * @param message The message to add
	 */
	public synchronized void addMessage(String message)
	{
		addMessage(null, message);
	}

	/**
	 * Add a log4j message into the list far messages to display/write.
	 *
	 * @param event The log4j logging event to add to the running list
	 */
	public synchronized void addMessage(LoggingEvent event)
	{
		// Add this message to the String arraylist
		log.add(event);
		// The raw event is stored and is formatted only for the queue and in toString.
		if(receiveQ != null)
		{
			// Add this message to the receive queue
			receiveQ.add(formatLog4jMessage(event) + "\n");
		}
	}

	/**
	 * Clears the contained log
	 */
	public synchronized void clear()
	{
		log.clear();
	}

	/**
	 * Returns the contained log as a String
	 *
	 * @return All messages in the Log as a string with newlines
	 */
	public synchronized String toString()
	{
		StringBuilder builder = new StringBuilder();
		for(Object o : log)
		{
			if(o instanceof LoggingEvent)
			{
				LoggingEvent event = (LoggingEvent)o;
				builder.append(formatLog4jMessage(event) + "\n");
			}
			else if(o instanceof String)
			{
				String s = (String)o;
				builder.append(s + "\n");
			}
		}
		return builder.toString();
	}

	private void startReceiveQueue()
	{
		ActionListener receiveAction = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				StringBuilder sb = new StringBuilder();
				// Runs on the Swing event thread and drains everything queued since the last tick.
				// Listeners get one string per 500 ms period; for example, three messages arrive
				// as one string of three lines.
				while(true)
				{
					String s = receiveQ.poll();
					if(s == null)
					{
						break;
					}
					sb.append(s);
				}
				if(sb.length() > 0)
				{
					fireMessageReceived(sb.toString());
				}
			}
		};
		receiveQ = new ConcurrentLinkedQueue<String>();
		receiveTimer = new Timer(RECEIVE_DELAY, receiveAction);
		receiveTimer.setRepeats(true);
		receiveTimer.start();
	}

	private void stopReceiveQueue()
	{
		if(receiveTimer != null)
		{
			receiveTimer.stop();
			receiveTimer = null;
		}
		ConcurrentLinkedQueue<String> q;
		synchronized(this)
		{
			q = receiveQ;
			receiveQ = null;
		}
		if(q != null)
		{
			// Anything left is delivered one message per call on the caller's thread, not batched.
			while(true)
			{
				String s = q.poll();
				if(s == null)
				{
					break;
				}
				fireMessageReceived(s);
			}
		}
	}

	private String formatLog4jMessage(LoggingEvent event)
	{
		StringBuilder fmtMsg = new StringBuilder();
		fmtMsg.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(event.timeStamp)));
		fmtMsg.append("   ");
		fmtMsg.append(Utility.rightPad(event.getLevel().toString(), 5));
		fmtMsg.append(" (thread) ");
		fmtMsg.append(Utility.rightPad(event.getThreadName(), 25));
		fmtMsg.append(" (class) ");
		fmtMsg.append(Utility.rightPad(getShortClassname(event.getLoggerName()), 20));
		fmtMsg.append(" > ");
		fmtMsg.append(event.getMessage());
		return fmtMsg.toString();
	}

	/**
	 * Add a listener that will fire whenever a log message is added
	 *
	 * @param l The listener
	 */
	public void addListener(NetworkLogListener l)
	{
		synchronized(listeners)
		{
			listeners.add(l);
		}
	}

	/**
	 * Remove a listening object
	 *
	 * @param l The listener
	 */
	public void removeListener(NetworkLogListener l)
	{
		synchronized(listeners)
		{
			listeners.remove(l);
		}
	}

	/**
	 * Fire the messageReceived event after building a string
	 */
	private void fireMessageReceived(String message)
	{
		synchronized(listeners)
		{
			for(NetworkLogListener l : listeners)
			{
				l.messageReceived(message);
			}
		}
	}

	/**
	 * Stops the receive timer of the running log and flushes its queue.
	 */
	public void destroy()
	{
		// This always stops the running log's queue, whichever instance it is called on.
		NetworkLog.runningLog.stopReceiveQueue();
	}

	private String getShortClassname(String fullClassPath)
	{
		String ret;
		// The dot is escaped because split takes a regular expression. For example, "a.b.Cls"
		// gives "Cls", while an input of only dots splits to nothing and is returned unchanged.
		String parts[] = fullClassPath.split("\\.");
		if(parts.length > 0)
		{
			ret = parts[parts.length-1];
		}
		else
		{
			ret = fullClassPath;
		}
		return ret;
	}
}
