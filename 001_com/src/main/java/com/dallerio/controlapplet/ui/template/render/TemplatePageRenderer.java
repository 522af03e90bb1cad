package com.dallerio.controlapplet.ui.template.render;

import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.template.widgets.TButton;
import com.dallerio.controlapplet.ui.template.widgets.TCheckBox;
import com.dallerio.controlapplet.ui.template.widgets.TComboBox;
import com.dallerio.controlapplet.ui.template.widgets.TComboBrowser;
import com.dallerio.controlapplet.ui.template.widgets.TDisplayData;
import com.dallerio.controlapplet.ui.template.widgets.TDisplayText;
import com.dallerio.controlapplet.ui.template.widgets.TEditBox;
import com.dallerio.controlapplet.ui.template.widgets.TGroupBox;
import com.dallerio.controlapplet.ui.template.widgets.TListBox;
import com.dallerio.controlapplet.ui.template.widgets.TPreset;
import com.dallerio.controlapplet.ui.template.widgets.TRadioButton;
import com.dallerio.controlapplet.ui.template.widgets.TSendButton;
import com.dallerio.controlapplet.ui.template.widgets.TSlider;
import com.dallerio.controlapplet.ui.template.widgets.TTitle;
import com.dallerio.controlapplet.ui.template.widgets.TWidget;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessDisplay;
import com.dallerio.controlapplet.ui.template.widgets.xypanel.XYPanel;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Render a Roll Call Template dialog onto a panel for user
 * interaction.
 */
public class TemplatePageRenderer {

	private TemplatePage templatePage;		// The template page we are rendering
	
	public TemplatePage render(TemplateElement dialog, MenuTree menu) {
		return render(dialog, menu, false);
	}
	
