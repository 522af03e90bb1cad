/*
 * Extends the JDOM Document to hold an XTPL tree together with metadata kept only in fields: a
 * source, save sets, an id, a command set number and a timestamp, each set and read through plain
 * accessors. getCommandNumber searches the Commands element for the number behind a command id.
 */
package com.dallerio.controlapplet.rollcall.template;

import com.dallerio.controlapplet.rollcall.backup.SaveSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

public class TemplateDocument extends Document {

    private String source;
    private ArrayList<SaveSet> savesets;
    private int id;
    private int cmdSet;
    private String timestamp;

    public TemplateDocument()
    {

    }

    public TemplateDocument(Element elem)
    {
        super(elem);
    }

    public TemplateDocument(Element elem,DocType doctype)
    {
        super(elem,doctype);
    }

    public TemplateDocument(Element elem , DocType doctype, String str)
    {
        super(elem , doctype , str);
    }

    /**
     * Scans the children of the root's Commands element in order, passing over elements named
     * Comment, and returns cmd_num of the first whose cmdID equals the argument, or null if none
     * does. The root needs a Commands child and every other child a cmdID attribute. For a
     * document from TemplateConverter, CMD_UNKNOWN gives "-1".
     */
    public String getCommandNumber(String commandID)
    {
        Element root = this.getRootElement();
        Element commands = root.getChild("Commands");
        List list = commands.getChildren();
        Iterator iterator = list.iterator();

        String result = null;
        while(iterator.hasNext())
        {
            Element ele = (Element)iterator.next();
            if(ele.getName().equals("Comment"))
            {
                continue;
            }

            if(ele.getAttributeValue("cmdID").equals(commandID))
            {
                result = ele.getAttributeValue("cmd_num");
                break;
            }
        }

        return result;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSource()
    {
        return this.source;
    }

    public void setSaveSets(ArrayList<SaveSet> sets)
    {
        this.savesets = sets;
    }

    public ArrayList<SaveSet> getSaveSets()
    {
        return this.savesets;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
    public int getCmdSet()
    {
        return cmdSet;
    }

    public void setCmdSet(int id)
    {
        this.cmdSet = id;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String stamp)
    {
        this.timestamp = stamp;
    }

}
