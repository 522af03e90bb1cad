package com.dallerio.controlapplet.rollcall.backup;

import java.math.BigInteger;
import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.IllegalDataException;

/**
 * <code>BackupFile</code> contains all of the saveset and memory values from a RollCall <i>*.96b</i> file.
 */
public class BackupFile
{
    /**
     * The name of the backup file XML element.
     */
    private static final String BACKUP_FILE_ELEMENT = "backup_file";

    /**
     * The name of the filename XML element.
     */
    private static final String FILENAME_ELEMENT = "filename";

    /**
     * The name of the ID XML element.
     */
    private static final String ID_ELEMENT = "id";

    /**
     * The name of the command set XML element.
     */
    private static final String CMDSET_ELEMENT = "cmdset";

    /**
     * The name of the timestamp XML element.
     */
    private static final String TIMESTAMP_ELEMENT = "timestamp";

    /**
     * The name of the client name XML element.
     */
    private static final String CLIENT_NAME_ELEMENT = "client_name";

    /**
     * The name of the client's user level XML element.
     */
    private static final String USER_LEVEL_ELEMENT = "user_level";

    /**
     * The name of the save set count XML element.
     */
    private static final String SAVESET_COUNT_ELEMENT = "saveset_count";

    /**
     * The name of the serial number XML element.
     */
    private static final String SERIAL_NUMBER_ELEMENT = "serial";

    /**
     * The name of the memory image XML element.
     */
    private static final String MEMORY_PRESENT_ELEMENT = "memory";

    /**
     * The product ID for which this save set was created.
     */
    private String unitID = "";

    /**
     * The command set without version number; e.g. <i>P9</i>.
     */
    private String cmdSet = "";

    /**
     * The serial number of the chassis, if present; otherwise empty.
     */
    private String serialNumber = "";

    /**
     * A timestamp for the configuration. This either indicates the last
     * modification date for the configuration or the date and time when
     * the configuration was last saved to a RollCall client backup.
     */
    private String timestamp = "";

    /**
     * The name of the RollCall client where the configuration was last
     * saved.
     */
    private String clientName = "";

    /**
     * The RollCall user level of the user who last saved the configuration
     * using RollCall.
     */
    private String userLevel = "";

    /**
     * <i>True</i> if there is a memory image present; <i>false</i> otherwise.
     */
    private boolean containsMemoryImage = false;

    /**
     * <i>True</i> if the file has a valid checksum; <i>false</i> if not or
     * if there is no memory image present in the config file.
     */
    private boolean validChecksum = false;

    /**
     * The number of save set values in the file; -1 if no total is given in the file.
     */
    private int saveSetTotal = -1;

    /**
     * The number of save set values actually read from the file.
     */
    private int saveSetCount;

    /**
     * The <code>SaveSetValues</code> contained in the file.
     */
    private SaveSetValues saveSetValues;

    /**
     * The configuration memory image, if present. Set to <i>null</i> if not present.
     */
    private byte[] memoryData;

    /**
     * The stored checksum for the memory image in dec.
     */
    private BigInteger memoryChecksum;

    /**
     * The path of the backup file.
     */
    private String filePath;

    /**
     * Set to <i>true</i> if there were problems while parsing the backup file;
     * <i>false</i> otherwise.
     */
    private boolean parseErrors = false;

    /**
     * A list of error messages encountered during parsing.
     */
    private ArrayList<String> parseErrorMessages = new ArrayList<String>();

    /**
     * Leaves every field at its default: empty strings, no memory image, no values, and a save set
     * total of -1. The reader fills the object in through the setters.
     */
    public BackupFile()
    {

    }

    /**
     * Rebuilds only the summary that getElement writes. Values, memory bytes, checksum, checksum
     * validity, parse errors and the save set total are not restored, so the total stays -1. Every
     * child element must be present, because getChild gives null for a missing child and the
     * getValue call then throws.
     */
    public BackupFile(Element element)
    {
        this.filePath = element.getChild(FILENAME_ELEMENT).getValue();
        this.unitID = element.getChild(ID_ELEMENT).getValue();
        this.cmdSet = element.getChild(CMDSET_ELEMENT).getValue();
        this.timestamp = element.getChild(TIMESTAMP_ELEMENT).getValue();
        this.clientName = element.getChild(CLIENT_NAME_ELEMENT).getValue();
        this.userLevel = element.getChild(USER_LEVEL_ELEMENT).getValue();
        // The saveset_count text must be a plain integer, or a NumberFormatException ends
        // construction. It fills the count of values read, not the total, because getElement
        // writes the count.
        this.saveSetCount = Integer.parseInt(element.getChild(
                SAVESET_COUNT_ELEMENT).getValue());
        // Any memory text other than "true", in any letter case, gives false.
        this.serialNumber = element.getChild(SERIAL_NUMBER_ELEMENT).getValue();
        //memory string is either "true" or "false"
        this.containsMemoryImage = (element.getChild(MEMORY_PRESENT_ELEMENT)
                .getValue().toLowerCase().equals("true")) ? true : false;
    }

