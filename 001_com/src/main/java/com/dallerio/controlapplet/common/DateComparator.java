package com.dallerio.controlapplet.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders values by the date their toString parses to under the given pattern.
 */
public class DateComparator implements Comparator {
    SimpleDateFormat dateFormat;

    public DateComparator(String pattern) {
        // SimpleDateFormat keeps parse state, so one comparator must not be used from several
        // threads at once.
        dateFormat = new SimpleDateFormat(pattern);
    }

    @Override
    public int compare(Object dateString1, Object dateString2) {
        Date date1, date2;
        try {
            date1 = dateFormat.parse(dateString1.toString());
            date2 = dateFormat.parse(dateString2.toString());
            return Long.valueOf(date1.getTime()).compareTo(date2.getTime());
        } catch (ParseException e) {
        }
        // If either value fails to parse, the first is reported as smaller whatever the argument
        // order.
        return -1;
    }
}
