/*
 * Turns template text into an XTPL XML document of dialogs and commands. process runs a fresh
 * TemplateParser, then builds an XTPL root with a doctype. It appends a Dialogs element holding
 * one Dialog per parsed page and a Commands element holding one Command per parsed command number.
 * It also copies the parser's output file and save sets onto the document. Each control becomes an
 * element through one recursive switch on its type, and a processed flag on each entry makes it
 * land once, either straight in its dialog or inside a group box. The built document lives in one
 * field that the getter, the string form and the file writer all read, so they reflect whatever
 * process last stored.
 */
package com.dallerio.controlapplet.rollcall.template;

import com.dallerio.controlapplet.exception.ParseException;
import com.dallerio.controlapplet.rollcall.template.parser.DialogUnits;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateControlEntry;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateControlIterator;
import com.dallerio.controlapplet.rollcall.template.parser.TemplatePage;
import com.dallerio.controlapplet.rollcall.template.parser.TemplateParser;
import com.dallerio.controlapplet.rollcall.template.parser.XYPanelSettings;
import com.dallerio.library.io.ExtendedFileOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.DocType;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The unqualified CM_ case labels in createControlElement resolve through the implemented TTypes
 * interface.
 */
public class TemplateConverter implements TTypes{

    /**
     * Shared by all instances; it receives file open and write failures from writeXTPL and unknown
     * control types from createControlElement.
     */
    private static Logger logger = Logger.getLogger(TemplateConverter.class);

    /**
     * Null until process gets past parsing; each later successful call replaces it, and a null
     * template text leaves it unchanged.
     */
    private TemplateDocument templateDocument;

    public TemplateConverter()
    {

    }

    /**
     * Parsing runs before any building, so a ParseException propagates out and leaves the previous
     * document in place. Dialogs is appended before Commands, which fixes their order under the
     * XTPL root. The device id, command set version and derived mask are only passed on to the
     * parser.
     */
    public void process(String templateText, String deviceId,String cmdSetVersion,int userLevel) throws ParseException
    {
        if(templateText == null)
        {
            // Returning here leaves any earlier document, with its source and save sets,
            // untouched.
            return;
        }
        // map the user level to the parser's user mask bit
        int userMask = 0;
        // Level n in 0..3 becomes 1 << n; for example, level 2 gives 4. Any other value falls back
        // to 4, the same as level 2.
        switch(userLevel)
        {
            case 3 :userMask = 8;break;
            case 2 :userMask = 4;break;
            case 1 :userMask = 2;break;
            case 0 :userMask = 1;break;
            default : userMask = 4;
        }
        // A new parser per call keeps pages, commands and save sets from an earlier template out
        // of this one.
        TemplateParser parser = new TemplateParser();
        parser.parse(templateText, deviceId,cmdSetVersion, userMask);
        // A new document object is built each time rather than cleared, so a caller still holding
        // the previous one from getXTPLDocument keeps it intact.
        templateDocument = createEmptyDocument();
        templateDocument.getRootElement().addContent(createDialogsElement(parser));
        templateDocument.getRootElement().addContent(createCommandsElement(parser));

        // Read from the parser after the tree is built; TemplateDocument keeps these as plain
        // fields, so they are not part of the written XML.
        templateDocument.setSource(parser.getOutputFile());
        templateDocument.setSaveSets(parser.getSaveSets());

    }

    /**
     * Returns the stored object itself, so changes made through it show up in later getXTPLString
     * and writeXTPL output; null before any successful process.
     */
    public TemplateDocument getXTPLDocument()
    {
        return this.templateDocument;
    }

    /**
     * Uses XMLOutputter with its default settings, without the pretty format and two-space indent
     * that writeXTPL sets; an empty string stands for no document.
     */
    public String getXTPLString()
    {
        if(this.templateDocument == null)
        {
            return "";
        }
        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(this.templateDocument);
    }

