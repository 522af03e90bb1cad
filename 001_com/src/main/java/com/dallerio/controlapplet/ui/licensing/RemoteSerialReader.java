/*
 * Reads serial and version strings from a unit, one parameter read per value. The modular serial
 * and the Alchemist MIO and system serials are normalised by uppercasing them and removing every
 * S. The Nemo serial and both version readers return the raw string.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

public class RemoteSerialReader {

  private static final int MODULAR_SERIAL_COMMAND = 1;
  private static final int NEMO_FPGA_SERIAL_COMMAND = 33156;
  private static final int ALCHEMIST_MIO_SERIAL_COMMAND = 0x1a9a;
  private static final int ALCHEMIST_MIO_VERSION_COMMAND = 0x1a90;
  private static final int ALCHEMIST_SYSTEM_SERIAL_COMMAND = 0x1a9f;
  private static final int ALCHEMIST_SYSTEM_VERSION_COMMAND = 0x1e77;

  public String readSerial(RollCallElement element) throws NetworkException, InterruptedException {
    // Assumes a modular unit
    String serial = element.getValue(MODULAR_SERIAL_COMMAND).stringValue;
    // Uppercasing first means both "s" and "S" are removed, and not only as a prefix: "s12S3"
    // becomes "123".
    return serial.toUpperCase().replace("S", "");
  }

  /**
   * Returned unchanged, unlike the other serials, so any S characters and lowercase letters are
   * kept.
   */
  public String readNemoSerial(RollCallElement element) throws NetworkException, InterruptedException {
    return element.getValue(NEMO_FPGA_SERIAL_COMMAND).stringValue;
  }

  public String readAlchemistPhcMioSerial(RollCallElement element) throws NetworkException, InterruptedException {
    return element.getValue(ALCHEMIST_MIO_SERIAL_COMMAND).stringValue
            .toUpperCase()
            .replace("S", "");
  }
  
  /**
   * Version strings are passed through exactly as read.
   */
  public String readAlchemistPhcMioVersion(RollCallElement element) throws NetworkException, InterruptedException {
    return element.getValue(ALCHEMIST_MIO_VERSION_COMMAND).stringValue;
  }

  public String readAlchemistPhcSystemSerial(RollCallElement element)
          throws NetworkException, InterruptedException {
    return element.getValue(ALCHEMIST_SYSTEM_SERIAL_COMMAND).stringValue
            .toUpperCase()
            .replace("S", "");
  }
  
  public String readAlchemistPhcSystemVersion(RollCallElement element)
          throws NetworkException, InterruptedException {
    return element.getValue(ALCHEMIST_SYSTEM_VERSION_COMMAND).stringValue;
  }

}
