/*
 * Reads polling addresses from XML. Each grandchild of the root yields a three-slot String row for
 * the polling table, with slot 0 taken from its "value" attribute, else its "string" attribute,
 * else "".
 */
package TormeZo.xml;

import java.util.Vector;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

public class XMLPollingReader
{

	public static Vector<Object[]> retrievePollingData(Document doc)
	{

		Vector<Object[]> pollRule = new Vector<Object[]>();
		if (doc != null)
		{
			Element rootElement = doc.getRootElement();
			Elements children = rootElement.getChildElements();
			for (int i=0; i< children.size(); i++)
			{
				Element e = children.get(i);
				Elements children_child = e.getChildElements();
				for (int j=0; j< children_child.size(); j++)
				{
					e = children_child.get(j);
					String value = "";
					if(e.getAttributeValue("value") != null)
						value = e.getAttribute("value").getValue();
					else if(e.getAttributeValue("string") != null)
						value = e.getAttribute("string").getValue();

					String name[] = new String[3];
					// Unit type and name are left null here.
					name[0] = value;
					name[1] = null;
					name[2] = null;
					
					// place name into list
					pollRule.add(name);
				}
			}
		}

		return pollRule;
	}

}
