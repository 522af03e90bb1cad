/*
 * Lists a directory on a unit through a FileClient, keyed by filename. For each pair of names that
 * differ only in a leading "x." versus "y.", it keeps just the newer file. Each call opens its own
 * connection and closes it when done.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MemoryDirectoryReader {
    private RollCallElement unit;

    public MemoryDirectoryReader(RollCallElement unit) {
        this.unit = unit;
    }

    /**
     * Read directory of the memory areas into a collection of FileInfo objects.
     * De-duplicate entries that have a matching "x" and "y" slot, leaving only
     * the most recent.
     */

    public Collection<FileClient.FileInfo> readDirectory(String directory) throws NetworkException, InterruptedException {
        // A new client is used per call. The finally block disconnects even on an exception or the
        // early return.
        FileClient client = new FileClient(unit);
        HashMap<String, FileClient.FileInfo> dirListing;
        try {
            client.connect(2);
            ArrayList<FileClient.FileInfo> dirList = client.readDirectory(directory);
            dirListing = new HashMap<String, FileClient.FileInfo>();
            for (FileClient.FileInfo info : dirList) {
                // "." and ".." are excluded. If a name repeats, the later listing wins.
                if (!(info.getFilename().equals("..") || info.getFilename().equals("."))) {
                    dirListing.put(info.getFilename(), info);
                }
            }
            // Zero or one entry cannot contain an x/y pair.
            if (dirListing.size() <= 1) {
                return dirListing.values();
            }
            // Keys to remove are collected first, because removing while iterating keySet would
            // throw ConcurrentModificationException.
            ArrayList<String> duplicates = new ArrayList<String>();
            for (String key : dirListing.keySet()) {
                if (key.startsWith("x.")) {
                    String keyX = key;
                    String keyY = keyX.replace("x.", "y.");
                    if (dirListing.containsKey(keyY)) {
                        // A tie keeps the x file. For example, x.cfg and y.cfg both with time 100
                        // leaves only x.cfg.
                        if (dirListing.get(keyX).getTime() >= dirListing.get(keyY).getTime()) {
                            duplicates.add(keyY);
                        } else {
                            duplicates.add(keyX);
                        }
                    }
                }
            }
            for (String dupe : duplicates) {
                dirListing.remove(dupe);
            }
            // Returns a view of the map's values.
            return dirListing.values();
        } finally {
            client.disconnect();
        }
    }
}