    /**
     * Create and return an XML element representing the <code>BackupFile</code>.
     *
     * @return The saveset element
     */
    public Element getElement()
    {
        // Holds the summary only, with one child per field in a fixed order. No save set values or
        // memory bytes are written, so a round trip through the XML keeps the description of the
        // file but not its contents.
        Element backupfile = new Element(BACKUP_FILE_ELEMENT);

        Element path = new Element(FILENAME_ELEMENT);
        path.setText(this.filePath);
        backupfile.addContent(path);

        Element id = new Element(ID_ELEMENT);
        id.setText(this.unitID);
        backupfile.addContent(id);

        Element cmdSet = new Element(CMDSET_ELEMENT);
        cmdSet.setText(this.cmdSet);
        backupfile.addContent(cmdSet);

        Element timestamp = new Element(TIMESTAMP_ELEMENT);
        timestamp.setText(this.timestamp);
        backupfile.addContent(timestamp);

        Element clientName = new Element(CLIENT_NAME_ELEMENT);
        clientName.setText(this.clientName);
        backupfile.addContent(clientName);

        Element userLevel = new Element(USER_LEVEL_ELEMENT);
        userLevel.setText(this.userLevel);
        backupfile.addContent(userLevel);

        Element savesetCount = new Element(SAVESET_COUNT_ELEMENT);
        // The count of values actually read is written, not the total declared in the file.
        savesetCount.setText(String.valueOf(this.saveSetCount));
        backupfile.addContent(savesetCount);

        Element serialNumber = new Element(SERIAL_NUMBER_ELEMENT);
        //serial number may contain characters not allowed in XML, so catch this
        try
        {
            // JDOM rejects text with characters that XML cannot carry. Falling back to an empty
            // serial still yields a complete element, but the serial is then lost on a round trip.
            serialNumber.setText(this.serialNumber);
        }
        catch (IllegalDataException e)
        {
            serialNumber.setText("");
        }
        backupfile.addContent(serialNumber);

        Element memory = new Element(MEMORY_PRESENT_ELEMENT);
        memory.setText((this.containsMemoryImage) ? "true" : "false");
        backupfile.addContent(memory);

        return backupfile;
    }

    /**
     * Get whether parse errors occurred.
     *
     * @return <i>True</i> if <i>parseError</i> is set to <i>true</i>; <i>false</i> otherwise
     */
    public boolean hasParseErrors()
    {
        return parseErrors;
    }

    /**
     * Set whether parse errors occurred.
     *
     * @param parseErrors Set to <i>true</i> if parse errors occurred; <i>false</i> otherwise
     */
    public void setParseErrors(boolean parseErrors)
    {
        // This flag is kept apart from the message list. The reader sets both together, so other
        // callers should do the same for the two to agree.
        this.parseErrors = parseErrors;
    }

    /**
     * Add a message to the parse error message list.
     *
     * @param message The message to be added
     */
    public void addParseErrorMessage(String message)
    {
        parseErrorMessages.add(message);
    }

    /**
     * Assemble all parse error messages into a String, delimited
     * by line feeds.
     *
     * @return All parse error messages delimited by line feeds
     */
    public String getParseErrorMessages()
    {
        // Every message, the last one included, is followed by a line feed. An empty list gives an
        // empty string.
        StringBuilder outputString = new StringBuilder();

        for (String message : parseErrorMessages)
        {
            outputString.append(message);
            outputString.append("\n");
        }

        return outputString.toString();
    }

    /**
     * Set the save set values for the file.
     *
     * @param values The save set values
     */
    public void setSaveSetValues(SaveSetValues values)
    {
        this.saveSetValues = values;
    }

    /**
     * Get the save set values for the file.
     *
     * @return The save set values
     */
    public SaveSetValues getSaveSetValues()
    {
        return saveSetValues;
    }

    /**
     * Set the memory image for the file.
     *
     * @param memoryData The memory image
     */
    public void setMemoryData(byte[] memoryData)
    {
        // The array is stored as given, so later changes to it by the caller show up here.
        this.memoryData = memoryData;
    }

    /**
     * Get the memory image for the file.
     *
     * @return The memory image, or <i>null</i> if not present
     */
    public byte[] getMemoryData()
    {
        return memoryData;
    }

    /**
     * Get the stored checksum for the memory image of the file, if present.
     *
     * @return The memory image checksum, or <i>null</i> if memory not present
     */
    public BigInteger getMemoryChecksum()
    {
        return memoryChecksum;
    }

    /**
     * Set the memory image checksum for the file.
     *
     * @param memoryChecksum The memory image checksum
     */
    public void setMemoryChecksum(BigInteger memoryChecksum)
    {
        // The checksum is not compared with the memory image here. Only validChecksum records the
        // outcome of that check.
        this.memoryChecksum = memoryChecksum;
    }

