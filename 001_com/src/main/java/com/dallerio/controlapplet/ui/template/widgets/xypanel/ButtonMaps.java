/*
 * Declares the operations a store of button map files must provide: listing, renaming, deleting,
 * importing, exporting, reading and writing files, file versions, and source and destination key
 * positions. Subclasses supply the storage. The two shared helpers convert between a key's
 * string-array property in an IniFile and a list of KeyPosition objects, writing each entry as
 * "physical,logical".
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.common.IniFile;

import java.util.ArrayList;

public abstract class ButtonMaps
{
  public abstract ArrayList<MapFile> getMapFiles();
  public abstract void renameFile(String filename, String newFilename);
  public abstract void deleteFile(String filename);
  public abstract void importFile(String newFilename, String path);
  public abstract void exportFile(String filename, String path);
  public abstract byte[] readFile(String filename);
  public abstract void writeFile(String filename, byte[] data, long crc);
  public abstract int getVersion(String filename);
  public abstract void setVersion(String filename, int version);
  public abstract ArrayList<KeyPosition> getSourceKeyPositions(String filename);
  public abstract ArrayList<KeyPosition> getDestKeyPositions(String filename);
  public abstract void setSourceKeyPositions(String filename, ArrayList<KeyPosition> keyPositions);
  public abstract void setDestKeyPositions(String filename, ArrayList<KeyPosition> keyPositions);

  /**
   * Always returns a list, never null: a missing property gives an empty list. Entries are kept in
   * order, but an entry is skipped if it does not split into exactly two parts or if either part
   * is not an integer. For example, "3,7" gives KeyPosition(3, 7), while "3", "3,7,1", "a,7" and
   * "3, 7" are dropped, because parseInt does not trim spaces.
   */
  protected ArrayList<KeyPosition> getKeyPositions(IniFile iniFile, String key)
  {
    ArrayList<String> keyPositions = iniFile.getStringArrayProperty(key, "", null);

    ArrayList<KeyPosition> keyPositionArrayList = new ArrayList<>();

    if(keyPositions == null)
      return keyPositionArrayList;

    for(String keyPosition : keyPositions)
    {
      String[] elements = keyPosition.split(",");

      if(elements.length != 2)
        continue;

      try
      {
        int physical = Integer.parseInt(elements[0]);
        int logical = Integer.parseInt(elements[1]);

        KeyPosition position = new KeyPosition(physical, logical);

        keyPositionArrayList.add(position);
      } catch(NumberFormatException e)
      {
      }
    }

    return keyPositionArrayList;
  }

  protected void setKeyPositions(IniFile iniFile, String key, ArrayList<KeyPosition> keyPositionArrayList)
  {
    // The property is first set to null for this key and only then to the new list.
    iniFile.setStringArrayProperty(key, "", null);

    ArrayList<String> stringArrayList = new ArrayList<>();

    // This writes the same "physical,logical" form that getKeyPositions parses, so the list reads
    // back in the same order.
    for(KeyPosition position : keyPositionArrayList)
      stringArrayList.add(String.valueOf(position.physicalIndex) + "," + String.valueOf(position.logicalIndex));

    iniFile.setStringArrayProperty(key, "", stringArrayList);
  }
}
