/*
 * Custom-painted destination button for the router panel. It draws the channel name, the name of
 * the routed source, the port index, the logical index and a protect icon, and the current Mode
 * decides which of these are shown. Fonts and text metrics are cached by createFonts, which runs
 * on every setSize, and painting draws with those cached values. Setters that change visible state
 * call repaint, and most of them skip it when the value has not changed.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.library.graphics.GraphicsUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class DestButton extends RouterButton
{
  public enum Mode{ROUTING_MODE, EDITING_MODE, PROTECT_MODE, CONFIGURE_MODE};

  private static Color normalColour1 = new Color(0, 191, 255);
  private static Color normalColour2 = new Color(30, 144, 255);
  private static Color activeColour1 = new Color(136, 255, 255);
  private static Color activeColour2 = new Color(136, 149, 237);
  private static Color destTextColour = Color.BLACK;
  private static Color srcTextColour = new Color(102, 0, 255);
  private static Color extrasColour = Color.DARK_GRAY;
  private static Color rolloverColour = new Color(224, 224, 224);

  /**
   * Caches the port index as text so painting does not rebuild the string each time.
   */
  private String sIndex;
  private String sourceName;
  private Font normalFont;
  private Font routedSourceFont = Options.DEFAULT_ROUTED_SOURCE_FONT;
  private int sourceIndex;
  private int sIndexWidth;
  private int textAscent;
  private int textDescent;
  private boolean protect;
  private boolean showProtect;
  private boolean married;
  private boolean multiChannel;
  private BufferedImage protectedImage;
  private Mode mode = Mode.ROUTING_MODE;

  /**
   * With this constructor the button starts with an empty routed source name.
   */
  public DestButton(String buttonLabel, int index)
  {
    this(buttonLabel, "", index);
  }

  public DestButton(String buttonLabel, String sourceName, int index)
  {
    super();

    this.channelName = buttonLabel;
    this.sourceName = sourceName;
    this.index = index;
    sIndex = String.valueOf(index);

    protectedImage = GraphicsUtil.toBufferedImage(IconHandler.createTransparentIcon("DeviceBusy.png", Color.WHITE).getImage());

    setLayout(new BorderLayout());
    setBorder(null);
    setOpaque(false);
  }

  /**
   * The tooltip always appears at a fixed offset from the top-left corner, whatever the mouse
   * position.
   */
  public Point getToolTipLocation(MouseEvent event)
  {
    return new Point(16, 2);
  }

  /**
   * Zero insets let the painted shape and any child in the BorderLayout use the full bounds.
   */
  public Insets getInsets()
  {
    return new Insets(0, 0, 0, 0);
  }

  @Override
  public void setIndex(int index)
  {
    super.setIndex(index);
    sIndex = String.valueOf(index);

    // normalFont is non-null only after createFonts has run. Before that, the index width is left
    // for createFonts to compute.
    if(normalFont != null)
      sIndexWidth = getFontMetrics(portIndexFont).stringWidth(sIndex);
  }

  @Override
  public void setSize(int width, int height)
  {
    super.setSize(width, height);
    createFonts();
  }

  @Override
  public void setSize(Dimension dimension)
  {
    super.setSize(dimension);
    createFonts();
  }

  /**
   * Returns the font sized for the channel name. This is null until the first setSize.
   */
  @Override
  public Font getFont()
  {
    return normalFont;
  }

  @Override
  protected void createFonts()
  {
    // The name font keeps the face and style of channelNameFont, with a size chosen for the
    // channel name, so it is recomputed whenever the button is resized.
    normalFont = new Font(channelNameFont.getName(), channelNameFont.getStyle(), getFontSize(channelNameFont, channelName));

    FontMetrics fontMetrics = getFontMetrics(portIndexFont);

    sIndexWidth = fontMetrics.stringWidth(sIndex);

    // textAscent comes from the index font and places the corner labels; textDescent comes from
    // the name font and offsets both text rows.
    textAscent = fontMetrics.getMaxAscent();
    textDescent = getFontMetrics(normalFont).getMaxDescent();
  }

  @Override
  public void paintComponent(Graphics graphics)
  {
    paintComponent(graphics, rollover);
  }

  /**
   * The rollover state is a parameter so a caller can paint the button with rollover on or off,
   * whatever the field holds.
   */
  public void paintComponent(Graphics graphics, boolean isRollover)
  {
    int w = getWidth();
    int h = getHeight();

    Graphics2D g2d = (Graphics2D)graphics;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    if(!used)
    {
      // Unused button

      // Outside border

      g2d.setStroke(new BasicStroke(1));
      g2d.setPaint(Color.DARK_GRAY);
      // The rounded rectangles are layered, each inset by one pixel with a smaller arc (12, 10,
      // 8): a dark edge, then a white rim, then the gradient fill.
      g2d.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);

      // Clear white filled inside border

      g2d.setPaint(Color.WHITE);
      g2d.fillRoundRect(1, 1, w - 3, h - 3, 10, 10);

      // Unused gradient

      g2d.setPaint(new GradientPaint(2, 2, unusedColour1, w - 5, h - 5, unusedColour2));
      g2d.fillRoundRect(2, 2, w - 5, h - 5, 8, 8);

      // An unused button shows text only in configure mode. In every other mode it is an empty
      // shape, and the method returns before any routing state is drawn.
      if(mode == Mode.CONFIGURE_MODE)
      {
        // Print the index in the top right-hand corner

        g2d.setFont(portIndexFont);
        g2d.setPaint(extrasColour);
        g2d.drawString(sIndex, w - sIndexWidth - 6, textAscent);

        // Print the logical index in the top left-hand corner

        if(logicalIndex != -1)
        {
          g2d.setPaint(Color.WHITE);
          g2d.drawString(String.valueOf(logicalIndex), 8, textAscent);
        }

        g2d.setFont(normalFont);

        g2d.setPaint(destTextColour);
        g2d.drawString(channelName, 8, h / 2 + textDescent);
      }

      return;
    }

    Color colour1;
    Color colour2;

    // The active colours are used only when the button is selected in routing mode. In every other
    // mode a selected button is painted the same as an unselected one.
    if(mode != Mode.ROUTING_MODE)
    {
      colour1 = normalColour1;
      colour2 = normalColour2;
    } else
    {
      if(selected)
      {
        colour1 = activeColour1;
        colour2 = activeColour2;
      }
      else
      {
        colour1 = normalColour1;
        colour2 = normalColour2;
      }
    }

    // Outside border

    g2d.setStroke(new BasicStroke(1));
    g2d.setPaint(Color.DARK_GRAY);
    g2d.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);

    // Clear white filled inside border

    g2d.setPaint(Color.WHITE);
    g2d.fillRoundRect(1, 1, w - 3, h - 3, 10, 10);

    // Normal or selected background gradient

    g2d.setPaint(new GradientPaint(2, 2, colour1, w - 5, h - 5, colour2));
    g2d.fillRoundRect(2, 2, w - 5, h - 5, 8, 8);

    g2d.setFont(normalFont);

    // Print the destination button text

    g2d.setPaint(destTextColour);
    // The baseline sits just below the middle. For example, with h = 40 and textDescent = 4, the
    // name is drawn at y = 24 and the source name at y = 34.
    g2d.drawString(channelName, 8, h / 2 + textDescent);

    if(mode != Mode.CONFIGURE_MODE)
    {
      // Print the source name text

      g2d.setFont(routedSourceFont);
      g2d.setPaint(srcTextColour);
      g2d.drawString(sourceName, 8, h - textDescent - 2);
    }

    // Print the index in the top right-hand corner

    if(showPorts || mode == Mode.CONFIGURE_MODE)
    {
      g2d.setFont(portIndexFont);
      g2d.setPaint(extrasColour);
      // The index is right-aligned with a 6-pixel margin. For example, with w = 100 and an index
      // 12 pixels wide, it starts at x = 82.
      g2d.drawString(sIndex, w - sIndexWidth - 6, textAscent);
    }

    // The protect icon needs protect to be set, and also either protect mode or showProtect.
    // Configure mode hides it even then.
    if((mode == Mode.PROTECT_MODE || showProtect) && protect && mode != Mode.CONFIGURE_MODE)
      g2d.drawImage(protectedImage, 0, 0, this);

    if(isRollover)
    {
      g2d.setPaint(rolloverColour);
      g2d.drawRoundRect(2, 2, w - 6, h - 6, 8, 8);
    }

    if(!isEnabled())
    {
      // A disabled button gets a 60% grey wash over the whole shape, and its logical index is not
      // drawn.
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
      g2d.setColor(Color.GRAY);
      g2d.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);
    } else
    {
      if(mode == Mode.CONFIGURE_MODE)
      {
        // Print the destination logical index in the top left-hand corner

        if(logicalIndex != -1)
        {
          g2d.setPaint(Color.WHITE);
          // In configure mode the index block above has already set portIndexFont, so the logical
          // index uses the same font as the port index.
          g2d.drawString(String.valueOf(logicalIndex), 8, textAscent);
        }
      }
    }
  }

  public void setSourceName(String sourceName)
  {
    if(this.sourceName.equals(sourceName))
      return;

    this.sourceName = sourceName;
    repaint();
  }

  public String getSourceName()
  {
    return sourceName;
  }

  public void setRoutedSourceFont(Font font)
  {
    routedSourceFont = font;
    repaint();
  }

  public void setSourceIndex(int sourceIndex)
  {
    if(this.sourceIndex == sourceIndex)
      return;

    this.sourceIndex = sourceIndex;
    repaint();
  }

  public int getSourceIndex()
  {
    return sourceIndex;
  }

  public void setMode(Mode mode)
  {
    if(mode == Mode.EDITING_MODE)
      setToolTipText("Click to edit name");
    else if(mode == Mode.PROTECT_MODE)
      setToolTipText("Click to toggle protect");
    else
      setToolTipText(null);

    this.mode = mode;
    repaint();
  }

  public void setProtect(boolean protect)
  {
    if(this.protect == protect)
      return;

    this.protect = protect;
    repaint();
  }

  public boolean isProtect()
  {
    return protect;
  }

  /**
   * married and multiChannel are not read by the painting code, so these setters do not repaint.
   */
  public void setMarried(boolean married)
  {
    this.married = married;
  }

  public boolean isMarried()
  {
    return married;
  }

  public void setMultiChannel(boolean multiChannel)
  {
    this.multiChannel = multiChannel;
  }

  public boolean isMultiChannel()
  {
    return multiChannel;
  }

  public void setShowProtect(boolean showProtect)
  {
    this.showProtect = showProtect;
    repaint();
  }

  /**
   * Returns the channel-wise mean of the two gradient colours, using integer division. Here that
   * is (0+30)/2 = 15, (191+144)/2 = 167 and (255+255)/2 = 255, giving (15, 167, 255).
   */
  public static Color getNormalColour()
  {
    int r = (normalColour1.getRed() + normalColour2.getRed()) / 2;
    int g = (normalColour1.getGreen() + normalColour2.getGreen()) / 2;
    int b = (normalColour1.getBlue() + normalColour2.getBlue()) / 2;

    return new Color(r, g, b);
  }

  /**
   * Computed the same way from the active gradient: (136+136)/2 = 136, (255+149)/2 = 202 and
   * (255+237)/2 = 246, giving (136, 202, 246).
   */
  public static Color getActiveColour()
  {
    int r = (activeColour1.getRed() + activeColour2.getRed()) / 2;
    int g = (activeColour1.getGreen() + activeColour2.getGreen()) / 2;
    int b = (activeColour1.getBlue() + activeColour2.getBlue()) / 2;

    return new Color(r, g, b);
  }
}
