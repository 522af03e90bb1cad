/*
 * Shows a single resizable window that lists Swing look-and-feel default keys beside previews of
 * their current values. getInstance creates the frame lazily. display either shows it or brings it
 * to the front, depending on the static showing flag, which is cleared when the user closes the
 * window. The table starts with only the keys containing a hitList substring. Two radio buttons
 * swap in a filtered model or a full model, each rebuilt from UIManager at the moment of the
 * click. A custom renderer draws colors, fonts, icons and borders as samples in the value column.
 */
package com.dallerio.controlapplet.ui.lookfeel;

import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class LookFeelProperties extends JFrame implements IconImages {
	
	/**
	 * True from the moment display makes the window visible until the user closes it. It decides
	 * whether display shows the frame or only raises it.
	 */
	private static boolean showing = false;
	private static LookFeelProperties instance;
	
	/**
	 * Substrings matched against key names for the Custom Properties view. A key is kept if it
	 * contains any one of them.
	 */
	private static String hitList[] = { "snell", "Tree.selectionBackground", "Tree.selectionForeground", "TitledBorder.titleColor", "TitledBorder.font", "TitledBorder.border", 
										"ComboBox.disabledBackground", "ComboBox.disabledForeground", "ComboBox.selectionBackground", "ComboBox.selectionForeground", "ComboBox.background", "ComboBox.foreground" };
	
	/**
	 * Creates the frame on the first call and returns that same frame on every later call.
	 */
	public static LookFeelProperties getInstance() {
		if (instance == null)
			instance = new LookFeelProperties();
		return instance;
	}

	
	/**
	 * Always throws, so the single instance cannot be copied through clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public void display() {
		if (showing) {
			this.toFront();
			return;
		}
		showing = true;
		this.setVisible(true);
	}
	
	/**
	 * Only clears the flag. The frame is hidden by JFrame's default close operation, not disposed,
	 * so display can show it again.
	 */
	private void close() {
		showing = false;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////
	private LookFeelProperties() {
		Utility.setIcon(this, "ControlBlue16.png", "ControlBlue32.png", "ControlBlue64.png");

		JPanel contentPanel = new JPanel(new BorderLayout());
		this.setContentPane(contentPanel);
		
		// Starts with the filtered view to match the preselected Custom Properties button.
		final JTable table = new JTable(new PropertyTableModel(false));
		table.setDefaultRenderer(Object.class, new ThisTableCellRenderer());
		table.setRowHeight(26);
		
		contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		ButtonGroup group = new ButtonGroup();
		JRadioButton viewButton = new JRadioButton("Custom Properties");
		viewButton.setSelected(true);
		// Each button installs a freshly built model, so the key list reflects UIManager at the
		// time of the click.
		viewButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				table.setModel(new PropertyTableModel(false));
			}
		});
		group.add(viewButton);
		buttonPanel.add(viewButton);
		
		viewButton = new JRadioButton("All Properties");
		viewButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				table.setModel(new PropertyTableModel(true));
			}
		});
		group.add(viewButton);
		buttonPanel.add(viewButton);
		
		contentPanel.add(buttonPanel, BorderLayout.NORTH);
		
		addWindowListener(new WindowAdapter() {
			@Override
				public void windowClosing(WindowEvent evt) {
				close();
			}
		});
		
		setTitle("Look And Feel Properties");
		setResizable(true);
		pack();
		this.setLocationRelativeTo(null);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Table model listing look and feel property names and values
	/////////////////////////////////////////////////////////////////////////////
	private class PropertyTableModel extends AbstractTableModel {
		/////////////////////////////////////////////////////////////////////////////
		// Member Data
		/////////////////////////////////////////////////////////////////////////////
		ArrayList<String> names;
		
		/////////////////////////////////////////////////////////////////////////////
		// Constructor
		/////////////////////////////////////////////////////////////////////////////
		private PropertyTableModel(boolean allProperties) {
			// The TreeSet sorts the names. It also drops duplicates: the loop below adds a key
			// once per matching hitList entry, and once per entry when allProperties is true.
			TreeSet<String> set = new TreeSet<String>();
			Enumeration<?> enumer = UIManager.getLookAndFeelDefaults().keys();
			while (enumer.hasMoreElements()) {
				Object o = enumer.nextElement();
				// Null keys are skipped so that toString is never called on them.
				if(o == null)
					continue;
				String name = o.toString();
				for (String test : hitList) {
					if (allProperties || name.contains(test))
						set.add(name);
				}
			}
			names = new ArrayList<String>(set);
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			if(columnIndex == 0)
				return "Name";
			return "Value";
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0)
				return String.class;
			return Object.class;
		}
		
		@Override
		public int getRowCount() {
			return names.size();
		}
	
		@Override
		public int getColumnCount() {
			return 2;
		}
	
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			String name = names.get(rowIndex);
			if(columnIndex == 0)
				return name;
			// Values are looked up through UIManager on every call rather than stored with the
			// names.
			return UIManager.get(name);
		}
	
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Renderer showing a preview of each property value
	/////////////////////////////////////////////////////////////////////////////
	private class ThisTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The superclass call prepares this label, which is used as-is for the name column
			// only.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == 0)
				return this;
			// A new panel is built for every value cell. A value of any type not handled below
			// leaves the panel empty.
			JPanel component = new InsetPanel(new Insets(0,0,0,0));
			if (value instanceof Color) {
				component.setOpaque(true);
				component.setBackground(((Color)value));
				component.setToolTipText(value.toString());
			} else if (value instanceof Font) {
				JLabel jlabel = new JLabel("AaBbCc 1234");
				jlabel.setFont(((Font)value));
				component.add(jlabel);
				component.setToolTipText(value.toString());
			} else if (value instanceof Icon) {
				JLabel jlabel = new JLabel();
				jlabel.setIcon((Icon)value);
				component.add(jlabel);
			} else if (value instanceof Border) {
				Border b = (Border) value;
				// A titled border is unwrapped so that the class name of its inner border is
				// shown.
				if (b instanceof TitledBorder)
					b = ((TitledBorder)b).getBorder();
				component.add(new JLabel(b.getClass().getName()));
			}
			return component;
		}
	}

}
