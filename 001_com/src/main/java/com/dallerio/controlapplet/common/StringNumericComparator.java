package com.dallerio.controlapplet.common;

import java.util.Comparator;

/**
 * This Comparator sorts as numbers all strings that can be converted to integers.
 * All string that cannot be converted to integers are assumed to be less than
 * the numbers and are sorted to the top of the list.
 *
 */
public class StringNumericComparator implements Comparator{

    /**
     * A non-numeric argument sorts before any number, and two non-numeric arguments compare by
     * their string form. Numbers compare by value.
     */
    public int compare(Object o1, Object o2) {
        Integer i1,i2;
        try {
            i1 = new Integer(o1.toString());
        }                       // if the first parameter cannot be converted to an integer, sort to top
        catch(NumberFormatException e) {
            try {
                new Integer(o2.toString());
            }
            catch(NumberFormatException e2) {
                return o1.toString().compareTo(o2.toString());
            }
            return -1;
        }
        try {
            i2 = new Integer(o2.toString());
        }                       // if the second parameter cannot be converted to an integer, sort to top
        catch(NumberFormatException e) {
            return 1;
        }
        return i1.compareTo(i2);
    }
}