	public TemplatePage render(TemplateElement dialog, MenuTree menu, boolean demoMode) {
		
		// Initialize the TemplatePage
		this.templatePage = new TemplatePage(dialog, dialog.getAttributeValue("label"), 
												Integer.parseInt(dialog.getAttributeValue("height")),
												Integer.parseInt(dialog.getAttributeValue("width")),
												demoMode);		
		initializePageVisibility(dialog.getAttributeValue("hide"), menu);
		
		// Initialize widgets on the TemplatePage
		for (TemplateElement i : (List<TemplateElement>) dialog.getChildren()) {
			createWidget(i, templatePage);
		}
		
		// Copy Send buttons
		ArrayList<TWidget> tempWidgets = this.templatePage.getWidgets();
		// Pairs widgets by command number: edit box with send button, display text with slider,
		// send button with edit box. The first match wins, and null is set when none exists.
		for(TWidget item: tempWidgets) {
			if (item instanceof TEditBox) {
				((TEditBox)item).setSendButton(getSendButton(((TEditBox)item).getCommandNumber(), tempWidgets));
			} else if (item instanceof TDisplayText) {
				((TDisplayText)item).setSlider(getSlider(((TDisplayText)item).getCommandNumber(), tempWidgets));
			} else if (item instanceof TSendButton) {
				((TSendButton)item).setEditBox(getEditBox(((TSendButton)item).getCommandNumber(), tempWidgets));
			}
		}
		
		// Set all widgets that have a command to not visible.  They will be set to visible
		// by menu manager... this is there to make sure all widgets get a chance to display if 
		// their menu items contain no commands (ie. they are only a submenu item).
		// Make all TDisplayData widgets visible.  They will remain visible for the life of
		// the page.
		for (TWidget item : tempWidgets) {
			// Display data and XY panels stay visible for the page's lifetime. Widgets with no
			// command, or command "-1", are shown now. The rest stay hidden until the menu
			// handling shows them.
			if (item instanceof TDisplayData) {
				((TDisplayData)item).setVisible(true);
			} else if (item instanceof XYPanel) {
				((XYPanel)item).setVisible(true);
			} else {
				String commandNumber = item.getCommandNumber();
				if ( (commandNumber == null) || (commandNumber.equals("-1")) ) {
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
			}
		}
		
		return this.templatePage;
	}
	
	/**
	 * Take the 'hide' parameter from the template dialog, parse it, search
	 * the menu for this parameter and determine if this page should be visible
	 * or not.  If the search fails, this page won't display.
	 */
	private void initializePageVisibility(String hideString, MenuTree menu) {
		
		String zString = "";
		int zInt = 0;
		// The page starts hidden and is shown only if a menu entry matches. This also applies when
		// there is no hide string or the number does not parse.
		boolean hideMode = true;
		int visMode = TemplatePage.NONE;
		
		if ( (hideString != null) && !hideString.equals("") ) {

			// Step 1 : Determine what type of visiblity we have
			// 1. Hidden string
			// 2. Command
			// 3. Hidden index
			// 4. Min range
			
			// Check for a 'S1' visibility format.  This is a Hidden string
			if (hideString.startsWith("S1", 1) || hideString.startsWith("S1", 2)) {
				visMode = TemplatePage.SZTEXT;
				// zString is the text after the first occurrence of the marker. Example: "#S1Gain"
				// gives "Gain".
				zString = hideString.substring(hideString.indexOf("S1")+2);
				for (MenuEntry item : menu) {
					if (item.name.equals(zString)) {
						hideMode = false;
						break;
					}
				}
			
			// Check for a 'S2' visibility format.  This is a Hidden string
			} else if (hideString.startsWith("S2", 1) || hideString.startsWith("S2", 2)) {
				visMode = TemplatePage.SZPARAMSTRING;
				zString = hideString.substring(hideString.indexOf("S2")+2);
				for (MenuEntry item : menu) {
					if (item.format.equals(zString)) {
						hideMode = false;
						break;
					}
				}

			// Check for a 'c' visibility format. This is a Command
			} else if (hideString.startsWith("c", 1) || hideString.startsWith("c", 2)) {
				visMode = TemplatePage.RCOMMAND;
				// Example: "#c42" gives zString "42" and zInt 42. The command match itself is done
				// on the string.
				zString = hideString.substring(hideString.indexOf("c")+1);
				try {
					zInt = Integer.parseInt(zString);
					for (MenuEntry item : menu) {
						if (item.commandNumber.equals(zString)) {
							hideMode = false;
							break;
						}
					}
				} catch (NumberFormatException nfex) {
					visMode = TemplatePage.NONE;
				}
	
			// Check for a 'i' visibility format. This is a Hidden Menu Index
			} else if (hideString.startsWith("i", 1) || hideString.startsWith("i", 2)) {
				visMode = TemplatePage.RMENUINDEX;
				zString = hideString.substring(hideString.indexOf("i")+1);
				try {
					zInt = Integer.parseInt(zString);
					for (MenuEntry item : menu) {
						if (item.menuIndex == zInt) {
							hideMode = false;
							break;
						}
					}
				} catch (NumberFormatException nfex) {
					visMode = TemplatePage.NONE;
				}
				
			// Check for a 'm' visibility format. This is a Minimum Range
			} else if (hideString.startsWith("m", 1) || hideString.startsWith("m", 2)) {
				visMode = TemplatePage.RMINRANGE;
				zString = hideString.substring(hideString.indexOf("m")+1);
				try {
					// The number is parsed only to validate it; menu entries are matched on the
					// minVal string.
					zInt = Integer.parseInt(zString);
					for (MenuEntry item : menu) {
						if (item.minVal.equals(zString)) {
							hideMode = false;
							break;
						}
					}
				} catch (NumberFormatException nfex) {
					visMode = TemplatePage.NONE;
				}
				
			// All that is left is the command number
			} else  {
				// With no marker the whole string is taken as a command number. Example: "42".
				visMode = TemplatePage.RCOMMAND;
				zString = hideString;
				try {
					zInt = Integer.parseInt(zString);
					for (MenuEntry item : menu) {
						if (item.commandNumber.equals(zString)) {
							hideMode = false;
							break;
						}
					}
				} catch (NumberFormatException nfex) {
					visMode = TemplatePage.NONE;
				}
			}	
		}
		
		templatePage.setVisibilityMode(visMode, zString, zInt, hideMode);
	}
	
	

	/**
	 * Create a widget on the parent Container specifed as a child 
	 * in the 'element'.  If the element has children, recursively
	 * create those children on the this widget.
	 * @param element
	 * @param parent
	 */
	private void createWidget(TemplateElement element, Container parent) {
		
		String tag = element.getName();
		TWidget newWidget;
		
		// Don't create list items!
		if (tag.equals("Pagelist")) {
			return;
		
		} else if (tag.equals("Displaydata")) {
			newWidget = new TDisplayData(element);
	
		} else if (tag.equals("Groupbox")) {
			// The flag tells the group box whether it sits directly on the page or is nested in
			// another group box.
			newWidget = new TGroupBox(element, parent instanceof TemplatePage);
	
		} else if (tag.equals("Title")) {
			newWidget = new TTitle(element);
	
		} else if (tag.equals("Checkbox")) {
			newWidget = new TCheckBox(element);	
	
		} else if (tag.equals("Radiobutton")) {
			newWidget = new TRadioButton(element);
	
		} else if (tag.equals("Pushbutton")) {
			newWidget = new TButton(element);
	
		} else if (tag.equals("Editbox")) {
			newWidget = new TEditBox(element);
			
		} else if (tag.equals("Scrollbar")) {
			newWidget = new TSlider(element);
			
		} else if (tag.equals("Listbox")) {
			newWidget = new TListBox(element);
	
		} else if (tag.equals("ComboBox")) {
			newWidget = new TComboBox(element);
			
		} else if (tag.equals("XYPanel")) {
			newWidget = new XYPanel(element);
			
		} else if (tag.equals("NetworkBrowser")) {
			newWidget = new TComboBrowser(element);
			
		} else if (tag.equals("LoudnessDisplay")) {
			newWidget = new LoudnessDisplay(element);
			
		} else if (tag.equals("Displaytext")) {
			newWidget = new TDisplayText(element);
			
		} else if (tag.equals("Preset")) {
			newWidget = new TPreset(element);
			
		} else if (tag.equals("Sendbutton")) {
			newWidget = new TSendButton(element);

		} else {
			// Unknown widget type
			return;
		}
		
		// Temporary placeholder labels make the z-order index valid on a near-empty parent
		if (newWidget instanceof TGroupBox) {
			// Index 0 is topmost in Swing. Group boxes go at index 2, behind the first two
			// children; other widgets go at index 1, just below the topmost one. Placing the
			// widget this way also adds it to the parent.
			if (parent.getComponentCount() >= 2) {
				parent.setComponentZOrder((JComponent)newWidget, 2);
			} else {
				// The z-order index may not exceed the child count. Two empty labels make index 2
				// valid, then they are removed, leaving the widget in place.
				JLabel placeholder1 = new JLabel();
				JLabel placeholder2 = new JLabel();
				parent.add(placeholder1);
				parent.add(placeholder2);
				parent.setComponentZOrder((JComponent)newWidget, 2);
				parent.remove(placeholder1);
				parent.remove(placeholder2);
			}
		} else {
			if (parent.getComponentCount() >= 1) {
				parent.setComponentZOrder((JComponent)newWidget, 1);
			} else {
				JLabel placeholder = new JLabel();
				parent.add(placeholder);
				parent.setComponentZOrder((JComponent)newWidget, 1);
				parent.remove(placeholder);
			}
		}
		
		// Registered before its children, so a group box precedes its contents in the widget list.
		this.templatePage.addWidget(newWidget, element);
		
		
		if (newWidget instanceof TGroupBox) {
			for (TemplateElement item : (List<TemplateElement>) element.getChildren()) {
				createWidget(item, (Container)newWidget);
			}
		}
	}
	
	private TSendButton getSendButton(String commandNumber, ArrayList<TWidget> widgets) {
		for (TWidget item: widgets) {
			if (item instanceof TSendButton) {
				TSendButton tempItem = (TSendButton)item;
				if (tempItem.getCommandNumber() != null && tempItem.getCommandNumber().equals(commandNumber)) return tempItem;
			}
		}
		return null;
	}
	
	private TEditBox getEditBox(String commandNumber, ArrayList<TWidget> widgets) {
		for (TWidget item: widgets) {
			if (item instanceof TEditBox) {
				TEditBox tempItem = (TEditBox)item;
				if (tempItem.getCommandNumber() != null && tempItem.getCommandNumber().equals(commandNumber)) return tempItem;
			}
		}
		return null;
	}
	
	private TSlider getSlider(String commandNumber, ArrayList<TWidget> widgets) {
		for (TWidget item: widgets) {
			if (item instanceof TSlider) {
				TSlider tempItem = (TSlider)item;
				if (tempItem.getCommandNumber() != null && tempItem.getCommandNumber().equals(commandNumber)) return tempItem;
			}
		}
		return null;
	}
	
}
