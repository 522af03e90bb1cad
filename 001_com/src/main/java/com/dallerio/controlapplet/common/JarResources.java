package com.dallerio.controlapplet.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;

/**
 * Encapsulates the contents of a jar or zip file.
 * Stores each file entry in a hashtable keyed to a string that
 * is the file name.
 */
public final class JarResources {
    private static Logger logger = Logger.getLogger(JarResources.class);

    // jar contents is a map of String to JarEntry
    private Hashtable<String, JarEntry> jarContents;

    private JarFile jarFile;
    private Manifest manifest;

    private boolean initialized;

    // create an instance of the contents of a zip file.
    public JarResources(String jarFileName) {
        // On an IOException the constructors log it and leave initialized false. Lookups then
        // return null, an empty list or "" instead of throwing.
        jarContents = new Hashtable<String, JarEntry>();
        try {
            init(new JarFile(jarFileName));
            initialized = true;
        } catch (IOException e) {
            logger.error("JarResources: IOException: " + e.getMessage());
            initialized = false;
            if (jarFile != null) {
                try { jarFile.close(); } catch (IOException ignore) { }
            }
        }
    }

    public JarResources(File jarFile) {
        jarContents = new Hashtable<String, JarEntry>();
        try {
            init(new JarFile(jarFile));
            initialized = true;
        } catch (IOException e) {
            logger.error("JarResources: IOException: " + e.getMessage());
            initialized = false;
            if (this.jarFile != null) {
                try { this.jarFile.close(); } catch (IOException ignore) { }
            }
        }
    }

    public JarResources(JarFile argJarFile){
        jarContents = new Hashtable<String, JarEntry>();
        try {
            init(argJarFile);
            initialized = true;
        }
        catch (IOException e) {
            logger.error("JarResources: IOException: " + e.getMessage());
            initialized = false;
        }
    }

    public byte[] getResource(String fileName){
        logger.info("JarResources: getResource: " + fileName);

        if (!initialized)
            return null;

        // Keys are full entry names including any folder path, so fileName must match exactly, for
        // example "lib/a.dll".
        JarEntry jarEntry = jarContents.get(fileName);
        if (jarEntry == null) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = jarFile.getInputStream(jarEntry);
        }
        catch (IllegalStateException e) {
            logger.error("IllegalStateException" + e.getMessage());
            return null;
        }
        catch (SecurityException e) {
            logger.error("SecurityException" + e.getMessage());
            return null;
        }
        catch (ZipException e) {
            logger.error("ZipException" + e.getMessage());
            return null;
        }
        catch (IOException e) {
            logger.error("IOException" + e.getMessage());
            return null;
        }

        try {
            byte buffer[] = new byte[1024];
            int bytesRead = 0;
            DynamicByteArray a = new DynamicByteArray();
            // Reads in 1024-byte chunks until read returns -1. Zero-length reads add nothing.
            while (bytesRead != -1){   // read while we're still getting data
                bytesRead = inputStream.read(buffer, 0, 1024);
                logger.info("bytesRead = " + bytesRead);
                if (bytesRead > 0){
                    a.append(buffer, bytesRead);
                }
            }
            logger.info("getResource: returning " + a.toByteArray().length + " bytes");
            return a.toByteArray();
        }
        catch (IOException e){
            logger.error("IOException: " + e.getMessage());
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException ignore) {
                // intentionally blank
            }
        }
        // Reached only after a read error. Every failure path returns null.
        return null;
    }

    /**
     * Returns the last modified time of the file indicated by name
     *
     * @param name the requested file
     * @return the time the file was last modified as reported by the JAR entry, or 0 if file not found
     */
    public long getLastModified(String name) {
        // This does not check initialized. After a failed open the map is empty, so the result is
        // 0.
        JarEntry jarEntry = jarContents.get(name);
        if (jarEntry == null)
            return 0;
        return jarEntry.getTime();
    }

    /**
     * Returns an ArrayList of the Resource names in the
     * Jar file that contain the given string, ignoring case
     */
    public ArrayList<String> getResourceNames(String extension) {
        ArrayList<String> names = new ArrayList<String>();
        if (initialized) {
            // iterate through the jarFile looking for matching names
            Set<String> keys = jarContents.keySet();
            for (String key : keys) {
                // This is a case-insensitive substring match anywhere in the name, not a suffix
                // test. "dll" also matches "dllnotes.txt".
                if (key.toLowerCase().contains(extension.toLowerCase())) {
                    names.add(key);
                }
            }
        }
        return names;
    }

    public String getManifestAttribute(String attributeCode) {
        String attribute = "";
        // Returns "" when not initialized or the jar has no manifest. Attributes.getValue returns
        // null when the attribute is absent.
        if (initialized && manifest != null) {
            Attributes attributes = manifest.getMainAttributes();
            try {
                // Attributes.getValue(String) throws IllegalArgumentException for a string that is
                // not a valid attribute name.
                attribute = attributes.getValue(attributeCode);
            }
            catch (IllegalArgumentException e) {
                // fall through to return an empty string
            }
        }
        return attribute;
    }

    // stores the contents of the jar file.
    private void init(JarFile argJarFile) throws IOException {
        jarFile = argJarFile;
        for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements(); ) {
            JarEntry jarEntry = e.nextElement();
            // Directory entries are excluded, so they are never returned by getResource or
            // getResourceNames.
            if (jarEntry.isDirectory()) { // skip directories
                continue;
            }
            jarContents.put(jarEntry.getName(), jarEntry);
        }
        // getManifest returns null for a jar without a manifest. getManifestAttribute checks for
        // that.
        manifest = jarFile.getManifest();
    }
}
