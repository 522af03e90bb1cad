/*
 * Records a stream of audio samples to a CSV log file and reads such logs back. addSample appends
 * one line per sample, naming the file after the first sample's UTC time and writing an
 * index-entry line and a header line first. close renames the file to include the last sample's
 * time and records the entry in the shared LogIndex; logs built with cloned set ignore both calls.
 * readFile parses a CSV or zipped CSV back into samples.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

import com.dallerio.controlapplet.common.DynamicByteArray;
import com.dallerio.controlapplet.ui.template.widgets.loudness.AudioSample;
import com.dallerio.controlapplet.ui.template.widgets.loudness.TimeUtils;
import com.dallerio.controlapplet.ui.template.widgets.loudness.UnitDetails;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Log {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Filled from the constructor, then given suffix, start time and local time by the first
     * addSample and stop time by close; its text is both the file's first line and the line
     * appended to the index.
     */
    private LogIndexEntry logIndexEntry = new LogIndexEntry();
    private File inProgressFile;
    /**
     * The counter that made the in-progress file name unique; close reuses it so the renamed file
     * keeps it.
     */
    private int filenameSuffix;
    private String logRoot;
    /**
     * Holds every sample added, though only the first and last are read, for the file name and the
     * start and stop times.
     */
    private ArrayList<AudioSample> sampleArray;
    private boolean closed;
    /**
     * When true, addSample and close return at once, so nothing is written, renamed or indexed.
     */
    private boolean cloned;

    public Log(String logRoot, UnitDetails unitDetails, String block, String timeZoneId, String chan, String prog, boolean cloned) {
        this.logIndexEntry.unitDetails = unitDetails;
        this.logIndexEntry.block = block;
        this.logIndexEntry.timeZoneId = timeZoneId;
        this.logIndexEntry.chanId = chan;
        this.logIndexEntry.progId = prog;
        this.cloned = cloned;
        this.logRoot = logRoot;
        File root = new ExtendedFile(this.logRoot);
        if (!root.exists()) {
            root.mkdirs();
        }

        this.sampleArray = new ArrayList<>();
        this.closed = false;
    }

    public void addSample(AudioSample sample) {
        if (cloned) {
            return;
        }
        sampleArray.add(sample);

        // Runs only for the first sample. Example: a first sample at UTC 5000 tries 5000_0.csv,
        // then 5000_1.csv if that file exists, and so on.
        if (inProgressFile == null) {
            long utc = sampleArray.get(0).getUtcTime();
            filenameSuffix = 0;
            inProgressFile = new ExtendedFile(logRoot + "\\" + utc + "_" + filenameSuffix + ".csv");
            while (inProgressFile.exists()) {
                filenameSuffix++;
                inProgressFile = new ExtendedFile(logRoot + "\\" + utc + "_" + filenameSuffix + ".csv");
            }
            logIndexEntry.suffix = String.valueOf(filenameSuffix);
        }

        // The file is reopened in append mode for each sample, so every sample is on disk before
        // the call returns. Errors are only printed.
        //Append to file
        try (FileWriter fw = new FileWriter(inProgressFile, true)) {
            // The index-entry and header lines go in only with the first sample, so readFile can
            // skip exactly two lines.
            if (sampleArray.size() == 1) {
                logIndexEntry.utcStart = String.valueOf(sampleArray.get(0).getUtcTime());
                logIndexEntry.localTime = TimeUtils.convertUTCtoString(sampleArray.get(0).getUtcTime(), TimeZone.getTimeZone(logIndexEntry.timeZoneId));
                StringBuilder builder = new StringBuilder();
                builder.append(logIndexEntry).append("\n").append(AudioSample.getHeaders());
                fw.append(builder.toString());
            }
            fw.append("\n" + sample.getValues());
            fw.flush();
            fw.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must follow at least one addSample, since the start and end times come from the first and
     * last samples. A second call returns at once, so the entry is indexed once.
     */
    public void close() {
        if (cloned || closed) {
            return;
        }
        closed = true;
        long utc = sampleArray.get(0).getUtcTime();
        long endUtc = sampleArray.get(sampleArray.size() - 1).getUtcTime();
        // Example: samples from UTC 5000 to 9000 with suffix 1 move 5000_1.csv to 5000_9000_1.csv,
        // the name LogIndexEntry.getFileName builds once utcStop is set.
        File curFile = new ExtendedFile(logRoot + "\\" + utc + "_" + endUtc + "_" + filenameSuffix + ".csv");
        inProgressFile.renameTo(curFile);

        // utcStop is set before the entry is handed to LogIndex, so the index line carries the
        // stop time.
        logIndexEntry.utcStop = String.valueOf(endUtc);
        LogIndex.getInstance().addEntry(logIndexEntry);

        new LogIndexEntry(logIndexEntry.toString());
    }

    /**
     * Writes the file's bytes as one zip entry, named after the file, into a sibling file with
     * .zip in place of .csv, then deletes the CSV. IO errors are only printed.
     */
    private void createZip(File file) {
        try {
            ExtendedFile report = new ExtendedFile(file.getAbsolutePath().replace(".csv", ".zip"));
            ZipOutputStream out = new ZipOutputStream(new ExtendedFileOutputStream(report));
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(readCsvFile(file.getAbsolutePath()));
            out.closeEntry();
            out.close();
            file.delete();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the reader by extension and throws IOException for any other. The first two lines are
     * the entry and header written by addSample, so each later line becomes one sample.
     */
    public static ArrayList<AudioSample> readFile(String fileName) throws IOException {
        byte[] bytes;
        if (fileName.endsWith(".csv")) {
            bytes = readCsvFile(fileName);
        } else if (fileName.endsWith(".zip")) {
            bytes = readZipFile(fileName);
        } else {
            throw new IOException("Unknown file extension");
        }

        String[] lines = new String(bytes).split("\n");
        ArrayList<AudioSample> samples = new ArrayList<>();
        for (int i=2; i<lines.length; i++) {    //Skip first 2 lines
            samples.add(new AudioSample(lines[i]));
        }
        return samples;
    }

    private static byte[] readCsvFile(String fileName) throws IOException{
        File file = new ExtendedFile(fileName);
        byte[] bytes = new byte[(int)file.length()];

        try (FileInputStream stream = new ExtendedFileInputStream(file)) {
            stream.read(bytes);
        }

        return bytes;
    }

    /**
     * Returns the content of the first entry whose name ends in .csv, in any case, and throws
     * IOException if there is none.
     */
    private static byte[] readZipFile(String fileName) throws IOException{
        try (ZipInputStream in = new ZipInputStream(new ExtendedFileInputStream(fileName))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().toLowerCase().endsWith(".csv")) {
                    DynamicByteArray writer = new DynamicByteArray();
                    int offset = 0;
                    int length = 1024;
                    byte[] bytes = new byte[length];
                    int read = 0;
                    // Reads 1024-byte chunks until the stream returns -1 at the end of the entry,
                    // appending only the bytes actually read.
                    while (read != -1) {
                        read = in.read(bytes, offset, length);
                        if (read > 0){
                            writer.append(bytes, read);
                        }
                    }
                    in.closeEntry();

                    return writer.toByteArray();
                }
            }
            throw new IOException("Failed to extract a log file");
        }
    }
}
