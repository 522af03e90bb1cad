package com.dallerio.controlapplet.rollcall.history;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.EscapeStrategy;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the unit history information with details of all the operations
 * which have been performed since this program was last run. Provides
 * methods for adding, retrieving, viewing, writing and deleting history
 * information either by unit or by specific operation.
 */

public class History {

    /**
     * Created on first use by getInstance.
     */
    private static History instance;

    /**
     * One UnitHistory per element. The unit's address, id, type and serial number are copied only
     * when it is first added.
     */
    private HashMap<RollCallElement, UnitHistory> unitHistories;


    private static final String HISTORY_ELEMENT = "history";
    /**
     * Static, so the schema is written once per run after the first success. A failed write is
     * tried again on the next read.
     */
    private static boolean schemaWritten = false;

    /**
     * Set by writeHistory when the history file was written in full.
     */
    private boolean historyWritten = false;


    /* Constructors */

    private History() {
        unitHistories = new HashMap<RollCallElement, UnitHistory>();
    }

    /**
     * Ensures that the History object is a singleton.
     */
    public static synchronized History getInstance() {
        if (instance == null) {
            instance = new History();
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Stops the singleton from being duplicated by cloning.
        throw new CloneNotSupportedException();
    }


    /* History manipulation methods */

    /**
     * Adds an operation to the specified unit's history. If the unit does not
     * already exist in the History object then it is first added.
     *
     * @param   rollCallElement the Rollcall element of the unit to which this
     *                          operation is to be added
     * @param   operation the operation element to add to the unit's history
     */
    public synchronized void addOperation(RollCallElement rollCallElement,
            Operation operation)
    {
        UnitHistory unitHistory;
        if (unitHistories.containsKey(rollCallElement)) {
            // Get existing unit history element for this unit
            unitHistory = unitHistories.get(rollCallElement);
        } else {
            // Create new history element for this unit
            unitHistory = new UnitHistory();
            unitHistory.setAddress(rollCallElement.getAddress());
            unitHistory.setId(rollCallElement.getUnitID());
            unitHistory.setType(rollCallElement.getUnitType());
            unitHistory.setSerialNumber(rollCallElement.getSerialNumber());
            unitHistories.put(rollCallElement, unitHistory);
        }
        unitHistory.addOperation(operation);
    }

    /**
     * Returns the specified unit's Backup Operation element.
     *
     * @param   rollCallElement the Rollcall element corresponding to the unit
     *                          for which the Backup Operation is required
     * @return  the requested BackupOperation element, or null there is no
     *          backup operation for this unit
     */
    public synchronized BackupOperation getBackupOperation(
            RollCallElement rollCallElement)
    {
        if (unitHistories.containsKey(rollCallElement)) {
            UnitHistory unitHistory = unitHistories.get(rollCallElement);
            // Returns the first matching operation in the unit's iteration order.
            for (Iterator i = unitHistory.iterator(); i.hasNext(); ) {
                Operation next = (Operation)i.next();
                if (next instanceof BackupOperation) {
                    return (BackupOperation)next;
                }
            }
        }
        return null;
    }

    /**
     * Returns the specified unit's Saveset Restore Operation element.
     *
     * @param   rollCallElement the Rollcall element corresponding to the unit
     *                          for which the Saveset Restore Operation is
     *                          required
     * @return  the requested SavesetRestoreOperation element, or null there is
     *          no saveset restore operation for this unit
     */
    public synchronized SavesetRestoreOperation getSavesetRestoreOperation(
            RollCallElement rollCallElement)
    {
        if (unitHistories.containsKey(rollCallElement)) {
            UnitHistory unitHistory = unitHistories.get(rollCallElement);
            for (Iterator i = unitHistory.iterator(); i.hasNext(); ) {
                Operation next = (Operation)i.next();
                if (next instanceof SavesetRestoreOperation) {
                    return (SavesetRestoreOperation)next;
                }
            }
        }
        return null;
    }

    /**
     * Returns the specified unit's Memory Restore Operation element.
     *
     * @param   rollCallElement the Rollcall element corresponding to the unit
     *                          for which the Memory Restore Operation is
     *                          required
     * @return  the requested MemoryRestoreOperation element, or null there is
     *          no memory restore operation for this unit
     */
    public synchronized MemoryRestoreOperation getMemoryRestoreOperation(
            RollCallElement rollCallElement)
    {
        if (unitHistories.containsKey(rollCallElement)) {
            UnitHistory unitHistory = unitHistories.get(rollCallElement);
            for (Iterator i = unitHistory.iterator(); i.hasNext(); ) {
                Operation next = (Operation)i.next();
                if (next instanceof MemoryRestoreOperation) {
                    return (MemoryRestoreOperation)next;
                }
            }
        }
        return null;
    }

    /**
     * Returns the specified unit's Upgrade Operation element.
     *
     * @param   rollCallElement the Rollcall element corresponding to the unit
     *                          for which the Upgrade Operation is required
     * @return  the requested UpgradeOperation element, or null there is no
     *          upgrade operation for this unit
     */
    public synchronized UpgradeOperation getUpgradeOperation(
            RollCallElement rollCallElement)
    {
        if (unitHistories.containsKey(rollCallElement)) {
            UnitHistory unitHistory = unitHistories.get(rollCallElement);
            for (Iterator i = unitHistory.iterator(); i.hasNext(); ) {
                Operation next = (Operation)i.next();
                if (next instanceof UpgradeOperation) {
                    return (UpgradeOperation)next;
                }
            }
        }
        return null;
    }

    /**
     * Reads the history information from the history xml file. If the file
     * does not exist (or failed to be read), an empty History element is
     * returned. If the schema file could not be written, null is returned.
     *
     * @return  the History element
     */
    public synchronized HistoryElement readHistory() {
        // Returns null only when the schema cannot be written. A file that is missing, or fails
        // parsing or validation, gives an empty root, and writeUnitHistories then replaces that
        // file with the memory contents alone.
        String historyDirectory = getHistoryDirectory();
        File directory = new ExtendedFile(historyDirectory);
        if (!directory.exists())
            directory.mkdirs();
        
        if (!schemaWritten) {
            // Write the schema file if it hasn't been written already
            File file = new ExtendedFile(historyDirectory + File.separator +
                "UnitHistory.xsd");
            // The schema is copied out beside the history file because the resolver below loads it
            // from there.
            String schema = IOHandler.readTextFile("UnitHistory.xsd", IOHandler.RELATIVE_CLASSROOT);
            try {
                IOHandler.writeTextFile(file.getAbsolutePath(), schema);
                schemaWritten = true;
            } catch (IOException ex) {
                return null;
            }
        }
        File file = new ExtendedFile(historyDirectory + File.separator +
            "UnitHistory.xml");
        if (!file.exists()) {
            // There is no history - create an empty element
            return new HistoryElement(HISTORY_ELEMENT);
        }

        // Read the history file
        String xml = IOHandler.readTextFile(file.getPath(), IOHandler.ABSOLUTE_PATH);
        StringReader reader = new StringReader(xml);

        // Build the document
        SAXBuilder saxBuilder = new SAXBuilder(true);
        saxBuilder.setFactory(new HistoryJDOMFactory());
        saxBuilder.setEntityResolver(new SchemaResolver());
        saxBuilder.setFeature(
            "http://apache.org/xml/features/validation/schema", true);
        Document doc;
        try {
            doc = saxBuilder.build(reader);
        } catch (JDOMException ex) {
            // Reading the file failed - create an empty element
            return new HistoryElement(HISTORY_ELEMENT);
        } catch (IOException ex) {
            return new HistoryElement(HISTORY_ELEMENT);
        }
        return (HistoryElement)(doc.getRootElement());
    }

    /**
     * Writes the unit histories to the history xml file.
     */
    public synchronized void writeUnitHistories() {
        // With nothing in memory, the file is left as it is.
        if (unitHistories.size() == 0)
            return;

        // The comparator decides identity here. Units with the same address and type, and with
        // equal valid serials or both serials invalid, collapse into one, and the first added is
        // kept.
        TreeSet unitHistorySet1 = new TreeSet<UnitHistory>(new UnitComparator());
        for (Iterator i = unitHistories.values().iterator(); i.hasNext(); ) {
            UnitHistory unitHistory = (UnitHistory)i.next();
            unitHistorySet1.add(unitHistory);
        }

        // Read the current file contents so that changes made by another
        // instance while this one was running are kept
        HistoryElement rootElement = readHistory();

        if (rootElement == null)
            // The saved history could not be read, so it is left as it is and memory is kept
            return;

        TreeSet unitHistorySet2 = new TreeSet<UnitHistory>(new UnitComparator());
        List children = rootElement.getChildren();
        
        UnitComparator compare = new UnitComparator();
        // Each unit read from the file receives the in-memory operations of every matching unit.
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            Element element = (Element)i.next();
            UnitHistory readElement = new UnitHistory(element);
            for (Iterator j = unitHistorySet1.iterator(); j.hasNext(); ) {
                UnitHistory fromMemory = (UnitHistory)j.next();
                if (compare.compare(readElement,fromMemory) ==0) {
                     // add the operations held in memory for the same unit
                    for (Iterator k = fromMemory.iterator(); k.hasNext(); ) {
                            Operation operation = (Operation)k.next();
                            readElement.addOperation(operation);
                    }
                }
            }
            // A later file unit that compares equal to one already added is dropped.
            unitHistorySet2.add(readElement);
        }
       // plus the units held in memory; ones already read from the file are
       // not added again
       for (Iterator j = unitHistorySet1.iterator(); j.hasNext(); ) {
                UnitHistory fromMemory = (UnitHistory)j.next();
                unitHistorySet2.add(fromMemory);
       }
        // Rebuilt from the sorted set, so units are written ordered by address, then type, then
        // serial.
        rootElement = new HistoryElement(HISTORY_ELEMENT);
        for (Iterator i = unitHistorySet2.iterator(); i.hasNext(); ) {
            UnitHistory unitHistory = (UnitHistory)i.next();
            rootElement.addContent(unitHistory.getElement());
        }

        writeHistory(rootElement);
        if (!historyWritten)
            return;

        // Memory is emptied so the same operations are not merged into the file again on the next
        // write.
        unitHistorySet1.clear();
        unitHistories.clear();
    }

