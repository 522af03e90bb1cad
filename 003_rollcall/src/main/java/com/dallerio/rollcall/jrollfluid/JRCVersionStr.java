/*
 * Holds a protocol version as four unsigned byte fields: major, minor, alpha and command set. The
 * no-argument constructor fills in a default. toString prints alpha as a character, so the default
 * (0, 0, 32, 0) prints as "0.0 .0", because character 32 is a space.
 */
package com.dallerio.rollcall.jrollfluid;

public class JRCVersionStr extends JRCBase implements Cloneable 
{
  private final static int MAJOR = 0;
  private final static int MINOR = 1;
  private final static int ALPHA = 2;
  private final static int CMD_SET = 3;
  
  private static final Class STRUCT_TEMPLATE[] = new Class[] { JRCUByteStr.class, JRCUByteStr.class, JRCUByteStr.class, JRCUByteStr.class };
  /**
   * No field names are supplied, unlike the other templates, which all give one name for each
   * field.
   */
  private static final String STRUCT_FIELD_NAMES[] = new String[] {};

  
  public JRCVersionStr()
  {
    super(STRUCT_TEMPLATE, STRUCT_FIELD_NAMES);
    setVersion (0, 0, 32, 0);
  }

  public void setVersion(int major, int minor, int alpha, int cmdSet)
  {
    getNumberField(MAJOR).setValue(major);
    getNumberField(MINOR).setValue(minor);
    getNumberField(ALPHA).setValue(alpha);
    getNumberField(CMD_SET).setValue(cmdSet);
  }

  public int getMajor()
  {
    return getNumberField(MAJOR).getValue();
  }

  public int getMinor()
  {
    return getNumberField(MINOR).getValue();
  }

  public int getAlpha()
  {
    return getNumberField(ALPHA).getValue();
  }

  public int getCmdSet()
  {
    return getNumberField(CMD_SET).getValue();
  }
  
  @Override
  public String toString()
  {
    return (String.valueOf(this.getMajor()) + '.' + this.getMinor() + (char) this.getAlpha() + '.' +
        this.getCmdSet());
  }

}
// JRCVersionStr
