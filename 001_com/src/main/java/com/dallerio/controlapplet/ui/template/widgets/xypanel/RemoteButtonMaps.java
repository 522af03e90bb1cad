/*
 * Stores button maps as .ini files in a directory on a remote machine reached through FileClient
 * at the given address. Each operation opens its own connection and disconnects in a finally
 * block. getMapFiles() lists the directory and refills a name cache that readFile() checks first,
 * so reading needs a listing that included the name. The version and key-position methods do
 * nothing and return 0 or null, and import and export do nothing.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteButtonMaps extends ButtonMaps
{
    /**
     * Remote paths are built as this directory, a backslash, the map name and ".ini".
     */
    private static final String REMOTE_DIRECTORY = "\\buttonmaps";

    private JAddress jAddress;
    private HashMap<String, MapFile> mapFilesCache;

    /**
     * With a null address nothing is created; otherwise the map directory is made on the remote
     * side, and any network failure or interruption is ignored.
     */
    public RemoteButtonMaps(JAddress jAddress)
    {
        this.jAddress = jAddress;

        if (jAddress == null)
        {
            return;
        }

        FileClient fc = new FileClient(jAddress);
        try
        {
            fc.connect(3);
            fc.makeDirectory(REMOTE_DIRECTORY);
        }
        catch (NetworkException e)
        {
        }
        catch (InterruptedException e)
        {
        }
        finally
        {
            fc.disconnect();
        }
    }

    public ArrayList<MapFile> getMapFiles()
    {
        // The cache is replaced before connecting, so after a failed listing it stays empty and
        // readFile() returns null for every name.
        mapFilesCache = new HashMap<String, MapFile>();

        ArrayList<MapFile> files = new ArrayList<MapFile>();

        if (jAddress == null)
        {
            return files;
        }

        FileClient fc = new FileClient(jAddress);
        ArrayList<FileClient.FileInfo> dirContents;

        try
        {
            fc.connect(2);
            dirContents = fc.readDirectory(REMOTE_DIRECTORY);
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
            return files;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return files;
        }
        finally
        {
            fc.disconnect();
        }

        // Only regular files ending in ".ini" in any letter case become maps.
        for (FileClient.FileInfo info : dirContents)
        {
            // skip "." / ".." entries and directories (attribute bit 0x10)
            if (!info.getFilename().equals(".") && !info.getFilename().equals("..") && (info.getAttributes() & 0x10) <= 0
                    && info.getFilename().toLowerCase().endsWith(".ini"))
            {
                // Strips the text after the last dot: "studio.a.ini" becomes "studio.a".
                String name = info.getFilename().substring(0, info.getFilename().lastIndexOf("."));
                // The listing's time in seconds is converted to milliseconds.
                MapFile f = new MapFile(name, (info.getTime() * 1000L), info.getLength());
                files.add(f);

                mapFilesCache.put(f.name, f);
            }
        }

        return files;
    }

    /**
     * Failures are only printed, and an interruption restores the thread's interrupt flag; the
     * caller is not told whether the rename happened.
     */
    public void renameFile(String oldName, String newName)
    {
        FileClient fc = new FileClient(jAddress);
        try
        {
            fc.connect(3);
            fc.renameFile(REMOTE_DIRECTORY + "\\" + oldName + ".ini", REMOTE_DIRECTORY + "\\" + newName + ".ini");
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            fc.disconnect();
        }
    }

    public void deleteFile(String name)
    {
        FileClient fc = new FileClient(jAddress);
        try
        {
            fc.connect(3);
            fc.deleteFile(REMOTE_DIRECTORY + "\\" + name + ".ini");
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            fc.disconnect();
        }
    }

    public void importFile(String name, String path)
    {
    }

    public void exportFile(String name, String path)
    {
    }

    /**
     * Returns the file's bytes as read from the server, or null when the name is not in the last
     * listing or the read fails.
     */
    public byte[] readFile(String name)
    {
        MapFile buttonMap = mapFilesCache.get(name);

        if (buttonMap == null)
        {
            return null;
        }

        byte[] data = new byte[buttonMap.length];

        FileClient fc = new FileClient(jAddress);
        try
        {
            fc.connect(2);
            return fc.readFile(REMOTE_DIRECTORY + "\\" + name + ".ini");
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            // Do nothing
        }
        finally
        {
            fc.disconnect();
        }

        return null;
    }

    /**
     * A null data array writes nothing; failures are only printed.
     */
    public void writeFile(String name, byte[] data, long date)
    {
        if (data == null)
        {
            return;
        }

        FileClient fc = new FileClient(jAddress);
        try
        {
            fc.connect(3);
            // The date in milliseconds is sent as whole seconds cast to int.
            fc.writeFile(REMOTE_DIRECTORY + "\\" + name + ".ini", data, (int) (date / 1000L));
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            fc.disconnect();
        }
    }

    /**
     * Always 0 for remote maps.
     */
    public int getVersion(String mapName)
    {
        return 0;
    }

    public void setVersion(String mapName, int version)
    {
    }

    @Override
    public ArrayList<KeyPosition> getSourceKeyPositions(String mapName)
    {
        return null;
    }

    @Override
    public ArrayList<KeyPosition> getDestKeyPositions(String mapName)
    {
        return null;
    }

    @Override
    public void setSourceKeyPositions(String mapName, ArrayList<KeyPosition> positions)
    {

    }

    @Override
    public void setDestKeyPositions(String mapName, ArrayList<KeyPosition> positions)
    {
    }
}
