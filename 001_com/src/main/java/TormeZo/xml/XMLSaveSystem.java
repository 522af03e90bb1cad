package TormeZo.xml;

import com.dallerio.controlapplet.common.Utility;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Serializer;

/**
 * Data transfer layer that copies the current screens display values into the
 * xml template. Handles file IO
 *
 */
public class XMLSaveSystem {
    // Static list of value element names
    private static final String[] VALUE_ELEMENT_NAMES = {
        "loggingdisabled", "dds_enabled", "dds_domain", "sock1port", "sock2port", "sock1enabled", "sock2enabled", 
        "DynamicPollingEnabled", "MaxSocketIdleTime", "AutoReconnect", "AutoReconnectDelay", "PollingInterval", 
        "MaxMissedPolls", "StateFileInterval","PollingThreads", "dds_stream_mode"
    };
    
    // Static list of string element names    
    private static final String[] STRING_ELEMENT_NAMES = {
        "logservername", "ipsystemname", "ipconnectaddr", "ipconnectport", "LogFilterConfigFile", "StateFile", "SysmaskFile", 
        "IDNamesFile", "FileSizeLimit", "MaxFiles", "RolloverSchedule", "StateFile", "PollingFile", "logserveraddress", "logserver_peers"
    };
    
    /**
     * Positions in TOP_ELEMENT_NAMES; these indexes and that array must stay in step.
     */
    private static final int SYSTEM_INDEX = 0;
    private static final int POLL_INDEX = 1;
    private static final String[] TOP_ELEMENT_NAMES = {"systemsettings", "polling"};
    
    private HashMap<String,Element> topElements;
    private Document logserver32conf;
    private HashSet<String> valueElements = new HashSet<String>();
    private HashSet<String> stringElements;
    
    public XMLSaveSystem() {
        // Put the elements that are stored as "value" in a HashSet
        for (int i = 0; i<VALUE_ELEMENT_NAMES.length; i++) {
            valueElements.add(VALUE_ELEMENT_NAMES[i]);
        }

        // Put the elements that are stored as "string" in a HashSet
        stringElements = new HashSet<String>();
        for (int i = 0; i<STRING_ELEMENT_NAMES.length; i++) {
            stringElements.add(STRING_ELEMENT_NAMES[i]);
        }        
    }
    
    /**
     * Fills the given document from three panels, then writes it to filename, keeping the previous
     * file as filename.bak.
     */
    public void sendDataToXMLFile(JPanel panel1, JPanel panel2, JPanel panel3, String filename, Document xmlDocument) throws IOException {
        logserver32conf = xmlDocument;
        // Index the top elements of the document, adding any that are missing
        readExistingFile();

        // Search components of each child panel and copy their values into the document
        
        populateTemplate(panel1);
        
        populateTemplate(panel2);
        
        populateTemplate(panel3);
        
        // rename old file first
        File oldFile = new File(filename);
        File bakFile = new File(filename + ".bak");
        
        // remove .bak file if it exists
        if (bakFile.exists()) {
            bakFile.delete();
        }

        // rename
        oldFile.renameTo(bakFile);        
        
        // saves the new settings to the designated filename
        FileOutputStream os = new FileOutputStream(filename);
        try {
            Serializer serializer = new Serializer(os, "UTF-8");
            // Output is UTF-8 with a three-space indent.
            serializer.setIndent(3);
            serializer.write(logserver32conf);
        } finally {
            os.close();
        }
    }

    /**
     * Use the existing file as a base and replace elements and attributes 
     */
    private void readExistingFile () {
        if (logserver32conf != null) {
            // Extract system and polling elements into temporary top element map
            Element topElement = logserver32conf.getRootElement();
            Elements children = topElement.getChildElements();
            
            topElements = new HashMap<String,Element>();
            
            for (int index = 0; index<children.size(); index++) {
                Element element = children.get(index);
                // If two root children share a local name, the later one wins.
                topElements.put(element.getLocalName(), element);
            }
            
            // A missing "systemsettings" or "polling" is appended as an empty child of the root,
            // so every later lookup finds a parent.
            for (int index = 0; index<TOP_ELEMENT_NAMES.length; index++) {
                if (!topElements.containsKey(TOP_ELEMENT_NAMES[index])) {
                    Element element = new Element(TOP_ELEMENT_NAMES[index]);
                    topElement.appendChild(element);
                    topElements.put(TOP_ELEMENT_NAMES[index], element);
                }
            }            
        }        
    }
    
    private void populateTemplate(JPanel panel) {
        // With no document set, nothing is copied.
        if (logserver32conf != null) {
            for (Component component : Utility.getAllChildComponents(panel)) {
                // The field attributes reside in the component name
                String componentName = component.getName();

                // The component name is used directly as the element name, so unnamed components,
                // labels and buttons are skipped.
                if (componentName != null && !(component instanceof JLabel) && !(component instanceof JButton)) {
                    // Eliminate extraneous white space at ends
                    componentName = componentName.trim();

                    String lowerCaseName = componentName.toLowerCase();
                    
                    int elementIndex = SYSTEM_INDEX;
                    // Any name containing "poll", in any case, goes under "polling"; all others go
                    // under "systemsettings". For example, "MaxMissedPolls" and
                    // "DynamicPollingEnabled" land in polling, while "StateFileInterval" stays in
                    // systemsettings.
                    if (lowerCaseName.contains("poll")) {
                        elementIndex = POLL_INDEX;
                    }
                        
                    Element element = topElements.get(TOP_ELEMENT_NAMES[elementIndex]);
                                        
                    // Set value if element exists, add if necessary
                    Elements children = element.getChildElements(componentName);
                    Element child = null;
                    if (children.size() == 0) {
                        child = new Element(componentName); 
                        element.appendChild(child);
                    } else {
                        // Should only be one so just use first
                        child = children.get(0);
                    }                                            
                    
                    if (component instanceof JTextField && !(component instanceof JPasswordField)) {
                        String text = ((JTextField) component).getText();
                        
                        // These lookups use the trimmed name in its original case, so
                        // "PollingInterval" matches but "pollinginterval" does not. A text field
                        // with an unmatched name loses its element.
                        if (valueElements.contains(componentName)) {
                            addValueAttribute(child, text);
                        } else if (stringElements.contains(componentName)) {
                            addStringAttribute(child, text);
                        } else {
                            // Remove the element if it wasn't handled
                            element.removeChild(child);
                        }
                    } else if (component instanceof JCheckBox) {
                        boolean val = ((JCheckBox) component).isSelected();
                        // Checkbox state is always written as a "value" attribute of "1" or "0",
                        // whether or not the name is in either list.
                        addValueAttribute(child, findValueFromBool(val));
                    } else if (component instanceof JComboBox) {
                        addStringAttribute(child, (String) ((JComboBox) component).getSelectedItem());
                    } else if (component instanceof JPasswordField) {
                        String text = new String(((JPasswordField) component).getPassword());
                        addStringAttribute(child, text);
                    } else {
                        // Remove the element if it wasn't handled
                        element.removeChild(child);
                    }
                }
            }
        }
    }
    
    private void addValueAttribute (Element element, String value) {
        // XOM replaces an attribute of the same name, so repeated saves overwrite the value rather
        // than adding a second one.
        element.addAttribute(new Attribute("value", value));            
    }
    
    private void addStringAttribute (Element element, String value) {
        element.addAttribute(new Attribute("string", value));     
    }
    
    private String findValueFromBool(boolean value) {
        String returnString = "";
        if (value) {
            returnString = "1";
        } else {
            returnString = "0";
        } 
        return returnString;
    }
}
