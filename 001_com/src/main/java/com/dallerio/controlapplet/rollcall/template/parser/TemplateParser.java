package com.dallerio.controlapplet.rollcall.template.parser;

import com.dallerio.controlapplet.common.StringNumericComparator;
import com.dallerio.controlapplet.exception.ParseException;
import com.dallerio.controlapplet.rollcall.backup.SaveSet;
import com.dallerio.controlapplet.rollcall.backup.SaveSetArray;
import com.dallerio.controlapplet.rollcall.template.TTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * TemplateParser is the code that handles parsing Roll Call template definition files. It is complicated
 * code, because of support for various levels of Roll Call in the same template, the use of a PageList
 * to provide a more complex way for ordering Roll Call pages, and because it handles parsing of SaveSet
 * information as well.
 *
 */

public class TemplateParser implements TTypes {
    // store parsed pages and commands
    private TreeMap <Integer,TemplatePage> pages;
    private TreeSet <String> commands;
    
    // store list of save sets
    private ArrayList <SaveSet> savesets;
    
    // store list of XYPanel controls 
    private ArrayList <TemplateControlEntry> xyPanelControls;

    // settings for different XYPanels
    private XYPanelSettings xyPanelSettings = new XYPanelSettings();
    /**
     * These three fields are not reset by parse, so named and anonymous settings carry over into
     * later parse calls on the same instance.
     */
    private XYPanelSettings anonymousXYPanelSettings = new XYPanelSettings();
    private HashMap <String,XYPanelSettings> namedXYPanelSettings = new HashMap<String,XYPanelSettings>();
    
    // store correct file
    private StringBuilder outputFile;
    
    // store version lines
    private ArrayList<String> versionSection;
    
    // store version number
    private String version;
    
    // store PageList if possible
    private PageListEntry pagelistEntry;
    
