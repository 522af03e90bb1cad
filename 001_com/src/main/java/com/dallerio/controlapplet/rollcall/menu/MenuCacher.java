package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Process-wide singleton that stores each Rollcall's menu list as a text file under the client
 * home's menucache directory, with an in-memory map in front of it.
 */
public class MenuCacher {

    private static MenuCacher instance;

    private String cacheDirName;
    private File cacheDir;

    /**
     * Each key is built fresh inside readMenus and nothing else holds it, so an entry may be
     * dropped at any garbage collection. Reads then fall back to the file.
     */
    private WeakHashMap<String, Vector<MenuEntry>> inMemoryMenus
            = new WeakHashMap<String, Vector<MenuEntry>>();


    private MenuCacher() {
        cacheDirName = IOHandler.getClientHome() + "menucache" + File.separator;
        cacheDir     = new ExtendedFile(cacheDirName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MenuCacher getInstance() {
        if (instance == null) {
            instance = new MenuCacher();
        }

        return instance;
    }


    /**
     * Refusing to clone keeps the single instance unique.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    /**
     * Checks if a cached menu file exists
     *
     * @param unitId        unit ID of the Rollcall
     * @param cmdSet        command set of the Rollcall
     * @param userLevel     user level the menus were read at
     * @param timestamp     timestamp of the unit (optional, may be null or "")
     *
     * @return true if this menu file exists in the cache, false otherwise
    */
    public synchronized boolean hasMenus(String unitId, String cmdSet, int userLevel, String timestamp) {
        // The key is unitId_cmdSet_userLevel, plus _timestamp when a timestamp is non-empty. It
        // must be built the same way in hasMenus, readMenus and writeMenus.
        String cachedFileName = unitId + "_" + cmdSet + "_" + String.valueOf(userLevel);
        if ((timestamp != null) && (!timestamp.equals(""))) {
            cachedFileName += "_" + timestamp;
        }

        if (!cacheDir.exists()) {
            return false;    // Nothing cached
        }

        String fileName = cacheDirName + cachedFileName + ".mnu";
        File cachedFile = new ExtendedFile(fileName);

        return cachedFile.exists();
    }


    /**
     * Attempts to read the cached menu file contents
     *
     * @param unitId        unit ID of the Rollcall
     * @param cmdSet        command set of the Rollcall
     * @param userLevel     user level the menus were read at
     *
     * @return a Vector of MenuEntry objects, or null if no menu file exists
    */
    public synchronized Vector<MenuEntry> readMenus(String unitId, String cmdSet, int userLevel) {
        return readMenus(unitId, cmdSet, userLevel, null);
    }

    /**
     * Attempts to read the cached menu file contents
     *
     * @param unitId        unit ID of the Rollcall
     * @param cmdSet        command set of the Rollcall
     * @param userLevel     user level the menus were read at
     * @param timestamp     timestamp of the unit (optional, may be null or "")
     *
     * @return a Vector of MenuEntry objects, or null if no menu file exists
    */
    public synchronized Vector<MenuEntry> readMenus(String unitId, String cmdSet, int userLevel,
                                                    String timestamp) {

        String cachedFileName = unitId + "_" + cmdSet + "_" + String.valueOf(userLevel);
        if ((timestamp != null) && (!timestamp.equals(""))) {
            cachedFileName += "_" + timestamp;
        }

        // A memory hit returns the stored Vector itself, so every caller shares the same object.
        if (inMemoryMenus.containsKey(cachedFileName)) {
            return inMemoryMenus.get(cachedFileName);
        }

        if (!cacheDir.exists()) {
            return null;    // Nothing cached
        }

        // Try to read the menu file
        String fileName = cacheDirName + cachedFileName + ".mnu";
        File cachedFile = new ExtendedFile(fileName);
        if (!cachedFile.exists()) {
            return null;
        }
        String menusStr = readMenuFile(cachedFile);
        if (menusStr == null) {
            return null;
        }

        // Otherwise, we have the string.. we must now convert this back into a vector of menu entries
        Vector<MenuEntry> menus = parseMenuFile(menusStr);
        inMemoryMenus.put(cachedFileName, menus);

        return menus;
    }


    /**
     * Caches the menu file
     *
     * @param unitId        unit ID of the Rollcall
     * @param cmdSet        command set of the Rollcall
     * @param userLevel     user level the menus were read at
     * @param menus         a Vector of MenuEntry objects
     *
     * @throws IOException  if the menu file could not be written
    */
    public synchronized void writeMenus(String unitId, String cmdSet, int userLevel, Vector<MenuEntry> menus)
            throws IOException {
        writeMenus(unitId, cmdSet, userLevel, menus, null);
    }

    /**
     * Caches the menu file
     *
     * @param unitId        unit ID of the Rollcall
     * @param cmdSet        command set of the Rollcall
     * @param userLevel     user level the menus were read at
     * @param menus         a Vector of MenuEntry objects
     * @param timestamp     timestamp of the unit (optional, may be null or "")
     *
     * @throws IOException  if the menu file could not be written
    */
    public synchronized void writeMenus(String unitId, String cmdSet, int userLevel, Vector<MenuEntry> menus,
                                        String timestamp)
            throws IOException {

        // The directory is recreated in case it was removed after construction.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String cachedFileName = unitId + "_" + cmdSet + "_" + String.valueOf(userLevel);
        if ((timestamp != null) && (!timestamp.equals(""))) {
            cachedFileName += "_" + timestamp;
        }

        // Write this menu file
        String fileName = cacheDirName + cachedFileName + ".mnu";
        File cachedFile = new ExtendedFile(fileName);
        writeMenuFile(cachedFile, menus);

        // Dropping the in-memory copy makes the next read reparse the file just written.
        if (inMemoryMenus.containsKey(cachedFileName)) {
            inMemoryMenus.remove(cachedFileName);
        }
    }


    private String readMenuFile(File menuFile) {
        char[] menusArr;

        try {
            FileReader fileReader = new FileReader(menuFile);
            try {
                menusArr = new char[(int)menuFile.length()];
                fileReader.read(menusArr);
            } finally {
                fileReader.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return String.valueOf(menusArr);
    }


    /**
     * Lines are trimmed, which also drops a trailing carriage return. Lines with fewer than 13
     * comma-separated fields are skipped silently. A non-numeric integer field throws
     * NumberFormatException out of readMenus. Fields beyond the fourteenth are ignored.
     */
    private Vector<MenuEntry> parseMenuFile(String menusStr) {
        Vector<MenuEntry> menusVec = new Vector<MenuEntry>();

        String[] lines = menusStr.split("\n");
        for(String line : lines) {
            // Ignore blank lines and lines beginning with the comment character and "version"
            line = line.trim();
            // This skips the "Version=1" and "#" description lines that writeMenuFile puts at the
            // top. The version check ignores case.
            if ((line.equals("")) || (line.startsWith("#")) || (line.toLowerCase().startsWith("version"))) {
                continue;
            }

            String[] parts = line.split(",");
            if (parts.length < 13) continue;

            MenuEntry menuEntry = new MenuEntry();
            menuEntry.partialNumber = Integer.parseInt(parts[0]);
            menuEntry.menuIndex     = Integer.parseInt(parts[1]);
            menuEntry.commandNumber = parts[2];
            menuEntry.lineStyle     = Integer.parseInt(parts[3]);
            menuEntry.minVal        = parts[4];
            menuEntry.maxVal        = parts[5];
            menuEntry.stepSize      = Integer.parseInt(parts[6]);
            menuEntry.divScale      = Integer.parseInt(parts[7]);
            menuEntry.format        = parts[8];
            menuEntry.cacheable     = parts[9].equals("1");
            menuEntry.hidden        = parts[10].equals("1");
            menuEntry.disabled      = parts[11].equals("1");
            menuEntry.wraps         = parts[12].equals("1");
            // With exactly 13 fields the name is empty. Otherwise field 13 is unescaped from its
            // Unicode escape form.
            if (parts.length == 13) {
                menuEntry.name = "";
            }
            else {
                menuEntry.name = parts[13];
                menuEntry.name = Utility.unescapeFromUnicode(menuEntry.name);
            }

            menusVec.add(menuEntry);
        }

        return menusVec;
    }


    private void writeMenuFile(File menuFile, Vector<MenuEntry> menus)
            throws IOException {

        StringBuilder builder = new StringBuilder();
        // The first line must start with "version", in any case, for parseMenuFile to skip it.
        builder.append("Version=1\n");
        builder.append("#").append(MenuEntry.getFileEntryDescription()).append("\n");

        for(MenuEntry menuEntry : menus) {
            builder.append(menuEntry.getFileEntry()).append("\n");
        }

        // FileWriter replaces any existing file and uses the platform default character encoding.
        FileWriter writer = new FileWriter(menuFile);
        try {
            writer.write(builder.toString());
            writer.flush();
        } finally {
            writer.close();
        }
    }
}
