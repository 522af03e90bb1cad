/*
 * Paints a text title over a filled box onto a caller's Graphics2D in four styles: a dotted tile
 * backdrop behind either outlined gradient text or plain gradient text, or a rounded gradient
 * backdrop with filled text, with or without an outline. The rounded backdrop takes its opacity
 * from the transparency field. Each draw method measures the text with a TextLayout built on the
 * graphics' font render context. It sizes the box as the text bounds plus borderGap on every side
 * and stores that size in width and height. Text, font and colours are read at draw time, except
 * the dotted tile, which is rebuilt by every setter that changes background1.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class FancyTitle
{
  /**
   * Box size from the most recent draw call; it stays 0 until a draw method runs, so getWidth and
   * getHeight only report a real size after painting.
   */
  private int width;
  private int height;
  /**
   * Two-by-two tile built by createDots and repeated across the box by drawDotted and drawDotted2.
   */
  private TexturePaint dots;
  private Color background1 = new Color(100,120,93);
  private Color background2 = new Color(150,165,144);
  private Color foreground1 = new Color(222,86,90);
  private Color foreground2 = new Color(144,23,27);
  /**
   * Outline colour for drawDotted and drawOutline; the constructor replaces this initial value
   * with pure blue.
   */
  private Color ocolour = new Color(244,244,244);
  private String text;
  private Font font;
  /**
   * Padding in pixels between the text bounds and each edge of the box.
   */
  private int borderGap = 10;
  /**
   * Read by drawSolid and drawOutline as 1 minus the backdrop alpha: the default 1.0 makes the
   * backdrop fully transparent and 0.0 makes it fully opaque; AlphaComposite rejects alphas
   * outside 0 to 1, so the value must stay in that range.
   */
  private float transparency = 1.0f;

  public FancyTitle(String text, Font font)
  {
    this.text = text;
    this.font = font;
    this.ocolour = new Color(0,0,255);
    createDots();
  }

  /**
   * Three white pixels and one background1 pixel at the bottom-right, so tiling gives one coloured
   * dot on every second pixel of every second row.
   */
  private void createDots()
  {
    BufferedImage bufferedImage = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
    bufferedImage.setRGB(0,0,Color.white.getRGB());
    bufferedImage.setRGB(1,0,Color.white.getRGB());
    bufferedImage.setRGB(0,1,Color.white.getRGB());
    bufferedImage.setRGB(1,1,background1.getRGB());
    dots = new TexturePaint(bufferedImage, new Rectangle(0, 0, 2, 2));
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void setBackground(Color background)
  {
    this.background1 = background;
    background2 = background;
    createDots();
  }

  public void setBackground(Color background1, Color background2)
  {
    this.background1 = background1;
    this.background2 = background2;
    createDots();
  }

  public Color getBackground()
  {
    return background1;
  }

  public void setForeground(Color foreground)
  {
    this.foreground1 = foreground;
    foreground2 = foreground;
  }

  public Color getForeground()
  {
    return foreground1;
  }

  public Color getBackground1() {
    return background1;
  }

  public void setBackground1(Color background1) {
    this.background1 = background1;
    createDots();
  }

  public Color getBackground2() {
    return background2;
  }

  /**
   * No tile rebuild here, because createDots only uses background1.
   */
  public void setBackground2(Color background2) {
    this.background2 = background2;
  }

  public Color getForeground1() {
    return foreground1;
  }

  public void setForeground1(Color foreground1) {
    this.foreground1 = foreground1;
  }

  public Color getForeground2() {
    return foreground2;
  }

  public void setForeground2(Color foreground2) {
    this.foreground2 = foreground2;
  }

  public void setOutline(Color colour)
  {
     ocolour = colour;
  }

  public void setTransparency(float transparency)
  {
    this.transparency = transparency;
  }

  public float getTransparency()
  {
    return transparency;
  }

  public void drawDotted(Graphics2D graphics, int x, int y)
  {
    Stroke tempStroke = graphics.getStroke();
    AffineTransform temp = graphics.getTransform();

    // TextLayout throws on null or empty text, so text must be non-empty before any draw call.
    TextLayout textLayout = new TextLayout(text,font,graphics.getFontRenderContext());
    // Bounds are truncated to whole pixels; e.g. text 100.7 wide and 20.4 high gives w=100 and
    // h=20, so with borderGap 10 the box is 120 by 40 and the baseline sits at y+30.
    int w = (int)textLayout.getBounds().getWidth();
    int h = (int)textLayout.getBounds().getHeight();

    AffineTransform transform = AffineTransform.getTranslateInstance(x+borderGap,y+h+borderGap);
    Shape outline = textLayout.getOutline(transform);

    width = w+(borderGap*2);
    height = h+(borderGap*2);

    graphics.setPaint(dots);
    graphics.drawRect(x,y,width,height);
    graphics.fillRect(x,y,width,height);

    graphics.setColor(ocolour);
    graphics.setStroke(new BasicStroke(3.0f));
    // The 3-pixel outline is stroked before the fill, so the fill covers its inner half and only
    // the outer rim stays visible around the letters.
    graphics.draw(outline);

    // Gradient runs from the left end of the baseline to (x+w, y+h), blending foreground1 into
    // foreground2 across the glyphs.
    graphics.setPaint(new GradientPaint(x+borderGap, y+h+borderGap, foreground1, x+w, y+h, foreground2));
    graphics.fill(outline);

    graphics.setStroke(tempStroke);
    graphics.setTransform(temp);
  }

  public void drawDotted2(Graphics2D graphics, int x, int y)
  {
    Stroke tempStroke = graphics.getStroke();
    AffineTransform temp = graphics.getTransform();

    TextLayout textLayout = new TextLayout(text,font,graphics.getFontRenderContext());
    int w = (int)textLayout.getBounds().getWidth();
    int h = (int)textLayout.getBounds().getHeight();

    width = w+(borderGap*2);
    height = h+(borderGap*2);

    graphics.setPaint(dots);
    graphics.drawRect(x,y,width,height);
    graphics.fillRect(x,y,width,height);

    graphics.setFont(font);
    graphics.setPaint(new GradientPaint(x+borderGap, y+h+borderGap, foreground1, x+w, y+h, foreground2));
    // Draws plain text at the same baseline as drawDotted, so this style has no outline.
    graphics.drawString(text,x+borderGap, y+h+borderGap);

    graphics.setStroke(tempStroke);
    graphics.setTransform(temp);
  }

  public void drawSolid(Graphics2D graphics, int x, int y)
  {
    Stroke tempStroke = graphics.getStroke();
    AffineTransform temp = graphics.getTransform();
    // Unlike the dotted styles, this one also saves the paint, so the caller's paint is restored
    // at the end.
    Paint temp1 = graphics.getPaint();

    TextLayout textLayout = new TextLayout(text,font,graphics.getFontRenderContext());
    int w = (int)textLayout.getBounds().getWidth();
    int h = (int)textLayout.getBounds().getHeight();

    AffineTransform transform = AffineTransform.getTranslateInstance(x+borderGap,y+h+borderGap);
    Shape outline = textLayout.getOutline(transform);

    width = w+(borderGap*2);
    height = h+(borderGap*2);

    // Backdrop alpha is 1 minus transparency; e.g. transparency 0.25 gives a 75%-opaque rounded
    // box.
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (1.0f-transparency)));
    graphics.setPaint(new GradientPaint(x, y, background1, x+width, y+height, background2));
    graphics.fillRoundRect(x,y,width,height,18,18);

    // Back to full opacity so the text is not faded along with the backdrop; the composite is left
    // this way after return.
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (1.0f)));
    // This gradient spans the text box diagonally from its top-left corner to its bottom-right
    // corner.
    graphics.setPaint(new GradientPaint(x+borderGap, y+borderGap, foreground1, x+borderGap+w, y+borderGap+h, foreground2));
    graphics.fill(outline);

    graphics.setStroke(tempStroke);
    graphics.setTransform(temp);
    graphics.setPaint(temp1);
  }

  public void drawOutline(Graphics2D graphics, int x, int y)
  {
    Stroke tempStroke = graphics.getStroke();
    AffineTransform temp = graphics.getTransform();
    Paint temp1 = graphics.getPaint();

    TextLayout textLayout = new TextLayout(text,font,graphics.getFontRenderContext());
    int w = (int)textLayout.getBounds().getWidth();
    int h = (int)textLayout.getBounds().getHeight();

    AffineTransform transform = AffineTransform.getTranslateInstance(x+borderGap,y+h+borderGap);
    Shape outline = textLayout.getOutline(transform);

    width = w+(borderGap*2);
    height = h+(borderGap*2);

    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f-transparency));
    graphics.setPaint(new GradientPaint(x, y, background1, x+width, y+height, background2));
    graphics.fillRoundRect(x,y,width,height,18,18);

    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (1.0f)));
    // Same outline-then-fill order as drawDotted, drawn over the rounded translucent backdrop of
    // drawSolid.
    graphics.setPaint(ocolour);
    graphics.setStroke(new BasicStroke(3.0f));
    graphics.draw(outline);

    graphics.setPaint(new GradientPaint(x+borderGap, y+borderGap, foreground1, x+borderGap+w, y+borderGap+h, foreground2));
    graphics.fill(outline);

    graphics.setStroke(tempStroke);
    graphics.setTransform(temp);
    graphics.setPaint(temp1);
  }

}
