/*
 * Shows one line of text at the position and size given by its template element. The line is
 * identified by the element's "line" attribute, and its text is replaced through updateLine. The
 * command, menu and value hooks return null or do nothing, since the label carries no command.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.util.Utils;

import java.awt.Font;
import java.awt.Point;

import javax.swing.JLabel;

public class TDisplayData extends JLabel implements TWidget, Cloneable
{
  private String lineNumber;
  private TemplateElement node;
  
  public TDisplayData(TemplateElement node)
  {
    initialize(node);
  }
  
  public TDisplayData(TemplateElement node, String text, boolean visible, boolean enabled)
  {
    initialize(node);
    
    this.setText(text);
    setVisible(visible);
    setEnabled(enabled);
  }
  
  private void initialize(TemplateElement node)
  {
    setName("SnellDisplayData");
    // A smaller font is used on every OS except Windows.
    if (Utils.getOSType() != Utils.OS_TYPE.WINDOWS)
    {
      setFont(new Font("Monospaced", Font.PLAIN, 11));
    } 
    else
    {
      setFont(new Font("Monospaced", Font.PLAIN, 12));
    }
    this.node = node;
    lineNumber = node.getAttributeValue("line");
    
    Point location = node.getRelativePosition();
    setLocation(location.x, location.y);
    // The width and height attributes must be integer strings, or parsing throws
    // NumberFormatException.
    setSize(Integer.parseInt(node.getAttributeValue("width")),
        Integer.parseInt(node.getAttributeValue("height")));
  }

  public String toString()
  {
    return "TDisplayData: " + lineNumber;
  }
  
  /**
   * The clone keeps this label's current text, visibility and enabled state.
   */
  public Object clone()
  {
    return(new TDisplayData(node, getText(), isVisible(), isEnabled()));
  }
  
  public String getCommandNumber()
  {
    return null;
  }
  
  public String getCommandValue()
  {
    return null;
  }
  
  public MenuEntry getMenuEntry()
  {
    return null;
  }
  
  public String getLineNumber()
  { 
    return lineNumber; 
  }
  
  public void showCommandNumbers(boolean flag) { }
  
  public void updateLine(String newLine)
  {
    setText(newLine);
  }

  public void updateValue(ControlEntry controlEntry)
  {
  }

  public void updateMenu(MenuEntry menuEntry)
  {
  }
}
