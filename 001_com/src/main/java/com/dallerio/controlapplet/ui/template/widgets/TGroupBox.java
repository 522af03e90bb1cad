package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TTypes;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;

import java.awt.Insets;
import java.awt.Point;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.PanelUI;

/**
 * The TGroupBox class is a subclass of javax.swing.JPanel which simply
 *   acts as a holder or containment area for other templates such as 
 *   buttons, sliders and editboxes.  As an extension to JPanel, the 
 *   groupbox widget also has value and name.  The name is displayed in the 
 *   outline of the panel.  When another group box widget is 
 *   nested inside an existing one, each group box is displayed
 *   enclosed in a different outline.
 */
public class TGroupBox extends JPanel implements TWidget, TTypes, Cloneable
{
	private boolean topLevel;
	private String commandNumber;
	private String cmd_value;
	private WidgetState widgetState;
	/**
	 * These sets hold the indices of child widgets that currently want the box visible or enabled.
	 * Each index counts once, however often it is added.
	 */
	private HashSet<Long> visibleIndices  = new HashSet<Long>();
	private HashSet<Long> enabledIndices  = new HashSet<Long>();
	TemplateElement node;

	/**
	 * TGroupBox constructor.  This constructor is called the first time
	 *   a TGroupBox is created.  
	 * 
	 * @param node   - The template node to associated with this TGroupBox
	 * @param toplevel - true if this is a top level template, false otherwise
	 *
	 **/
	public TGroupBox(TemplateElement node, boolean toplevel)
	{
		this.topLevel = toplevel;
		// This is assigned before initialize because drawBorder reads the label from it.
		widgetState = new WidgetState(node);
		initialize(node);
	}

	/**
	 * TGroupBox constructor.  This constructor is called from the 
	 *   the "clone" method.
	 *
	 * @param node   - The template node to associated with this TGroupBox
	 * @param toplevel - true if this is a top level template, false otherwise
	 * @param widgetState 
	 *               - The state object to associate with this TGroupBox
	 * @param visible 
	 *               - true if this TGroupBox is visible 
	 * @param enabled 
	 *               - true if this TGroupBox is enabled
	 **/
	private TGroupBox(TemplateElement node, boolean toplevel, WidgetState widgetState, HashSet<Long> vis, HashSet<Long> ena, boolean visible, boolean enabled)
	{
		this.topLevel = toplevel;
		this.widgetState = widgetState;
		initialize(node);
		// The clone shares these same sets with the original, so index changes made through either
		// box are seen by both.
		visibleIndices = vis;
		enabledIndices = ena;
		setVisible(visible);
		setEnabled(enabled);
	}

