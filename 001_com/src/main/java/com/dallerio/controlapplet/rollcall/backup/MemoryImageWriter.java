/*
 * Writes files to a unit through one FileClient shared by both write methods. Each call attaches
 * the registered listeners, connects, writes, then detaches and disconnects in finally. writeDummy
 * stores a fixed two-byte file with a timestamped .tmp name, and write stores the given bytes
 * under the given name.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MemoryImageWriter {
    private ArrayList<FileClientListener> listeners = new ArrayList<FileClientListener>();
    private FileClient fileClient;

    public MemoryImageWriter(RollCallElement unit) {
        fileClient = new FileClient(unit);
    }

    void writeDummy(String directory) throws NetworkException, InterruptedException {
        Date now = new Date();
        // The name has second precision, so two calls in the same second target the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
        String filename = sdf.format(now) + ".tmp";
        String pathname = directory + "/" + filename;
        // Listeners are attached before connect, so events raised while connecting also reach
        // them.
        for (FileClientListener listener : listeners) {
            fileClient.addListener(listener);
        }
        try {
            fileClient.connect(2);
            byte[] dummy = {0x01, 0x02};
            fileClient.writeFile(pathname, dummy);
        } finally {
            for (FileClientListener listener : listeners) {
                fileClient.removeListener(listener);
            }
            fileClient.disconnect();
        }
    }

    void write(String directory, String filename, byte[] bytes) throws NetworkException, InterruptedException {
        // Joins with "/" without checking for a trailing slash, e.g. "dir/" and "f" give "dir//f".
        String pathname = directory + "/" + filename;
        for (FileClientListener listener : listeners) {
            fileClient.addListener(listener);
        }
        try {
            fileClient.connect(2);
            fileClient.writeFile(pathname, bytes);
        } finally {
            for (FileClientListener listener : listeners) {
                fileClient.removeListener(listener);
            }
            fileClient.disconnect();
        }
    }

    /**
     * Takes effect on the next write.
     */
    void addListener(FileClientListener listener) {
        listeners.add(listener);
    }

    void removeListener(FileClientListener listener) {
        listeners.remove(listener);
    }
}
