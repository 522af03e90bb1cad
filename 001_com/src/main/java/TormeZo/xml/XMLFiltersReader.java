/*
 * Turns a filters XML document into table rows. Each child of the root with no child elements
 * becomes one four-slot row, filled from attributes named key, value, type and timeout, matched
 * case-insensitively. A null document gives an empty vector.
 */
package TormeZo.xml;

import java.util.HashMap;
import java.util.Vector;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

public class XMLFiltersReader
{
// Make sure these match the fields enumerated in XML template loaded into the table
	private static final String COLUMN_NAMES[] =
	{
		"key",
		"value",
		"type",
		"timeout",
	};

	
	public static Vector <Object[]> retrieveFiltersData(Document doc, HashMap<String, String> unitTypesMap)
	{
		Vector <Object[]> rulesList = new Vector <Object[]>();
		if (doc != null)
		{
			Element rootElement = doc.getRootElement();
			Elements children = rootElement.getChildElements();
			Element e = null;
			for (int i=0; i< children.size(); i++)
			{
				e = children.get(i);
				
				if (e.getChildElements().size() == 0)
				{
					Object tableRow[] = new Object[4];

					int count = e.getAttributeCount();

					for(int loop = 0; loop < count; loop++)
					{
						Attribute a = e.getAttribute(loop);
						String key = a.getLocalName();
						String value = a.getValue();
						int column = 0;

						// Attributes with any other name run this scan off the end and are
						// skipped; an absent attribute leaves its slot null.
						while((column < COLUMN_NAMES.length) && (COLUMN_NAMES[column].equalsIgnoreCase(key) == false))
						{
							column++;
						}

						if (column >= COLUMN_NAMES.length)
							continue;

						if (value == null)
							value = "";

						// Type ids become display names through the map, and an unknown id gives
						// ""; with no map the raw id is kept. Timeout goes through Integer.decode,
						// so "0x10" becomes 16 and non-numeric text throws NumberFormatException.
						if(column == 2 && unitTypesMap != null)
						{
							String name = unitTypesMap.get(value);
							
							if (name== null)
								name = "";
							
							tableRow[column] = name;
						}
						else if(column == 3)
							tableRow[column] = Integer.decode(value);
						else
							tableRow[column] = value;
					}

					rulesList.add(tableRow);
				}
			}
		}
		

		return rulesList;
	}
	
}
