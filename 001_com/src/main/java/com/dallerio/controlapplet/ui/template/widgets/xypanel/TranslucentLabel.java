/*
 * Draws its text as a filled outline over a rounded background painted with adjustable
 * transparency. The outline is cached in textShape. The setters that change geometry (text, border
 * gap, font) clear it, and paintComponent rebuilds it on the next paint, resizing the panel to fit
 * the text. setTransparency only repaints, because the shape does not depend on it.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.JPanel;

/**
 * Provides a label with a text string which is rendered almost like a watermark.
 */
public class TranslucentLabel extends JPanel {

   protected int borderGap = 1;
   protected float transparency = 0.5f;
   protected String text;
   /**
    * Null means the outline must be rebuilt on the next paint.
    */
   protected Shape textShape;

   public TranslucentLabel() {
      this("");
   }

   public TranslucentLabel(String text) {
      setOpaque(false);
      this.text = text;
   }

   public void setText(String s) {
      text = s;
      textShape = null;
      repaint();
   }

   public String getText() {
      return text;
   }

   public int getBorderGap() {
      return borderGap;
   }

   public void setBorderGap(int value) {
      borderGap = value;
      textShape = null;
      repaint();
   }

   public float getTransparency() {
      return transparency;
   }

   public void setTransparency(float transparency) {
      this.transparency = transparency;
      repaint();
   }

   public void setFont(Font font) {
      super.setFont(font);
      textShape = null;
      repaint();
   }

   public void setFontSize(int newSize) {
      setFont(new Font(getFont().getFamily(), getFont().getStyle(), newSize));
   }

   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D)g;
      if (textShape == null) {
         createTextShape(g2);
      }
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      // Only the background uses the transparency. The composite is reset to opaque so that the
      // text stays solid.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
      g2.setPaint(getBackground());
      g2.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 2, 2);
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
      g2.setPaint(this.getForeground());
      g2.fill(textShape);
   }

   protected void createTextShape(Graphics2D g2) {
      // Height is measured from "Tg" rather than the text itself, so that every label gets the
      // same ascender-plus-descender height whatever its characters.
      TextLayout tl = new TextLayout("Tg", getFont(), g2.getFontRenderContext());
      int height = (int)tl.getBounds().getHeight();

      if (getText().length() == 0) {
         textShape = new GeneralPath();
         // Empty text gets an empty path and a 2-pixel-wide body plus the gaps, so the label keeps
         // a visible height.
         setSize(2 + borderGap * 2, height + borderGap * 2);
         return;
      }

      tl = new TextLayout(getText(), getFont(), g2.getFontRenderContext());
      int width = (int)tl.getBounds().getWidth();
      width += 2;

      // The shift by height plus gap puts the baseline below the top gap. For example, a text
      // width of 40 with a gap of 1 becomes 42, and the panel becomes 44 pixels wide.
      textShape = tl.getOutline(AffineTransform.getTranslateInstance(borderGap, height + borderGap));
      setSize(width + borderGap * 2, height + borderGap * 2);

   }
}
