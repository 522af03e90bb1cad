/*
 * A modal Swing dialog that lets the user pick a font family, a point size and bold or italic
 * style, with a live preview. The constructor builds the window, fills the controls from the
 * starting font and attaches listeners. It then blocks in setVisible, so by the time it returns
 * the user has already closed the dialog. Each list or checkbox change calls updatePreview, which
 * rebuilds endFont from the current controls. getFont and getOption then report the last font
 * built and how the dialog was closed. InputList pairs a text field with a scrolling list, and
 * FontLabel is the preview area.
 */
package com.dallerio.controlapplet.ui.template.theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FontDialog {
  private JDialog diag;
  /**
   * Stays -1 until the dialog closes, then holds OK_OPTION or CANCEL_OPTION; closing from the
   * title bar also yields CANCEL_OPTION.
   */
  private int userOption = -1;
  private InputList faceList;
  private InputList sizeList;
  private JCheckBox boldBox = new JCheckBox("Bold");
  private JCheckBox italicBox = new JCheckBox("Italic");
  private FontLabel previewLabel;
  /**
   * Static, so every constructor call overwrites these arrays for all instances.
   */
  private static String[] faces;
  private static String[] sizes;
  private Font startFont;
  /**
   * The last font built by updatePreview; it is kept even when the user cancels, so callers should
   * check getOption before using getFont.
   */
  private Font endFont;

  /**
   * The parent becomes the owner only when it is a Frame or a Dialog; any other window, or null,
   * gives an ownerless dialog.
   */
  public FontDialog(Window parent, Font startingFont) {
    // initialize dialog
    if (parent instanceof Frame)
      diag = new JDialog((Frame)parent);
    else if (parent instanceof Dialog)
      diag = new JDialog((Dialog)parent);
    else 
      diag = new JDialog();
    this.startFont = startingFont;

    // get available fonts
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    faces = env.getAvailableFontFamilyNames();
    // Sizes are held as strings so that the list rows and the text field share one format.
    sizes = new String[] {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
    faceList = new InputList(faces);
    sizeList = new InputList(sizes);

    diag.getContentPane().setLayout(new BoxLayout(diag.getContentPane(), BoxLayout.Y_AXIS));

    JPanel facePanel = new JPanel(new GridLayout(1, 2, 10, 2));
    facePanel.setBorder(new TitledBorder(new EtchedBorder(), "Font"));
    facePanel.add(faceList);
    faceList.setDisplayedMnemonic('n');
    faceList.setToolTipText("Font name");
    facePanel.add(sizeList);
    sizeList.setDisplayedMnemonic('s');
    sizeList.setToolTipText("Font size");
    diag.getContentPane().add(facePanel);

    JPanel stylePanel = new JPanel(new GridLayout(2, 3, 10, 5));
    stylePanel.setBorder(new TitledBorder(new EtchedBorder(), "Style"));
    boldBox.setMnemonic('b');
    boldBox.setToolTipText("Bold font");
    stylePanel.add(boldBox);
    italicBox.setMnemonic('i');
    italicBox.setToolTipText("Italic font");
    stylePanel.add(italicBox);
    diag.getContentPane().add(stylePanel);

    diag.getContentPane().add(Box.createVerticalStrut(5));
    JPanel previewPanel = new JPanel(new BorderLayout());
    previewPanel.setBorder(new TitledBorder(new EtchedBorder(), "Preview"));
    previewLabel = new FontLabel("Preview Font");
    previewPanel.add(previewLabel, BorderLayout.CENTER);
    diag.getContentPane().add(previewPanel);
 
    JPanel buttonPanel = new JPanel(new FlowLayout());
    JPanel buttonPanel2 = new JPanel(new GridLayout(1, 2, 10, 2));
    JButton okButton = new JButton("OK");
    okButton.setToolTipText("Save and exit");
    // enter in contentPane enables OK button
    diag.getRootPane().setDefaultButton(okButton);
    // Rebuilds the preview first so that a value typed in a field but never confirmed with Enter
    // still reaches endFont; if the size text is not a positive number, endFont keeps the previous
    // font.
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        updatePreview();
        userOption = JOptionPane.OK_OPTION;
        diag.dispose();
      }
    });
    buttonPanel2.add(okButton);
 
    JButton cancelButton = new JButton("Cancel");
    cancelButton.setToolTipText("Exit without save");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        userOption = JOptionPane.CANCEL_OPTION;
        diag.dispose();
      }
    });
    buttonPanel2.add(cancelButton);

    JButton resetButton = new JButton("Reset");
    resetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Reapplies the font given to the constructor, undoing every change made since the dialog
        // opened.
        setAttributes(FontDialog.this.startFont);
      }
    });
    buttonPanel2.add(resetButton);

    buttonPanel.add(buttonPanel2);
    diag.getContentPane().add(buttonPanel);

    // Runs before the preview listeners are registered, which is why setAttributes calls
    // updatePreview itself rather than relying on list events.
    setAttributes(startingFont);

    // register listeners
    ListSelectionListener updateListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updatePreview();
      }
    };
    faceList.addListSelectionListener(updateListener);
    sizeList.addListSelectionListener(updateListener);
 
    ActionListener optionListener = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        updatePreview();
      }
    };
    boldBox.addActionListener(optionListener);
    italicBox.addActionListener(optionListener);

    // Routes the title-bar close through windowClosing so that userOption is set to CANCEL_OPTION
    // before the dialog is disposed.
    diag.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    diag.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        userOption = JOptionPane.CANCEL_OPTION;
        diag.dispose();
      }
    });

    diag.setModal(true);
    diag.setResizable(false);
    diag.pack();
    diag.setLocationRelativeTo(parent);
    // Because the dialog is modal, this call blocks until one of the handlers disposes it.
    diag.setVisible(true);
  }
 
  /**
   * This sets the GUI elements to match the given Font.
   */
  private void setAttributes(Font font) {
    // The text field is set last, so it holds the exact given name even when the list has no
    // matching row; getSelected reads the field, not the list.
    faceList.setSelected(font.getName());
    // A size missing from the list still works: a 13-point font leaves no row selected, but the
    // field shows "13" and getSelectedInt returns 13.
    sizeList.setSelectedInt(font.getSize());
 
    int style = font.getStyle();
    // The style is a bitmask: BOLD is 1 and ITALIC is 2, so a style of 3 ticks both boxes.
    boldBox.setSelected((style & Font.BOLD) > 0);
    italicBox.setSelected((style & Font.ITALIC) > 0);

    updatePreview();
  }

  public Font getFont() {
    return endFont;
  }

  public int getOption() {
    return userOption;
  }
 
  /**
   * An internal method that repaints the preview label based on
   * the user-selected attributes.
   */
  private void updatePreview() {
    // Reads the text fields, so a typed face or size is used even when it matches no list row.
    String faceName = faceList.getSelected();
    int size = sizeList.getSelectedInt();
    // A non-numeric, zero or negative size leaves the preview and endFont unchanged; for example
    // "abc" parses to -1 and the method stops here.
    if (size <= 0) 
      return;

    int style = 0;
    if (boldBox.isSelected()) style |= Font.BOLD;
    if (italicBox.isSelected()) style |= Font.ITALIC;
 
    endFont = new Font(faceName, style, size);
    previewLabel.setFont(endFont);
    previewLabel.repaint();
  }
 
  /**
   * A label, a text field and a scrolling list stacked vertically and placed by doLayout, since
   * the layout manager is null. It listens to its own list to copy the chosen row into the field,
   * and to Enter in the field to search the list.
   */
  class InputList extends JPanel implements ListSelectionListener, ActionListener {
    private JLabel label = new JLabel();
    private JTextField textfield;
    private JList list;
    private JScrollPane scroll;
 
    public InputList(String[] elements) {
      super();
      setLayout(null);
 
      add(label);
 
      textfield = new JTextField();
      textfield.addActionListener(this);
      label.setLabelFor(textfield);
      add(textfield);
 
      list = new JList(elements);
      list.setVisibleRowCount(4);
      list.addListSelectionListener(this);
      scroll = new JScrollPane(list);
      add(scroll);
    }
 
    public InputList(String name, int width) {
      super();
      setLayout(null);
 
      label = new JLabel(name, JLabel.LEFT);
      add(label);
 
      textfield = new JTextField(width);
      textfield.addActionListener(this);
      label.setLabelFor(textfield);
      add(textfield);
 
      list = new JList();
      list.setVisibleRowCount(4);
      list.addListSelectionListener(this);
      scroll = new JScrollPane(list);
      add(scroll);
    }
 
    /**
     * Passes the tooltip on to each child so that it appears wherever the pointer rests within the
     * panel.
     */
    public void setToolTipText(String text) {
      super.setToolTipText(text);
      label.setToolTipText(text);
      textfield.setToolTipText(text);
      list.setToolTipText(text);
    }
 
    /**
     * Sets the character that will be a shortcut key for user to
     * access this component.  The character must be displayed in the
     * label.  The first occurrence of that character in the
     * text label will be the shortcut (underlined) character.
     */
    public void setDisplayedMnemonic(char keycode) {
      label.setDisplayedMnemonic(keycode);
    }
 
    public void setSelected(String value) {
      // The true argument scrolls a matching row into view.
      list.setSelectedValue(value, true);
      textfield.setText(value);
    }
 
    public String getSelected() {
      return textfield.getText();
    }
 
    public void setSelectedInt(int value) {
      setSelected(Integer.toString(value));
    }
 
    public int getSelectedInt() {
      try {
	// Returns -1 for text that does not parse, such as "" or "12pt"; updatePreview treats this as
	// having no valid size.
	return Integer.parseInt(getSelected());
      } catch (NumberFormatException e) { return -1; }
    }
 
    public void valueChanged(ListSelectionEvent lse) {
      // The value is null when the selection is cleared, and the field then keeps its previous
      // text.
      Object value = list.getSelectedValue();
      if (value != null) {
        textfield.setText(value.toString());
      }
    }
 
    /**
     * On Enter, runs a case-insensitive prefix search in which the first match wins. For example,
     * "ari" selects the first row starting with "Ari", whose selection event then replaces the
     * typed text with the full name. When nothing matches, the list is left unchanged and the
     * typed text stays.
     */
    public void actionPerformed(ActionEvent ae) {
      ListModel model = list.getModel();
      String text = textfield.getText().toLowerCase();
      String value;
      for (int i = 0; i < model.getSize(); i++) {
        // The cast relies on the model holding strings, as the array constructor supplies.
        value = (String)model.getElementAt(i);
        if (value.toLowerCase().startsWith(text)) {
          list.setSelectedValue(value, true);
          break;
        }
      }
    }
 
    /**
     * Attaches the listener to the inner list, so it fires on list selection only and not on
     * typing in the field.
     */
    public void addListSelectionListener(ListSelectionListener listener) {
      list.addListSelectionListener(listener);
    }

    /**
     * The width is that of the widest child and the height is the three children stacked, plus the
     * insets.
     */
    public Dimension getPreferredSize() {
      Insets insets = getInsets();

      Dimension labeldim = label.getPreferredSize();
      Dimension textdim = textfield.getPreferredSize();
      Dimension scrolldim = scroll.getPreferredSize();
    
      int w = Math.max( Math.max(labeldim.width, textdim.width), scrolldim.width);
      int h = labeldim.height + textdim.height + scrolldim.height;

      return new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
    }

    /**
     * Returning the preferred size for the minimum and maximum as well pins the panel's size in
     * layouts that honour these bounds.
     */
    public Dimension getMaximumSize() { return getPreferredSize(); }
    public Dimension getMinimumSize() { return getPreferredSize(); }

    /**
     * The label and the text field take their preferred heights at full width, and the scroll pane
     * gets the height left below them.
     */
    public void doLayout() {
      Insets insets = getInsets();

      Dimension d = getSize();
      int x = insets.left;
      int y = insets.top;
      int w = d.width - insets.left - insets.right;
      int h = d.height - insets.top - insets.bottom;

      Dimension labeldim = label.getPreferredSize();
      label.setBounds(x, y, w, labeldim.height); // full width
      y += labeldim.height;

      Dimension textdim = textfield.getPreferredSize();
      textfield.setBounds(x, y, w, textdim.height); // full width
      y += textdim.height;

      scroll.setBounds(x, y, w, h - y); // remaining height
    }

  }


  /**
   * The preview area: a centred label with a fixed 120 by 40 preferred size and a black border. It
   * is made opaque because a JLabel does not paint its background otherwise, which keeps the white
   * background visible.
   */
  class FontLabel extends JLabel {
    public FontLabel(String text) {
      super(text, JLabel.CENTER);
      setBackground(Color.white);
      setForeground(Color.black);
      setOpaque(true);
      setBorder(new LineBorder(Color.black));
      setPreferredSize(new Dimension(120, 40));
    }
  }
}
