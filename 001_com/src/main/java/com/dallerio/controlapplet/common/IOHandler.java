package com.dallerio.controlapplet.common;

import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.JarEntry;

import org.apache.log4j.Logger;

/**
 * Static helper. The host URL, root class and client home must be set before any read that uses
 * the matching path type; otherwise RELATIVE_HOST and RELATIVE_CLASSROOT reads return null.
 */
public class IOHandler {

    private static Logger logger = Logger.getLogger(IOHandler.class);
    /**
     * Path types for readBinaryFile and readTextFile; any other value makes them return null.
     */
    public static final int RELATIVE_HOST = 0;
    public static final int RELATIVE_CLIENTHOME = 1;
    public static final int RELATIVE_CLASSROOT = 2;
    public static final int ABSOLUTE_PATH = 3;
    private static URL hostURL;
    private static Class rootClass;
    private static String clientHome;

    /**
     * Sets the applet host Url
     *
     * @param url Applet host Url
     */
    public static void setHostURL(URL url) {
        hostURL = url;
    }

    /**
     * Sets the root class of the jar containing the application
     *
     * @param rootClass Main class of enclosing jar
     */
    public static void setRootClass(Class rootClass) {
        IOHandler.rootClass = rootClass;
    }

    /**
     * Reference to the applications home directory
     *
     * @param clientHome Home directory of the application
     */
    public static void setClientHome(String clientHome) {
        IOHandler.clientHome = clientHome;
    }

    public static URL getHostURL() {
        return hostURL;
    }

    public static Class getRootClass() {
        return rootClass;
    }

    public static String getClientHome() {
        return clientHome;
    }

    /**
     * Reads a binary file using a relative or absolute path
     */
    public static byte[] readBinaryFile(String filePath, int pathType) {
        URL fileURL;
        byte[] binaryFile;

        switch (pathType) {
            case RELATIVE_HOST:
                if (hostURL == null) {
                    return null;
                }
                try {
                    fileURL = new URL(hostURL, filePath);
                } catch (MalformedURLException e) {
                    logger.error("Cannot read file: " + hostURL + ": " + filePath + "  " + e);
                    return null;
                }
                binaryFile = readBinaryFileFromURL(fileURL);
                break;
            case RELATIVE_CLIENTHOME:
                // Joined by plain concatenation, so clientHome must end with a separator:
                // "/home/app/" + "cfg.bin" gives "/home/app/cfg.bin".
                filePath = clientHome + filePath;
                binaryFile = readBinaryFileAbsolute(filePath);
                break;
            case RELATIVE_CLASSROOT:
                if (rootClass == null) {
                    return null;
                }
                // A name without a leading slash resolves relative to the root class's package,
                // and one with a slash resolves from the classpath root. A missing resource gives
                // null, which readBinaryFileFromURL logs before returning null.
                fileURL = rootClass.getResource(filePath);
                binaryFile = readBinaryFileFromURL(fileURL);
                break;
            case ABSOLUTE_PATH:
                // Read local file using an absolute path
                binaryFile = readBinaryFileAbsolute(filePath);
                break;
            default:
                return null;
        }

        return binaryFile;
    }

