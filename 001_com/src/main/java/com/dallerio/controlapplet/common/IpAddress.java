package com.dallerio.controlapplet.common;

import java.io.Serializable;

/**
 * Represents an IP address of the form xxx.xxx.xxx.xxx@portNumber
 */

public class IpAddress implements Comparable, Serializable {
    public static final String DEFAULT_GATEWAY_PORT = "2050";
    private final int PORT_MIN = 1024;
    private final int PORT_MAX = 65535;
    private String address;
    private String port;

    public IpAddress(String value) {        // constructor takes both address and port number together in one string
        if (value.contains("@")) {
            String[] strings = value.split("@");
            address = strings[0].trim();
            if ((strings.length > 1) && (strings[1] != null) && (!strings[1].equals(""))) {
                try {
                    int portNo = Integer.parseInt(strings[1].trim());
                    if ((portNo >= PORT_MIN) && (portNo <= PORT_MAX))
                        port = strings[1].trim();
                    else
                        port = DEFAULT_GATEWAY_PORT;
                }
                catch (NumberFormatException e) {
                    port = DEFAULT_GATEWAY_PORT;
                }
            }
            else
                port = DEFAULT_GATEWAY_PORT;
        }
        else {                                  //  no port specified
            address = value;
            port = DEFAULT_GATEWAY_PORT;
        }
    }

    /**
     * Unlike the one-string constructor, this one does no numeric or range check; only null or
     * empty becomes the default port.
     */
    public IpAddress(String argAddress, String argPort) {
        address = argAddress;
        if ((argPort == null) || (argPort.equals("")))
            argPort = DEFAULT_GATEWAY_PORT;
        port = argPort;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String toString() {
        if (port.equals(DEFAULT_GATEWAY_PORT))
            return address;
        else
            return (address + "@" + port);
    }

    public int compareTo(Object o) {
        if (o instanceof IpAddress) {
            IpAddress ipAddress = (IpAddress) o;
            return toString().compareTo(ipAddress.toString());
        }
        else
            return 0;
    }

    public boolean equals(Object obj) {
        if (obj instanceof IpAddress) {
            IpAddress ipAddress = (IpAddress) obj;
            String addr = ipAddress.address;
            String comparisonAddress = (addr.equalsIgnoreCase("localhost")) ? "127.0.0.1" : addr;
            String thisAddress = (address.equalsIgnoreCase("localhost")) ? "127.0.0.1" : address;
            if (comparisonAddress.equalsIgnoreCase(thisAddress)) {
                // Ports must match as exact strings, so "02050" does not equal "2050".
                if (ipAddress.port.equals(port))
                    return true;
            }
        }
        return false;
    }

    public int hashCode() {
        String thisAddress = (address.equalsIgnoreCase("localhost")) ? "127.0.0.1" : address;
        int h = 0;
        for (int i = 0; i < thisAddress.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(thisAddress.charAt(i)));
        return 31 * h + port.hashCode();
    }
}
