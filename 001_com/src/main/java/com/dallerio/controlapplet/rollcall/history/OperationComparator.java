/*
 * Orders operations by start time, parsed to the second, for the TreeSet in UnitHistory.
 */
package com.dallerio.controlapplet.rollcall.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class OperationComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		int result = -1;
		
		if(o1 instanceof Operation && o2 instanceof Operation)
		{
			try
			{
				Long o1time = new Long(dateFormat.parse(((Operation)o1).getStartTime()).getTime());
				Long o2time = new Long(dateFormat.parse(((Operation)o2).getStartTime()).getTime());
				result = o1time.compareTo(o2time);
				// A tie answers -1, so a sorted set never treats two operations as equal and keeps
				// both.
				if (result == 0)
				{
					// never return 0, always return -1 or 1
					result = -1;
				}
			}
			catch (ParseException e)
			{
				// do nothing
			}
		}
		
		// Non-operations and unparsable start times also yield -1.
		return(result);
	}

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
