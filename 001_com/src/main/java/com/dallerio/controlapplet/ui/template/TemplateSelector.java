/*
 * A modal Swing dialog that lets the user pick templates, either from a table of cached .tpl files
 * or from any template file on disk, and gathers the resulting TemplateDocument objects for the
 * caller. The constructor lists the cache directory and parses each file name into unit type, unit
 * id, command set and optional timestamp. It builds the sortable table and buttons, then calls
 * setVisible, which blocks until the dialog is disposed. Table actions go through
 * selectAndDispose, which reads each selected row through TemplateCacher. The Open File button
 * goes through openFile, which scans page headers, lets the user choose an id and cmdset pair, and
 * converts the text with TemplateConverter. Both paths fill templateDocuments before disposing, so
 * getTemplateDocuments should be read after the constructor returns.
 */
package com.dallerio.controlapplet.ui.template;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.ExampleFileFilter;
import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.exception.ParseException;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.rollcall.template.TemplateConverter;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.library.ui.filechooser.ExtendedFileChooser;
import com.dallerio.library.ui.table.SortableTable;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/*************************************************************************************************
 * The template selector dialog allows the user to open an existing template file.
 *************************************************************************************************/
public class TemplateSelector extends JDialog {
	
	/**
	 * Model column indices; they must match the order of columnNames, so the readable unit type
	 * sits in column 0 and the numeric unit id in column 1.
	 */
	private static final int UNIT_ID_COLUMN = 1;
	private static final int UNIT_TYPE_COLUMN = 0;
	private static final int COMMAND_SET_COLUMN = 2;
	private static final int TIMESTAMP_COLUMN = 3;
	
	// Reference objects.
	private static Configuration configuration = Configuration.getInstance();
	private Window owner;
	private ConnectOptions connectOptions;
	/**
	 * Rows indexed by model row, each holding four cells at the column indices above; stays null
	 * when the cache directory cannot be listed.
	 */
	private Object[][] cachedList;
	/**
	 * Filled only by selectAndDispose or openFile; stays empty when the user cancels.
	 */
	private ArrayList<TemplateDocument> templateDocuments = new ArrayList<TemplateDocument>();
	