    /**
     * Set the file path for the file.
     *
     * @param filePath The file path
     */
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * Get the file path associated with this backup file.
     *
     * @return The file path of the backup file
     */
    public String getFilePath()
    {
        return filePath;
    }

    /**
     * Get the unit ID associated with saveset.
     *
     * @return the unit ID
     */
    public String getUnitID()
    {
        return unitID;
    }

    /**
     * Set the unit ID associated with saveset.
     *
     * @param unitID the unitID to set
     */
    public void setUnitID(String unitID)
    {
        this.unitID = unitID;
    }

    /**
     * Get the command set associated with saveset.
     *
     * @return the command set
     */
    public String getCmdSet()
    {
        return cmdSet;
    }

    /**
     * Set the command set associated with saveset.
     *
     * @param cmdSet the command set to set
     */
    public void setCmdSet(String cmdSet)
    {
        this.cmdSet = cmdSet;
    }

    /**
     * Get the chassis serial number associated with the saveset,
     * if present.
     *
     * @return The chassis serial number
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * Set the chassis serial number associated with the save set.
     *
     * @param serialNumber The chassis serial number
     */
    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * Get whether saveset contains a memory image.
     *
     * @return <i>True</i> if memory present; <i>false</i> otherwise
     */
    public boolean getContainsMemoryImage()
    {
        return containsMemoryImage;
    }

    /**
     * Set whether saveset contains a memory image.
     *
     * @param containsMemoryImage Set to <i>true</i> if memory image present;
     *        <i>false</i> otherwise
     */
    public void setContainsMemoryImage(boolean containsMemoryImage)
    {
        // This flag is separate from memoryData. The writer emits the memory sections according to
        // memoryData, not according to this flag.
        this.containsMemoryImage = containsMemoryImage;
    }

    /**
     * Set the total number of save set values contained
     * in the file, as determined from the <code>[SAVESET_COUNT=]</code>
     * element in the file.
     *
     * @param count the expected total number of save set values
     */
    public void setSaveSetTotal(int count)
    {
        // The total is what the file declares. The count (setSaveSetCount) is what was actually
        // parsed, and the two can differ when entries were skipped.
        this.saveSetTotal = count;
    }

    /**
     * Set the number of save set values contained in the file.
     *
     * @param count the number of save set values
     */
    public void setSaveSetCount(int count)
    {
        this.saveSetCount = count;
    }

    /**
     * Get the total number of save set values contained
     * in the file, as determined from the <code>[SAVESET_COUNT=]</code>
     * element in the file.
     *
     * @return the expected total number of save set values or -1
     *         if not set
     */
    public int getSaveSetTotal()
    {
        return saveSetTotal;
    }

    /**
     * Get the number of save set values contained in the file.
     *
     * @return the number of save set values
     */
    public int getSaveSetCount()
    {
        return saveSetCount;
    }

    /**
     * Get whether the memory image has a valid checksum.
     *
     * @return <i>True</i> if memory image has a valid checksum;
     *         <i>false</i> otherwise or if there is no memory
     *         image present in the file
     */
    public boolean hasValidChecksum()
    {
        return validChecksum;
    }

    /**
     * Set whether the memory image has a valid checksum; set to
     * <i>false</i> typically when no memory image is present in file.
     *
     * @param validChecksum Set to <i>true</i> if memory image
     *        has a valid checksum; <i>false</i> otherwise or if
     *        there is no memory image present in file
     */
    public void setValidChecksum(boolean validChecksum)
    {
        this.validChecksum = validChecksum;
    }

    /**
     * Get the timestamp for the file.
     *
     * @return the timestamp
     */
    public String getTimestamp()
    {
        return timestamp;
    }

    /**
     * Get the timestamp for the configuration, or null if
     * not present. Only a file timestamp containing the
     * <i>@</i> character counts as a configuration timestamp.
     *
     * @return the timestamp for the configuration, or null if
     *         not present.
     */
    public String getConfigTimestamp()
    {
        // The timestamp must not be null here, or contains throws. The default and the reader both
        // leave it non-null.
        return (this.timestamp.contains("@")) ? this.timestamp : null;
    }

    /**
     * Set the timestamp for the file.
     *
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Return the name of the client used to create the file.
     *
     * @return The name of the associated RollCall client
     */
    public String getClientName()
    {
        return clientName;
    }

    /**
     * Set the name of the client used to create the file.
     *
     * @param clientName the name of the associated RollCall client
     */
    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    /**
     * Return the user level of the RollCall user who created
     * the backup file.
     *
     * @return The user level of the RollCall user
     */
    public String getUserLevel()
    {
        return userLevel;
    }

    /**
     * Set the user level of the RollCall user who created the
     * backup file.
     *
     * @param userLevel The user level of the RollCall user
     */
    public void setUserLevel(String userLevel)
    {
        this.userLevel = userLevel;
    }
}
