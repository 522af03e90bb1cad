/*
 * Saves the filter-rule table as XML. sendDataToXMLFile moves any existing file to a .bak copy and
 * then rebuilds the document from scratch. createXMLSections makes a fresh root and header
 * comments and must run first, because populateTemplate appends one FilterRule element per table
 * row to that root. The document is then serialized as UTF-8 with three-space indentation. The two
 * fields hold only the document being built and are replaced on every save.
 */
package TormeZo.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JTable;

import nu.xom.Attribute;
import nu.xom.Comment;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

public class XMLSaveFilters
{
	private Element XMLroot;
	private Document filterRulesXMLDoc;
	private static final String COLUMN_NAMES[] =
	{
		"key",
		"value",
		"type",
		"timeout",
	};


	public void sendDataToXMLFile(String fileLoc, JTable table, HashMap unitTypesMap) throws FileNotFoundException, UnsupportedEncodingException, IOException
	{
		File bFilters = new File(fileLoc);
		File bakFilters = new File(fileLoc+".bak");

		if (bakFilters.exists())
		{
			bakFilters.delete();
		}
		// The renameTo result is not checked; if the rename fails, no backup exists and the output
		// stream below truncates the original.
		bFilters.renameTo(bakFilters);
		

		createXMLSections();

		populateTemplate(table, unitTypesMap);

		FileOutputStream out = new FileOutputStream(fileLoc);
		try {
			Serializer serializer = new Serializer(out, "UTF-8");
			serializer.setIndent(3);
			serializer.write(filterRulesXMLDoc);
		} finally {
			out.close();
		}
	}


	private void createXMLSections()
	{
		XMLroot = new Element("xml");
		filterRulesXMLDoc = new Document(XMLroot);

		// count is the insert position. The root starts at index 0, and each comment inserted at
		// count lands before it and pushes it down. After the first insert the root is at 1, so
		// the next comment, also inserted at 1, goes after the first comment and still before the
		// root. The header comments therefore appear in order above the root element.
		int count =0;

		filterRulesXMLDoc.insertChild(new Comment ("Copyright (c) Example Broadcast Ltd 2006"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment (""), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("Logserver 32 log deferring mechanism."), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("This file enables filtering logs on a key-by-key basis from within the log server."), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("The log will be buffered for the timeout period or until a new log from the same unit with the same key is received."), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment (""), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("Syntax (case sensitive):"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("<FilterRule"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("key='akey' //log key to match against"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("value='value' //(optional) log value to match against"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("type='nn' // (optional) numeric unit type id to match against"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("timeout='nn' // time in seconds to defer log"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("/>"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment (""), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("Examples:"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("Defer logs from unit type 6 (IQDMX8-E) for 6 seconds if they are of the type INPUT=LOST"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("<FilterRule key='INPUT'  value='LOST'  type='6'  timeout='6'/>"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment (""), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("Defer all logs with key 'SN' for 2 seconds"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("<FilterRule key='SN' timeout='2' />"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment (""), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("Defer logs of type EXTREF=OK or EXTREF=FAIL for 5 seconds"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("<FilterRule key='EXTREF' value='OK' timeout='5' />"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment ("<FilterRule key='EXTREF' value='FAIL' timeout='5' />"), count);
		count++;
		filterRulesXMLDoc.insertChild(new Comment (""), count);
		count++;
		Comment c = new Comment ("Logserver 32 App Configuration.");
		filterRulesXMLDoc.insertChild(c, count);
		count++;
	}


	private void populateTemplate(JTable table, HashMap unitTypesMap)
	{
		Element e = null;
		int rows = table.getRowCount();
		int cols = table.getColumnCount();
		// JTable.getValueAt takes view indices, so cells map to COLUMN_NAMES correctly only while
		// columns stay in model order. Null cells add no attribute.
		for(int r = 0; r < rows; r++) // rows
		{
			e = new Element("FilterRule");
			for(int c = 0; c < cols; c++) // columns
			{
				Object cellObject = table.getValueAt(r, c);
				if(cellObject != null)
				{
					// Non-type cells are written through toString, so a timeout Integer of 16
					// becomes "16".
					String name = cellObject.toString();
					if(c == 2)
					{
						// The table shows type names, so the map is searched by value to find the
						// id. Each match sets "type", and because XOM replaces an attribute with
						// the same name, the last matching id in iteration order wins. No match
						// writes no type attribute, and an empty map writes type="" for any
						// non-null cell.
						if(unitTypesMap.size() > 0)
						{
							Iterator i = unitTypesMap.keySet().iterator();

							while(i.hasNext())
							{
								String key = (String) i.next();

								if (((String) unitTypesMap.get(key)).equals(name) == true)
								{
									name = key;
									e.addAttribute(new Attribute("type", name));
								}
							}
						}
						else
							e.addAttribute(new Attribute("type", ""));
					}
					else
						e.addAttribute(new Attribute(COLUMN_NAMES[c], name));
				}
			}

			XMLroot.appendChild(e);
		}
	}
}