	// Widget objects.
	private JButton okButton;
	/**
	 * Only created when the cache directory listing is not null.
	 */
	private SortableTable cacheTable;
	
	
	/** Class constructor, creates and shows the template selection dialog. */
	public TemplateSelector(Window owner, ConnectOptions connectOptions){
		super(owner);
		this.owner = owner;
		this.connectOptions = connectOptions;
		
		
		// Create widgets.
		JPanel contentPane = new JPanel(new BorderLayout());
		JPanel cachePanel = new JPanel(new BorderLayout());
		cachePanel.setBorder(new TitledBorder("Cached Templates"));
		
		// Fill the cached list.
		String[] fileNames = TemplateCacher.getInstance().getCacheDir().list(new FilenameFilter(){
			public boolean accept(File dir, String name){
				// Counts underscores through split pieces, e.g. "12_3.tpl" gives 1 and
				// "12_3_x.tpl" gives 2; only these two shapes with a .tpl ending are listed.
				int entries = name.split("_").length - 1;
				return name.endsWith(".tpl") && (entries == 1 || entries == 2);
			}
		});
		if(fileNames != null){
			// Sized for every listed name; rows for names that fail to parse are trimmed later.
			cachedList = new Object[fileNames.length][4];
			int i = 0;
			for(String fileName: fileNames){
				// Strips the extension, then splits, e.g. "12_3_x.tpl" becomes {"12", "3", "x"}.
				String[] parts = fileName.replace(".tpl", "").split("_");
				
				int type, cmdSet;
				try{
					type = Integer.parseInt(parts[0]);
					cmdSet = Integer.parseInt(parts[1]);
				}
				catch(NumberFormatException e){
					// Skipping without advancing i lets the next valid name overwrite this slot.
					continue;
				}
				
				// The raw id is kept for reading the template, and IdConverter supplies the
				// display name for column 0.
				cachedList[i][UNIT_ID_COLUMN] = type;
				cachedList[i][UNIT_TYPE_COLUMN] = IdConverter.getInstance().convert(type);
				cachedList[i][COMMAND_SET_COLUMN] = cmdSet;
				// Two-part names have no timestamp, so the cell is null and readTemplate later
				// receives null.
				cachedList[i][TIMESTAMP_COLUMN] = parts.length == 3? parts[2]: null;
				i++;
			}
			// Truncates to the filled rows, e.g. 5 names with one unparsable leave 4 rows.
			cachedList = Arrays.copyOf(cachedList, i);
			
			// Create the table.
			final String[] columnNames = {"Unit Type", "Unit ID", "Cmd Set", "Timestamp"};
			// Read-only model backed directly by cachedList; AbstractTableModel's default makes
			// cells non-editable.
			cacheTable = new SortableTable(new AbstractTableModel(){
				public String getColumnName(int col){
					return columnNames[col];
				}
				public int getRowCount(){
					return cachedList.length;
				}
				public int getColumnCount(){
					return columnNames.length;
				}
				public Object getValueAt(int row, int col){
					return cachedList[row][col];
				}
				// Reporting Integer for the id and cmdset columns lets the sorter order them
				// numerically rather than as text.
				public Class<?> getColumnClass(int col){
					switch(col){
					case UNIT_TYPE_COLUMN: return String.class;
					case UNIT_ID_COLUMN: return Integer.class;
					case COMMAND_SET_COLUMN: return Integer.class;
					case TIMESTAMP_COLUMN: return String.class;
					default: return Object.class;
					}
				}
			});
			cacheTable.setColumnClassAlignment(Integer.class, JLabel.LEFT);
			cacheTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// One toggle gives an initial ascending sort on the unit type name.
			cacheTable.getRowSorter().toggleSortOrder(UNIT_TYPE_COLUMN);
			cacheTable.addKeyListener(new KeyAdapter(){
				public void keyTyped(KeyEvent e){
					// Enter on the table opens every selected row.
					if(e.getKeyChar() == '\n'){
						e.consume();
						selectAndDispose();
					}
				}
			});
			
			// Create the popup menu.
			final JPopupMenu popupMenu = new JPopupMenu();
			JMenuItem item = new JMenuItem("Open Template");
			item.addActionListener(new AbstractAction(){
				public void actionPerformed(ActionEvent e){
					selectAndDispose();
				}
			});
			popupMenu.add(item);
	
			
			cacheTable.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e){
					// A double click opens the selection; a single click enables OK and makes it
					// the default button, so Enter anywhere in the dialog also opens the
					// selection.
					if(e.getClickCount() == 2)
						selectAndDispose();
					else if(e.getClickCount() == 1){
						okButton.setEnabled(true);
						getRootPane().setDefaultButton(okButton);
					}
				}
				public void mousePressed(MouseEvent e){
					maybeShowPopup(e);
				}
				public void mouseReleased(MouseEvent e){
					maybeShowPopup(e);
				}
				public void maybeShowPopup(MouseEvent e){
					if(e.isPopupTrigger()){
						// The row under the pointer is selected first so the popup's Open Template
						// acts on that row.
						int r = cacheTable.rowAtPoint(e.getPoint());
						cacheTable.setRowSelectionInterval(r, r);
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
			cachePanel.add(new JScrollPane(cacheTable), BorderLayout.CENTER);
		}
		else
			cachePanel.add(new JLabel("None"), BorderLayout.CENTER);
		contentPane.add(cachePanel, BorderLayout.CENTER);
		
		// Add the ok, cancel and open file buttons.
		JPanel buttonPanel = new InsetPanel(new Insets(10, 10, 10, 10));
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		okButton = new JButton("OK");
		// OK stays disabled until a table row is clicked, so the button cannot call
		// selectAndDispose before the table has been used.
		okButton.setEnabled(false);
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				selectAndDispose();
			}
		});
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Cancelling leaves templateDocuments empty.
				dispose();
			}
		});
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(cancelButton);
		JButton openFileButton = new JButton("Open File..");
		openFileButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				openFile();
			}
		});
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(openFileButton);
		buttonPanel.add(Box.createHorizontalGlue());
		
		
		// Finish configuring the dialog.
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		this.setContentPane(contentPane);
		// Being modal, setVisible below does not return until the dialog is disposed, which is why
		// the constructor both builds and shows the dialog.
		this.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		this.setTitle("Template Selector");
		this.setResizable(true);
		this.pack();
		this.setLocationRelativeTo(owner);
		this.setVisible(true);
	}
	
	
	/** Returns the list of all template documents created by the template selector. It is assumed this
	 *  method will be called after the dialog has been closed. */
	public ArrayList<TemplateDocument> getTemplateDocuments(){
		// Returns the field itself, so the caller sees the same list the dialog filled.
		return templateDocuments;
	}
	
	
	/** Creates the TemplateDocuments for all template rows which are selected, then dispose the dialog. */
	private void selectAndDispose(){
		// Confirm if too many cache items are selected.
		int[] rows = cacheTable.getSelectedRows();
		// More than 16 selected rows needs confirmation; "No" is the default, and any answer other
		// than Yes, including closing the prompt, returns with the dialog still open.
		if(rows.length > 16){
			Object[] options = {"Yes", "No"};
			if(JOptionPane.showOptionDialog(owner,
					"Are you sure you wish to open this many templates?", "Confirm Selection",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[1]) != JOptionPane.YES_OPTION)
				return;
		}
		
		// Create the template documents.
		for(int r: rows){
			// Selected indices are in view order; converting them to model order is needed because
			// sorting reorders the rows.
			Object[] row = cachedList[cacheTable.convertRowIndexToModel(r)];
			int id = (Integer)row[UNIT_ID_COLUMN];
			int cmdSet = (Integer)row[COMMAND_SET_COLUMN];
			String timestamp = (String)row[TIMESTAMP_COLUMN];
			// Id and cmdset are passed as strings, then set on the returned document along with
			// the timestamp.
			TemplateDocument templateDocument = TemplateCacher.getInstance().readTemplate(
					String.valueOf(id), String.valueOf(cmdSet), connectOptions.getUserLevel(), timestamp);
			templateDocument.setId(id);
			templateDocument.setCmdSet(cmdSet);
			templateDocument.setTimestamp(timestamp);
			templateDocuments.add(templateDocument);
		}
		
		// Dispose the window.
		dispose();
	}
	
	
	/** Allows the user to select a template file and converts it into a template document. */
	private void openFile(){
		// Pop up the file chooser to allow user to select a file.
		ExampleFileFilter xtplFilter = new ExampleFileFilter();
		xtplFilter.addExtension("tpl");
		xtplFilter.setDescription("Template File");

		JFileChooser fileChooser = new ExtendedFileChooser(configuration.getTemplatePreviewPath());
		fileChooser.setFileFilter(xtplFilter);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setDialogTitle("Select Template File");
		fileChooser.setApproveButtonText("OK");
		int returnVal = fileChooser.showOpenDialog(owner);
		if(returnVal != JFileChooser.APPROVE_OPTION) return;
		configuration.setTemplatePreviewPath(fileChooser.getSelectedFile().getParent());
		
		// Read the file into a single string, giving up if it can't be read.
		String xtpl = IOHandler.readTextFile(fileChooser.getSelectedFile().getPath(), IOHandler.ABSOLUTE_PATH);
		if(xtpl == null){
			JOptionPane.showMessageDialog(owner,
					"Failed to read the template file:", "Template Viewer", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Search the document for page headers containing cmdset and unit id tags.
		Vector<TemplateVersion> versions = new Vector<TemplateVersion>();
		// Scans the text line by line, collecting each distinct id and cmdset pair found in page
		// headers.
		String[] lines = xtpl.split("\n");
		for(int i=0; i<lines.length; i++){
			String line = lines[i].trim();
			// Blank lines, comments starting with "#" and the version header are not page headers.
			if(line.equals("") || line.startsWith("#") || line.toLowerCase().startsWith("[version]"))
				continue;
			
			// Only page header lines beginning with "[" are considered.
			if(!line.startsWith("[")) continue;
			// Takes the text between the first "[" and the following "]", e.g. "[12:3:a:b]" gives
			// "12:3:a:b".
			String[] pair = line.split("\\[")[1].split("\\]");
			if(pair[0].equalsIgnoreCase("XYPanel")) continue;
			
			// A header must have exactly four colon-separated fields, of which only the first two
			// are used; one bad header aborts the whole file.
			String[] source = pair[0].split(":");
			if(source.length != 4){
				JOptionPane.showMessageDialog(owner, "Illegal Page Header: source= " + line + " line= " + (i+1),
						"Template Viewer", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String id = source[0];
			String cmdSet = source[1];
			TemplateVersion version = new TemplateVersion(id, cmdSet);
			// A manual loop is used because TemplateVersion.equals takes a TemplateVersion
			// parameter and so does not override Object.equals, which Vector.contains would call.
			boolean found = false;
			for(TemplateVersion v: versions)
				if(v.equals(version)){
					found = true;
					break;
				}
			if(!found)
				versions.add(version);
		}
		if(versions.size() == 0){
			JOptionPane.showMessageDialog(owner,
					"No valid pages found in the template", "Template Viewer", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// If there is multiple id and cmdset, let the user choose which one they want to view.
		TemplateVersion version;
		if(versions.size() > 1){
			// The choices are shown through TemplateVersion.toString; null means the user
			// cancelled.
			version = (TemplateVersion)JOptionPane.showInputDialog(owner, 
					"Select unit id and cmdset version",
					"View Template",
					JOptionPane.QUESTION_MESSAGE,
					null,
					versions.toArray(),
					versions.toArray()[0]);
			if(version == null) return;
		}
		else
			version = versions.get(0);
		
		// Create and configure the product template converter. Then try to read the list of lines.
		TemplateConverter converter = new TemplateConverter();
		// The converter receives the whole file text plus the chosen id and cmdset.
		try{ converter.process(xtpl, version.id, version.cmdSet, connectOptions.getUserLevel()); }
		catch(ParseException e){
			JOptionPane.showMessageDialog(owner, "Failed to process the template file: " + e,
					"Template Viewer", JOptionPane.ERROR_MESSAGE);
			return;
		}
		TemplateDocument templateDocument = converter.getXTPLDocument();
		// These getters turn non-numeric header fields into 0.
		templateDocument.setId(version.getId());
		templateDocument.setCmdSet(version.getCmdSet());
		
		// Parse the file name for a timestamp.
		String[] pair = fileChooser.getSelectedFile().getName().split("@");
		if(pair != null && pair.length == 2)
			templateDocument.setTimestamp(pair[1]);

		// Set the template document and dispose the dialog. Caller should then open the template.
		templateDocuments.clear();
		templateDocuments.add(templateDocument);
		dispose();
	}
	
	
	/** A utility class containing an id and cmd set pair. */
	private class TemplateVersion {
		
		/**
		 * Raw header text, kept as strings so equality compares exactly what the file contained.
		 */
		private String id;
		private String cmdSet;
		
		public TemplateVersion(String id, String cmdSet){
			this.id = id;
			this.cmdSet = cmdSet;
		}
		
		public int getId(){
			try{
				return Integer.parseInt(id);
			}
			catch (NumberFormatException c){
				// Non-numeric text maps to 0 rather than throwing.
				return 0;
			}
		}
		public int getCmdSet(){
			try{
				return Integer.parseInt(cmdSet);
			}
			catch (NumberFormatException c){
				return 0;
			}
		}
		
		public String getType(){
			return IdConverter.getInstance().convert(getId());
		}
		
		/**
		 * This text is what the user sees in the version choice dialog.
		 */
		public String toString(){
			return "type=" + getType() + "  id=" + id + "  cmdset=" + cmdSet;
		}
		
		/**
		 * Compares the raw strings, so "03" and "3" count as different versions.
		 */
		public boolean equals(TemplateVersion tv){
			return tv.id.equals(this.id) && tv.cmdSet.equals(this.cmdSet);
		}
	}
}
