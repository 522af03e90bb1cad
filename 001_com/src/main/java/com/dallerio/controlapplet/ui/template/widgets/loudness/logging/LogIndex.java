/*
 * Singleton that keeps the loudness log index as index.txt in the configured loudness log path,
 * one LogIndexEntry per line. addEntry appends a line and then tells each registered listener;
 * getEntries parses the whole file back. All public methods lock on the one instance.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.library.io.ExtendedFile;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class LogIndex {

    private static Configuration config = Configuration.getInstance();
    private static LogIndex ourInstance = new LogIndex();
    public static LogIndex getInstance() {
        return ourInstance;
    }

    private ArrayList<LogIndexListener> listeners = new ArrayList<>();

    private LogIndex() {

    }

    /**
     * Listeners are told only after the line is written; if writing fails the exception is printed
     * and no listener is called. Listeners run while the lock is held.
     */
    public synchronized void addEntry(LogIndexEntry entry) {
        ExtendedFile index = new ExtendedFile(config.getLoudnessLogPath() + "\\index.txt");
        try (FileWriter fw = new FileWriter(index, true)) {
            fw.append(entry + "\n");
            fw.flush();
            fw.close();
            fireEntryAdded(entry);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public synchronized ArrayList<LogIndexEntry> getEntries() {
        ArrayList<LogIndexEntry> entries = new ArrayList<>();
        String text = IOHandler.readTextFile(config.getLoudnessLogPath() + "\\index.txt", IOHandler.ABSOLUTE_PATH);
        // A null read yields an empty list rather than an error.
        if (text == null) {
            return entries;
        }
        String[] lines = text.split("\n");
        for (String line : lines) {
            entries.add(new LogIndexEntry(line));
        }
        return entries;
    }

    public synchronized void addLogIndexListener(LogIndexListener logIndexListener) {
        listeners.add(logIndexListener);
    }

    public synchronized void removeLogIndexListener(LogIndexListener logIndexListener) {
        listeners.remove(logIndexListener);
    }

    /**
     * Called only from addEntry under its lock, so add and remove cannot change the list while it
     * is walked.
     */
    private void fireEntryAdded(LogIndexEntry entry) {
        for (LogIndexListener logIndexListener : listeners) {
            logIndexListener.entryAdded(entry);
        }
    }
}
