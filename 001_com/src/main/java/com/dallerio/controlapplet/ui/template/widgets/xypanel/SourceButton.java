package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

/**
 * Display area for an individual source in the router panel tabs
 * This is the item that the user selects to make a crosspoint
 *
 */
public class SourceButton extends RouterButton {

   private static Color normalColour1 = new Color(0x00, 0x86, 0x50);
   private static Color normalColour2 = new Color(0x00, 0xa6, 0x28);
   private static Color presetColour1 = new Color(0x00, 0xff, 0x7f);
   private static Color presetColour2 = new Color(0xa8, 0xfb, 0xa8);
   private static Color routedColour1 = new Color(0xff, 0x8c, 0x00);
   private static Color routedColour2 = new Color(0xff, 0xb5, 0x00);
   private static Color textColour = Color.black;
   private static Color extrasColour = Color.darkGray;

   /**
    * Each getter returns the midpoint of its two gradient colours, channel by channel, with
    * integer division. Here (0x00,0x86,0x50) and (0x00,0xa6,0x28) give (0, 150, 60).
    */
   public static Color getNormalColour() {
      int r = (normalColour1.getRed() + normalColour2.getRed()) / 2;
      int g = (normalColour1.getGreen() + normalColour2.getGreen()) / 2;
      int b = (normalColour1.getBlue() + normalColour2.getBlue()) / 2;
      return new Color(r, g, b);
   }

   /**
    * Preset midpoint: (0+168)/2=84, (255+251)/2=253, (127+168)/2=147. TakeButton fills its preview
    * strip with this colour.
    */
   public static Color getPresetColour() {
      int r = (presetColour1.getRed() + presetColour2.getRed()) / 2;
      int g = (presetColour1.getGreen() + presetColour2.getGreen()) / 2;
      int b = (presetColour1.getBlue() + presetColour2.getBlue()) / 2;
      return new Color(r, g, b);
   }

   /**
    * Routed midpoint: red stays 255, green is (140+181)/2=160, blue stays 0.
    */
   public static Color getRoutedColour() {
      int r = (routedColour1.getRed() + routedColour2.getRed()) / 2;
      int g = (routedColour1.getGreen() + routedColour2.getGreen()) / 2;
      int b = (routedColour1.getBlue() + routedColour2.getBlue()) / 2;
      return new Color(r, g, b);
   }

   //fonts
   private Font sourceReferenceFont = Options.DEFAULT_SOURCE_REFERENCE_FONT;
   private Font adjustedChannelNameFont;

   /**
    * Cached in createFonts and used to right-align the index label 6 px from the right edge.
    */
   private int sIndexWidth;   //number of pixels used by string showing port index
   private String sIndex = "";  //string representation of physical index
   private boolean preSelected; //source is marked for take
   private boolean showReference;
   private String reference = "";
   private int sReferenceWidth;
   private Mode mode = Mode.ROUTING_MODE;

   /**
    * No fonts or widths are computed here. They are built only in setSize or
    * setSourceReferenceFont, so a button must be sized before it is painted.
    */
   public SourceButton(String source, int index) {
      super();
      this.channelName = source;
      setIndex(index); //sets sIndex too
      setBackground(normalColour1);
      setLayout(new BorderLayout());
   }

   @Override
   public void setIndex(int i) {
      super.setIndex(i);
      // A negative index shows as "PORT" instead of a number.
      if (i < 0) { //negative index means this instance is representing a "port"
         sIndex = "PORT";  //don't wish to show a negative number on the UI
      } else {
         sIndex = String.valueOf(i);
      }
   }

   @Override
   public Point getToolTipLocation(MouseEvent mouseevent) {
      // The tooltip is always placed at a fixed offset from the button's top-left corner, wherever
      // the mouse is.
      return new Point(16, 2);
   }

   @Override
   //no insets while editing names
   public Insets getInsets() {
      if (mode == Mode.EDITING_MODE) {
         return new Insets(0, 0, 0, 0);
      } else {
         return super.getInsets();
      }
   }

   /**
    * Both setSize overloads rebuild the fonts and widths whenever the size changes.
    */
   @Override
   public void setSize(int width, int height) {
      super.setSize(width, height);
      createFonts();
   }

   @Override
   public void setSize(Dimension d) {
      super.setSize(d);
      createFonts();
   }

   /**
    * The widths cached here match sIndex and reference as they are at this call. setReference
    * refreshes its own width, but setIndex does not.
    */
   @Override
   protected void createFonts() {
      adjustedChannelNameFont =
              new Font(
              channelNameFont.getName(),
              channelNameFont.getStyle(),
              getFontSize(channelNameFont, channelName));

      sIndexWidth = getFontMetrics(portIndexFont).stringWidth(sIndex);
      sReferenceWidth = getFontMetrics(sourceReferenceFont).stringWidth(reference);
   }

   public boolean isPreSelected() {
      return preSelected;
   }

   public void paintComponent(Graphics g) {
      paintComponent(g, rollover);
   }

