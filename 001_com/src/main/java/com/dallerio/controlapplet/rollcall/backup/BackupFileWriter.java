package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.common.Base64Coder;
import com.dallerio.controlapplet.common.IOHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <code>BackupFileWriter</code> saves the contents of a
 * <code>BackupFile</code> to a file.
 */
public class BackupFileWriter
{
    /**
     * Write a <code>BackupFile</code> object to disk.
     *
     * @param backupFile The backup file to be written to disk
     * @param path The path to write to
     *
     * @throws java.io.IOException
     */
    public void write(BackupFile backupFile, String path)
            throws IOException
    {
        StringBuilder saveSetString = new StringBuilder();

        //get the unit ID and command set for the model
        saveSetString.append("[");
        // The reader takes any otherwise unrecognised bracket line with exactly one "_" as this
        // header. A "_" inside either part would stop it from being read back.
        saveSetString.append(backupFile.getUnitID());
        saveSetString.append("_");
        saveSetString.append(backupFile.getCmdSet());
        saveSetString.append("]");
        saveSetString.append("\n");

        SaveSetValues saveSetValues = backupFile.getSaveSetValues();
        if (saveSetValues.getValueCount() > 0)
        {
            ArrayList<SaveSetValues.SaveSetValue> values = saveSetValues.getValues();
            boolean firstLine = true;
            for (SaveSetValues.SaveSetValue value : values)
            {
                // Values are joined with "\n" and have no trailing newline, because each later
                // section starts with its own "\n". With no values, this leaves a blank line,
                // which the reader skips.
                if (!firstLine)
                {
                    saveSetString.append("\n");
                }
                else
                {
                    firstLine = false;
                }
                saveSetString.append(value.getCommand());
                // The reader stores either `"` or `=` here, so each line reads back as index,
                // separator, value.
                saveSetString.append(value.getSeparator());
                saveSetString.append(value.getValue());
            }
        }

        // Write timestamp, latest client used, and user level to backup
        saveSetString.append("\n");
        saveSetString.append("[TIMESTAMP=");
        saveSetString.append(backupFile.getTimestamp());
        saveSetString.append("]");
        saveSetString.append("\n");
        saveSetString.append("[CLIENT_NAME=");
        saveSetString.append(backupFile.getClientName());
        saveSetString.append("]");
        saveSetString.append("\n");
        saveSetString.append("[USER_LEVEL=");
        saveSetString.append(backupFile.getUserLevel());
        saveSetString.append("]");
        saveSetString.append("\n");
        // Write chassis serial number
        saveSetString.append("[SERIAL_NUMBER=");
        saveSetString.append(backupFile.getSerialNumber());
        saveSetString.append("]");
        // Write save set count
        saveSetString.append("\n");
        saveSetString.append("[SAVESET_COUNT=");
        // Only the parsed count is written, so after a rewrite the declared total always equals
        // the number of values present.
        saveSetString.append(backupFile.getSaveSetCount());
        saveSetString.append("]");

        // The memory sections depend only on memoryData being non-null. A null checksum is written
        // as "null", which the reader reports as an illegal checksum.
        if (backupFile.getMemoryData() != null)
        {
            // Write memory checksum
            saveSetString.append("\n");
            saveSetString.append("[MEMORY_CHECKSUM=");
            saveSetString.append(backupFile.getMemoryChecksum());
            saveSetString.append("]");

            // After the last command, add the encoded chunk of memory data
            saveSetString.append("\n");
            saveSetString.append("[MEMORY]");
            // The payload follows the tag directly, with no space, to match the reader's
            // substring(8).
            saveSetString.append(Base64Coder.encode(backupFile.getMemoryData()));
        }

        try
        {
            IOHandler.writeTextFile(path, saveSetString.toString());
        }
        catch (IOException e)
        {
            throw e;
        }
    }
}
