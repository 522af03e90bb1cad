package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;
import com.dallerio.library.util.Utils;

import java.awt.Font;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The TDisplayText class is a subclass of javaxs.swing.JTextField but implements
 * the widget interface. It non-editable and simply updated with text from the
 * rollcall value entries associated with it.  The value displayed changed when
 * updated but has no other state.
 */
public class TDisplayText extends JTextField implements TActiveWidget, Cloneable
{
	private String          commandNumber;
	private String          cmd_value;
	private ControlEntry    lastReceivedControlEntry;
	private MenuEntry		lastReceivedMenuEntry;
	private WidgetState     widgetState;
	private WidgetListener  widgetListener;
	private TemplateElement node;
	private TSlider         slider;
	private TEditBox        editBox;
	private int horizontalAlignment;
	private Font            defaultFont;
	private MenuEntry		menuEntry;


	/**
	 * TDisplayText constructor.  This constructor is called the first time
	 *   a TDisplayText is created.
	 *
	 * @param node   - The template node to associated with this TDisplayText
	 **/
	public TDisplayText(TemplateElement node)
	{
		// The clone constructor takes a WidgetState instead of building one here, so a clone
		// shares this state with the original.
		this.widgetState = new WidgetState(node);
		initialize(node);
	}


	/**
	 * TDisplayText constructor.  This constructor is called from the 
	 *   the "clone" method.
	 *
	 * @param node   - The template node to associated with this TDisplayText
	 * @param widgetState
	 *               - The state object to associate with this TDisplayText
	 *   
	 **/
	private TDisplayText(TemplateElement node, WidgetState widgetState, boolean visible, boolean enabled, MenuEntry last_menu, ControlEntry last_value)
	{
		this.widgetState = widgetState;
		initialize(node);
		setVisible(visible);
		setEnabled(enabled);
		this.lastReceivedMenuEntry = last_menu;
		this.lastReceivedControlEntry = last_value;
	}

