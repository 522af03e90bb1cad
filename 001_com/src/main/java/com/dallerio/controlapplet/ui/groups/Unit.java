/*
 * Holds what the program knows about one unit: its address, product id, type, name, command set
 * and timestamp, plus flags for presence, id matching and demo mode. Every string starts as an
 * empty string, and the timestamp is never left null.
 */
package com.dallerio.controlapplet.ui.groups;

public class Unit {
    String address = "";
    String id = "";
    String type = "";
    String name = "";
    String cmdSet = "";
    private String timestamp = "";
    
    boolean present = true;
    boolean sameId = true;
    boolean compatibleId = true;
    boolean demoUnit = false;

    public Unit(String address, String productId, String unitType) {
        this.address = address;
        id = productId;
        type = unitType;
        // A unit is a demo unit when its address is "demo" in any letter case. A null address
        // throws here, because equalsIgnoreCase is called on it.
        demoUnit = address.equalsIgnoreCase("demo");
    }
    
    public Unit(String address, String productId, String unitType, String unitName, String commandSet, String timeStamp) {
        this.address = address;
        id = productId;
        type = unitType;
        name = unitName;
        cmdSet = commandSet;
        if (timeStamp == null)
            timestamp = "";
        else
            timestamp = timeStamp;
        demoUnit = address.equalsIgnoreCase("demo");
    }
    
    public String getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(String timeStamp) {
        // A null argument is stored as an empty string, the same as the six-argument constructor
        // does.
        if (timeStamp == null)
            timestamp = "";
        else
            timestamp = timeStamp;
    }
}