    /** Parse a Template file
     * 
     * @param inputFile contents of template code
     * @param deviceID device ID of control box 
     * @param cmdSetVersion command set version of Roll Call
     * @param userMask level of Roll Call control box supports
     * @throws ParseException
     */
    public void parse(String inputFile, String deviceID, String cmdSetVersion, int userMask)
        throws ParseException
    {
        // TreeMap keeps pageIterator in page-number order.
        pages = new TreeMap<Integer,TemplatePage>();
        // Commands are kept sorted by StringNumericComparator, and ones the comparator treats as
        // equal are stored once.
        commands = new TreeSet<String>(new StringNumericComparator());
        savesets = new ArrayList<SaveSet>();
        xyPanelControls = new ArrayList<TemplateControlEntry>();
        outputFile = new StringBuilder();
        versionSection = null;
        version = null;
        pagelistEntry = null;
        
        // parse input
        String [] lines = inputFile.split("\n");
        
        boolean inVersionSection = false;           // tracking if in the Version section
        boolean inPage = false;                     // tracking if in a page
        boolean inXYPanelSection = false;           // tracking if in an XY Panel section
        boolean needSize = true;                    // sanity check if current page has Size entry
        // Starts true so that lines before any header are copied to outputFile.
        boolean matchingHeader = true;              // sanity check if current header matches
                                                    //    deviceID and cmdSetVersion
                                                    //    default is true, for files w/o
                                                    //    MultiDevice headers
        PageHeader currentHeader = null;
        TemplatePage currentPage = null;
        
        for (int index = 0; index < lines.length; index++)
        {
            String currentLine = lines[index].trim();
            // Blank and # lines are dropped before any state change, so they never reach
            // outputFile.
            if (currentLine.equals("") || currentLine.startsWith("#")) {
                continue;
            }
            // Removes every "x5c" in any letter case from the whole line, values included, before
            // any section test sees it.
            currentLine = currentLine.replaceAll("(?i)x5c","");
            // section parsing
            if (currentLine.toLowerCase().startsWith("[version]")) {         // Version
                // A second [Version] section throws.
                if (versionSection == null) {                               // check for proper formation
                    if (inPage) {                                           // if this is not the first section
                        pages.put(currentPage.pageNumber, currentPage);     // put page on stack
                    }
                    inVersionSection = true;                                // track current state
                    inPage = false;
                    versionSection = new ArrayList<String>();               // create space to store version
                    outputFile.append(currentLine + "\n");
                } 
                else {                                                      // more than one Version is an error
                    throw new ParseException("More than one Version section found line= " + (index + 1));
                }
            }
            else if (currentLine.toLowerCase().startsWith("[xypanel")) {         // XY Panel
                if (inPage) {                                           // if this is not the first section
                    pages.put(currentPage.pageNumber, currentPage);     // put page on stack
                }   
                inXYPanelSection = true;                                // track current state
                inPage = false;
                needSize = false;                                       // default to no checks
                matchingHeader = false;
                inVersionSection = false;
                outputFile.append(currentLine + "\n");
                if (currentLine.contains(",")) {                        // check for name
                    String[] lineSplit = currentLine.replace("[", "").replace("]","").split(",");
                    if (lineSplit.length == 2) {                        // name is there
                        xyPanelSettings = new XYPanelSettings();        // setup new XYPanelSettings
                        // A name repeated in a later section replaces the earlier settings object.
                        // A header with more than one comma falls back to the anonymous settings.
                        namedXYPanelSettings.put(lineSplit[1].toLowerCase(),xyPanelSettings); // add to list
                    }
                    else {                                              // name missing
                        xyPanelSettings = anonymousXYPanelSettings;     // use anonymous
                    }
                }
                else {                                                  // name missing
                    xyPanelSettings = anonymousXYPanelSettings;         // use anonymous
                }
            }
            else if (currentLine.startsWith("[")) {                     // check for page header
                if (inPage) {                                           // if this is not the first section
                    pages.put(currentPage.pageNumber, currentPage);     // put current page on stack before new one
                }
                
                inPage = false;                                         // set checks for proper start of page
                needSize = false;
                matchingHeader = false;
                inVersionSection = false;                               // set to default
                
                try {
                    currentHeader = new PageHeader(currentLine, index+1); // parse header
                }
                catch (ParseException pe)                               // skip malformed headers
                {
                    // A malformed header is left out of outputFile, and so are its lines, because
                    // inPage and matchingHeader are already false. A non-numeric mask or page
                    // number throws NumberFormatException, which is not caught here.
                    continue;
                }
                
                // check to parse page
                if (currentHeader.deviceID.equals(deviceID)             // match device id, command set version
                    && currentHeader.cmdSetVersion.equals(cmdSetVersion))
                {
                    outputFile.append(currentLine + "\n");
                    
                    matchingHeader = true;                              // track matching header
                    
                    // A page for this device and command set that the box level cannot view is
                    // still copied to outputFile, through the matchingHeader branch, but is never
                    // parsed.
                    if (currentHeader.isViewable(userMask)) { 
                        // check for existing page and version
                        if (pages.containsKey(currentHeader.pageNumber)) {
                            // Among pages with the same number, the one with the lower header
                            // userMask wins; on equal masks the later one replaces it. A skipped
                            // page keeps matchingHeader true, so its lines still reach outputFile
                            // through the last branch but are not parsed.
                            if (pages.get(currentHeader.pageNumber).userMask < currentHeader.userMask) {
                                // keep existing page if its userMask is lower
                                needSize = false;
                                inPage = false;
                                continue; 
                            }
                            else {
                                // otherwise remove old page
                                pages.remove(Integer.valueOf(currentHeader.pageNumber));
                            }
                        }
                        // start new page
                        currentPage = new TemplatePage(currentHeader.pageNumber, currentHeader.userMask);
                        inPage = true;
                        needSize = true;
                    }
                    else {                                              // userMask does not match
                        inPage = false;
                        needSize = false;
                    }
                }
            }
            else if (inVersionSection) {
                outputFile.append(currentLine + "\n");
                if (currentLine.toLowerCase().startsWith("version=")) {
                    // 8 is the length of "version=", matched in any case: "Version=2.1" gives
                    // "2.1". A later version= line overwrites an earlier one.
                    version = currentLine.substring(8);
                }
                versionSection.add(currentLine);
            }
            else if (inPage) {
                // parse page entries
                outputFile.append(currentLine + "\n");
                // The first entry after a viewable page header must be Size.
                if (needSize) {                                         // check for Size
                    if (currentLine.toLowerCase().startsWith("size")) {
                        SizeEntry sizeEntry = new SizeEntry(currentLine, index+1);
                        currentPage.setSize(sizeEntry.width, sizeEntry.height);
                        needSize = false;
                    }
                    else {
                        throw new ParseException("First entry in page is not Size: " 
                                + "source= " + currentHeader.source 
                                + " line= " + (index+1));
                    }
                }
                else {
                    // Must be tested before "saveset", which is a prefix of "savesetarray".
                    if (currentLine.toLowerCase().startsWith("savesetarray")) {
                        if (currentHeader.pageNumber == 0) {
                            parseSaveSetArrayLine(currentLine, index+1);
                        }
                        else {
                            throw new ParseException("SaveSetArray entries found in page other than zero "
                            + "line= " + (index+1));

                        }
                    }
                    else if (currentLine.toLowerCase().startsWith("saveset")) {
                        if (currentHeader.pageNumber == 0) {
                            parseSaveSetLine(currentLine, index+1);
                        }
                        else {
                            throw new ParseException("SaveSet entries found in page other than zero "
                            + "line= " + (index+1));

                        }
                    }
                    else {
                        TemplateControlEntry entry = new TemplateControlEntry(currentLine, index+1);
                        // A PageList is only honoured on page 0. On other pages the continue also
                        // keeps the entry out of the page and out of commands. On page 0 a later
                        // PageList replaces an earlier one, and the entry is still added as a
                        // control.
                        if (entry.type == CM_PAGELIST) {                // PageList entry
                            if (currentPage.pageNumber != 0) {
                                // skip other pages
                                continue;
                            }
                            pagelistEntry = new PageListEntry(entry);
                        }
                        else if (entry.type == CM_XYPANEL) {            // XY Panel entry
                            xyPanelControls.add(entry);
                        }
                        currentPage.addControlEntry(entry);
                        if (entry.command != null) {
                            commands.add(entry.command);
                        }
                    }
                }
            }
            else if (inXYPanelSection) {
                xyPanelSettings.parseLine(currentLine, index+1);
                outputFile.append(currentLine + "\n");
            }
            else if (matchingHeader) {
                outputFile.append(currentLine + "\n");
            }
        }
        // Stores the last page, which no following header flushed.
        if (inPage) {
            pages.put(currentPage.pageNumber, currentPage);
        }

        // Fails when no page matched the device, command set and level.
        if (pages.isEmpty()) {
            throw new ParseException("No pages for the requested command set version and/or RollCall level: "
                    + "version= " + cmdSetVersion + ", level= " + userMask);            
        }
        
        for (TemplatePage page : pages.values()) {
            page.sort();
        }
        
        // Panel names are matched case-insensitively against the named sections. An unknown name
        // falls back to the shared anonymous settings.
        for (TemplateControlEntry entry : xyPanelControls) {
            if (namedXYPanelSettings.containsKey(entry.name.toLowerCase())) {
                entry.xyPanelSettings = namedXYPanelSettings.get(entry.name.toLowerCase());
            }
            else {
                entry.xyPanelSettings = anonymousXYPanelSettings;
            }
        }
        
        if (pagelistEntry == null) {
            if (pages.size() > 1) {
                pages.keySet().retainAll(Collections.singleton(Integer.valueOf(0)));
            }
        }
        else {
            // Removals are collected first and applied after the loop, because removing from the
            // map while iterating values() would throw ConcurrentModificationException.
            ArrayList <Integer> pagesToRemove = new ArrayList<Integer>();
            // traverse pages
            for (TemplatePage page : pages.values()) {
                // A page is kept only if its PageList mask shares a bit with userMask. With mask 3
                // and level 2, 3 & 2 = 2, so the page is kept. A page numbered past the end of the
                // PageList gets mask 0 and is always removed.
                if ((pagelistEntry.getPageMask(page.pageNumber) & userMask) > 0) {
                    page.setPageName(pagelistEntry.getPageName(page.pageNumber));
                    page.setPageBinding(pagelistEntry.getPageBinding(page.pageNumber));
                }
                else {
                    pagesToRemove.add(page.pageNumber);
                }
            }
            for (Integer pageToRemove : pagesToRemove) {
                pages.remove(pageToRemove);
            }
        }
    }
    