   /**
    * Paint order matters. Background first, then name, port index, reference and rollover outline.
    * The disabled grey overlay comes last so it covers everything.
    */
   public void paintComponent(Graphics g, boolean isRollover) {

      int w = this.getWidth();
      int h = this.getHeight();
      Color c1, c2;
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      // An unused button shows only its background, plus labels in configure mode, and then
      // returns.
      if (!used) {  //unused button
         g2.setStroke(new BasicStroke(1f));
         g2.setPaint(create3DPaint(unusedColour1, unusedColour2, isRollover));
         g2.fillRoundRect(0, 0, w - 1, h - 1, 4, 4);

         if (mode == Mode.CONFIGURE_MODE) {

            FontMetrics sFm;

            //draw port index label
            sFm = getFontMetrics(portIndexFont);
            g2.setFont(portIndexFont);
            g2.setPaint(extrasColour);
            // Using max ascent as the baseline puts the top of the label at the top edge.
            g2.drawString(sIndex, w - sIndexWidth - 6, sFm.getMaxAscent());

            // draw logical index label
            if(logicalIndex != -1) {
               g2.setPaint(Color.white);
               g2.drawString(String.valueOf(logicalIndex), 4, sFm.getMaxAscent());
            }

            //draw button content - channel name
            sFm = getFontMetrics(adjustedChannelNameFont);
            g2.setFont(adjustedChannelNameFont);
            g2.setPaint(textColour);
            // The baseline sits just below the centre. For example, h=30 with max descent 4 gives
            // baseline y=19.
            g2.drawString(channelName, 4, h / 2 + sFm.getMaxDescent());
         }
         return;
      }

      //used button

      if (mode == Mode.EDITING_MODE || mode == Mode.CONFIGURE_MODE) {
         //if editing names then don't use routing colours
         c1 = normalColour1;
         c2 = normalColour2;
      } else {  //examine state of routed or preselected to determine colours
         // Routed takes priority over preselected, so a routed source never shows the preset
         // colour.
         if (selected) {
            c1 = routedColour1;
            c2 = routedColour2;
         } else if (preSelected) {
            c1 = presetColour1;
            c2 = presetColour2;
         } else {
            c1 = normalColour1;
            c2 = normalColour2;
         }
      }

      FontMetrics sFm;

      g2.setStroke(new BasicStroke(1f));
      g2.setPaint(create3DPaint(c1, c2, isRollover));
      g2.fillRoundRect(0, 0, w - 1, h - 1, 4, 4);

      //draw button content - channel name
      sFm = getFontMetrics(adjustedChannelNameFont);
      g2.setFont(adjustedChannelNameFont);
      g2.setPaint(textColour);
      g2.drawString(channelName, 4, this.getHeight() / 2 + sFm.getMaxDescent());

      //draw port index label
      if (showPorts ||
              mode == Mode.CONFIGURE_MODE) {  //always draw in configuration mode
         sFm = getFontMetrics(portIndexFont);
         g2.setFont(portIndexFont); //set font to normal and draw index for source
         g2.setPaint(extrasColour);
         g2.drawString(sIndex, w - sIndexWidth - 6, sFm.getMaxAscent());
      }

      //draw source reference text if enabled
      if (showReference &&
              mode != Mode.CONFIGURE_MODE) { //don't overlay reference text when in setup mode
         g2.setFont(sourceReferenceFont); //switch to smaller font to show
         //a channel reference like "Main Cam"
         g2.setPaint(extrasColour);
         // Right-aligned using the cached reference width, with the baseline 5 px above the
         // bottom.
         g2.drawString(reference, w - sReferenceWidth - 6, h - 5);
      }

      //mouse is hovering over the button
      if (isRollover) {
         g2.setPaint(getRollOverColour(c1));
         // Drawn at w-2 and h-2 so the 1 px outline stays inside the component.
         g2.drawRoundRect(0, 0, w - 2, h - 2, 4, 4);
      }

      if (!this.isEnabled()) { //grey out if tab disabled
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
         g2.setColor(Color.GRAY);
         g2.fillRoundRect(0, 0, w - 1, h - 1, 4, 4);
      }else if(mode == Mode.CONFIGURE_MODE) {
         // draw logical index label
         if(logicalIndex != -1) {
            FontMetrics sFm1 = getFontMetrics(portIndexFont);
            g2.setFont(portIndexFont); //set font to normal and draw index for source
            g2.setPaint(Color.white);
            g2.drawString(String.valueOf(logicalIndex), 4, sFm1.getMaxAscent());
         }
      }
   }

   public void setMode(Mode mode) {
      // The tooltip is set first; the new mode takes effect at the repaint below.
      if (mode == Mode.EDITING_MODE) {
         setToolTipText("Click to edit name");
      } else {
         setToolTipText(null);
      }
      this.mode = mode;
      repaint();
   }

   public void setPreSelected(boolean flag) {
      // While selected, preselection changes are ignored. Callers must clear selected before
      // clearing preSelected.
      if (selected) {
         return;
      }
      preSelected = flag;
      repaint();
   }

   public String getReference() {
      return reference;
   }

   public void setReference(String ref) {
      this.reference = ref;
      sReferenceWidth = getFontMetrics(sourceReferenceFont).stringWidth(this.reference);
   }

   public void setSourceReferenceFont(Font font) {
      this.sourceReferenceFont = font;
      createFonts();
      repaint();
   }

   public boolean isShowReference() {
      return showReference;
   }

   public void setShowReference(boolean showReference) {
      this.showReference = showReference;
      repaint();
   }

   public static enum Mode { ROUTING_MODE, EDITING_MODE, CONFIGURE_MODE }

}