	/**
	 * initialize method.  This method intializes the state of this
	 *   TDisplayText.
	 *
	 * @param node   - The template node to associated with this TDisplayText
	 *   
	 **/
	private void initialize(TemplateElement node)
	{
		if (!Utils.isSnellLookAndFeel())
		{
			setOpaque(false);
		}
		
		// Only the font family changes to Arial; the style and size of the current font are kept.
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL, getFont().getStyle(), getFont().getSize()));
		setName("SnellDisplayText");
		this.node = node;
		commandNumber = node.getCommandNumber();
		cmd_value = node.getAttributeValue("cmd_value");
		// Recorded after the Arial font is applied. updateValue goes back to this font before
		// shrinking, so every new value starts at full size.
		defaultFont = getFont();
		setBorder(null);
		setEditable(false);
		Point point = node.getRelativePosition();
		setLocation(point.x,point.y);
		// The width and height attributes must be integer strings, or Integer.parseInt throws
		// NumberFormatException.
		setSize(Integer.parseInt(node.getAttributeValue("width")),
			  Integer.parseInt(node.getAttributeValue("height")));
		setText(node.getLabel());

		// Set alignment for display

		String alignment_string = node.getAttributeValue("alignment");
		// An alignment other than left, center or right leaves horizontalAlignment at 0, which is
		// the same value as JLabel.CENTER.
		if(alignment_string.equals("left"))
			horizontalAlignment = JLabel.LEFT;
		else if(alignment_string.equals("center"))
			horizontalAlignment = JLabel.CENTER;
		else if(alignment_string.equals("right"))
			horizontalAlignment = JLabel.RIGHT;

		setHorizontalAlignment(horizontalAlignment);
		addMouseListener (new MouseAdapter () 
		{ 
			public void mouseClicked (MouseEvent e) 
			{ 
				// Only a single left click does anything, and only once a slider is bound. This
				// display is then swapped in its parent for an edit box.
				if (slider != null && e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1)
				{
					final JPanel parent = (JPanel) getParent();
					// The new edit box builds its own WidgetState from the node. It starts empty
					// until the last menu and value are replayed into it below.
					editBox = new TEditBox(node);
					parent.add(editBox);
					parent.remove(TDisplayText.this);
					parent.revalidate();
					parent.repaint();
		
					// Temporarily swap this display for an edit box bound to the same slider
					editBox.setSlider(slider);
					editBox.setHorizontalAlignment(horizontalAlignment);
					editBox.setBorder(null);
					editBox.setFont(getFont());
					// The listener is set after the box has been added to the parent.
					// TEditBox.setWidgetListener walks up the parents to choose its string length
					// limit.
					editBox.setWidgetListener(widgetListener);
					if(lastReceivedMenuEntry != null)
						editBox.updateMenu(lastReceivedMenuEntry);
					if(lastReceivedControlEntry != null)
						editBox.updateValue(lastReceivedControlEntry);
					editBox.requestFocusInWindow();
					
					editBox.addFocusListener(new FocusListener()
					{
						public void focusGained(FocusEvent e) {}
		
						public void focusLost(FocusEvent e)
						{
							// Losing focus puts this display back. editBox is then cleared, so
							// updateValue stops copying text into the box.
							parent.remove(editBox);
							parent.add(TDisplayText.this);
		
							parent.revalidate();
							parent.repaint();
							editBox = null;
						}
					});

					
				}				
			} 
		});
	}

	/**
	 * toString method.  This method returns a string identifying
	 *    this TDisplayText.
	 *
	 * @return String - The string identifying this TDisplayText
	 **/
	public String toString()
	{
		return "TDisplayText: " + commandNumber + ", " + cmd_value;
	}

	/**
	 * clone method.  This method creates a new TDisplayText that
	 *   is the same as this one.
	 *
	 * @return Object - The cloned TDisplayText
	 **/
	public Object clone()
	{
		// The clone shares widgetState and keeps the last received entries, so it can fill an edit
		// box before any new update arrives.
		return new TDisplayText(node, widgetState, isVisible(),isEnabled(), lastReceivedMenuEntry, lastReceivedControlEntry);
	}

	/**
	 * setSlider method.  This method associates a slider with this 
	 *    TDisplayText.
	 *
	 * @param slider - The slider to associate with this TDisplayText
	 **/
	public void setSlider(TSlider slider)
	{
		this.slider = slider;
	}

	/**
	 * getCommandNumber method.  This method returns this TDisplayText's
	 *   command number.
	 *
	 * @return String - The command number for this TDisplayText
	 **/
	public String getCommandNumber()
	{
		return commandNumber;
	}

	/**
	 * getCommandValue method.  This method returns this TDisplayText's
	 *   command value.
	 *
	 * @return String - The command value for this TDisplayText
	 **/
	public String getCommandValue()
	{
		return cmd_value;
	}

	/**
	 * getMenuEntry method.  This method returns this TDisplayText's
	 *   menu entry.
	 *
	 * @return MenuEntry - The menu entry for this TDisplayText
	 **/
	public MenuEntry getMenuEntry()
	{
		return menuEntry;
	}

	/**
	 * showCommandNumbers method.  This method causes the command numbers for this TDisplayText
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
	 * setWidgetListener method.  This method sets the listener to notify
	 *   when a widget's value changes.
	 *
	 * @param widgetListener - The listener to set.
	 **/
	public void setWidgetListener(WidgetListener widgetListener)
	{
		this.widgetListener = widgetListener;
	}

	/**
	 * updateValue method.  This method updates the value of this TDisplayText.
	 *
	 * @param controlEntry - A ControlEntry containing the new value for this TDisplayText
	 **/
	public void updateValue(ControlEntry controlEntry)
	{
		lastReceivedControlEntry = controlEntry;
		widgetState.updateValue(controlEntry);
		
		setFont(defaultFont);

		// The font shrinks one point at a time while the text is at least as wide as the field. It
		// stops below 6 points: from 12 points that is at most six steps, ending at 6.
		int w = getFontMetrics(getFont()).stringWidth(widgetState.getValue());

		while (w >= getWidth())
		{
			float fontSize = getFont().getSize() - 1;
			
			if (fontSize < 6)
			{
				// stop shrinking at the minimum font size
				break;
			}
			else
			{
				setFont(getFont().deriveFont(fontSize));
				w = getFontMetrics(getFont()).stringWidth(widgetState.getValue());
			}
		}
		
		setText(widgetState.getValue());
		// While an edit box is open, it shows the same value as this display.
		if(editBox != null)
		{
			editBox.setText(widgetState.getValue());
		}
	}

	/**
	 * updateMenu method.  This method updates the menu associated with this TDisplayText.
	 *
	 * @param menuEntry - A MenuEntry containing the new value for this TDisplayText
	 **/
	public void updateMenu(MenuEntry menuEntry)
	{
		// Style-only entries are ignored completely. They are not stored as the last menu entry
		// either.
		if (menuEntry.styleOnly)
			return;
		this.menuEntry = menuEntry;

		lastReceivedMenuEntry = menuEntry;		
		widgetState.updateMenu(menuEntry);
		setText(widgetState.getValue());
	}
}
