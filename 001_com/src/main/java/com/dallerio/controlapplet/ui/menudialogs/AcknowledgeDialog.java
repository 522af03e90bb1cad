/*
 * Shows a modal dialog that lists third-party libraries as buttons and displays the license text
 * of whichever one is clicked. The constructor reads licenses.txt relative to the class root and
 * parses it into Library name/license pairs. It then builds the panels and blocks in setVisible
 * until OK, Enter or Escape disposes the dialog. Each library button routes to actionPerformed,
 * which finds the library by name and fills the text area created by createLicensePanel.
 */
package com.dallerio.controlapplet.ui.menudialogs;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class AcknowledgeDialog implements ActionListener {
	private JDialog dialog;
	
	private class Library {
		private String name;
		private String license;
		
		Library(String n,String l) {
			name = n;
			license = l;
		}
		
		String getName() { return name; }
		String getLicense() { return license; }
	}

	private ArrayList<Library> libraries = new ArrayList<Library>();
	private JTextArea text;


	public AcknowledgeDialog(Window owner) {
		if (owner instanceof Frame) {
			dialog = new JDialog((Frame)owner);
		} else if (owner instanceof Dialog) {
			dialog = new JDialog((Dialog)owner);
		} else {
			// With any other kind of owner, nothing is built and dialog stays null.
			return;
		}
		
		// If the file cannot be read and null comes back, the library panel is left with no
		// buttons.
		String licensesText = IOHandler.readTextFile("licenses.txt", IOHandler.RELATIVE_CLASSROOT);
		if (licensesText != null)
			parseLicensesFile(licensesText);
		

		JPanel usingPanel = new JPanel();
		usingPanel.add(new JLabel("Acme Media acknowledges the use of the following third party libraries:"));
		
		JPanel libPanel = new JPanel();
		libPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Libraries"),BorderFactory.createEmptyBorder(5,5,5,5)));
		for(Library l : libraries) {
			JButton libButton = new JButton(l.getName());
			// The library name doubles as the action command, so actionPerformed can find the
			// matching license. If two libraries share a name, the first match wins.
			libButton.setActionCommand(l.getName());
			libButton.addActionListener(this);
			libPanel.add(libButton);
		}		
	
		InsetPanel background = new InsetPanel(new Insets(8,8,8,8));
		background.setLayout(new BoxLayout(background,BoxLayout.Y_AXIS));
		
		JPanel buttonPanel = new JPanel();
		JButton okayButton = new JButton("OK");
		okayButton.setAlignmentX(0.5f);
		okayButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose(); 
			}
		});
		background.registerKeyboardAction(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose(); 
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	
		background.registerKeyboardAction(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose(); 
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	
		buttonPanel.add(okayButton);
		
		background.add(usingPanel);
		background.add(Box.createVerticalGlue());
		background.add(libPanel);
		background.add(Box.createVerticalGlue());
		background.add(createLicensePanel());
		background.add(Box.createVerticalGlue());
		background.add(buttonPanel);
		
		dialog.getContentPane().add(background);
		dialog.setTitle("Acknowledgements");
		dialog.setModal(true);
		dialog.setMaximumSize(new Dimension(800, 600));
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		for(Library l : libraries) {
			if(l.getName().equals(cmd)) {
				text.setText(l.getName() + "\n" + l.getLicense());
				// Puts the caret at the very start of the text.
				text.select(0,0);
				break;
			}
		}
	}
	
	private JPanel createLicensePanel() {
		JPanel holder = new JPanel();
		holder.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("License"),BorderFactory.createEmptyBorder(5,5,5,5)));
		
		text = new JTextArea();
		text.setBorder(null);
		text.setEditable(false);
		text.setRows(20);
		text.setColumns(80);
		holder.add(new JScrollPane(text));
	
		return holder;
	}
	
	private void parseLicensesFile(String licenses) {
		StringBuilder builder = null;
		String name = "";
		boolean inLicense = false;
		
		// Each line is trimmed first, and lines starting with # are skipped. A "[Name]" line
		// starts a new library, and the lines after it, up to the next header, form its license,
		// each ending with a newline. Lines before the first header are dropped. For example,
		// "[Lib]" followed by "Text" yields Library("Lib", "Text\n").
		String lines[] = licenses.split("\n");
		for(String line : lines) {
			line = line.trim();
			if(line.startsWith("#"))
				continue;
			else if(line.startsWith("[") && line.endsWith("]")) {
				if(inLicense)
					libraries.add(new Library(name,builder.toString()));
				// The name is everything between the opening bracket and the first closing
				// bracket.
				name = line.substring(1,line.indexOf("]"));
				builder = new StringBuilder();
				inLicense = true;
			} else if (inLicense) {
				builder.append(line + "\n");
			}
		}
		// Saves the last library, because no following header triggers its add.
		if(inLicense)
			libraries.add(new Library(name,builder.toString()));
	}
}