    /**
     * method to get template file equivalent to parsed template
     * 
     * @return String of file
     */
    public String getOutputFile() {
        return outputFile.toString();
    }
    
    /** Get iterator for pages in parse data.
     * 
     * @return Iterator for pages in parse data
     */
    public Iterator pageIterator()
    {
        return pages.values().iterator();
    }
    
    /** Get iterator for commands in parse data.
     * 
     * @return Iterator for commands in parse data
     */    
    public Iterator commandIterator()
    {
        return commands.iterator();
    }
    
    /** Get array of SaveSets in parse data.
     * 
     * @return ArrayList of SaveSets
     */
    public ArrayList <SaveSet> getSaveSets() {
        return savesets;
    }
    
    /** gets version information
     * 
     * @return string with section passed in
     */
    public String getVersionInfo() {
        // Requires a [Version] section in the last parsed file; otherwise versionSection is null.
        String versionInfo = "";
        
        for (String line : versionSection) {
            versionInfo += line + "\n";
        }
        
        return versionInfo;
    }
    
    /** gets version number
     * 
     * @return string with version number
     */
    public String getVersionNumber() {
        return version;
    }
    
    // parse SaveSet line
    private void parseSaveSetLine(String line, int lineNumber) throws ParseException {
        line = line.trim();
        if (!line.toLowerCase().startsWith("saveset=")) {
            throw new ParseException("Illegal SaveSet entry: source= " +  line 
                    + " line= " + lineNumber);            
        }
        String [] lineSplit = line.split("=");
        // "SaveSet=" with nothing after it adds no save sets.
        if (lineSplit.length == 1) {
            return;
        }
        String [] names = lineSplit[1].split(",");
        for (String name : names) {
            savesets.add(new SaveSet(name));
        }
    }
    
