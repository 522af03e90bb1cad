package com.dallerio.controlapplet.ui.licensing;

/**
 * Represents a specific type of application license.
 */
public enum LicenseType {
    /**
     * MalcmLicense reports MALCM. Ordinals follow the order declared here.
     */
    THREE_G,
    THREE_Gi,
    NEMO,
    ALCHEMIST_PHC_HD,  //Alchemist Phc HD
    ALCHEMIST_PHC_HD_TX,  //Alchemist Phc HD TX
    ALCHEMIST_HD_3G,
    MALCM, //30 Series conversion license
    ALCHEMIST_PHC_HD_LIVE  //Alchemist Live Conversion Phc HD
}