    /**
     * Does nothing when there is no document. Otherwise it writes pretty-printed XML with a
     * two-space indent. OutputStreamWriter is built with UTF-8, the encoding the XML header
     * declares.
     */
    public void writeXTPL(String filename)
    {
        if(this.templateDocument == null)
        {
            return;
        }
        OutputStreamWriter out = null;
        try
        {
            // The writer is created only after the stream opens, so out stays null when opening
            // fails and the finally block then skips closing.
            ExtendedFileOutputStream outputstream = new ExtendedFileOutputStream(filename);
            out = new OutputStreamWriter(outputstream, "UTF-8");
            XMLOutputter outputter = new XMLOutputter();
            Format format = Format.getPrettyFormat();
            format.setIndent("  ");
            outputter.setFormat(format);
            outputter.output(this.templateDocument, out);
            // Closing here flushes the writer, so a write error still reaches the IOException
            // handler and is logged rather than being ignored in finally.
            out.close();
        } catch (FileNotFoundException ex) {
            logger.error("Could not open XTPL file " + filename, ex);
        } catch (IOException ex) {
            logger.error("Could not write XTPL file " + filename, ex);
        } finally {
            // Reached on every path; after a successful write the writer is already closed and
            // closing a closed Writer again has no effect, while after a failure this releases it,
            // ignoring any error.
            if(out != null)
            {
                try
                {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Root and doctype both use the element name XTPL; the doctype carries a public identifier and
     * the system id XTPL.dtd, which the outputter writes into the DOCTYPE line.
     */
    private TemplateDocument createEmptyDocument()
    {
        TemplateElement root = new TemplateElement("XTPL");
        DocType dtd = new DocType("XTPL" , "-//dallerio//DTD XTPL 1//EN" ,  "XTPL.dtd");
        return new TemplateDocument(root,dtd);
    }

    /**
     * Each value from the parser's command iterator must be a String, since it is cast directly. A
     * number such as "12" yields a Command with cmdID CMD_12 and cmd_num 12. A CMD_UNKNOWN entry
     * with cmd_num -1 is always appended last, even when the parser has no commands, giving text
     * controls without a command a target to refer to.
     */
    private TemplateElement createCommandsElement(TemplateParser parser)
    {
        TemplateElement root = new TemplateElement("Commands");
        Iterator commands = parser.commandIterator();
        while(commands.hasNext())
        {
            TemplateElement command = new TemplateElement("Command");
            String cmdnumber = (String)commands.next();
            command.setAttribute("cmdID", "CMD_" + cmdnumber);
            command.setAttribute("cmd_num", cmdnumber);
            command.setAttribute("service" , "SERVICE");
            root.addContent(command);
        }
        TemplateElement command = new TemplateElement("Command");
        command.setAttribute("cmdID" , "CMD_UNKNOWN");
        command.setAttribute("cmd_num", "-1");
        command.setAttribute("service" , "SERVICE");
        root.addContent(command);
        return root;
    }

    /**
     * Pages are numbered in iteration order from zero, so the first page becomes DLG_0 and the
     * third DLG_2; with no pages the Dialogs element stays empty.
     */
    private TemplateElement createDialogsElement(TemplateParser parser)
    {
        TemplateElement root = new TemplateElement("Dialogs");

        Iterator pages = parser.pageIterator();
        int count = 0;
        while(pages.hasNext())
        {
            TemplateElement template = createDialogElement((TemplatePage)pages.next() , count++);
            root.addContent(template);
        }
        return root;
    }

    /**
     * The page's width and height go through DialogUnits.getPixelsH and getPixelsV respectively,
     * as control geometry does. The hide attribute is written only when the page has a binding.
     * Each control not yet processed is converted in iteration order.
     */
    private TemplateElement createDialogElement(TemplatePage page, int count)
    {
        TemplateElement dialog = new TemplateElement("Dialog");
        dialog.setAttribute("dlgID", "DLG_" + count);
        dialog.setAttribute("label", page.pageName);
        dialog.setAttribute("width", DialogUnits.getPixelsH(page.width));
        dialog.setAttribute("height", DialogUnits.getPixelsV(page.height));
        dialog.setAttribute("type", "normal");
        if(page.pageBinding != null)
        {
            dialog.setAttribute("hide",page.pageBinding);
        }

        TemplateControlIterator controls = page.controlIterator();
        while(controls.hasNext())
        {
            TemplateControlEntry entry = controls.next();
            // A group box met earlier in this loop may already have pulled this entry into itself,
            // so emitting it again here would duplicate it.
            if(entry.processed)
            {
                continue;
            }
            // The live iterator is passed down so a group box without explicit children can
            // replicate it and scan the entries it yields.
            dialog.addContent(createControlElement(entry , controls));
        }
        return dialog;
    }

    /**
     * Builds one element for an entry and recurses for group box contents. Geometry and cmd_value
     * are set for every type first; the switch then renames the element and adds type-specific
     * attributes. An unknown type keeps the name UnknownControl, is logged, and is still returned
     * and added by the caller. The entry is marked processed before returning, whatever its type.
     */
    private TemplateElement createControlElement(TemplateControlEntry entry,TemplateControlIterator controls)
    {
        TemplateElement element = new TemplateElement("UnknownControl");
        // x and width use the horizontal conversion, y and height the vertical one.
        element.setAttribute("x", DialogUnits.getPixelsH(entry.startX));
        element.setAttribute("y", DialogUnits.getPixelsV(entry.startY));
        element.setAttribute("width",  DialogUnits.getPixelsH(entry.hSize));
        element.setAttribute("height",  DialogUnits.getPixelsV(entry.vSize));
        element.setAttribute("cmd_value", entry.value);
        // the cases are the parser's control type codes
        switch(entry.type)
        {
            // Each setting is copied as an attribute whose name and lookup key are the same
            // XYPanelSettings constant, so settings not listed here are not exported. This case
            // reads entry.xyPanelSettings without a null test, so the parser must have filled it
            // for every XY panel entry.
            case CM_XYPANEL:
            {
                element.setName("XYPanel");
                XYPanelSettings settings = entry.xyPanelSettings;

                element.setAttribute(XYPanelSettings.CMD_ROUTING_DEST_BASE, settings.getSetting(settings.CMD_ROUTING_DEST_BASE));
                element.setAttribute(XYPanelSettings.CMD_PROTECT_DEST_BASE,settings.getSetting( settings.CMD_PROTECT_DEST_BASE));
                element.setAttribute(XYPanelSettings.CMD_STATUS_DEST_BASE,settings.getSetting(settings.CMD_STATUS_DEST_BASE));
                element.setAttribute(XYPanelSettings.CMD_REFERENCE_SOURCE_BASE,settings.getSetting(settings.CMD_REFERENCE_SOURCE_BASE));
                element.setAttribute(XYPanelSettings.CMD_NAME_DEST_BASE, settings.getSetting(settings.CMD_NAME_DEST_BASE));
                element.setAttribute(XYPanelSettings.CMD_NAME_SOURCE_BASE,settings.getSetting(settings.CMD_NAME_SOURCE_BASE));

                element.setAttribute(XYPanelSettings.CMD_DEST_ROUTE_INDEX,settings.getSetting(settings.CMD_DEST_ROUTE_INDEX));
                element.setAttribute(XYPanelSettings.CMD_SOURCE_NAME_INDEX,settings.getSetting( settings.CMD_SOURCE_NAME_INDEX));
                element.setAttribute(XYPanelSettings.CMD_DEST_NAME_INDEX,settings.getSetting(settings.CMD_DEST_NAME_INDEX));
                element.setAttribute(XYPanelSettings.CMD_SOURCE_ROUTE, settings.getSetting(settings.CMD_SOURCE_ROUTE));
                element.setAttribute(XYPanelSettings.CMD_SOURCE_NAME,settings.getSetting(settings.CMD_SOURCE_NAME));
                element.setAttribute(XYPanelSettings.CMD_DEST_NAME, settings.getSetting(settings.CMD_DEST_NAME));
                element.setAttribute(XYPanelSettings.CMD_DEST_PROTECT,settings.getSetting(settings.CMD_DEST_PROTECT));
                element.setAttribute(XYPanelSettings.CMD_SOURCE_COUNT,settings.getSetting( settings.CMD_SOURCE_COUNT));
                element.setAttribute(XYPanelSettings.CMD_DEST_COUNT, settings.getSetting(settings.CMD_DEST_COUNT));
                element.setAttribute(XYPanelSettings.ONE_BASED,settings.getSetting(settings.ONE_BASED));
                element.setAttribute(XYPanelSettings.SOURCE_COUNT,settings.getSetting(settings.SOURCE_COUNT));
                element.setAttribute(XYPanelSettings.DEST_COUNT, settings.getSetting(settings.DEST_COUNT));
                element.setAttribute(XYPanelSettings.SOURCE_PANEL_COLUMNS,settings.getSetting(settings.SOURCE_PANEL_COLUMNS));

                element.setAttribute(XYPanelSettings.SOURCE_PANEL_ROWS,settings.getSetting(settings.SOURCE_PANEL_ROWS));
                element.setAttribute(XYPanelSettings.DEST_PANEL_COLUMNS,settings.getSetting(settings.DEST_PANEL_COLUMNS));
                element.setAttribute(XYPanelSettings.DEST_PANEL_ROWS,settings.getSetting(settings.DEST_PANEL_ROWS));
                element.setAttribute(XYPanelSettings.SOURCE_BUTTON_WIDTH, settings.getSetting(settings.SOURCE_BUTTON_WIDTH));
                element.setAttribute(XYPanelSettings.SOURCE_BUTTON_HEIGHT,settings.getSetting(settings.SOURCE_BUTTON_HEIGHT));
                element.setAttribute(XYPanelSettings.DEST_BUTTON_WIDTH,settings.getSetting(settings.DEST_BUTTON_WIDTH));
                element.setAttribute(XYPanelSettings.DEST_BUTTON_HEIGHT,settings.getSetting(settings.DEST_BUTTON_HEIGHT));
                element.setAttribute(XYPanelSettings.SHOW_PORTS, settings.getSetting(settings.SHOW_PORTS));
                element.setAttribute(XYPanelSettings.SHOW_REFERENCE,settings.getSetting(settings.SHOW_REFERENCE));
                element.setAttribute(XYPanelSettings.SHOW_PROTECT,settings.getSetting(settings.SHOW_PROTECT));
                element.setAttribute(XYPanelSettings.UNDO_FUNTION, settings.getSetting(settings.UNDO_FUNTION));
                element.setAttribute(XYPanelSettings.TAKE_FUNTION, settings.getSetting(settings.TAKE_FUNTION));
                element.setAttribute(XYPanelSettings.FILTER_FUNTION, settings.getSetting(settings.FILTER_FUNTION));
                element.setAttribute(XYPanelSettings.ALLOW_NAME_EDIT, settings.getSetting(settings.ALLOW_NAME_EDIT));
                element.setAttribute(XYPanelSettings.ALLOW_PROTECT_EDIT, settings.getSetting(settings.ALLOW_PROTECT_EDIT));
                element.setAttribute(XYPanelSettings.ALLOW_OPTIONS, settings.getSetting(settings.ALLOW_OPTIONS));
                element.setAttribute(XYPanelSettings.ALLOW_RESIZE, settings.getSetting(settings.ALLOW_RESIZE));
                element.setAttribute(XYPanelSettings.ALLOW_POPOUT, settings.getSetting(settings.ALLOW_POPOUT));
                element.setAttribute(XYPanelSettings.ALLOW_BUTTON_MAPS, settings.getSetting(settings.ALLOW_BUTTON_MAPS));
                element.setAttribute(XYPanelSettings.ALLOW_REMOTE_STORAGE, settings.getSetting(settings.ALLOW_REMOTE_STORAGE));
            } break;
            // The presence test is on entry.command while the value written is entry.commandRef;
            // labelsub is added only when a sub name exists. The right and left title variants
            // below differ only in alignment.
            case CM_CENTREPSTRING:
            case CM_CENTRETITLE:
            {
                element.setName("Title");
                element.setAttribute("alignment","center");
                element.setAttribute("label", entry.name);
                if(entry.command != null)
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;

            case CM_RIGHTPSTRING:
            case CM_RIGHTTITLE:
            {
                element.setName("Title");
                element.setAttribute("alignment","right");
                element.setAttribute("label", entry.name);
                if(entry.command != null)
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            case CM_LEFTPSTRING:
            case CM_LEFTTITLE:
            {
                element.setName("Title");
                element.setAttribute("alignment","left");
                element.setAttribute("label", entry.name);
                if(entry.command != null)
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            // Pagelist and Filesend carry only the common geometry and cmd_value attributes.
            case CM_PAGELIST :
            {
                element.setName("Pagelist");
            }break;
            case CM_FILESEND :
            {
                element.setName("Filesend");
            }break;

            // Right and left data displays take their line from entry.value, the same value
            // already in cmd_value, with a fixed label of INVISIBLE.
            case CM_RIGHTDATA:
            {
                element.setName("Displaydata");
                element.setAttribute("alignment","right");
                element.setAttribute("label", "INVISIBLE");
                element.setAttribute("line",entry.value);
            }break;
            case CM_LEFTDATA:
            {
                element.setName("Displaydata");
                element.setAttribute("alignment","left");
                element.setAttribute("label", "INVISIBLE");
                element.setAttribute("line",entry.value);
            }break;
            // Unlike the right and left variants, the centred data display takes its line from
            // entry.command.
            case CM_DISPDATA:
            {
                element.setName("Displaydata");
                element.setAttribute("alignment","center");
                element.setAttribute("label", "INVISIBLE");
                element.setAttribute("line",entry.command);
            }break;
            // Text displays always get a cmdRef: with no command they point at the CMD_UNKNOWN
            // entry that createCommandsElement appends, so TemplateDocument.getCommandNumber can
            // still resolve it. The left and centred variants below follow the same rule.
            case CM_RIGHTTEXT:
            {
                element.setName("Displaytext");
                element.setAttribute("alignment","right");
                element.setAttribute("label", entry.name);
                if(entry.command == null)
                {
                    element.setAttribute("cmdRef" , "CMD_UNKNOWN");
                }
                else
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            case CM_LEFTTEXT:
            {
                element.setName("Displaytext");
                element.setAttribute("alignment","left");
                element.setAttribute("label", entry.name);
                if(entry.command == null)
                {
                    element.setAttribute("cmdRef" , "CMD_UNKNOWN");
                }
                else
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            case CM_DISPTEXT:
            {
                element.setName("Displaytext");
                element.setAttribute("alignment","center");
                element.setAttribute("label", entry.name);
                if(entry.command == null)
                {
                    element.setAttribute("cmdRef" , "CMD_UNKNOWN");
                }
                else
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            // The CM_BUTTON code is emitted as a Radiobutton, with cmdRef written without a null
            // test, unlike the title and list cases.
            case CM_BUTTON:
            {
                element.setName("Radiobutton");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef", entry.commandRef);
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            case CM_PUSHBUTTON:
            {
                element.setName("Pushbutton");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef", entry.commandRef);
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            // Send buttons and presets get fixed one-letter labels and no labelsub; only their
            // cmdRef comes from the entry.
            case CM_SENDBUTTON:
            {
                element.setName("Sendbutton");
                element.setAttribute("label", "S");
                element.setAttribute("cmdRef" , entry.commandRef);
            }break;
            case CM_PRESET:
            {
                element.setName("Preset");
                element.setAttribute("label","P");
                element.setAttribute("cmdRef" , entry.commandRef);
            }break;
            case CM_EDITBOX:
            {
                element.setName("Editbox");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef", entry.commandRef);
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            // Both check codes map to the same Checkbox element.
            case CM_CHECKBUTTON:
            case CM_CHECKBOX:
            {
                element.setName("Checkbox");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef",entry.commandRef);
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
            }break;
            // Listbox and ComboBox below write cmdRef only when a command exists and never write
            // labelsub.
            case  CM_LISTBOX:
            {
                element.setName("Listbox");
                element.setAttribute("label", entry.name);
                if(entry.command != null)
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
            }break;
            // Both scrollbar codes become Scrollbar, told apart only by the orientation attribute.
            case CM_HSCROLLBAR:
            {
                element.setName("Scrollbar");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef",entry.commandRef);
                element.setAttribute("orientation" , "horizontal");
            }break;
            case CM_VSCROLLBAR:
            {
                element.setName("Scrollbar");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef",entry.commandRef);
                element.setAttribute("orientation" , "vertical");
            }break;
            case  CM_COMBOBOX:
            {
                element.setName("ComboBox");
                element.setAttribute("label", entry.name);
                if(entry.command != null)
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
            }break;
            case  CM_LOUDNESSDISPLAY :
            {
                element.setName("LoudnessDisplay");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef",entry.commandRef);
            }break;
            case  CM_COMBOBROWSER  :
            {
                element.setName("NetworkBrowser");
                element.setAttribute("label", entry.name);
                element.setAttribute("cmdRef",entry.commandRef);
            }break;
            // All these codes become a Groupbox that nests other controls. An entry with its own
            // children gets exactly those. Otherwise the box scans a replica of the enclosing
            // iterator and takes each unprocessed entry that its contains test accepts.
            case  CM_STATIC:
                case  CM_TILED:
                case  CM_LIST  :
                case  CM_DISPLAY  :
                case  CM_NUMBER  :
                case   CM_VGRAPH:
                case   CM_HGRAPH:
                case   CM_EDITSTRING:
                case   CM_VLEVEL:
                case   CM_HLEVEL:

            {
                element.setName("Groupbox");
                element.setAttribute("label", entry.name);
                if(entry.command != null)
                {
                    element.setAttribute("cmdRef" ,entry.commandRef);
                }
                if(entry.nameSub != null)
                {
                    element.setAttribute("labelsub" ,entry.nameSub);
                }
                // hasChildren chooses the source of nested controls: the entry's own child list
                // here, the contains test in the else branch.
                if(entry.hasChildren())
                {
                    TemplateControlIterator groupiterator = entry.childIterator();
                    while(groupiterator.hasNext())
                    {
                        // Children already taken by a nested group box earlier in this loop are
                        // skipped.
                        TemplateControlEntry groupentry = groupiterator.next();
                        if(groupentry.processed)
                        {
                            continue;
                        }
                        // Passing groupiterator lets a nested group box without explicit children
                        // search this child list instead of the dialog's list.
                        element.addContent(createControlElement(groupentry , groupiterator));
                        groupentry.processed = true;
                    }
                }
                else
                {

                    // without explicit children, collect the remaining controls that lie inside this box
                    TemplateControlIterator iterator = controls.replicate();
                    // Each entry of the replica that is still unprocessed and passes
                    // entry.contains is converted; the rest are left for the dialog loop.
                    while(iterator.hasNext())
                    {
                        TemplateControlEntry groupentry = iterator.next();
                        if(groupentry.processed)
                        {
                            continue;
                        }
                        if(entry.contains(groupentry))
                        {
                           // The replica is passed on, so a nested group box found here searches
                           // from this scan's iterator.
                           element.addContent(createControlElement(groupentry , iterator));
                           // Marking the entry stops the outer dialog loop and later scans from
                           // emitting it a second time.
                           groupentry.processed = true;
                        }
                    }
                }
            } break;
            default:
            {
                // The log gives the type code with the entry's source and line number so the
                // template line can be found; the element still goes out as UnknownControl with
                // its geometry.
                logger.error("Unknown control type encountered: Type= " + entry.type + " source= " + entry.source + " line= " + entry.lineNumber);


            }
        }
        // Setting the flag for every type, unknown ones included, is what the processed checks in
        // the dialog and group loops depend on.
        entry.processed = true;
        return element;
    }




}
