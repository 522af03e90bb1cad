package com.dallerio.controlapplet;

/**
 * Called when a command line paramaters are received for a single
 * application running in single instance mode. Access to the
 * String[] params command line parameters.
 */

public interface SingleInstanceListener {

    /** Callback function called when a command line paramaters are received for a single
     * application running in single instance mode. Access to the
     * String[] params command line parameters.
     *
     * @param params new command line paramaters
     */
    void argsReceived(String[] params);

}