    // parse SaveSetArray line
    private void parseSaveSetArrayLine(String line, int lineNumber) throws ParseException {
        line = line.trim();
        if (!line.toLowerCase().startsWith("savesetarray=")) {
            throw new ParseException("Illegal SaveSetArray entry: source= " +  line 
                    + " line= " + lineNumber);            
        }
        String [] lineSplit = line.split("=");
        if (lineSplit.length != 2) {
            throw new ParseException("Illegal SaveSetArray entry: source= " +  line 
                    + " line= " + lineNumber);
        }
        String [] names = lineSplit[1].split(",");
        // A SaveSetArray needs at least two names.
        if (names.length < 2) {
            throw new ParseException("Illegal SaveSetArray entry: source= " +  line 
                    + " line= " + lineNumber);
        }
        savesets.add(new SaveSetArray(names));
    }
    
    private class PageListEntry {
        public String source;
        public int lineNumber;
        
        public int pageCount;
        
        private String [][] pageEntries;

        /**
         * The name holds ':'-separated pages, each "name=mask^binding", "name=mask" or "name". The
         * array index is the page number. "Main=3^B:Setup" gives page 0 name Main, mask "3",
         * binding B, and page 1 name Setup, default mask "15", no binding.
         */
        public PageListEntry(TemplateControlEntry entry) throws ParseException {
            this.source = entry.source;
            this.lineNumber = entry.lineNumber;
            String [] pageSeparated = entry.name.split(":");
            if (pageSeparated == null) {
                throw new ParseException("Illegal PageList entry: source= " +  source 
                        + " line= " + lineNumber);
            }
            pageCount = pageSeparated.length;
            pageEntries = new String [pageSeparated.length][3];
            for (int index=0; index < pageSeparated.length; index++) {
                String [] pageEntry = pageSeparated[index].split("=");
                if (pageEntry.length == 2) {
                    pageEntries [index][0] = pageEntry[0];
                    pageEntries [index][1] = pageEntry[1];
                    String[] userLevels = pageEntries [index][1].split("\\^");
                    if (userLevels.length == 2) {
                        pageEntries [index][1] = userLevels[0];
                        pageEntries [index][2] = userLevels[1];
                    }
                }
                else if (pageEntry.length == 1) {
                    pageEntries [index][0] = pageEntry[0];
                    pageEntries [index][1] = "15";
                    // Without '=' the whole text stays the name, and a '^' still sets the mask and
                    // binding: "5^X" gives mask "5", binding X.
                    String[] userLevels = pageEntries [index][0].split("\\^");
                    if (userLevels.length == 2) {
                        pageEntries [index][1] = userLevels[0];
                        pageEntries [index][2] = userLevels[1];
                    }
                }
                else {
                    throw new ParseException("Illegal PageList entry: source= " +  source 
                            + " line= " + lineNumber);
                }
            }
        }
        
