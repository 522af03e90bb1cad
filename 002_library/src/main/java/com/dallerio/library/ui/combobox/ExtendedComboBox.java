/*
 * Restyles a JComboBox only when Utils.isSnellLookAndFeel returns true. It then installs a custom
 * list renderer and one of two UI delegates, and restyles the editor component whenever the
 * editor, enabled or editable property changes. The popup listener keeps popupVisible in step with
 * the popup. Mouse listeners added by either UI delegate keep mouseOver in step with the pointer
 * over the list. The renderer reads both flags to choose each row's colours. Under other look and
 * feels the box behaves as a plain JComboBox.
 */
package com.dallerio.library.ui.combobox;

import com.dallerio.library.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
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
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.synth.SynthComboBoxUI;

public class ExtendedComboBox<E> extends JComboBox {
	/**
	 * This is added to the font height to get each row's fixed height; a 13-pixel font height
	 * gives 16-pixel rows.
	 */
	private static final int ROW_HEIGHT_PADDING = 3;

	/**
	 * Set true on any mouse motion over the popup list and false when the pointer leaves it. The
	 * renderer uses it for the translucent hover highlight.
	 */
	protected boolean mouseOver = false;
	/**
	 * True from popupMenuWillBecomeVisible until popupMenuWillBecomeInvisible or
	 * popupMenuCanceled. The selected-item highlight is drawn only while it is true.
	 */
	protected boolean popupVisible = false;

	public ExtendedComboBox(final ComboBoxModel aModel) {
		super(aModel);
		initialize();
	}

	public ExtendedComboBox(final Object[] items) {
		super(items);
		initialize();
	}

	public ExtendedComboBox(final Vector items) {
		super(items);
		initialize();
	}

	public ExtendedComboBox() {
		super();
		initialize();
	}