    /**
     * Read a text file using a relative or absolute path
     *
     * @param filePath The relative or absolute path of the txt file
     * @param pathType The path type - RELATIVE_HOST, RELATIVE_CLIENTHOME,
     *                 RELATIVE_CLASSROOT or ABSOLUTE_PATH
     * @return The text from the file
     */
    public static String readTextFile(final String filePath, final int pathType) {
        // Runs with this class's permissions so that applet-level callers can still read local and
        // host files.
        return (String) AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                URL fileURL;
                String textFile;
                switch (pathType) {
                    case RELATIVE_HOST:
                        if (hostURL == null)
                            return null;
                        try {
                            // Read remote file using a relative path
                            fileURL = new URL(hostURL, filePath);
                        } catch (MalformedURLException e) {
                            logger.error("Cannot read file: " + hostURL + ": " + filePath + "  " + e);
                            return null;
                        }
                        textFile = readTextFileFromURL(fileURL);
                        break;
                    case RELATIVE_CLIENTHOME:
                        // Read local file using a relative path
                        textFile = readTextFileAbsolute(clientHome + filePath);
                        break;
                    case RELATIVE_CLASSROOT:
                        if (rootClass == null)
                            return null;
                        fileURL = rootClass.getResource(filePath);
                        // A missing resource returns null here without logging.
                        if (fileURL == null)
                            return null;
                        textFile = readTextFileFromURL(fileURL);
                        break;
                    case ABSOLUTE_PATH:
                        // Read local file using an absolute path
                        textFile = readTextFileAbsolute(filePath);
                        break;
                    default:
                        return null;
                }
                return textFile;
            }
        });
    }

    /**
     * Reads an absolute path text file
     */
    private static String readTextFileAbsolute(String filePath) {
        File textFile = new ExtendedFile(filePath);
        FileReader fileIn;
        char string[];
        int count = 0;
        try {
            // FileReader decodes with the platform default charset. The char buffer is sized from
            // the file's length in bytes.
            fileIn = new FileReader(textFile);
            try {
                string = new char[(int) textFile.length()];
                int n;
                while (count < string.length && (n = fileIn.read(string, count, string.length - count)) != -1)
                    count += n;
            } finally {
                fileIn.close();
            }
        } catch (FileNotFoundException e) {
            logger.info("Cannot find file: " + filePath + "  " + e);
            return null;
        } catch (IOException e) {
            logger.error("Cannot read file: " + filePath + "  " + e);
            return null;
        }
        return String.valueOf(string, 0, count);
    }

    /**
     * @param url the position URL of a text file
     * @return the text from the file
     */
    public static String readTextFileFromURL(URL url) {
        if (url == null)
            return null;

        StringBuffer sb = new StringBuffer();
        try {
            InputStream is = url.openStream();
            try {
                // Decodes with the platform default charset.
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line;
                // Each line gets "\n" appended, so "\r\n" endings become "\n" and a final newline is
                // added even when the file has none.
                while ((line = in.readLine()) != null) //readline returns null @ end of file
                    sb.append(line).append("\n");
            } finally {
                is.close();
            }
        } catch (IOException e) {
            logger.error("Cannot read file: " + url + "  " + e);
            return null;
        }
        return sb.toString();
    }

    /**
     * @param url the position URL of a binary file
     * @return the binary data from the file
     */
    public static byte[] readBinaryFileFromURL(URL url) {
        if (url == null) {
            logger.error("Cannot locate file - " + url);
            return null;
        }

        InputStream inputStream;
        long fileLength;

        // Is the binary file located within a jar file?
        if (url.getPath().toLowerCase().contains("jar!/")) {
            try {
                JarURLConnection jc = (JarURLConnection) url.openConnection();
                JarEntry je = jc.getJarEntry();
                fileLength = je.getSize();
                inputStream = jc.getJarFile().getInputStream(je);
            } catch (IOException e) {
                logger.error("JAR access error: " + url + "  " + e.getMessage());
                return null;
            }
        } else if (!"file".equalsIgnoreCase(url.getProtocol())) {
            // Non-file URL: the length may be unknown, so read until the end of the stream
            try {
                InputStream remoteIn = url.openStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = remoteIn.read(buf)) != -1)
                        out.write(buf, 0, n);
                    return out.toByteArray();
                } finally {
                    remoteIn.close();
                }
            } catch (IOException e) {
                logger.error("IO Exception:" + url + "  " + e.getMessage());
                return null;
            }
        } else {
            // The binary file is a file on the local disk
            try {
                logger.debug("URI = " + url.toURI());
                // File(URI) accepts only hierarchical file: URIs; other schemes raise
                // IllegalArgumentException, which is handled below.
                File binaryFile = new ExtendedFile(url.toURI());
                fileLength = binaryFile.length();
                inputStream = new ExtendedFileInputStream(binaryFile);
            } catch (URISyntaxException e) {
                logger.error("URISyntax Exception:" + url + "  " + e.getMessage());
                return null;
            } catch (IllegalArgumentException e) {
                logger.error("IllegalArgument Exception:" + url + "  " + e.getMessage());
                return null;
            } catch (IOException e) {
                logger.error("IO Exception:" + url + "  " + e.getMessage());
                return null;
            }
        }
        return readBinaryFileFromStream(inputStream, fileLength);
    }

    /**
     * Reads an absolute path binary file
     *
     * @param filePath the absolute path of the binary file
     * @return the binary data from the file
     */
    private static byte[] readBinaryFileAbsolute(String filePath) {
        File binaryFile = new ExtendedFile(filePath);
        FileInputStream fileInputStream;

        // Open the file input stream
        try {
            fileInputStream = new ExtendedFileInputStream(binaryFile);
        } catch (FileNotFoundException e) {
            return null;
        }

        // Create a byte array of the correct length
        byte[] binaryData = new byte[(int) binaryFile.length()];

        // Read the binary data from the input stream
        try {
            fileInputStream.read(binaryData);
        } catch (IOException e) {
            logger.error("IO Exception: " + filePath + "  " + e.getMessage());
            closeQuietly(fileInputStream);
            return null;
        }

        // Close the input stream
        try {
            fileInputStream.close();
        } catch (IOException e) {
            logger.error("Failed to close input stream for file: " + filePath);
        }
        return binaryData;
    }

    /**
     * @param inputStream the stream of a binary file
     * @param fileLength  the length of the binary file
     * @return the binary data from the file
     */
    private static byte[] readBinaryFileFromStream(InputStream inputStream, long fileLength) {

        // Create byte array for file contents
        if (fileLength > Integer.MAX_VALUE) {
            logger.error("File size = " + fileLength + ",  Exceed maximum size of " + Integer.MAX_VALUE);
            closeQuietly(inputStream);
            return null;
        }
        // The array is sized from the declared length, so the stream must not deliver more than
        // fileLength bytes.
        byte[] contents = new byte[(int) fileLength];
        // Reads in 1 KB chunks; index is the write position in contents.
        byte[] tmpBuffer = new byte[1024];
        int index = 0;
        // Read file into array
        try {
            int length;
            while ((length = inputStream.read(tmpBuffer)) != -1) {
                System.arraycopy(tmpBuffer, 0, contents, index, length);
                index += length;
            }
            inputStream.close();
        } catch (IOException e) {
            logger.error("IO Exception: " + inputStream + "  " + e.getMessage());
            closeQuietly(inputStream);
            return null;
        }

        return contents;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            logger.error("Failed to close stream: " + e.getMessage());
        }
    }

    /**
     * Writes a plain text file at an absolute path.
     *
     * @param filePath  Location to place the file
     * @param contents  Contents of the file
     */
    public static void writeTextFile(String filePath, String contents) throws IOException {
        File contentFile = new ExtendedFile(filePath);
        File directory = new ExtendedFile(contentFile.getParent());
        // Missing parent directories are created first. If they still do not exist, the FileWriter
        // below throws.
        if (!directory.exists()) directory.mkdirs();
        try {
            // Replaces any existing content, using the platform default charset.
            FileWriter out = new FileWriter(contentFile);
            try {
                out.write(contents);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Appends to a plain text file at an absolute path. (Creates if not found.)
     *
     * @param filePath  Location to the file
     * @param contents  Contents of the file to append
     */
    public static void appendTextFile(String filePath, String contents) throws IOException {
        File contentFile = new ExtendedFile(filePath);
        try {
            // Append mode creates the file when it is missing, but missing parent directories are
            // not created.
            FileWriter out = new FileWriter(contentFile, true);
            try {
                out.append(contents);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Saves a byte array to an external file
     *
     * @param filePath  Pathname for location to place the file (full path, including filename)
     * @param contents  Bytes to write to the file
     */
    public static void writeBinaryFile(String filePath, byte[] contents) {
        // Null arguments are logged and ignored rather than thrown.
        if (filePath == null) {
            logger.error("Failed to write binary file: null path");
            return;
        }
        if (contents == null) {
            logger.error("Failed to write binary file: null contents");
            return;
        }
        // Ensure the parent directory exists (create if missing)
        File contentFile = new ExtendedFile(filePath);
        File directory = new ExtendedFile(contentFile.getParent());
        if (!directory.exists()) directory.mkdirs();
        // Have the contents written to a file
        FileOutputStream out;
        try {
            // Replaces any existing file content.
            out = new ExtendedFileOutputStream(contentFile);
        } catch (FileNotFoundException e) {
            logger.error("Failed to open output stream for file: " + filePath);
            return;
        }
        try {
            out.write(contents);
        } catch (IOException e) {
            // A write failure is only logged; the stream is still closed below.
            logger.error("Failed to write to file: " + filePath);
        }
        try {
            out.close();
        } catch (IOException e) {
            logger.error("Failed to close output stream for file: " + filePath);
        }
    }

    /**
     * Recursive function to copy a file or the contents of a directory
     *
     * @param src  the pathname of the source directory
     * @param dest the pathname of the destination directory
     */
    public static void copyFiles(String src, String dest) throws IOException {
        // Recursively copies a file or a directory tree. A missing source is ignored, and when the
        // source is a directory the destination is created as one.
        File srcDir = new ExtendedFile(src);
        File destDir = new ExtendedFile(dest);
        String slash = File.separator;

        // Does the source exist?
        if (!srcDir.exists()) return; // nothing to copy

        if (srcDir.isDirectory()) {
            // If source is a directory, create corresponding destination
            if (!destDir.exists()) destDir.mkdirs();
            String list[] = srcDir.list();
            for (int i = 0; i < list.length; i++)
                // Copy the subfiles from the first directory into the second
                copyFiles(srcDir.getAbsolutePath() + slash + list[i], destDir.getAbsolutePath() + slash + list[i]);
        } else {
            // If source is a file object, copy contents to dest Object
            destDir.createNewFile();
            // The FileOutputStream replaces any existing destination content before the channel
            // copy starts at position 0.
            FileChannel source = new ExtendedFileInputStream(srcDir).getChannel();
            try {
                FileChannel destination = new ExtendedFileOutputStream(destDir).getChannel();
                try {
                    long size = source.size();
                    long position = 0;
                    while (position < size) {
                        long n = source.transferTo(position, size - position, destination);
                        if (n <= 0) break;
                        position += n;
                    }
                } finally {
                    destination.close();
                }
            } finally {
                source.close();
            }
        }
    }
}
