/*
 * Exception carrying a message and a numeric error code. decodeError maps codes below
 * ERROR_NAMES.length to names, for example 3 to TIMEOUT, and turns other codes into text such as
 * "Code 12".
 */
package com.dallerio.rollcall.jrpclassset;

import com.dallerio.rollcall.jrcconcepts.JAddress;

public class NetworkException extends Exception
{
    public static final String[] ERROR_NAMES = { "OK", "NACK", "INVSESS", "TIMEOUT", "BUSY", "OTHER", "TERMINATED BY SERVER", "REPLY MISMATCH", "OUT OF SPEC REPLY", "NO CONNECTION" };

    public NetworkException( JAddress address, String what, int iErrorCode )
    {
        // Chains to the two-argument form, which sets ERROR_OTHER, then overwrites that with the
        // given code.
        this( address, what + " " + decodeError( iErrorCode ) );
        this.iErrorCode = iErrorCode;
    }

    public NetworkException( JAddress address, String what )
    {
        this( address + " " + what );
        iErrorCode = JRPDLL.ERROR_OTHER;
    }

    /**
     * Leaves iErrorCode at 0, which decodes as OK.
     */
    public NetworkException( String what )
    {
        errorMessage = what;
    }

    private static String decodeError( int code )
    {
        if ( code < ERROR_NAMES.length ) return ERROR_NAMES[code];
        return "Code " + code;
    }

    private String errorMessage;

    @Override
    public String getMessage()
    {
        return errorMessage;
    }

    public String getDecodedError()
    {
        return decodeError( iErrorCode );
    }

    public int getErrorCode()
    {
        return iErrorCode;
    }

    @Override
    public String toString()
    {
        return errorMessage;
    }

    private int iErrorCode;
}
