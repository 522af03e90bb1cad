package com.dallerio.library.util;

import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the open stream and current entry between calls, so unzip(), getNextFilename() and
 * getNextFile() must be called in that order, and entries are read strictly in sequence.
 */
public class Unzipper
{
    private ZipEntry            _currentZipEntry;
    private ZipInputStream      _zipIn;
    private FileInputStream     _fileInputStream;
    private String              _zipFilename;

    /**
     * Opens a zip file to unzip
     * NOTE: The zip file remains open until extractTo() is called
     * 
     * @param fileName
     *            Absolute filepath of the zip file
     * 
     * @throws FileNotFoundException
     */
    public void unzip(String fileName) throws FileNotFoundException
    {
        // Open a zip file
        _zipFilename = fileName;
        // Open an input stream
        close();
        _fileInputStream = null;
        _fileInputStream = new ExtendedFileInputStream(fileName);

        _zipIn = new ZipInputStream(_fileInputStream);
    }

    /**
     * Returns the next file name from the opened zip file or null if no more files exist
     * 
     * @return Filename (relative path in zip)
     */
    public String getNextFilename()
    {
        // Returns a filename
        try
        {
            _currentZipEntry = null;
            // Moving to the next entry also skips any unread data of the previous one.
            _currentZipEntry = _zipIn.getNextEntry();

            if (_currentZipEntry == null)
                return null;

            return _currentZipEntry.getName();
        }
        catch(IOException e)
        {
            // A read error gives null, the same as the end of the archive, so the caller cannot
            // tell them apart.
            return null;
        }
    }

    /**
     * Returns the current byte file content of the zip file entry
     * 
     * @return Byte array or null if failed to parse zip file
     */
    public byte[] getNextFile()
    {
        // Returns a byte data for the current file
        if (_currentZipEntry == null)
            return null;

        try
        {
            DynamicByteArray byteBuffer = new DynamicByteArray(); // Grows in size as data is received

            byte[] buffer = new byte[1024]; // will contain data from file
            int len = 0;
            int arrayIndex = 0;
            // Reads until -1, which marks the end of the current entry, not of the archive.
            while (len != -1)
            {
                // arrayIndex stays 0, so every read fills the buffer from its start and only the
                // first len bytes are appended.
                len = _zipIn.read(buffer, arrayIndex, buffer.length);

                if (len > 0)
                    byteBuffer.append(buffer, len);
            }

            // Close entry
            _zipIn.closeEntry();

            return byteBuffer.toByteArray();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Extract the contents of the zip file to disk
     * 
     * @param outputDirectory
     *            Output directory
     * 
     * @return True if unzip successful
     * 
     * @throws IOException
     *             Failed to extract
     */
    public boolean extractTo(String outputDirectory) throws IOException
    {
        // Try to close if already open
        close();

        // Check if the output directory exists
        ExtendedFile dir = new ExtendedFile(outputDirectory);
        if (!dir.exists())
            throw new IOException("Failed to extract zip file - output directory does not exist");

        try
        {
            // Reopens the archive from its start, so every entry is extracted no matter how many
            // were already read through getNextFilename().
            _fileInputStream = new ExtendedFileInputStream(_zipFilename);
        }
        catch(FileNotFoundException e)
        {
            close();
            throw new IOException("Failed to extract zip file - zip file not found");
        }

        _currentZipEntry = null;
        _zipIn = new ZipInputStream(_fileInputStream);

        // Unzip
        try
        {
            do
            {
                // Get next file
                _currentZipEntry = _zipIn.getNextEntry();

                // continue jumps to the while test, which is then false, so a null entry ends the
                // loop.
                if (_currentZipEntry == null) // No more files
                    continue;

                String relativePath = _currentZipEntry.getName();
                String seperator = File.separator;

                // Correct file path for the local OS
                if (seperator.equals("\\"))
                    relativePath = relativePath.replaceAll("/", "\\\\");

                String outputAbsolutePath = outputDirectory + seperator + relativePath;
                // Reads the data even for directory entries; getNextFile() also closes the entry.
                byte[] data = getNextFile();
                if (data == null)
                    throw new IOException("Failed to read entry data");

                // Directory entries are not written; their folders come from the mkdirs() call
                // made for the files inside them.
                if (!_currentZipEntry.isDirectory())
                    writeFile(outputDirectory, relativePath, data, _currentZipEntry.getTime()); // Write file to disk
            }
            while(_currentZipEntry != null);
        }
        catch(IOException e)
        {
            close();
            throw new IOException("Failed to extract zip file - could not write file: " + (_currentZipEntry != null ? _currentZipEntry.getName() : _zipFilename) + " - " + e.getMessage());
        }

        close();
        return true;
    }

    /* Dispose of all streams */
    private void close()
    {
        try
        {
            if (_fileInputStream != null)
                _fileInputStream.close();

            if (_zipIn != null)
                _zipIn.close();
        }
        catch(IOException e)
        {
        }
    }

    /*
     * Writes a file to disk
     */
    private void writeFile(String parentDirectory, String relativeFilePath, byte[] data, long modifiedTime) throws IOException
    {
        String fullFilePath = parentDirectory + File.separator + relativeFilePath;

        // The entry must resolve to a location inside the output directory
        String basePath = new File(parentDirectory).getCanonicalPath();
        // A trailing separator stops a sibling like "/out2" from passing the prefix test for
        // "/out".
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        String targetPath = new File(fullFilePath).getCanonicalPath();
        // Canonical paths resolve ".." and links, so an entry such as "../x" is rejected before
        // anything is created.
        if (!targetPath.startsWith(basePath))
            throw new IOException("Entry is outside of the output directory");

        String parent = Utils.getParentPath(fullFilePath);

        // Create local directory if not existent
        File dir = new ExtendedFile(parent);
        if (!dir.exists())
        {
            if (!dir.mkdirs())
                throw new IOException("Could not create parent directory");
        }

        // Create file
        File file = new ExtendedFile(fullFilePath);

        // Fails if the file already exists, so extraction aborts rather than overwrite it.
        if (!file.createNewFile())
            throw new IOException("Could not create file");

        // Write data
        if (data != null)
        {
            FileOutputStream fileWriter = null;
            try
            {
                // Write file to disk
                fileWriter = new ExtendedFileOutputStream(fullFilePath);
                fileWriter.write(data);
            }
            finally
            {
                if (fileWriter != null)
                {
                    try
                    {
                        fileWriter.close();
                    }
                    catch(IOException e)
                    {
                    }
                }
            }
        }

        // A time of 0 is taken as no timestamp, and the file keeps its creation time.
        if (modifiedTime != 0)
            file.setLastModified(modifiedTime);
    }

    /*
     * Class to handle dynamically growing byte array
     */
    private class DynamicByteArray
    {
        private ByteArrayOutputStream   bos;
        /**
         * Counts the bytes appended so far.
         */
        private int                     _length = 0;

        /**
         * @return Gets the byte array
         */
        public byte[] toByteArray()
        {
            return bos.toByteArray();
        }

        /**
         * Appends data to the existing byte array
         * 
         * @param data
         *            Byte array to copy to the end
         * @param length
         *            The data length to get from the provided array
         */
        public void append(byte[] data, int length)
        {
            bos.write(data, 0, length);
            _length += length;
        }

        /**
         * @return Length of current byte array
         */
        public int length()
        {
            return _length;
        }

        /**
         * Constructor
         */
        DynamicByteArray()
        {
            bos = new ByteArrayOutputStream(1024);
        }
    }
}
