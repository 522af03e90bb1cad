/*
 * Holds a command record of four numeric fields (command, match id, mode, value), optionally
 * followed by a fifth string or byte-data field. Each constructor picks one of three parallel
 * template/name pairs according to which fifth field it needs. On receive, the base class first
 * reads the templated fields, then the mode bits decide whether a string or data field follows and
 * is added. All accessors reach fields by position, so the optional-field accessors need a record
 * that has that fifth field.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.IOException;

public class JRCValueStr extends JRCBase
{
  /**
   * Positions of the fields in the template arrays; OPTIONAL_FIELD exists only in the string and
   * data layouts, or after rxPacket has added one.
   */
  private final static int COMMAND = 0;
  private final static int MATCH_ID = 1;
  private final static int MODE = 2;
  private final static int VALUE = 3;
  private final static int OPTIONAL_FIELD = 4;

  private static final Class STRUCT_NUMERIC_TEMPLATE[] = new Class[] {JRCLongStr.class, JRCUShortStr.class, JRCUShortStr.class, JRCLongStr.class};
  private static final Class STRUCT_STRING_TEMPLATE[] = new Class[] {JRCLongStr.class, JRCUShortStr.class, JRCUShortStr.class, JRCLongStr.class, JRCStringStr.class};
  private static final Class STRUCT_DATA_TEMPLATE[] = new Class[] {JRCLongStr.class, JRCUShortStr.class, JRCUShortStr.class, JRCLongStr.class, JRCDataStr.class};
  private static final String STRUCT_NUMERIC_FIELD_NAMES[] = new String[] {"Command", "MatchId", "Mode", "Value"};
  private static final String STRUCT_STRING_FIELD_NAMES[] = new String[] {"Command", "MatchId", "Mode", "Value", "String"};
  private static final String STRUCT_DATA_FIELD_NAMES[] = new String[] {"Command", "MatchId", "Mode", "Value", "Data"};

  public JRCValueStr()
  {
    super(STRUCT_NUMERIC_TEMPLATE, STRUCT_NUMERIC_FIELD_NAMES);
  }

  // numeric version
  public JRCValueStr(long command, int mode, int value)
  {
    super(STRUCT_NUMERIC_TEMPLATE, STRUCT_NUMERIC_FIELD_NAMES);
    // MatchId is not set by any constructor and keeps whatever the base field starts with.
    this.setCommand(command);
    this.setMode(mode);
    this.setValue(value);
  }

  // string version
  public JRCValueStr(long command, int mode, int value, String str)
  {
    super(STRUCT_STRING_TEMPLATE, STRUCT_STRING_FIELD_NAMES);
    this.setCommand(command);
    this.setMode(mode);
    this.setValue(value);
    this.setString(str);
  }

  // data version
  public JRCValueStr(long command, int mode, int value, byte[] array)
  {
    super(STRUCT_DATA_TEMPLATE, STRUCT_DATA_FIELD_NAMES);
    this.setCommand(command);
    this.setMode(mode);
    this.setValue(value);
    this.setData(array);
  }

  @Override
  public void rxPacket(DataInputStream inStream) throws IOException
  {
    JRCStringStr sField;
    JRCDataStr dField;
    super.rxPacket(inStream);
    // see if the string is there
    int mode = this.getMode();
    // The string bit is tested first, so a mode with both FS_STRING and FS_DATA set reads only a
    // string.
    if ((mode & JRCTypes.FS_STRING) > 0)
    {
      sField = new JRCStringStr();
      sField.rxPacket(inStream);
      // Adding the received field gives getString or getData something to read on a record built
      // with the no-argument constructor.
      this.addField(sField, "String");
    }
    else
    if ((mode & JRCTypes.FS_DATA) > 0)
    {
      dField = new JRCDataStr();
      dField.rxPacket(inStream);
      this.addField(dField, "Data");
    }
  }

  public void setCommand(long command)
  {
    getNumberField(COMMAND).setValue(command);
  }
  
  /**
   * Unlike the other getters, the command is read unsigned and widened to a long.
   */
  public long getCommand()
  {
    return getNumberField(COMMAND).getUnsignedValue();
  }

  public void setMatchId(int matchId)
  {
    getNumberField(MATCH_ID).setValue(matchId);
  }
  
  public int getMatchId()
  {
    return getNumberField(MATCH_ID).getValue();
  }

  public void setMode(int mode)
  {
    getNumberField(MODE).setValue(mode);
  }
  
  public int getMode()
  {
    return getNumberField(MODE).getValue();
  }

  public void setValue(int value)
  {
    getNumberField(VALUE).setValue(value);
  }
  
  public int getValue()
  {
    return getNumberField(VALUE).getValue();
  }

  /**
   * Valid only on a record made by the string constructor, or received with FS_STRING set in its
   * mode.
   */
  public String getString()
  {
    return getStringField(OPTIONAL_FIELD).getString();
  }

  public void setString(String str)
  {
    getStringField(OPTIONAL_FIELD).setString(str);
  }

  public byte[] getData()
  {
    return getDataField(OPTIONAL_FIELD).getData();
  }

  public void setData(byte[] data)
  {
    getDataField(OPTIONAL_FIELD).setData(data);
  }
}
