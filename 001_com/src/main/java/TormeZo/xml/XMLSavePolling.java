/*
 * Saves the polling table as XML through one lazily created shared instance. Each save backs up
 * the existing file to .bak and rebuilds the document: two header comments, then an xml root
 * holding one polling element. It then adds one PolledUnit per row, carrying the address in the
 * "string" attribute that XMLPollingReader reads back. createXMLPollingFileSections must run
 * before appendFilesDataToPollingDoc because it sets the poll element that rows are appended to.
 */
package TormeZo.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JTable;

import nu.xom.Attribute;
import nu.xom.Comment;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

public class XMLSavePolling 
{
	private Document pollingdoc;
	private Element pollingroot;
	private Element poll;
	private static XMLSavePolling INSTANCE = null;


/**
 * Singleton class
 */
	private XMLSavePolling() 
	{
	}

	/**
	 * Get the instance to this class
	 * 
	 * @return instance
	 */
	public static XMLSavePolling getInstance() 
	{
		if (INSTANCE != null) {
			return INSTANCE;
		}

		INSTANCE = new XMLSavePolling();
		return INSTANCE;
	}


/**
 * Send polling list data to the xml file
 */
	public void sendDataToPollingFile(String fileLoc, JTable table) throws IOException
	{
		File bPolling = new File(fileLoc);
		File bakPolling = new File(fileLoc+".bak");

		if(bakPolling.exists())
			bakPolling.delete();

		// The rename result is unchecked, so a failed rename leaves no backup before the original
		// is overwritten.
		bPolling.renameTo(bakPolling);

		createXMLPollingFileSections();
		appendFilesDataToPollingDoc(table);

		FileOutputStream out = new FileOutputStream(fileLoc);
		try {
			Serializer serializer = new Serializer(out, "UTF-8");
			serializer.setIndent(3);
			serializer.write(pollingdoc);
		} finally {
			out.close();
		}
	}

/**
 * Create xml doc for polling file
 */
	private void createXMLPollingFileSections() 
	{
		Comment c = null;

		pollingroot = new Element("xml");
		pollingdoc = new Document(pollingroot);

		c = new Comment("Copyright (c) Example Broadcast Ltd 2006.\n\n");
		pollingdoc.insertChild(c, 0);

		c = new Comment("Logserver 32 App Configuration - Polling List.\n\n");
		pollingdoc.insertChild(c, 1);

		poll = new Element("polling");
		pollingroot.appendChild(poll);
	}



/**
 * Append the polling data
 */
	private void appendFilesDataToPollingDoc(JTable table) 
	{
		Element PolledUnit;
		int rows = table.getRowCount();
		String unitAddress;

		for(int r = 0; r < rows; r++) 
		{
			// Only column 0 is saved, and the cast relies on that column holding Strings. Rows
			// whose address cell is null are skipped.
			unitAddress = (String) table.getValueAt(r, 0);

			if(unitAddress != null)
			{
				PolledUnit = new Element("PolledUnit");
				addStringAttribute(PolledUnit,  unitAddress);
				poll.appendChild(PolledUnit);
			}
		}
	}


	private void addStringAttribute(Element node, String value) 
	{
		node.addAttribute(new Attribute("string", value));
	}
}