    /**
     * Deletes all unit histories from the history xml file.
     */
    public synchronized void deleteUnitHistories() {
        // Only the file is emptied. Units still in memory are written again by the next
        // writeUnitHistories.
        writeHistory(new Element(HISTORY_ELEMENT));
    }

    private void writeHistory(Element rootElement) {
        // Add namespace attributes
        Namespace namespace = Namespace.getNamespace("xsi",
            "http://www.w3.org/2001/XMLSchema-instance");
        // Points the validating reader at UnitHistory.xsd through the xsi namespace.
        rootElement.setAttribute("noNamespaceSchemaLocation", 
            "UnitHistory.xsd", namespace);

        // Write the XML
        historyWritten = false;
        try {
            ExtendedFileOutputStream out = new ExtendedFileOutputStream(
                getHistoryDirectory() + File.separator + "UnitHistory.xml");
            // This writer uses the default charset. Escaping every character above 127 keeps the
            // file ASCII, so reading does not depend on that charset.
            OutputStreamWriter writer = new OutputStreamWriter(out);
            try {
            XMLOutputter outputter = new XMLOutputter();
			Format format = Format.getPrettyFormat();
			format.setIndent("  ");
			format.setEscapeStrategy(new EscapeStrategy() {
				public boolean shouldEscape(char ch) {
					return ((ch) > 127); // escape non-ASCII characters
				}
			});
			outputter.setFormat(format);
            outputter.output(new Document(rootElement), writer);
            } finally {
                writer.close();
            }
            historyWritten = true;
        } catch (FileNotFoundException ex) {
            // Can't write the output file - return without saving the info
            return;
        } catch (IOException ex) {
        	return;
        }
    }

