package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.common.Base64Coder;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.library.io.ExtendedFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * <code>BackupFileReader</code> parses a RollCall <i>*.96b</i> backup file into
 * a <code>BackupFile</code> object.
 */
public class BackupFileReader
{
    /**
     * Logger for this class.
     */
    private static Logger logger = Logger.getLogger(BackupFileReader.class);

    /**
     * Construct the object.
     */
    public BackupFileReader()
    {
    }

    /**
     * Read a save set config file into a BackupFile object.
     *
     * @param path The config file to be read
     *
     * @return A BackupFile object containing the save set values
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public BackupFile read(String path) throws
            FileNotFoundException, IOException
    {
        //check that the file exists
        if (!(new ExtendedFile(path)).exists())
        {
            // Existence is tested first, so a missing path fails before any read is attempted.
            throw new FileNotFoundException();
        }

        // A null result is treated the same as a missing file.
        String saveSetData = IOHandler.readTextFile(path, IOHandler.ABSOLUTE_PATH);

        // Ensure the file was found and read successfully. If
        // not, throw a FileNotFoundException.
        if (saveSetData == null)
        {
            throw new FileNotFoundException();
        }

        //the current trimmed line
        String line;

        BackupFile backupFile = new BackupFile();
        backupFile.setFilePath(path);
        SaveSetValues saveSetValues = new SaveSetValues();
        byte[] memoryData = null;
        BigInteger memoryChecksum = null;
        boolean cntPresent = false;

        // trim below also removes a trailing carriage return, so files with CRLF line endings
        // parse the same way.
        String [] lines = saveSetData.split("\n");

        for (String saveSetLine : lines) {
            line = saveSetLine.trim();
            // Blank lines and lines starting with ";" are skipped entirely.
            if (!line.equals("") && !line.startsWith(";"))
            {
                if (line.startsWith("[") && line.contains("]"))
                {
                    // The named tags must be tested before the catch-all "]" branch. Otherwise a
                    // line such as "[CLIENT_NAME=x]" would split on "_" into two parts and be
                    // taken as the unit ID and command set.
                    if (line.startsWith("[SAVESET_COUNT"))
                    {
                        // For example, "[SAVESET_COUNT=12]" gives {"SAVESET_COUNT", "12"}. An
                        // empty value or a second "=" changes the length, and the line is then
                        // ignored.
                        String[] tempLine = line.substring(1, line.lastIndexOf(']')).split("=");
                        if (tempLine.length == 2)
                        {
                            try
                            {
                                // A non-numeric total is ignored silently, and cntPresent stays
                                // false, so the total later falls back to the parsed count.
                                backupFile.setSaveSetTotal(Integer.parseInt(tempLine[1]));
                                cntPresent = true;
                            }
                            catch (NumberFormatException e)
                            {

                            }
                        }
                    }
                    else if (line.startsWith("[MEMORY_CHECKSUM"))
                    {
                        String[] tempLine = line.substring(1, line.lastIndexOf(']')).split("=");
                        if (tempLine.length == 2)
                        {
                            try
                            {
                                // The checksum is read as a decimal integer of any size. A bad
                                // value is recorded as a parse error rather than dropped silently.
                                memoryChecksum = new BigInteger(tempLine[1]);
                                backupFile.setMemoryChecksum(memoryChecksum);
                            }
                            catch (NumberFormatException e)
                            {
                                backupFile.setParseErrors(true);
                                backupFile.addParseErrorMessage(
                                        "Illegal checksum value");
                            }
                        }
                    }
                    else if (line.startsWith("[MEMORY]"))
                    {
                        //get the memory data after the close brace for [MEMORY]
                        if (line.length() >= 9)
                        {
                            try
                            {
                                // "[MEMORY]" is 8 characters long, so the Base64 payload starts at
                                // index 8 on the same line. If several [MEMORY] lines appear, the
                                // last one that decodes wins.
                                memoryData = Base64Coder.decode(line.substring(8));
                                // Enable writing of the memory data back to the file
                                backupFile.setMemoryData(memoryData);
                                // Mark that for processing purposes, this
                                // file contains a memory image.
                                backupFile.setContainsMemoryImage(true);
                            }
                            catch (IllegalArgumentException e)
                            {
                                backupFile.setParseErrors(true);
                                backupFile.addParseErrorMessage(
                                        "Memory image is invalid: " + e.getMessage());
                            }
                        }
                    }
                    else if (line.startsWith("[TIMESTAMP"))
                    {
                        //get timestamp for latest edit
                        String[] tempLine = line.substring(1, line.lastIndexOf(']')).split("=");
                        if (tempLine.length == 2)
                        {
                            // "[TIMESTAMP=]" splits to a single part, so an empty value leaves the
                            // previous timestamp in place.
                            backupFile.setTimestamp(tempLine[1]);
                        }
                    }
                    else if (line.startsWith("[CLIENT_NAME"))
                    {
                        //get RollCall client name from which file last opened
                        String[] tempLine = line.substring(1, line.lastIndexOf(']')).split("=");
                        if (tempLine.length == 2)
                        {
                            backupFile.setClientName(tempLine[1]);
                        }
                    }
                    else if (line.startsWith("[USER_LEVEL"))
                    {
                        //get user level of RollCall user who last opened file
                        String[] tempLine = line.substring(1, line.lastIndexOf(']')).split("=");
                        if (tempLine.length == 2)
                        {
                            backupFile.setUserLevel(tempLine[1]);
                        }
                    }
                    else if (line.startsWith("[SERIAL_NUMBER"))
                    {
                        //get chassis serial number
                        String[] tempLine = line.substring(1, line.lastIndexOf(']')).split("=");
                        if (tempLine.length == 2)
                        {
                            backupFile.setSerialNumber(tempLine[1]);
                        }
                    }
                    else if (line.contains("]"))
                    {
                        //get the savset unit ID and command set elements
                        String [] tempLine = line.substring(1, line.lastIndexOf(']')).split("_");
                        if (tempLine.length == 2)
                        {
                            // For example, "[ABC_P9]" gives unit ID "ABC" and command set "P9".
                            // Names with more than one "_" are ignored.
                            backupFile.setUnitID(tempLine[0]);
                            backupFile.setCmdSet(tempLine[1]);
                        }
                    }
                }
                // remaining lines are of the form:
                // <index>"<string>
                // or
                // <index>=<value>
                else if (line.contains("\""))
                {
                    // The quote is tested before "=", so a string value containing "=" stays a
                    // string. For example, 12"a=b gives index "12" and value "a=b".
                    int delimiterLocation = line.indexOf("\"");
                    String index = line.substring(0, delimiterLocation);
                    String val = line.substring(delimiterLocation + 1);

                    //check to ensure the line wasn't corrupted
                    try
                    {
                        // Only the index must be numeric for a string entry. Its value is kept as
                        // free text.
                        Integer.parseInt(index);

                        saveSetValues.addValue(index, "\"", val);
                    }
                    catch (NumberFormatException e)
                    {
                        logger.error("SaveSet entry ignored: " + line);
                    }
                }
                else if (line.contains("="))
                {
                    int delimiterLocation = line.indexOf("=");
                    String index = line.substring(0, delimiterLocation);
                    String val = line.substring(delimiterLocation + 1);

                    //check to ensure the line wasn't corrupted
                    try
                    {
                        Integer.parseInt(index);
                        // Both sides of a "=" entry must parse as int, or the whole line is
                        // skipped.
                        Integer.parseInt(val);
                        saveSetValues.addValue(index, "=", val);
                    }
                    catch (NumberFormatException e)
                    {
                        logger.error("SaveSet entry ignored: " + line);
                    }
                }
                else
                {
                    logger.error("SaveSet entry ignored: " + line);
                }
            }
        } // end for loop - all lines read

        // If we encountered a memory checksum, test it.
        if (memoryData != null && memoryChecksum != null)
        {
            // This runs only when both the image and a checksum were read. In every other case
            // validChecksum stays false.
            if (Utility.calculateChecksum(memoryData).equals(memoryChecksum))
            {
                backupFile.setValidChecksum(true);
            }
        }

        //store the parsed values and their count
        backupFile.setSaveSetValues(saveSetValues);
        // The count covers only the entries that were kept. When no valid SAVESET_COUNT was read,
        // the total is set to the same value.
        backupFile.setSaveSetCount(saveSetValues.getValueCount());
        if (!cntPresent)
        {
            backupFile.setSaveSetTotal(saveSetValues.getValueCount());
        }

        return backupFile;
    }
}
