/*
 * Shows the state of three RollCall ID database files and lets the user replace the external
 * copies, either from a chosen zip archive or from the internal copies. While the dialog is built,
 * each file's timestamp and ID count in the external database are compared with the internal
 * database. An external file that is older or holds fewer IDs is shown in red and sets a warning
 * flag. Those flags feed checkDatabase and a ShowWarning prompt that can copy the internal files
 * over the external ones. A table built from the IdInfoLookup entries lists every ID with its
 * properties, and any write ends with a restart notice and disposal of the dialog.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.backup.FactoryDataItem;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.database.ExternalIdDatabase;
import com.dallerio.controlapplet.rollcall.database.ImportedIdDatabase;
import com.dallerio.controlapplet.rollcall.database.InternalIdDatabase;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.common.OptionDialog;
import com.dallerio.controlapplet.ui.licensing.LicenseType;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.library.ui.table.SortableTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class UnitDatabaseDialog extends JDialog
{
	
		private static Logger logger = Logger.getLogger(UnitDatabaseDialog.class);
		
		/**
		 * Swing renders a JLabel whose text begins with <html> as HTML, so this prefix turns the
		 * value red to mark an external file that is behind the internal one.
		 */
		private static final String RED = "<html><font color=\"#ff0000\">";
		private static final String UNDERLINE = "<html><u>";
		
	   /**
	    * Shared formatter that is passed long values; DateFormat treats a Number as milliseconds
	    * since the epoch and prints year-month-day, an @ and hour:minute.
	    */
	   private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'@'HH:mm");
		
	   /**
	    * The same three names serve as keys for the internal, external and imported databases.
	    */
	   private static final String IDNAMES = "Idnames.ini";
	   private static final String IDINFO = "Idinfo.ini";
	   private static final String MANUALS = "manuals.ini";
	   
	   /**
	    * Reference copy for every comparison; this dialog reads it but never writes to it.
	    */
	   private final InternalIdDatabase internalDatabase = new InternalIdDatabase();
	   /**
	    * The only database this dialog writes to, either from an imported archive or from the
	    * internal copy in ShowWarning.
	    */
	   private ExternalIdDatabase externalDatabase;
	   
	   /**
	    * Set by the constructor when the external copy is older or smaller than the internal one;
	    * read by checkDatabase and passed to ShowWarning.
	    */
	   private boolean idnamesWarning = false;
	   private boolean idinfoWarning = false;
	   private boolean manualsWarning = false;
	
	public UnitDatabaseDialog(final Window owner)
	{
		super(owner);
		
	JPanel content = new InsetPanel(new Insets(5,5,5,5));
	content.setLayout(new BorderLayout(0, 10));
	
	// Database Files information
	externalDatabase = new ExternalIdDatabase();
	
	JLabel idnamesTimestampValue;
	JLabel idnamesCountValue;
	// Internal values are read first because they are the reference; when no external file exists
	// they are shown as they are and no warning is raised.
	long internalIdnamesTimestamp = internalDatabase.getTimestamp(IDNAMES);
	long internalIdnamesCount     = internalDatabase.getIdCount(IDNAMES);
	if (externalDatabase.exists(IDNAMES))
	{
			long externalIdnamesTimestamp = externalDatabase.getTimestamp(IDNAMES);
			long externalIdnamesCount     = externalDatabase.getIdCount(IDNAMES);
			// Only a strictly older timestamp or a strictly smaller count turns a value red, so
			// ties count as current. For example, an external file with a newer timestamp but 5000
			// IDs against an internal 5200 shows only its count in red, and either case alone sets
			// the warning.
			if (externalIdnamesTimestamp >= internalIdnamesTimestamp) idnamesTimestampValue = new JLabel(dateFormat.format(externalIdnamesTimestamp));
			else
			{
				idnamesTimestampValue = new JLabel(RED + dateFormat.format(externalIdnamesTimestamp));
				idnamesWarning = true;
			}
			if (externalIdnamesCount >= internalIdnamesCount) idnamesCountValue = new JLabel(String.valueOf(externalIdnamesCount));
			else
			{
				idnamesCountValue = new JLabel(RED + String.valueOf(externalIdnamesCount));
				idnamesWarning = true;
			}
	}
	else
	{
		idnamesTimestampValue = new JLabel(dateFormat.format(internalIdnamesTimestamp));
		idnamesCountValue     = new JLabel(String.valueOf(internalIdnamesCount));
	}
	
	// Same comparison as for Idnames, applied to Idinfo.
	JLabel idinfoTimestampValue;
	JLabel idinfoCountValue;
	long internalIdinfoTimestamp = internalDatabase.getTimestamp(IDINFO);
	long internalIdinfoCount     = internalDatabase.getIdCount(IDINFO);
	if (externalDatabase.exists(IDINFO))
	{
			long externalIdinfoTimestamp = externalDatabase.getTimestamp(IDINFO);
			long externalIdinfoCount     = externalDatabase.getIdCount(IDINFO);
			if (externalIdinfoTimestamp >= internalIdinfoTimestamp) idinfoTimestampValue = new JLabel(dateFormat.format(externalIdinfoTimestamp));
			else
			{
				idinfoTimestampValue = new JLabel(RED + dateFormat.format(externalIdinfoTimestamp));
				idinfoWarning = true;
			}
			if (externalIdinfoCount >= internalIdinfoCount) idinfoCountValue = new JLabel(String.valueOf(externalIdinfoCount));
			else
			{
				idinfoCountValue = new JLabel(RED + String.valueOf(externalIdinfoCount));
				idinfoWarning = true;
			}
	}
	else
	{
		idinfoTimestampValue = new JLabel(dateFormat.format(internalIdinfoTimestamp));
		idinfoCountValue     = new JLabel(String.valueOf(internalIdinfoCount));
	}
	
	// Same comparison as for Idnames, applied to the manuals file.
	JLabel manualsTimestampValue;
	JLabel manualsCountValue;
	long internalManualsTimestamp = internalDatabase.getTimestamp(MANUALS);
	long internalManualsCount     = internalDatabase.getIdCount(MANUALS);
	if (externalDatabase.exists(MANUALS))
	{
			long externalManualsTimestamp = externalDatabase.getTimestamp(MANUALS);
			long externalManualsCount     = externalDatabase.getIdCount(MANUALS);
			if (externalManualsTimestamp >= internalManualsTimestamp) manualsTimestampValue = new JLabel(dateFormat.format(externalManualsTimestamp));
			else
			{
				manualsTimestampValue = new JLabel(RED + dateFormat.format(externalManualsTimestamp));
				manualsWarning = true;
			}
			if (externalManualsCount >= internalManualsCount) manualsCountValue = new JLabel(String.valueOf(externalManualsCount));
			else
			{
				manualsCountValue = new JLabel(RED + String.valueOf(externalManualsCount));
				manualsWarning = true;
			}
	}
	else
	{
		manualsTimestampValue = new JLabel(dateFormat.format(internalManualsTimestamp));
		manualsCountValue     = new JLabel(String.valueOf(internalManualsCount));
	}
	
	// Database Files information panel
	JPanel filesPanel = new JPanel();
	// GridLayout fills cells row by row, so the add calls below must keep this order: a header row
	// with a blank corner cell, then the timestamp row, then the count row.
	GridLayout filesLayout = new GridLayout(3, 4, 0, 10);
	filesPanel.setLayout(filesLayout);
	filesPanel.setBorder(new TitledBorder("Database Files"));
	
	filesPanel.add(new JLabel(""));
	filesPanel.add(new JLabel(UNDERLINE + "Idnames"));
	filesPanel.add(new JLabel(UNDERLINE + "Idinfo"));
	filesPanel.add(new JLabel(UNDERLINE + "Manuals"));
	
	filesPanel.add(new JLabel("Timestamp"));
	filesPanel.add(idnamesTimestampValue);
	filesPanel.add(idinfoTimestampValue);
	filesPanel.add(manualsTimestampValue);
	
	filesPanel.add(new JLabel("ID Count"));
	filesPanel.add(idnamesCountValue);
	filesPanel.add(idinfoCountValue);
	filesPanel.add(manualsCountValue);
	
	// Database table
	JPanel tablePanel = new JPanel();
	tablePanel.setLayout(new BorderLayout());
	tablePanel.setBorder(new TitledBorder("IDs"));
	
	// The model takes one snapshot of the lookup table; it is not rebuilt after an import, and the
	// user is told to restart instead.
	DatabaseTableModel tableModel = new DatabaseTableModel();
	SortableTable table = new SortableTable(tableModel);
	// With automatic resizing off, the columns keep their own widths and the scroll pane can
	// scroll sideways across all fourteen of them.
	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	table.setPackColumns(true);
	table.setColumnMargin(5);
	table.setColumnSelectionAllowed(false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.getTableHeader().setReorderingAllowed(false);

	JScrollPane scrollPane = new JScrollPane(table);
	tablePanel.add(scrollPane, BorderLayout.CENTER);
	
	// Button Panel
	JPanel buttonPanel = new InsetPanel(new Insets(10, 0, 10, 0));
	
	JButton importIdsButton = new JButton("Import RollCall IDs");
	importIdsButton.addActionListener(new ActionListener()
	{
		// Lets the user pick a zip archive and copies each of its files into the external
		// database. Files that are not behind the current copy are written at once, and the others
		// only after the user confirms.
		public void actionPerformed(final ActionEvent evt)
		{
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension("zip");
			filter.setDescription("Database File");

			// set up the file chooser
			JFileChooser fileChooser = new ExtendedFileChooser(Configuration.getInstance().getLastDatabasePath());
			fileChooser.setFileFilter(filter);
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileHidingEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			fileChooser.setDialogTitle("Import RollCall IDs");
			fileChooser.setApproveButtonText("OK");

			// open the file chooser
			if (fileChooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
			Configuration.getInstance().setLastDatabasePath(fileChooser.getSelectedFile().getParent());
			
			ImportedIdDatabase importedDatabase = new ImportedIdDatabase(fileChooser.getSelectedFile());
			
			// flags for update results
			boolean updatedIdnames = false;
			boolean updatedIdinfo = false;
			boolean updatedManuals = false;
			
			// warning flags for files/dates
			boolean warnIdnames = false;
			boolean warnIdinfo = false;
			boolean warnManuals = false;
			
			// check to see if Idnames is out of date
			long importedTimestamp = importedDatabase.getTimestamp(IDNAMES);
			long importedIdCount   = importedDatabase.getIdCount(IDNAMES);
			// A file absent from the archive is neither flagged nor written.
			if (importedDatabase.exists(IDNAMES))
			{
				long timestamp;
				long idCount;
				if (externalDatabase.exists(IDNAMES))
				{
					timestamp = externalDatabase.getTimestamp(IDNAMES);
					idCount   = externalDatabase.getIdCount(IDNAMES);
				}
				else
				{
					timestamp = internalDatabase.getTimestamp(IDNAMES);
					idCount   = internalDatabase.getIdCount(IDNAMES);
				}
				if (importedTimestamp < timestamp || importedIdCount < idCount) warnIdnames = true;
				else
				{
					externalDatabase.writeFile(IDNAMES, importedDatabase.readFile(IDNAMES),
						                                 importedDatabase.getTimestamp(IDNAMES));
					updatedIdnames = true;
					logger.info(IDNAMES + " updated");
				}
			}

			// check to see if Idinfo is out of date
			importedTimestamp = importedDatabase.getTimestamp(IDINFO);
			importedIdCount   = importedDatabase.getIdCount(IDINFO);
			if (importedDatabase.exists(IDINFO))
			{
				long timestamp;
				long idCount;
				if (externalDatabase.exists(IDINFO))
				{
					timestamp = externalDatabase.getTimestamp(IDINFO);
					idCount   = externalDatabase.getIdCount(IDINFO);
				}
				else
				{
					timestamp = internalDatabase.getTimestamp(IDINFO);
					idCount   = internalDatabase.getIdCount(IDINFO);
				}
				if (importedTimestamp < timestamp || importedIdCount < idCount) warnIdinfo = true;
				else
				{
					externalDatabase.writeFile(IDINFO, importedDatabase.readFile(IDINFO),
						                                importedDatabase.getTimestamp(IDINFO));
					updatedIdinfo = true;
					logger.info(IDINFO + " updated");
				}
			}
			
			// check to see if Manuals is out of date
			importedTimestamp = importedDatabase.getTimestamp(MANUALS);
			importedIdCount   = importedDatabase.getIdCount(MANUALS);
			if (importedDatabase.exists(MANUALS))
			{
				long timestamp;
				long idCount;
				if (externalDatabase.exists(MANUALS))
				{
					timestamp = externalDatabase.getTimestamp(MANUALS);
					idCount   = externalDatabase.getIdCount(MANUALS);
				}
				else
				{
					timestamp = internalDatabase.getTimestamp(MANUALS);
					idCount   = internalDatabase.getIdCount(MANUALS);
				}
				if (importedTimestamp < timestamp || importedIdCount < idCount) warnManuals = true;
				else
				{
					externalDatabase.writeFile(MANUALS, importedDatabase.readFile(MANUALS),
						                                importedDatabase.getTimestamp(MANUALS));
					updatedManuals = true;
					logger.info(MANUALS + " updated");
				}
			}
			
			// A single question covers every deferred file; files already written are not asked
			// about.
			if (warnIdnames || warnIdinfo || warnManuals)
			{
				// showOptionDialog returns the index of the chosen button, so Yes at index 0
				// matches YES_OPTION. Passing options[1] makes No the default, and closing the
				// prompt returns CLOSED_OPTION, which counts as No.
				final Object[] options =
				{
					new OptionDialog.ResponseButton(UIManager.getString("OptionPane.yesButtonText")),
					new OptionDialog.ResponseButton(UIManager.getString("OptionPane.noButtonText")),
				};
				int answer = JOptionPane.showOptionDialog(UnitDatabaseDialog.this,
						"Some of the imported database files appear to be out of date.\n"
						+ "Import them anyway?\n",
						"Import ID Update", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
						null, options, options[1]);
				if (answer == JOptionPane.YES_OPTION)
				{
					// write the out of date imported Idnames to the external database anyway
					if (warnIdnames)
					{
						// Only flagged files are written here, so a file already written above is
						// not written a second time.
						externalDatabase.writeFile(IDNAMES, importedDatabase.readFile(IDNAMES),
								                           importedDatabase.getTimestamp(IDNAMES));
						updatedIdnames = true;
						logger.info(IDNAMES + " updated");
					}
					// write the out of date imported Idinfo to the external database anyway
					if (warnIdinfo)
					{
						externalDatabase.writeFile(IDINFO, importedDatabase.readFile(IDINFO),
								                           importedDatabase.getTimestamp(IDINFO));
						updatedIdinfo = true;
						logger.info(IDINFO + " updated");
					}
					// write the out of date imported Manuals to the external database anyway
					if (warnManuals)
					{
						externalDatabase.writeFile(MANUALS, importedDatabase.readFile(MANUALS),
								                            importedDatabase.getTimestamp(MANUALS));
						updatedManuals = true;
						logger.info(MANUALS + " updated");
					}
				}
			}
			
			// The dialog closes only when at least one file was written; if nothing qualified or
			// the user declined, it stays open.
			if (updatedIdnames || updatedIdinfo || updatedManuals)
			{
				JOptionPane.showMessageDialog(UnitDatabaseDialog.this, "Database updated.\n"
					+ "The Application must be restarted for the changes to take effect.\n",
					"ID Database", JOptionPane.ERROR_MESSAGE);
				UnitDatabaseDialog.this.dispose();
			}
		}
	});
	buttonPanel.add(importIdsButton);
	
	JButton closeButton = new JButton("Close");
	closeButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			UnitDatabaseDialog.this.dispose();
		}
	});
	// A fixed gap separates the import button from Close.
	buttonPanel.add(Box.createHorizontalStrut(50));
	buttonPanel.add(closeButton);
	
	// Dialog
	content.add(filesPanel, BorderLayout.NORTH);
	content.add(tablePanel, BorderLayout.CENTER);
	content.add(buttonPanel, BorderLayout.SOUTH);
	this.setContentPane(content);
	
	// Document modality blocks input to the owner's window hierarchy while this dialog is visible.
	this.setModalityType(ModalityType.DOCUMENT_MODAL);
	this.setTitle("RollCall ID Database");
	this.setResizable(true);
	// The preferred size is set before pack, so pack sizes the dialog to 800x600 rather than to
	// its content.
	this.setPreferredSize(new Dimension(800, 600));
	this.pack();
	
	// center dialog over parent
	this.setLocationRelativeTo(owner);
	
	// warning dialog
	if (idnamesWarning || idinfoWarning || manualsWarning) new ShowWarning(idnamesWarning, idinfoWarning, manualsWarning);
}

