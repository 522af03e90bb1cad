package com.dallerio.library.util;

import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper
{
    public void zip(File directoryToZip, File outputZipFile) throws IOException
    {
        zip(directoryToZip, outputZipFile, true);
    }

    /**
     * Zips a directory into a zip file
     * 
     * @param directoryToZip
     *            Input file directory
     * @param outputZipeFile
     *            Zip file location
     * @param recursive
     *            TRUE to include files in all sub-directory recursively
     * 
     * @throws IOException
     *             File problem
     * @throws FileNotFoundException
     */
    public void zip(File directoryToZip, File outputZipeFile, boolean recursive) throws IOException
    {
        // The zip file is created before the input is scanned.
        ZipOutputStream zipOut = new ZipOutputStream(new ExtendedFileOutputStream(outputZipeFile));

        try
        {
            // Get all files to zip
            ArrayList<File> files = new ArrayList<File>();
            listAllFiles(directoryToZip, files, recursive);

            // Setup zip entries - only files, not directories
            for (File file : files)
            {
                // Only files become entries, so empty directories are left out of the archive.
                if (file.isDirectory())
                    continue;

                ZipEntry zipEntry = new ZipEntry(getRelativePath(directoryToZip, file));
                zipOut.putNextEntry(zipEntry);

                zipOut.write(readFile(file.getAbsolutePath()));
                zipOut.closeEntry();
            }
        }
        finally
        {
            zipOut.close();
        }
    }

    private String getRelativePath(File parent, File directChild)
    {
        // Removes the parent path and its separator; "/data" and "/data/a/b.txt" give "a/b.txt",
        // using forward slashes as separators.
        return directChild.getAbsolutePath().substring(parent.getAbsolutePath().length() + 1, directChild.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private byte[] readFile(String filePath) throws IOException
    {
        File file = new ExtendedFile(filePath);
        FileInputStream fileReader = null;

        // The buffer is sized from the file length, cast to int.
        byte[] data = new byte[(int) file.length()];

        try
        {
            fileReader = new ExtendedFileInputStream(file);
            int offset = 0;
            int count;
            while (offset < data.length && (count = fileReader.read(data, offset, data.length - offset)) > 0)
                offset += count;
        }
        finally
        {
            if (fileReader != null)
                fileReader.close();
        }

        return data;
    }

    public void listAllFiles(File directory, ArrayList<File> output, boolean recursive) throws FileNotFoundException
    {
        // List all file depending on the directory structure
        File[] items;
        // A missing directory throws instead of producing an empty archive.
        if (directory.exists())
        {
            items = directory.listFiles();

            for (File item : items)
            {
                // When not recursive, subdirectories are added as items and then skipped by zip().
                if (item.isDirectory() && recursive) // Step into sub-directories only when recursive
                    listAllFiles(item, output, recursive);
                else
                    output.add(item);
            }
        }
        else
            throw new FileNotFoundException("Failed to zip files - error scanning input, directory not found: " + directory.getAbsolutePath());
    }
}
