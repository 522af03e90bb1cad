/*
 * Reads one file from a unit through a single FileClient. The registered listeners are attached to
 * the client only while a read runs.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.util.ArrayList;

public class MemoryImageReader {
    private ArrayList<FileClientListener> listeners = new ArrayList<FileClientListener>();
    private FileClient fileClient;

    public MemoryImageReader(RollCallElement unit) {
        fileClient = new FileClient(unit);
    }

    /**
     * The path is directory + "/" + name, and the length comes from the directory entry. The
     * finally block detaches listeners and disconnects, so nothing stays attached between calls.
     */
    byte[] read(String directory, FileClient.FileInfo info) throws NetworkException, InterruptedException {
        String filename = directory + "/" + info.getFilename();
        fileClient.connect(2);
        for (FileClientListener listener : listeners) {
            fileClient.addListener(listener);
        }
        try {
            return fileClient.readFile(filename, info.getLength());
        } finally {
            for (FileClientListener listener : listeners) {
                fileClient.removeListener(listener);
            }
            fileClient.disconnect();
        }
    }

    /**
     * Affects only reads started afterwards.
     */
    void addListener(FileClientListener listener) {
        listeners.add(listener);
    }

    void removeListener(FileClientListener listener) {
        listeners.remove(listener);
    }
}
