package com.dallerio.controlapplet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Helper class to perform single application instance management. The methods
 * in this class allow you to request that an application only run once,
 * transferring any command line arguments to an instance already running when
 * the application has been previously started.
 */
public class SingleInstance
{
    /**
     * All state is static, so one process holds at most one server socket, one reading socket, one
     * writing socket and one listener at a time.
     */
    private static ServerSocket serverSocket = null;
    private static Socket readingSocket = null;
    private static Socket writingSocket = null;

    private static ObjectInputStream objectInputStream;
    private static ObjectOutputStream objectOutputStream;

    private static SingleInstanceListener listener = null;
    private static int serverPort;

    /**
     * Sets the listener that is notified when arguments are received.
     *
     * @param listener The listener
     */
    public static void addListener(SingleInstanceListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        SingleInstance.listener = listener;
    }

    public static void removeListener()
    {
        listener = null;
    }

    /**
     * Attempts to bind the local server socket used to detect a running
     * instance of the application.
     *
     * @param serverPort Local port to bind
     * @return True if the application can start, false if the port is already in use
     */
    public static boolean open(final int serverPort)
    {
        // Kept so that createWritingSocket in a second instance connects to the same port the
        // first instance bound.
        SingleInstance.serverPort = serverPort;
        // The bind runs with this class's own permissions, so callers further up the stack need no
        // socket permission of their own.
        serverSocket = AccessController.doPrivileged(new PrivilegedAction<ServerSocket>()
        {
            @Override
            public ServerSocket run()
            {
                try
                {
                    // Bind to local port to prevent the application being opened twice.
                    return new ServerSocket(serverPort, 50, InetAddress.getByName("localhost"));
                }
                catch (UnknownHostException e)
                {
                }
                catch (IOException e)
                {
                }
                // Any failure, including the port being held by an unrelated program, returns null
                // and is treated as an instance already running.
                return null;
            }
        });

        // Already running?
        if (serverSocket == null) return false;

        // True means this process owns the port and should call readFromSocket to receive
        // arguments from later launches.
        return true;
    }

    /**
     * Destroys all sockets
     */
    public static void close()
    {
        // The writing and reading sockets are closed before the server socket. Each destroy method
        // does nothing for a null or already closed socket, so close can be called more than once.
        destroyWritingSocket();
        destroyReadingSocket();
        destroyServerSocket();
    }