/**
 * Reports what the constructor found and is not rechecked after ShowWarning or an import writes
 * files.
 */
public boolean checkDatabase()
{
	return idnamesWarning || idinfoWarning || manualsWarning;
}

/**
 * Read-only view of the ID lookup table, with one row per ID and fourteen property columns.
 */
protected class DatabaseTableModel extends AbstractTableModel
{
   /**
    * The order of these names must match cTypes and the cases in getValueAt.
    */
   protected String[] cNames =
   {
  	"Unit ID",
  	"Unit Type",
  	"Manual",
      "TT",
      "LT",
      "SN",
      "RS",
      "HW",
      "CS",
      "Memory",
		"FD",
		"AM",
		"CU",
      "TF",
   };
   
   /**
    * FD and CU are declared as ExtendedComboBox, and getValueAt returns a String array or null for
    * those two columns.
    */
   protected Class[] cTypes =
   {
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   String.class,
		   ExtendedComboBox.class,
		   String.class,
		   ExtendedComboBox.class,
		   String.class,
   };
   
   /**
    * Parallel arrays: ids[i] is the lookup key for entries[i].
    */
   protected String[]         ids;
   protected IdInfoEntry[]    entries;
   protected ManualConverter  manualLookup = ManualConverter.getInstance();
   protected IdConverter      typeLookup   = IdConverter.getInstance();
   
