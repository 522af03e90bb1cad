/*
 * A combo box restyled from UIManager "ComboBox.*" colours, with its own Synth UI, cell renderer
 * and editor styling. Two flags shared with the inner classes steer the renderer. popupVisible is
 * kept by a popup listener, and mouseOver is kept by mouse listeners that the UI adds to the popup
 * list. The editor component is restyled when the UI is installed and again whenever the editor,
 * enabled or editable property changes. The renderer reads both flags and the current selection on
 * each paint.
 */
package com.dallerio.library.ui.combobox;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.synth.SynthComboBoxUI;

@SuppressWarnings( "unchecked")
public class ExtendedComboBox<E> extends JComboBox {
	
	private final static int ROW_HEIGHT_PADDING = 3;
	/**
	 * True while the pointer moves over the popup list, false once it leaves it; the UI's list
	 * listeners set it.
	 */
	protected boolean mouseOver = false;
	/**
	 * True only between the popup opening and it closing or being cancelled; the renderer
	 * highlights the current selection only then.
	 */
	protected boolean popupVisible = false;

	public ExtendedComboBox(ComboBoxModel model) {
		super(model);
		initialize();
	}

	public ExtendedComboBox(Object[] items) {
		super(items);
		initialize();
	}

	public ExtendedComboBox(Vector items) {
		super(items);
		initialize();
	}

	public ExtendedComboBox() {
		initialize();
	}

	private void initialize() {
		// The border takes the background colour, so it keeps the box's size while blending in.
		setBorder(new LineBorder(UIManager.getColor("ComboBox.background")));
		setRenderer( new ExtendedListCellRenderer() );
		// Installing this UI runs installUI, which styles the current editor and the popup list.
		setUI(new ExtendedComboBoxUI());
		// Added after setUI, so later editor, enabled or editable changes re-run modifyEditor on
		// the editor component.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("editor")
						|| evt.getPropertyName().equals("enabled")
						|| evt.getPropertyName().equals("editable")) {
					modifyEditor(getEditor().getEditorComponent());
				}
			}
		});
		addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				popupVisible = true;
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				popupVisible = false;
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				popupVisible = false;
			}
		});
	}

	/**
	 * Chooses editor colours by state. Enabled and editable gives normal colours, enabled but not
	 * editable gives selection colours, and disabled sets only the disabled background. A null
	 * component is ignored.
	 */
	private void modifyEditor(Component c) {
		
		if ( c == null ) return;
		
		if ( c instanceof JComponent ) {
			((JComponent) c).setBorder(null);
			((JComponent) c).setOpaque(isEnabled());
		}
		
		if (c instanceof JTextField )
			((JTextField) c).setDisabledTextColor(UIManager
					.getColor("ComboBox.disabledForeground"));
		
		if (isEnabled() && isEditable) {
			c.setForeground(UIManager.getColor("ComboBox.foreground"));
			c.setBackground(UIManager.getColor("ComboBox.background"));
		} else if ( isEnabled() ) {
			c.setForeground( UIManager.getColor("ComboBox.selectionForeground"));
			c.setBackground(UIManager.getColor("ComboBox.selectionBackground"));
		} else {
			c
					.setBackground(UIManager
							.getColor("ComboBox.disabledBackground"));
		}
	}

	protected class ExtendedListCellRenderer extends JLabel implements ListCellRenderer {
		
		@SuppressWarnings("unchecked")
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			setOpaque(true);
			setFont(list.getFont());
			// Fixes the list's row height to the font height plus the padding on every render. For
			// example, a 16-pixel font gives 19-pixel rows.
			list.setFixedCellHeight(getFontMetrics(getFont()).getHeight() + ROW_HEIGHT_PADDING);
			
			if ( value instanceof javax.swing.Icon) {
				setIcon((javax.swing.Icon) value);
				setText("");
			} else {
				// Null or empty text becomes a single space, so the label never renders with empty
				// text.
				String text = (value == null) ? " " : value.toString();
				if ("".equals(text))
					text = " ";
				setText(text);
			}

			if (!ExtendedComboBox.this.isEnabled() ) {
				setForeground(UIManager.getColor("ComboBox.disabledForeground"));
				setBackground(UIManager.getColor("ComboBox.disabledBackground"));
			} else if ( value != null && value.equals( getSelectedItem() ) && popupVisible) {
				setForeground(UIManager.getColor("ComboBox.selectionForeground"));
				setBackground(UIManager.getColor("ComboBox.selectionBackground"));
			} else {
				// isSelected here marks the row under the pointer in the popup list. That row gets
				// the selection colour at alpha 128, half transparent, so the background shows
				// through.
				if (mouseOver && isSelected) {
					Color c = UIManager.getColor("ComboBox.selectionBackground");
					int red   = c.getRed();
					int green = c.getGreen();
					int blue  = c.getBlue();
					Color temp = new Color(red, green, blue, 128);
					setBackground( temp );
					setForeground( UIManager .getColor("ComboBox.selectionForeground"));
				} else {
					setForeground(UIManager.getColor("ComboBox.foreground"));
					setBackground(UIManager.getColor("ComboBox.background"));
				}
			}
			return this;
		}
	}

	/**
	 * A Synth combo UI whose install step also styles the editor and the popup list.
	 */
	protected class ExtendedComboBoxUI extends SynthComboBoxUI {

		public void installUI(JComponent c) {

			super.installUI(c);
			modifyEditor(getEditor().getEditorComponent());

			JList list = popup.getList();
			if (list != null) {
				list.setBorder(null);
				list.setBackground(UIManager.getColor("ComboBox.background"));
				list.setForeground(UIManager.getColor("ComboBox.foreground"));
				// The 10-pixel cell sizes are placeholders; the renderer resets the row height on
				// its first render.
				list.setFixedCellHeight(10);
				list.setFixedCellWidth(10);

				// Exiting clears mouseOver, and moving sets it. revalidate and repaint then make
				// the renderer run again with the new flag.
				list.addMouseListener(new MouseAdapter() {
					public void mouseExited(MouseEvent e) {
						mouseOver = false;
						list.revalidate();
						list.repaint();
					}
				});
				list.addMouseMotionListener(new MouseAdapter() {
					public void mouseMoved(MouseEvent e) {
						mouseOver = true;
						list.revalidate();
						list.repaint();
					}
				});
			}
		}
	}
}
