/*
 * Edits the list of primary/secondary IP address pairs used for redundancy and writes the complete
 * pairs back to the shared Configuration when OK is pressed. The constructor loads the pairs into
 * redundantPairs, the single list that the table model reads and writes and that the add and
 * remove buttons change. After each change the buttons fire model events so the table stays in
 * step with the list. The dialog is document modal and is made visible at the end of the
 * constructor, so the constructor returns only after OK or Cancel disposes it. Cancel just
 * disposes, and the configuration is left untouched.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IpAddress;
import com.dallerio.controlapplet.common.IpAddressPair;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.ui.table.ExtendedTable;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class RedundancyDialog extends JDialog {
	
	private Configuration configuration = Configuration.getInstance();
	private JTable table;
	/**
	 * Row i of the table is element i of this list; rows added with the add button hold empty
	 * addresses until edited.
	 */
	private ArrayList<IpAddressPair> redundantPairs;
	private AbstractTableModel tableModel;
	
	public RedundancyDialog( Window frame, TreeSet<IpAddress> otherAddressList ) {
		
		super( frame );

		JPanel panel = new InsetPanel( new Insets( 8, 8, 8, 8) );
		setContentPane( panel );
		panel.setLayout( new BorderLayout( 8, 8 ) );
		
		// A null result becomes an empty list, so the table starts with zero rows instead of
		// failing in getRowCount.
		redundantPairs = configuration.getRedundantAddresses();
		if ( redundantPairs == null ) redundantPairs = new ArrayList<IpAddressPair>();
		
		JButton okButton = new JButton( "OK" );
		okButton.addActionListener( new ActionListener() {
			
			public void actionPerformed( ActionEvent evt ) {
				
				// Stopping the edit pushes the value still in the combo box through setValueAt, so
				// the last typed address is saved instead of lost.
				CellEditor cellEditor = table.getCellEditor();
				if ( cellEditor != null ) cellEditor.stopCellEditing();
				
				configuration.clearRedundantAddresses();
				
				// Only complete pairs are stored
				for ( IpAddressPair ipAddressPair: redundantPairs ) {
					// A pair whose primary or secondary text is empty is skipped, e.g. a row added
					// with the add button where only the primary was filled in.
					if ( ipAddressPair.primaryAddress.toString().equals("") || ipAddressPair.secondaryAddress.toString().equals("") ) continue;
					configuration.setRedundantAddress( ipAddressPair );
				}
				
				JOptionPane.showMessageDialog( RedundancyDialog.this, "Changes to redundancy settings will not take effect until the network has been rebuilt", "", JOptionPane.INFORMATION_MESSAGE);
				
				RedundancyDialog.this.dispose();
			}
		});
		
		JButton cancelButton = new JButton( "Cancel" );
		cancelButton.addActionListener( new ActionListener() {
			
			public void actionPerformed( ActionEvent evt ) {
				dispose();
			}
		});
		
		JPanel panel1 = new JPanel();
		panel1.setLayout( new BoxLayout( panel1, BoxLayout.X_AXIS) );
		panel1.add( Box.createHorizontalGlue() );
		panel1.add( okButton );
		panel1.add( Box.createHorizontalGlue() );
		panel1.add( cancelButton );
		panel1.add( Box.createHorizontalGlue() );
		
		panel.add( panel1, BorderLayout.SOUTH );
		
		
		JButton addButton = new JButton();
		addButton.setToolTipText( "Add new entry" );
		addButton.setIcon( IconHandler.createIcon( "UnitAdd.png" ) );
		addButton.addActionListener( new ActionListener() {
			
			public void actionPerformed( ActionEvent evt ) {
				
				// Commits any edit in progress first, so the value goes into its own row before
				// the new row is appended.
				CellEditor cellEditor = table.getCellEditor();
				if ( cellEditor != null ) cellEditor.stopCellEditing();
				
				IpAddress defaultAddress1 = new IpAddress( "" );
				IpAddress defaultAddress2 = new IpAddress( "" );
				
				redundantPairs.add( new IpAddressPair( defaultAddress1, defaultAddress2 ) );
				// The new row is the last index: with 2 existing pairs the list grows to 3 and
				// rows 2..2 are reported inserted.
				tableModel.fireTableRowsInserted( redundantPairs.size()-1, redundantPairs.size()-1 );
				
			}
		});
		
		JButton removeButton = new JButton();
		removeButton.setToolTipText( "Remove selected entry" );
		removeButton.setIcon( IconHandler.createIcon( "UnitRemove.png" ) );
		removeButton.addActionListener( new ActionListener() {
			
			public void actionPerformed( ActionEvent evt ) {
				
				int index = table.getSelectedRow();
				if ( index < 0 ) return;
				
				CellEditor cellEditor = table.getCellEditor();
				// The edit is cancelled rather than stopped, because its value belongs to the row
				// about to be deleted.
				if ( cellEditor != null ) cellEditor.cancelCellEditing();
				
				redundantPairs.remove( index );
				tableModel.fireTableRowsDeleted( index, index );
				
				// Keeps a row selected after removal: with 3 rows, removing index 2 leaves 2 rows
				// and selects index 1; removing index 0 selects the new row 0; an empty table
				// selects nothing.
				int rows = tableModel.getRowCount();
				if ( rows > 0 ) {
					if ( index >= rows ) index = rows - 1;
					table.setRowSelectionInterval( index, index );
				}
			}
		});
		
		JPanel panel2 = new JPanel();
		panel2.setLayout( new BoxLayout( panel2, BoxLayout.Y_AXIS) );
		panel2.add( Box.createVerticalStrut( 20 ) );
		panel2.add( addButton );
		panel2.add( Box.createVerticalStrut( 20 ) );
		panel2.add( removeButton );
		panel2.add( Box.createVerticalGlue() );
		
		panel.add( panel2, BorderLayout.WEST );
		
		
		tableModel = new AbstractTableModel() {
			
			public int getRowCount() { return redundantPairs.size(); }
			
			// Column 0 is a narrow, unnamed, read-only column with null values; columns 1 and 2
			// show the primary and secondary address.
			public int getColumnCount() { return 3; }
			
			public String getColumnName( int column ) {
				if ( column == 1 ) return "Primary Address";
				if ( column == 2 ) return "Secondary Address";
				return null;
			}
			
			public Class<?> getColumnClass( int column ) { return String.class; }
			
			public boolean isCellEditable( int row, int column ) { return column != 0; }
			
			public Object getValueAt( int row, int column ) {
				if ( column == 1 ) return redundantPairs.get( row ).primaryAddress;
				if ( column == 2 ) return redundantPairs.get( row ).secondaryAddress;
				return null;
			}
			
			public void setValueAt( Object value, int row, int column ) {
				// Ignores writes to rows that no longer exist in the list.
				if ( row >= redundantPairs.size() ) return;
				IpAddress address;
				// The combo editor yields an IpAddress when an item is picked and a String when
				// text is typed; typed text is wrapped in a new IpAddress.
				if ( value instanceof IpAddress ) address = (IpAddress)value;
				else address = new IpAddress( (String)value );
				if ( column == 1 ) redundantPairs.get( row ).primaryAddress = address;
				else if ( column == 2 ) redundantPairs.get( row ).secondaryAddress = address;
			}
		};
		
		table = new RedundancyTable( tableModel );
		
		// One editable combo box serves as editor for both address columns, offering the addresses
		// from otherAddressList in the set's sorted order while still accepting typed text.
		JComboBox comboBox = new ExtendedComboBox();
		comboBox.setEditable( true );
		for ( IpAddress address: otherAddressList ) comboBox.addItem( address );
		DefaultCellEditor cellEditor = new DefaultCellEditor( comboBox );
		
		TableColumnModel columnModel = table.getColumnModel();
		TableColumn column;
		column = columnModel.getColumn( 1 );
		column.setCellEditor( cellEditor );
		column = columnModel.getColumn( 2 );
		column.setCellEditor( cellEditor );
		
		panel.add( new JScrollPane( table ), BorderLayout.CENTER );
		
		setTitle( "Configure Redundancy" );
		// Document modality makes setVisible block until dispose is called from OK or Cancel.
		setModalityType( Dialog.ModalityType.DOCUMENT_MODAL );
		pack();
		setLocationRelativeTo( frame );
		setVisible( true );
	}
	
	/**
	 * Width comes from the layout, but height is fixed at 250 pixels.
	 */
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		return new Dimension( size.width, 250 );
	}
	
	/**
	 * Table with single-row selection, fixed column order and column 0 held at 20 pixels wide.
	 */
	private class RedundancyTable extends ExtendedTable {
		private RedundancyTable( TableModel tableModel ) {
			super( tableModel );
			setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			getTableHeader().setReorderingAllowed( false );
			TableColumnModel columnModel = getColumnModel();
			columnModel.getColumn( 0 ).setMinWidth( 20 );
			columnModel.getColumn( 0 ).setMaxWidth( 20 );
			setRowHeight( 24 );
		}
		
		/**
		 * If no binding consumed the key and it is Escape, an active edit is cancelled and the
		 * typed value discarded.
		 */
		protected boolean processKeyBinding( KeyStroke ks, KeyEvent e, int condition, boolean pressed ) {
			boolean retValue = super.processKeyBinding( ks, e, condition, pressed );
			if ( retValue == false ) {
				if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
					TableCellEditor cellEditor = getCellEditor();
					if ( cellEditor != null ) cellEditor.cancelCellEditing();
				}
			}
			return retValue;
		}
	}
}