   public DatabaseTableModel()
   {
		super();
		// A TreeMap returns its keys and values in the same key order, so both arrays line up row
		// by row. The keys sort as strings, so an ID "10" comes before "9".
		TreeMap<String, IdInfoEntry> lookupTable = IdInfoLookup.getInstance().getLookupTable();
		ids     = lookupTable.keySet().toArray(new String[lookupTable.size()]);
		entries = lookupTable.values().toArray(new IdInfoEntry[lookupTable.size()]);
	}

	public Class<?> getColumnClass(int col) {return cTypes[col];}
	public String getColumnName(int col) {return cNames[col];}
	public int  getRowCount() {return ids.length;}
	public int  getColumnCount() {return cNames.length;}
	/**
	 * Only the Memory (9) and AM (11) columns report themselves as editable.
	 */
	public boolean isCellEditable(int row, int col)
	{
		// Memory
		if (col == 9) return true;
		// AM
		if (col == 11) return true;
		else return false;
	}

	public Object getValueAt(int row, int col)
	{
		String id               = ids[row];
		IdInfoEntry idInfoEntry = entries[row];
		switch (col)
		{
			// Unit ID
			case 0: return id;
			// Unit Type
			case 1: return getType(id);
			// Manual
			case 2: return manualLookup.convert(id).equals("") ? "" : "Yes";
			
			// TT
			case 3:
				// NA shows as a blank; any other value is returned as the enum object itself.
				return idInfoEntry.getTechnologyType() == IdInfoEntry.TechnologyType.NA ? "" : idInfoEntry.getTechnologyType();
				
			// LT
			case 4:
				// License types are listed one-based and comma-separated: types with ordinals 0
				// and 2 give "1, 3", and an empty set gives an empty string.
				StringBuilder builder = new StringBuilder();
				for (LicenseType licenseType : idInfoEntry.getLicenseTypes())
				{
					if (builder.length() > 0) builder.append(", ");
					builder.append(licenseType.ordinal() + 1);
				}
				return builder.toString();
				
			// SN
			case 5: return idInfoEntry.getSerialCmdNum() == 0 ? "" : idInfoEntry.getSerialCmdNum();
				
			// RS
			case 6: return idInfoEntry.getRestartCmdNum() == 0 ? "" : idInfoEntry.getRestartCmdNum();
			
			// HW
			case 7: return idInfoEntry.getHardwareCmdNum() == -1 ? "" : idInfoEntry.getHardwareCmdNum();
			
			// CS
			case 8: return idInfoEntry.isRouterController() ? idInfoEntry.getControllerStateCmdNum() : "";
	
			// Memory
			case 9: return idInfoEntry.isMemorySupported() ? "Yes" : "";
			
			// Factory data
			case 10: 
				// Each item's read command goes through String.valueOf and trim; an entry with no
				// factory data list yields a null cell.
				ArrayList<FactoryDataItem> factoryData = idInfoEntry.getFactoryData();
				if (factoryData == null) return null;
				String[] factoryDataCmds = new String[factoryData.size()];
				for (int i = 0; i < factoryData.size(); i++) factoryDataCmds[i] = String.valueOf(factoryData.get(i).getReadCommand()).trim();
				return factoryDataCmds;
			
			// Auto memory reread version
			case 11: return idInfoEntry.getAutoMemoryRereadVersion();
			
			// Compatible Units
			case 12:
				ArrayList<String> compatibleUnits = idInfoEntry.getCompatibleUnits();
				if (compatibleUnits == null) return null;
				// An entry without a compatible unit list yields a null cell; otherwise the list
				// is returned as an array.
				return compatibleUnits.toArray(new String[idInfoEntry.getCompatibleUnits().size()]);
			
			// Timestamp File
      	case 13: return idInfoEntry.getTimestampFile();
      	
      	// Any column index past 13 yields null.
      	default: return null;
		}
	}
	
