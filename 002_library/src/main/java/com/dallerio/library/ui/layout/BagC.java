package com.dallerio.library.ui.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A <code>GridBagConstraints</code> with chainable setters, so that constraints can be
 * built inline when adding <code>Component</code>s to a <code>Container</code> that uses a
 * <code>GridBagLayout</code>.
 * <p>
 * Here's an example creating a row of buttons
 * <p><pre>
 * buttonPanel = <b>new</b> JPanel();
 * buttonPanel.setLayout(<b>new</b> GridBagLayout());
 *
 * JButton ok = <b>new</b> JButton("OK");
 * buttonPanel.add(ok, <b>new</b> BagC(0, 0));
 *
 * JButton cancel = <b>new</b> JButton("Cancel");
 * buttonPanel.add(cancel, <b>new</b> BagC(1, 0).setWeight(1.0, 0));
 *
 * JButton apply = <b>new</b> JButton("Apply");
 * buttonPanel.add(apply, <b>new</b> BagC(2, 0));
 * </pre>
 */
@SuppressWarnings("serial")
public class BagC extends GridBagConstraints {

  /**
   * All fields keep the GridBagConstraints defaults: RELATIVE grid position, a 1x1 cell, no fill,
   * zero weights and a centred anchor.
   */
  public BagC() {
    super();
  }

  /**
   * Only the cell position is set. Size, fill, weights and insets keep their defaults.
   */
  public BagC(int x, int y) {
    gridx = x;
    gridy = y;
  }

  /**
   * w and h may also be REMAINDER or RELATIVE instead of a cell count.
   */
  public BagC(int x, int y, int w, int h) {
    gridx = x;
    gridy = y;
    gridwidth = w;
    gridheight = h;
  }

  /**
   * Reset the constraints to the default values. The initial gridx and gridy are set to
   * <code>RELATIVE</code>, gridwidth and gridheight are set to 1. The fill is set to no-fill (the
   * default) and the weight and anchor points are set to zero and centre respectively. Internal and
   * external padding are set to zero as well.
   *
   * @return <code>this</code> for chaining
   */
  public BagC reset() {
    gridx = RELATIVE;
    gridy = RELATIVE;

    gridwidth = 1;
    gridheight = 1;

    fill = NONE;

    weightx = 0;
    weighty = 0;

    anchor = CENTER;

    // Assigns a new Insets instead of mutating the current one, which may be an object passed to
    // setInsets(Insets) and shared elsewhere.
    insets = new Insets(0, 0, 0, 0);

    ipadx = 0;
    ipady = 0;

    return this;
  }

  /**
   * Sets the grid x and y location of the component.
   *
   * @param x the grid x location
   * @param y the grid y location
   * @return <code>this</code> for chaining
   */
  public BagC setGrid(int x, int y) {
    gridx = x;
    gridy = y;

    return this;
  }

  /**
   * Sets the grid width and height of the component.
   *
   * @param w the grid width
   * @param h the grid height
   * @return <code>this</code> for chaining
   */
  public BagC setGridSize(int w, int h) {
    gridwidth = w;
    gridheight = h;

    return this;
  }

  /**
   * Sets where the component is placed within its cell.
   *
   * @param a the anchor
   * @return <code>this</code> for chaining
   */
  public BagC setAnchor(int a) {
    anchor = a;

    return this;
  }

  /**
   * Determines whether to resize the component and in what direction to do so.
   *
   * @param f the resize direction (<code>NONE</code>, <code>HORIZONTAL</code>,
   *          <code>VERTICAL</code> or <code>BOTH</code>)
   * @return <code>this</code> for chaining
   */
  public BagC setFill(int f) {
    fill = f;

    return this;
  }

  /**
   * A weight. When components are laid out, the cells are scaled in the x and y directions
   * depending on the weight associated with the cell it occupies. The higher the weights, the more
   * of the free space the cell receives.
   *
   * @param wx the weight in the x direction
   * @param wy the weight in the y direction
   * @return <code>this</code> for chaining
   */
  public BagC setWeight(double wx, double wy) {
    // Spare space is split in proportion to the weights. For example, cells weighted 1.0 and 3.0
    // share 100 spare pixels as 25 and 75. With all weights zero, the grid stays centred at its
    // preferred size.
    weightx = wx;
    weighty = wy;

    return this;
  }

  /**
   * Sets the amount of space to leave around this component
   *
   * @param i the number of pixels to leave in all directions
   * @return <code>this</code> for chaining
   */
  public BagC setInsets(int i) {
    // Applies the same inset to all four sides. With setInsets(5), two neighbours that both use it
    // sit 10 pixels apart.
    insets = new Insets(i, i, i, i);

    return this;
  }

  /**
   * Sets the amount of space to leave around this component
   *
   * @param t the number of pixels to leave at the top
   * @param l the number of pixels to leave on the left
   * @param b the number of pixels to leave on the bottom
   * @param r the number of pixels to leave on the right
   * @return <code>this</code> for chaining
   */
  public BagC setInsets(int t, int l, int b, int r) {
    insets = new Insets(t, l, b, r);

    return this;
  }

  /**
   * Sets the amount of space to leave around this component
   *
   * @param i the insets that define the buffer space
   * @return <code>this</code> for chaining
   */
  public BagC setInsets(Insets i) {
    // Stored without copying, so changing this Insets before the component is added also changes
    // these constraints.
    insets = i;

    return this;
  }

  /**
   * Sets the amount of internal padding.
   *
   * @param x the internal padding to the left and right
   * @param y the internal padding to the top and bottom
   * @return <code>this</code> for chaining
   */
  public BagC setIpad(int x, int y) {
    ipadx = x;
    ipady = y;

    return this;
  }
}