        public String getPageName(int pageNumber) {
            if (pageNumber >= pageEntries.length) {
                return "Name Not Found";
            }
            return pageEntries[pageNumber][0];
        }
        
        public int getPageMask(int pageNumber) {
            if (pageNumber >= pageEntries.length) {
                return 0;
            }
            // A non-numeric mask throws NumberFormatException here, not ParseException.
            return Integer.parseInt(pageEntries[pageNumber][1]); 
        }
        
        public String getPageBinding(int pageNumber) {
            if (pageNumber >= pageEntries.length) {
                return null;
            }
            return pageEntries[pageNumber][2]; 
        }
    }
    
    /**
     * private class to parse Size command
     *
     * ex. Size=0,0,738,285
     */
    private class SizeEntry {
        public String x;
        public String y;
        public String width;
        public String height;
        public String source;
        public int lineNumber;

        /**
         * Unlike the caller's case-insensitive "size" test, this requires "Size=" exactly, so
         * "size=..." throws. The values stay strings: Size=0,0,738,285 gives width 738 and height
         * 285.
         */
        public SizeEntry(String line, int lineNumber) throws ParseException {
            source = line;
            this.lineNumber = lineNumber;
            line = line.trim();
            // startsWith("Size=")
            if (line.startsWith("Size=")) {
                // split
                String [] lineSplit = line.split("=");
                if (lineSplit.length == 2) {
                    String[] lineSplit2 = lineSplit[1].split(",");
                    if (lineSplit2.length == 4) {
                        x = lineSplit2[0];
                        y = lineSplit2[1];
                        width = lineSplit2[2];
                        height = lineSplit2[3];
                    }
                    else {
                        throw new ParseException("Illegal Size entry: source= " +  line 
                                        + " line= " + lineNumber);
                    }
                } 
                else {
                    throw new ParseException("Illegal Size entry: source= " +  line 
                                    + " line= " + lineNumber);
                }
            } 
            else {
                throw new ParseException("Illegal Size entry: source= " +  line 
                                + " line= " + lineNumber);
            }
        }
    }
    
    /**
     * private class to parse and store Page Header info
     */
    private class PageHeader {
        public String deviceID;
        public String cmdSetVersion;
        public int userMask;
        public int pageNumber;
        
        public String source;
        public int lineNumber;

        /**
         * Expects "[deviceID:cmdSetVersion:userMask:pageNumber]" with exactly four parts. Mask and
         * page number must parse as int.
         */
        public PageHeader(String line, int lineNumber) throws ParseException {
            source = line;
            this.lineNumber = lineNumber;
            line = line.trim();
            if (!line.startsWith("[")) {
                throw new ParseException("Illegal Page Header: source= " +  line 
                                + " line= " + lineNumber);
            }
            if (!line.endsWith("]")) {
                throw new ParseException("Illegal Page Header: source= " +  line 
                                + " line= " + lineNumber);
            }
            String [] innerLine = line.split("\\[")[1].split("\\]")[0].split(":");
            if (innerLine.length == 4) {
                deviceID = innerLine[0];
                cmdSetVersion = innerLine[1];
                userMask = Integer.parseInt(innerLine[2]);
                pageNumber = Integer.parseInt(innerLine[3]);
            }
            else {
                throw new ParseException("Illegal Page Header: source= " +  line 
                                + " line= " + lineNumber);
            }
        }
        
        /**
         * Viewable when the two masks share a bit: 6 & 2 = 2 is viewable, 4 & 3 = 0 is not.
         */
        public boolean isViewable(int userMask) {
            return ((this.userMask & userMask) > 0);
        }
    }
}
