/*
 * Orders objects by the date parsed from each one's string form, using the pattern given at
 * construction, for code that takes a raw Comparator.
 */
package com.dallerio.controlapplet.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator {
    SimpleDateFormat dateFormat;

    public DateComparator(String pattern) {
        dateFormat = new SimpleDateFormat(pattern);
    }

    @Override
    public int compare(Object dateString1, Object dateString2) {
        Date date1, date2;
        date1 = parseOrNull(dateString1);
        date2 = parseOrNull(dateString2);
        if (date1 != null && date2 != null) {
            // Comparing boxed longs avoids the overflow that subtracting millisecond values could
            // cause.
            return Long.valueOf(date1.getTime()).compareTo(date2.getTime());
        }
        // Values that fail to parse sort after those that parse, and among themselves by their
        // string form.
        if (date1 == null && date2 == null) {
            return dateString1.toString().compareTo(dateString2.toString());
        }
        // For example, a parsed date against unparseable text returns -1, which puts the date
        // first.
        return date1 == null ? 1 : -1;
    }

    private Date parseOrNull(Object value) {
        try {
            // A parse failure becomes null rather than an exception, so the caller can sort such
            // values last.
            return dateFormat.parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