	/**
	 * initialize method.  This method intializes the state of this
	 *   TGroupBox.
	 *
	 * @param node   - The template node to associated with this TGroupBox
	 *   
	 **/
	private void initialize(TemplateElement node)
	{

		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL, getFont().getStyle(), getFont().getSize()));
		setName("SnellGroupBox");
		this.node = node;
		commandNumber = node.getCommandNumber();
		cmd_value = node.getAttributeValue("cmd_value");
		drawBorder();
	    Point point = node.getRelativePosition();
		setLocation(point.x,point.y);
		setSize(Integer.parseInt(node.getAttributeValue("width")),
			  Integer.parseInt(node.getAttributeValue("height")));

		// This panel contains widgets that have absolute locations so
		// we have to set its layout manager to null to allow that to work.
		setLayout(null);
	}
	
	public Insets getInsets()
	{
		Insets defaultInsets = super.getInsets();
		// The left and right insets are zeroed so absolutely placed children line up with the
		// panel edges. Top and bottom keep the room the titled border needs.
		return new Insets(defaultInsets.top, 0, defaultInsets.bottom, 0);
	}

	/**
	 * Called to update the ui delegate.
	 * Redraws the border so it matches the new delegate.
	 */
	public void setUI(PanelUI ui)
	{
		super.setUI(ui);
		drawBorder();
	}

	/**
	 * drawBorder method.  This method draws the border and 
	 *   title around the group box
	 **/
	private void drawBorder()
	{
		String title;

		// setUI runs from the JPanel constructor before widgetState is assigned, so at that point
		// the title is empty.
		title = widgetState == null ? "" : widgetState.getLabel();
		AbstractBorder outlineBorder;
		if (topLevel)
			outlineBorder = new BevelBorder(BevelBorder.RAISED);
		else
			outlineBorder = new EtchedBorder(EtchedBorder.LOWERED);
		TitledBorder titledBorder = BorderFactory.createTitledBorder(outlineBorder, title);

		setBorder(titledBorder);
	}


	/**
	 * toString method.  This method returns a string identifying
	 *    this TGroupBox.
	 *
	 * @return String - The string identifying this TGroupBox
	 **/
	public String toString()
	{
		return "TGroupBox: " + commandNumber + ", " + cmd_value;
	}

	/**
	 * clone method.  This method creates a new TGroupBox that
	 *   is the same as this one.
	 *
	 * @return Object - The cloned TGroupBox
	 **/
	public Object clone()
	{

		//  Create the new group box as a clone of the current group box
		return new TGroupBox(node, topLevel, widgetState, visibleIndices, enabledIndices, isVisible(), isEnabled());
	}
	

	/**
	 * getCommandNumber method.  This method returns this TGroupBox's
	 *   command number.
	 *
	 * @return String - The command number for this TGroupBox
	 **/
	public String getCommandNumber()
	{
		return commandNumber;
	}

	/**
	 * getCommandValue method.  This method returns this TGroupBox's
	 *   command value.
	 *
	 * @return String - The command value for this TGroupBox
	 **/
	public String getCommandValue()
	{
		return cmd_value;
	}

	/**
	 * getMenuEntry method.  This method always returns null for this class
	 *
	 * @return null
	 **/
	public MenuEntry getMenuEntry()
	{
		return null;
	}

	/**
	 * showCommandNumbers method.  This method causes the command numbers for this TGroupBox
	 *   to be made visible.
	 *
	 * @param show true to show the command number, false otherwise
	 **/
	public void showCommandNumbers(boolean show)
	{
		if (show && commandNumber != null)
			setToolTipText(commandNumber + ':' + cmd_value);
		else
			setToolTipText(null);
	}

	/**
	 * setVisible method.  This method changes the visible state of
	 *   this TGroupBox.
	 *
	 * @param visible - The new visible state.
	 * @param index   - The index of the widget changing state.
	 **/
	public void setVisible(boolean visible, long index)
	{
		if (visible)
		{
			// Showing any index makes the box visible at once, whatever other indices it holds.
			visibleIndices.add(index);
			setVisible(true);
		}
		else
		{
			visibleIndices.remove(index);
			// The box hides only when no index is left. With 3 and 7 shown, hiding 3 keeps it
			// visible, and hiding 7 then hides it.
			if(visibleIndices.isEmpty())
				setVisible(false);
		}
	}

	/**
	 * setEnabled method.  This method changes the enabled state of
	 *   this TGroupBox.
	 *
	 * @param enabled - The new enabled state.
	 * @param index   - The index of the widget changing state.
	 **/
	public void setEnabled(boolean enabled, long index)
	{
		if (enabled)
		{
			enabledIndices.add(index);
			setEnabled(true);
		}
		else
		{
			enabledIndices.remove(index);
			// The box is disabled only once every enabling index has been removed.
			if(enabledIndices.isEmpty())
				setEnabled(false);
		}
	}

	/**
	 * updateValue method.  This method is empty for the groupbox widget since
	 *   it does not have a value attribute.
	 *
	 * @param controlEntry - unused
	 **/
	public void updateValue(ControlEntry controlEntry)
	{
	}

	/**
	 * updateMenu method.  This method updates the menu associated with this TGroupBox.
	 *
	 * @param menuEntry - A MenuEntry containing the new value for this TGroupBox
	 **/
	public void updateMenu(MenuEntry menuEntry)
	{
		// Style-only entries are skipped. Any other entry may change the label, so the border and
		// title are rebuilt.
		if (menuEntry.styleOnly)
			return;
		widgetState.updateMenu(menuEntry);
		drawBorder();
	}

}