	/**
	 * Unit IDs are stored as strings, so a non-numeric ID, or one outside the int range, gives a
	 * blank type instead of an exception.
	 */
	private String getType(String unitId)
	{
		try {return typeLookup.convert(Integer.parseInt(unitId));}
		catch (NumberFormatException e) {return "";}
	}
}

/**
 * Offers to copy the internal versions over the flagged external files. It keeps its own copy of
 * the three flags as they were when it was created.
 */
private class ShowWarning implements Runnable
{
	private boolean idnamesWarning;
	private boolean idinfoWarning;
	private boolean manualsWarning;

	private ShowWarning(boolean idnamesWarning, boolean idinfoWarning, boolean manualsWarning)
	{
		this.idnamesWarning = idnamesWarning;
		this.idinfoWarning = idinfoWarning;
		this.manualsWarning = manualsWarning;
		// Scheduling from the constructor means the prompt appears only when the event dispatch
		// thread reaches this queued task.
		SwingUtilities.invokeLater(this);
	}

	public void run()
	{
		int answer = JOptionPane.showConfirmDialog(UnitDatabaseDialog.this,
				"An out of date version of the database has been detected.\n"
				+ "Do you wish to update it?\n",
				"ID Database", JOptionPane.YES_NO_OPTION);
		// Answering No, or closing the prompt, leaves the files and the dialog as they are.
		if (answer != JOptionPane.YES_OPTION) return; 
		
		// Each flagged external file receives the internal content together with the internal
		// timestamp, so the two timestamps match afterwards.
		if (idnamesWarning) externalDatabase.writeFile(IDNAMES, internalDatabase.readFile(IDNAMES),
                	                                                 internalDatabase.getTimestamp(IDNAMES));
		if (idinfoWarning) externalDatabase.writeFile(IDINFO, internalDatabase.readFile(IDINFO),
                                                                internalDatabase.getTimestamp(IDINFO));
		if (manualsWarning) externalDatabase.writeFile(MANUALS, internalDatabase.readFile(MANUALS),
                                                                  internalDatabase.getTimestamp(MANUALS));
		
		JOptionPane.showMessageDialog(UnitDatabaseDialog.this, "Database updated.\n"
			+ "The Application must be restarted for the changes to take effect.\n",
			"ID Database", JOptionPane.ERROR_MESSAGE);
		// The dialog closes after the update; its table and labels still show the values from
		// before the copy.
		UnitDatabaseDialog.this.dispose();
	}
}
}
