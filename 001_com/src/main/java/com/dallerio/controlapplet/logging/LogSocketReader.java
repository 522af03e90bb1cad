package com.dallerio.controlapplet.logging;

import com.dallerio.controlapplet.event.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Listens on a loopback port for one connection from a log4j SocketAppender. Each deserialized
 * object is handed to the listeners on a dedicated thread.
 */
public class LogSocketReader
{
	/**
	 * Classes that make up a serialized log4j logging event as written by the socket appender.
	 */
	private static final Set<String> LOG_EVENT_CLASSES = new HashSet<String>(Arrays.asList(
			LoggingEvent.class.getName(),
			LocationInfo.class.getName(),
			ThrowableInformation.class.getName(),
			String.class.getName(),
			String[].class.getName(),
			java.util.Hashtable.class.getName()));

	private final Vector<SocketListener> listeners = new Vector<SocketListener>();
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;

	/**
	 * Add a listener that fires when event is received off the socket.
	 *
	 * @param l The listener
	 */
	public void addListener(SocketListener l)
	{
		synchronized(listeners)
		{
			listeners.add(l);
		}
	}

	/**
	 * Remove a listener that fires when an event is received off the socket.
	 *
	 * @param l The listener
	 */
	public void removeListener(SocketListener l)
	{
		synchronized(listeners)
		{
			listeners.remove(l);
		}
	}

	/**
	 * Fire an object received event
	 *
	 * @param object The object that was received
	 */
	private void fireObjectReceived(Object object)
	{
		// Listeners are called on the reader thread while this lock is held. Adds and removes from
		// other threads therefore wait for the current delivery to finish.
		synchronized(listeners)
		{
			for(SocketListener l : listeners)
			{
				l.objectReceived(object);
			}
		}
	}

	/**
	 * Returns the port number that was assigned to this socket
	 *
	 * @return The port number or -1 if no port was assigned
	 */
	public int getSocketPort()
	{
		if(serverSocket != null)
		{
			return serverSocket.getLocalPort();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * The constructor just starts the socket
	 */
	public LogSocketReader()
	{
		createSocket();
	}

	/**
	 * Creates a ServerSocket on a free local port and starts a thread listening on it.
	 */
	private void createSocket()
	{
		NetworkLog.runningLog.addMessage("Creating socket reader");

		serverSocket = (ServerSocket)AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				// Port 0 asks for any free port, and binding to the loopback address keeps other
				// hosts from connecting.
				try
				{
					// only accept connections from the local appender
					return new ServerSocket(0, 0, InetAddress.getByName("localhost"));
				}
				catch(UnknownHostException e)
				{
					NetworkLog.runningLog.addMessage("ServerSocket threw UnknownHostException - " + e.getMessage());
					return null;
				}
				catch(IOException e)
				{
					NetworkLog.runningLog.addMessage("ServerSocket threw IOException - " + e.getMessage());
					return null;
				}
			}
		});

		// On failure no thread is started, and getSocketPort returns -1.
		if(serverSocket == null)
		{
			return;
		}
		Runnable r = new Runnable()
		{
			public void run()
			{
				AccessController.doPrivileged(new PrivilegedAction<Object>()
				{
					public Object run()
					{
						listenToSocket();
						return null;
					}
				});
			}
		};

		// The thread name carries the port, so several readers can be told apart.
		Thread t = new Thread(r, "tSocketListener-"+serverSocket.getLocalPort());
		t.start();
	}

	/**
	 * Closes the client and server sockets.
	 */
	public void destroySocket()
	{
		NetworkLog.runningLog.addMessage("Destroying socket reader");

		// Closing the client socket makes a blocked readObject throw, which ends the listening
		// thread's loop.
		if((clientSocket != null) && !clientSocket.isClosed())
		{
			try
			{
				clientSocket.close();
			}
			catch(IOException e)
			{
				NetworkLog.runningLog.addMessage("ClientSocket::close() threw IOException - " + e.getMessage());
			}
		}

		if(serverSocket != null)
		{
			if(!serverSocket.isClosed())
			{
				try
				{
					// This also unblocks accept if no appender has connected yet.
					serverSocket.close();
				}
				catch(IOException e)
				{
					NetworkLog.runningLog.addMessage("ServerSocket::close() threw IOException - " + e.getMessage());
				}
			}
			serverSocket = null;
		}
	}

	/**
	 * Accepts a single connection and reads objects from it until the socket is closed.
	 */
	private void listenToSocket()
	{
		try
		{
			// Only one connection is ever accepted. Once it drops, the thread ends and a new
			// reader is needed.
			clientSocket = serverSocket.accept();
		}
		catch(IOException e)
		{
			NetworkLog.runningLog.addMessage("ClientSocket threw IOException - " + e.getMessage());
			return;
		}

		InputStream in;
		try
		{
			in = clientSocket.getInputStream();
		}
		catch(IOException e)
		{
			NetworkLog.runningLog.addMessage("ClientSocket::getInputStream() threw IOException - " + e.getMessage());
			return;
		}

		ObjectInputStream objectIn;
		try
		{
			// The constructor reads the stream header, so this blocks until the appender has
			// written it.
			objectIn = new ObjectInputStream(in)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Only the classes of a serialized logging event are resolved. Anything else
					// throws InvalidClassException, an IOException, which closes the connection
					// below.
					if(!LOG_EVENT_CLASSES.contains(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "Unexpected class in logging stream");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("Proxy classes are not expected in logging stream");
				}
			};
		}
		catch(IOException e)
		{
			NetworkLog.runningLog.addMessage("ObjectInputStream threw IOException - " + e.getMessage());
			return;
		}

		while(!clientSocket.isClosed())
		{
			Thread.yield();

			Object obj = null;
			try
			{
				// This will block until data is received
				obj = objectIn.readObject();
			}
			catch(ClassNotFoundException e)
			{
				if(NetworkLog.runningLog != null)
				{
					NetworkLog.runningLog.addMessage("Socket listener: readObject threw ClassNotFoundException - " + e.getMessage());
				}
				// The unreadable object is skipped, and reading carries on with the next one.
				continue;
			}
			catch(IOException e)
			{
				if(NetworkLog.runningLog != null)
				{
					NetworkLog.runningLog.addMessage("Socket listener: readObject threw IOException - " + e.getMessage());
				}

				// Attempt to tidy up
				try
				{
					// Any I/O error, including a rejected class, ends this connection for good.
					if(clientSocket != null)
					{
						clientSocket.close();
					}
					break;
				}
				catch(IOException ee)
				{
					break;
				}
			}

			fireObjectReceived(obj);
		}

		// Will only get here if connection dropped
		clientSocket = null;
	}
}
