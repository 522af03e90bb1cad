package com.dallerio.controlapplet.common;

/**
 * IpAddressPair is used to convey a primary address and optional secondary address.
 */
public class IpAddressPair {
    /**
     * Either address may be null. The no-argument constructor leaves both null.
     */
    public IpAddress primaryAddress;
    public IpAddress secondaryAddress;

    public IpAddressPair() {
        primaryAddress = null;
        secondaryAddress = null;
    }

    public IpAddressPair(IpAddress primary, IpAddress secondary) {
        primaryAddress = primary;
        secondaryAddress = secondary;
    }
}