	@SuppressWarnings("unchecked")
	private void initialize() {
		// Returning here installs none of the renderer, UI or listeners, so mouseOver and
		// popupVisible stay false.
		if (!Utils.isSnellLookAndFeel())
			return;

		setBorder(new LineBorder(UIManager.getColor("ComboBox.background")));

		setRenderer(new ExtendedListCellRenderer());

		// The name match ignores case: a Synth-based delegate is used when the name contains
		// snell, and the Basic-based one otherwise. Both set up the popup list identically.
		if (UIManager.getLookAndFeel().getName().toLowerCase()
				.contains("snell"))
			setUI(new ExtendedComboBoxUI());
		else
			setUI(new ExtendedComboBoxUI2());

		// Without this, a replaced editor or an enabled or editable toggle would leave the editor
		// with its default border and colours.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("editor")
						|| evt.getPropertyName().equals("enabled")
						|| evt.getPropertyName().equals("editable")) {
					modifyEditor(getEditor().getEditorComponent());
				}
			}
		});

		this.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				popupVisible = true;
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				popupVisible = false;
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				popupVisible = false;
			}
		});
	}

	/**
	 * Removes the editor's border and makes it opaque only while the box is enabled. It then picks
	 * colours by state: normal colours when enabled and editable, selection colours when enabled
	 * but read-only, and only the disabled background when disabled.
	 */
	private void modifyEditor(Component comp) {
		if (comp == null)
			return;

		if (comp instanceof JComponent) {
			((JComponent) comp).setBorder(null);
			((JComponent) comp).setOpaque(isEnabled());
		}

		if (comp instanceof JTextField) {
			((JTextField) comp).setDisabledTextColor(UIManager
					.getColor("ComboBox.disabledForeground"));
		}

		if (isEnabled() && isEditable) {
			comp.setForeground(UIManager.getColor("ComboBox.foreground"));
			comp.setBackground(UIManager.getColor("ComboBox.background"));
		} else if (isEnabled()) {
			comp.setForeground(UIManager.getColor("ComboBox.selectionForeground"));
			comp.setBackground(UIManager.getColor("ComboBox.selectionBackground"));
		} else {
			comp.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
		}
	}

	protected class ExtendedListCellRenderer extends JLabel implements
			ListCellRenderer {

		public ExtendedListCellRenderer() {
			super();
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			setOpaque(true);
			setFont(list.getFont());
			FontMetrics metrics = getFontMetrics(getFont());

			// Each render call resets the list's fixed cell height from the current font,
			// overriding the 10-pixel value set in installUI.
			list.setFixedCellHeight(metrics.getHeight() + ROW_HEIGHT_PADDING);

			if (value instanceof Icon) {
				setIcon((Icon) value);
				setText("");
			} else {
				String sTest = (value == null) ? " " : value.toString();
				if ("".equals(sTest)) {
					sTest = " ";
				}

				setText(sTest); // set a space here in case of blank rows
			}

			// The colour rules are tried in order, and the first match wins: disabled box, then
			// the selected item while the popup is open, then a hovered selected row, then
			// defaults.
			if (!ExtendedComboBox.this.isEnabled()) {
				setForeground(UIManager.getColor("ComboBox.disabledForeground"));
				setBackground(UIManager.getColor("ComboBox.disabledBackground"));
			}
			// Highlight current selection if user selects an item
			else if (value != null && value.equals(getSelectedItem())
					&& popupVisible) {
				setForeground(UIManager.getColor("ComboBox.selectionForeground"));
				setBackground(UIManager.getColor("ComboBox.selectionBackground"));
			}
			// Highlight list if user hovers on the list, but not selected
			else if (mouseOver && isSelected) {
				// Alpha 128 out of 255 draws the selection colour at about half opacity.
				Color background = UIManager.getColor("ComboBox.selectionBackground");
				int red = background.getRed();
				int green = background.getGreen();
				int blue = background.getBlue();

				setBackground(new Color(red, green, blue, 128));
				setForeground(UIManager.getColor("ComboBox.selectionForeground"));
			} else {
				setForeground(UIManager.getColor("ComboBox.foreground"));
				setBackground(UIManager.getColor("ComboBox.background"));
			}

			return this;
		}
	}

	protected class ExtendedComboBoxUI extends SynthComboBoxUI {

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			// This runs after super.installUI so the editor and the inherited popup field already
			// exist.
			modifyEditor(getEditor().getEditorComponent());
			JList list = popup.getList();
			if (list != null) {
				list.setBorder(null);
				list.setBackground(UIManager.getColor("ComboBox.background"));
				list.setForeground(UIManager.getColor("ComboBox.foreground"));
				// These are placeholder sizes; the renderer replaces the height on every render
				// call.
				list.setFixedCellHeight(10);
				list.setFixedCellWidth(10);

				list.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseExited(MouseEvent e) {
						mouseOver = false;
						list.revalidate(); // The revalidate and repaint
						list.repaint(); // methods force the list to
										// completely redraw itself
					}
				});

				// Using a motion listener rather than mouseEntered means mouseOver is set again
				// after an exit as soon as the pointer moves over the list.
				list.addMouseMotionListener(new MouseAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						mouseOver = true;
						list.revalidate(); // The revalidate and repaint
						list.repaint(); // methods force the list to
						// completely redraw itself
					}
				});
			}
		}
	}

	/**
	 * Applies the same list setup as ExtendedComboBoxUI, built on BasicComboBoxUI for look and
	 * feels whose name lacks snell.
	 */
	protected class ExtendedComboBoxUI2 extends BasicComboBoxUI {

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			modifyEditor(getEditor().getEditorComponent());
			JList list = popup.getList();
			if (list != null) {
				list.setBorder(null);
				list.setBackground(UIManager.getColor("ComboBox.background"));
				list.setForeground(UIManager.getColor("ComboBox.foreground"));
				list.setFixedCellHeight(10);
				list.setFixedCellWidth(10);

				list.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseExited(MouseEvent e) {
						mouseOver = false;
						list.revalidate(); // The revalidate and repaint
						list.repaint(); // methods force the list to
										// completely redraw itself
					}
				});

				list.addMouseMotionListener(new MouseAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						mouseOver = true;
						list.revalidate(); // The revalidate and repaint
						list.repaint(); // methods force the list to
						// completely redraw itself
					}
				});
			}
		}
	}
}
