/*
 * The contract for a parsed license: identity (serial, unit type, issue date, raw text), option
 * queries, validity with a message, and a type tag.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.Date;

public interface License {
    public abstract String getSerialNumber();
    
    public abstract String getUnitType();
    
    public abstract Date getIssueDate();
    
    public abstract String getText();
    
    public abstract int getEnabledOptionCount();
    
    public abstract boolean isOptionEnabled(String optionName);
    
    /**
     * The classes here give one '0' or '1' per known option, in a fixed order.
     */
    public abstract String getOptionsString();

    public abstract boolean isSame(License license);
    
    public abstract boolean isValid();

    public abstract String getInvalidMessage();
    
    public abstract LicenseType getLicenseType();
}