    /**
     * Closes and kills the server socket
     */
    public static void destroyServerSocket()
    {
        // The field is reset to null only after a close was attempted on an open socket.
        if (serverSocket != null && serverSocket.isClosed() == false)
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
                System.out.println(e);
            }
            serverSocket = null;
        }
    }

    /**
     * Waits for a connection on the server socket and opens an object input
     * stream on the accepted reading socket
     */
    private static boolean createReadingSocket()
    {
        // Returns at once when open failed or the server socket has been destroyed.
        if (serverSocket == null)
        {
            return false;
        }
        // accept blocks the calling thread until another instance connects.
        try
        {
            // Connect
            readingSocket = serverSocket.accept();
        }
        catch (IOException e)
        {
            System.out.println(e);
            SingleInstance.destroyReadingSocket();
            return false;
        }

        InputStream inputStream;

        // Get the input stream
        try
        {
            inputStream = readingSocket.getInputStream();
        }
        catch (IOException e)
        {
            System.out.println(e);
            SingleInstance.destroyReadingSocket();
            return false;
        }

        // Get an object stream input stream
        try
        {
            // Only String and String[] may be resolved, so a connecting client can deliver nothing
            // but the argument array. Any other class fails with InvalidClassException before it
            // is loaded. The constructor reads the stream header, so it blocks until the writer
            // has created its ObjectOutputStream.
            objectInputStream = new ObjectInputStream(inputStream)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName()))
                        throw new InvalidClassException(name, "Unexpected serialized class");
                    return super.resolveClass(desc);
                }
            };
        }
        catch (IOException e)
        {
            // The reading socket is destroyed whether or not closing the stream succeeds.
            try
            {
                inputStream.close();
            }
            catch (IOException ex)
            {
                System.out.println(e);
            }
            SingleInstance.destroyReadingSocket();
            return false;
        }

        return true;
    }

    /**
     * Starts listening from a binded SingleInstance.open call. Opens a reading
     * socket and waits for it to connect. Note - only a single reading socket
     * can be opened at any one time in a given thread (a thread conflict will
     * occur if two reading sockets are open at the same time)
     */
    public static void readFromSocket()
    {
        // Create the runnable
        Runnable call = new Runnable()
        {
            public void run()
            {
                // Runs on its own thread so the caller is not held up by accept. The loop serves
                // one connection at a time and accepts a new one after each sender disconnects.
                AccessController.doPrivileged(new PrivilegedAction<Object>()
                {
                    @Override
                    public Object run()
                    {
                        if (createReadingSocket() == false)
                            return null;

                        // Loop until the socket has been closed
                        while (readingSocket != null && readingSocket.isClosed() == false)
                        {
                            // The loop ends only when the reading socket is closed or set to null,
                            // for example by close() from another thread.
                            Thread.yield();

                            // Get an object (should be a String[])
                            try
                            {
                                // Each writer sends a single String[] and then closes, so the next
                                // read on the same connection normally ends in EOFException.
                                String[] params = (String[]) objectInputStream.readObject();

                                // Notify the listener
                                if (listener != null)
                                    listener.argsReceived(params);
                            }
                            catch (ClassNotFoundException e)
                            {
                                System.out.println(e);
                            }
                            catch (EOFException e)
                            {
                                // EOF means the sender closed its end. The socket is dropped and
                                // the thread waits for the next instance; if accept fails, for
                                // example after close(), the thread exits.
                                System.out.println(e);
                                destroyReadingSocket();
                                if (createReadingSocket() == false)
                                    return null;
                            }
                            catch (IOException e)
                            {
                                // Other I/O errors are logged, the connection is dropped and the
                                // thread waits for the next instance as it does after EOF.
                                System.out.println(e);
                                destroyReadingSocket();
                                if (createReadingSocket() == false)
                                    return null;
                            }
                        }
                        readingSocket = null;
                        return null;
                    }
                });
            }
        };

        // Execute the call
        Thread thread = new Thread(call, "tSocketRead");
        thread.start();
    }

    /**
     * Closes and kills the reading socket
     */
    public static void destroyReadingSocket()
    {
        if (readingSocket != null && readingSocket.isClosed() == false)
        {
            try
            {
                readingSocket.close();
            }
            catch (IOException e)
            {
                System.out.println(e);
            }
            readingSocket = null;
        }
    }

    /**
     * Creates a writing socket, connecting to a reading socket on a bound local
     * socket. Opens output streams to allow data to be written to the reading
     * socket
     */
    private static boolean createWritingSocket()
    {
        // Uses the port stored by open, so open must have been called in this process even though
        // its bind failed.
        try
        {
            // Connect to the running instance.
            writingSocket = new Socket("localhost", serverPort);
        }
        catch (IOException e)
        {
            System.out.println(e);
            SingleInstance.destroyReadingSocket();
            return false;
        }

        OutputStream outputStream;

        // Get the output stream
        try
        {
            outputStream = writingSocket.getOutputStream();
        }
        catch (IOException e)
        {
            System.out.println(e);
            SingleInstance.destroyWritingSocket();
            return false;
        }

        // Get an object stream output stream
        try
        {
            // Creating the ObjectOutputStream writes the stream header at once, which lets the
            // reader's ObjectInputStream constructor return.
            objectOutputStream = new ObjectOutputStream(outputStream);
        }
        catch (IOException e)
        {
            try
            {
                outputStream.close();
            }
            catch (IOException ex)
            {
                System.out.println(e);
            }
            SingleInstance.destroyWritingSocket();
            return false;
        }

        return true;
    }

    /**
     * Creates a writing socket, sends the command line arguments to the reading
     * socket and closes the writing socket
     *
     * @param params The app command line arguments
     */
    public static void writeToSocket(final String[] params)
    {
        // One array is sent per connection. The connection is closed straight after, which the
        // reading thread sees as EOF before it returns to accept.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            @Override
            public Object run()
            {
                // Create the writing socket
                if (createWritingSocket() == false)
                    return null;

                // Send the command line arguments as an object
                try
                {
                    // Every element must be a String, because the reader rejects any other class.
                    objectOutputStream.writeObject(params);
                }
                catch (IOException e)
                {
                    System.out.println(e);
                }
                // Destroy the writing socket
                destroyWritingSocket();
                return null;
            }
        });
    }

    /**
     * Closes and kills the writing socket if it exists
     */
    private static void destroyWritingSocket()
    {
        if (writingSocket != null && writingSocket.isClosed() == false)
        {
            try
            {
                writingSocket.close();
            }
            catch (IOException e)
            {
                System.out.println(e);
            }
            writingSocket = null;
        }
    }
}
