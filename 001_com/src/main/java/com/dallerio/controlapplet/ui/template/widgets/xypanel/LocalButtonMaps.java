/*
 * Stores button maps as .ini files in one directory per instance under the client home and
 * implements the ButtonMaps operations on them. Those operations cover listing, renaming,
 * deleting, copying files in and out, and reading or writing a version and the source and
 * destination key positions. Files are addressed by a bare name, to which the directory path and
 * the .ini extension are added. An optional name list set through setNamesSortOrder orders the
 * listings and is updated on rename. Copies go through the private read and write helpers, which
 * print and swallow I/O failures and carry over the last-modified time.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.IniFile;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class LocalButtonMaps extends ButtonMaps
{
    /**
     * Built in the constructor from xy and panel; every file path here is this directory plus a
     * separator, the name and .ini.
     */
    private String customKeyDirectory;
    /**
     * Names in display order; null means plain directory-listing order. The list is held by
     * reference, so renameFile edits the caller's list.
     */
    private ArrayList<String> sortOrder;

    public LocalButtonMaps(String xy, String panel)
    {
        // All colons are removed from panel; e.g. xy R1 and panel A:B give the folder R1_AB.
        // mkdirs creates the folder and any missing parents, so later listing and writing find it.
        customKeyDirectory = IOHandler.getClientHome()+"xy"+File.separator+"buttonmaps"+ File.separator + xy + "_" + panel.replaceAll(":","");
        new ExtendedFile(customKeyDirectory).mkdirs();
    }

    @Override
    public ArrayList<MapFile> getMapFiles()
    {
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".ini");
            }
        };
        File[] files = new ExtendedFile(customKeyDirectory).listFiles(filter);
        ArrayList<MapFile> mapFiles = new ArrayList();
        for (File file : files)
        {
            // Drops the extension, e.g. main.ini becomes main; the filter guarantees there is a
            // dot to cut at.
            String n = file.getName().substring(0, file.getName().lastIndexOf("."));
            MapFile mapFile = new MapFile(n, file.lastModified(), (int)file.length());
            mapFiles.add(mapFile);
        }

        if (sortOrder == null)
            return mapFiles;

        // Names in sortOrder come first, in that order, then the leftovers in listing order; e.g.
        // files a, b and c with sortOrder [c, x, a] give c, a, b, and x is skipped because no file
        // has that name.
        ArrayList<MapFile> sortedMapFiles = new ArrayList();

        for (String name : sortOrder)
        {
            for (MapFile mapFile : mapFiles)
            {
                if (mapFile.name.equals(name))
                {
                    sortedMapFiles.add(mapFile);
                    // The break right after remove is needed, because continuing a for-each over a
                    // list that was just changed throws ConcurrentModificationException; removing
                    // also means a repeated name in sortOrder matches only once.
                    mapFiles.remove(mapFile);
                    break;
                }
            }
        }
        for (MapFile mapFile : mapFiles)
            sortedMapFiles.add(mapFile);

        return sortedMapFiles;
    }

    public Vector<String> getNames()
    {
        ArrayList<MapFile> mapFiles = getMapFiles();
        ArrayList<String> names = new ArrayList();
        for (MapFile mapFile : mapFiles)
            names.add(mapFile.name);

        // The result matches the order from getMapFiles, since the same sortOrder rule is applied
        // to names that are already in that order.
        if (sortOrder == null)
            return new Vector(names);

        ArrayList<String> sortedNames = new ArrayList<String>();

        for (String name : sortOrder)
        {
            if (names.contains(name))
            {
                sortedNames.add(name);
                names.remove(name);
            }
        }
        for (String name : names )
            sortedNames.add(name);

        return new Vector(sortedNames);
    }

    public void setNamesSortOrder(ArrayList<String> sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    @Override
    public void renameFile(String oldName, String newName)
    {
        File existing = new ExtendedFile(customKeyDirectory+File.separator+oldName+".ini");
        File nFile = new ExtendedFile(customKeyDirectory+File.separator+newName+".ini");
        existing.renameTo(nFile);
        // Every sortOrder entry equal to oldName is replaced in place, so the renamed file keeps
        // its position in listings.
        if (sortOrder != null)
        {
            for (int i = 0; i < sortOrder.size(); ++i)
            {
                if (sortOrder.get(i).equals(oldName))
                    sortOrder.set(i, newName);
            }
        }
    }

    @Override
    public void deleteFile(String name)
    {
        File existing = new ExtendedFile(customKeyDirectory+File.separator+name+".ini");
        // sortOrder is left as is; a name with no file is simply skipped by getMapFiles.
        existing.delete();
    }

    @Override
    public void importFile(String name, String path)
    {
        byte[] bytes = read(path);
        if (bytes == null)
            return;
        // The copy takes the source file's last-modified time, not the time of the import.
        writeFile(name, bytes, new ExtendedFile(path).lastModified());
    }

    @Override
    public void exportFile(String name, String path)
    {
        byte[] bytes = readFile(name);
        if (bytes == null)
            return;
        // The exported file carries the stored map's last-modified time.
        write(path, bytes, new ExtendedFile(customKeyDirectory+File.separator+name+".ini").lastModified());
    }

    @Override
    public byte[] readFile(String name)
    {
        return read(customKeyDirectory+File.separator+name+".ini");
    }

    /**
     * Returns null after printing the stack trace if the file cannot be opened or read; the buffer
     * is sized to the file's length at that moment and filled by a single read call.
     */
    private byte[] read(String path)
    {
        FileInputStream fis;
        try
        {
            fis = new ExtendedFileInputStream(path);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }

        File file = new ExtendedFile(path);
        byte[] dataBytes = new byte[(int)file.length()];
        try
        {
            fis.read(dataBytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Closing in finally releases the stream on both the success path and the failure
            // path; a close error is ignored.
            try
            {
                fis.close();
            }
            catch (IOException e)
            {

            }
        }
        return dataBytes;
    }

    @Override
    public void writeFile(String name, byte[] dataBytes, long lastModified)
    {
        write(customKeyDirectory+File.separator+name+".ini", dataBytes, lastModified);
    }

    private void write(String path, byte[] dataBytes, long lastModified)
    {
        // Null data writes nothing and leaves any existing file at the path as it was.
        if (dataBytes == null)
            return;

        File out = new ExtendedFile(path);
        FileOutputStream fos;
        try
        {
            fos = new ExtendedFileOutputStream(out);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        try
        {
            fos.write(dataBytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        finally
        {
            try
            {
                fos.close();
            }
            catch (IOException ex)
            {

            }
        }
        // Set only after the stream is closed, so no later write changes the time again; the early
        // returns skip this when opening or writing fails.
        out.setLastModified(lastModified);
    }

    @Override
    public int getVersion(String name)
    {
        // Each call opens a new IniFile on the map's path rather than keeping one open.
        IniFile iniFile = new IniFile(customKeyDirectory+File.separator+name+".ini");
        return iniFile.getIntegerProperty("Version", "Version", 0);
    }

    @Override
    public void setVersion(String name, int version)
    {
        IniFile iniFile = new IniFile(customKeyDirectory+File.separator+name+".ini");
        iniFile.setIntegerProperty("Version", "Version", version);
    }

    @Override
    public ArrayList<KeyPosition> getSourceKeyPositions(String name)
    {
        IniFile iniFile = new IniFile(customKeyDirectory+File.separator+name+".ini");
        // Source and destination positions are kept in the same file under different names and
        // pass through the inherited getKeyPositions and setKeyPositions.
        return getKeyPositions(iniFile, "Source Key Positions");
    }

    @Override
    public ArrayList<KeyPosition> getDestKeyPositions(String name)
    {
        IniFile iniFile = new IniFile(customKeyDirectory+File.separator+name+".ini");
        return getKeyPositions(iniFile, "Dest Key Positions");
    }

    @Override
    public void setSourceKeyPositions(String name, ArrayList<KeyPosition> keyPositions)
    {
        IniFile iniFile = new IniFile(customKeyDirectory+File.separator+name+".ini");
        setKeyPositions(iniFile, "Source Key Positions", keyPositions);
    }

    @Override
    public void setDestKeyPositions(String name, ArrayList<KeyPosition> keyPositions)
    {
        IniFile iniFile = new IniFile(customKeyDirectory+File.separator+name+".ini");
        setKeyPositions(iniFile, "Dest Key Positions", keyPositions);
    }
}