    private String getHistoryDirectory() {
        return IOHandler.getClientHome() + HISTORY_ELEMENT + File.separator;
    }


    /* Unit comparator class */

    private class UnitComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            UnitHistory unitHistory1 = (UnitHistory)o1;
            UnitHistory unitHistory2 = (UnitHistory)o2;

            // Compare the addresses of the units
            int addressCompare = RollCallUtils.compareRollCallAddresses(
                unitHistory1.getAddress(), unitHistory2.getAddress());
            if (addressCompare != 0)
                return addressCompare;

            // Compare the unit types
            int descriptionCompare =
                unitHistory1.getType().compareTo(unitHistory2.getType());
            if (descriptionCompare != 0)
                return descriptionCompare;

            // Compare the serial numbers
            String serial1 = unitHistory1.getSerialNumber();
            String serial2 = unitHistory2.getSerialNumber();
            boolean serial1Valid = RollCallUtils.validateSerialNumber(serial1);
            boolean serial2Valid = RollCallUtils.validateSerialNumber(serial2);
            if (serial1Valid && serial2Valid) {
                return serial1.compareTo(serial2);
            } else if (serial1Valid || serial2Valid) {
                if (serial1Valid)
                    return 1;
                else
                    return -1;
            } else {
                return 0;
            }
        }
    }


    /* Schema resolver class */

    private class SchemaResolver implements EntityResolver {

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException
        {
            // Both identifiers are ignored: every entity resolves to the local schema copy, with a
            // new stream opened on each call.
            return new InputSource(new ExtendedFileInputStream(
                getHistoryDirectory() + File.separator + "UnitHistory.xsd"));
        }
    }

}
