package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.library.fonts.FontLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.TextUI;

/**
 * The TEditBox class is a subclass of javaxs.swing.JTextField but it also
 *   implements the TWidget interface.  The editbox can be configured
 *   in many ways.  It can be  a set of simple editable text fields
 *   for numeric values.   It can be an editable text field for  
 *   ascii character strings.  It can be associated with a slider to 
 *   display and set the slider's value.  And it can be associated with
 *   a send button to allow the value in the editbox to be sent 
 *   to the rollcall menu when the send button is clicked.
 */
public class TEditBox extends JTextField implements TActiveWidget, KeyListener, Cloneable
 {
	 
	/**
	 * These are the string length limits in characters. setWidgetListener chooses between them.
	 */
	private static final int SHORT_ROLLCALL_STRING_SIZE = 19;
	private static final int LONG_ROLLCALL_STRING_SIZE = 63;
	/**
	 * The short limit applies until a TemplatePanel ancestor reports a unit that supports long
	 * strings.
	 */
	private int MaxStringSize = SHORT_ROLLCALL_STRING_SIZE;
	 
	private String         commandNumber;
	private String         cmd_value;
	private int            lineStyle;
	private WidgetState    widgetState;
	private WidgetListener widgetListener;
	private TemplateElement node;
	private String          preEditValue;
	private TSlider         slider;
	private TSendButton     sendButton;
	private Timer           focusLostTimer;
	private boolean         sendButtonPressed;
	private boolean         focusLostState;
	private Color           foregroundColor;
	private MenuEntry		menuEntry;

	/**
	 * TEditBox constructor.  This constructor is called the first time
	 *   a TEditBox is created.
	 *
	 * @param node   - The template node to associated with this TEditBox
	 **/
	public TEditBox(TemplateElement node)
	{
		initialize(node);
	}
	

	/**
	 * TEditBox constructor.  This constructor is called from the 
	 *   the "clone" method.
	 *
	 * @param node   - The template node to associated with this TEditBox
	 * @param widgetState
	 *               - The state object to associate with this TEditBox
	 * 
	 **/
	private TEditBox(TemplateElement node, WidgetState widgetState, boolean visible, boolean enabled)
	{
		initialize(node);
		// This replaces the WidgetState created by initialize, so the clone shares the original's
		// state.
		this.widgetState = widgetState;
		setText(preEditValue);
		setVisible(visible);
		setEnabled(enabled);
	}

	/**
	 * initialize method.  This method intializes the state of this
	 *   TEditBox.
	 *
	 * @param node   - The template node to associated with this TEditBox
   	 */
	private void initialize(TemplateElement node)
	{
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL, getFont().getStyle(), getFont().getSize()));
		setName("SnellEditBox");
		this.node = node;
		commandNumber = node.getCommandNumber();
		cmd_value = node.getAttributeValue("cmd_value");
		widgetState = new WidgetState(node);
		setBorder(null);
	    Point point = node.getRelativePosition();
		setLocation(point.x,point.y);
		setSize(Integer.parseInt(node.getAttributeValue("width")),
			  Integer.parseInt(node.getAttributeValue("height")));
		setText(node.getLabel());
		addKeyListener(this);

		// This is a one-shot 250 ms delay before reverting an edit after focus is lost. A send
		// button click, which itself takes focus, can call setSendButtonPressed inside this window
		// to keep the typed text.
		focusLostTimer = new Timer(250,
			   		  new ActionListener()
			          {
						   public void actionPerformed(ActionEvent e)
							{			
								// Clearing this makes setSendButtonPressed calls after the timer
								// fires have no effect.
								focusLostState = false;
								
								// handle order switch of focus lost vs button pressed
								if(sendButtonPressed)
								  sendButtonPressed = false;
								else
								{
									setText(preEditValue);
									setForeground(foregroundColor);
								}
							}
			          });

		focusLostTimer.setRepeats(false);
		sendButtonPressed = false;
		focusLostState = false;
		
		addFocusListener(new FocusListener()
		{
					public void focusGained(FocusEvent e) { }
					public void focusLost(FocusEvent e)
					{						
						setForeground(foregroundColor);
						focusLostState = true;
						focusLostTimer.start();						
					}
		
		});
	}
	
	/**
	 * Called to update the ui delegate.
	 * Records the foreground colour of the new delegate so it can be
	 * restored after an edit.
	 */
	public void setUI(TextUI ui)
	{
		super.setUI(ui);
		// JTextField's constructor calls updateUI, which calls this, so foregroundColor is set
		// before initialize runs. It is refreshed on every look-and-feel change.
		foregroundColor = getForeground();
	}

	/**
	 * toString method.  This method returns a string identifying
	 *    this TEditBox.
	 *
	 * @return String - The string identifying this TEditBox
	 **/
	public String toString()
	{
		return "TEditBox: " + commandNumber + ", " + cmd_value;
	}

	/**
	 * clone method.  This method creates a new TEditBox that
	 *   is the same as this one.
	 *
	 * @return Object - The cloned TEditBox
	 **/
	public Object clone()
	{
		TEditBox copy = new TEditBox(node, widgetState, isVisible(), isEnabled());
		copy.preEditValue = preEditValue;
		copy.setText(preEditValue);
		return copy;
	}

	/**
	 * setSlider method.  This method associates a slider with this 
	 *    TEditBox.
	 *
	 * @param slider - The slider to associate with this TEditBox
	 **/
	public void setSlider(TSlider slider)
	{
		this.slider = slider;
		// The slider's enabled state is copied once, when the slider is bound.
		setEnabled(slider.isEnabled());
	}

	/**
	 * setSendButton method.  This method associates a send button this its
	 *   editbox causing the value to be displayed in this TEditBox to
	 *   sent to the RollCall menu when the send button is clicked.
	 *
	 * @param sendButton - The send button to associate with this TEditBox
	 **/
	public void setSendButton(TSendButton sendButton)
	{
		this.sendButton = sendButton;
	}

	/**
	 * getCommandNumber method.  This method returns this TEditBox's
	 *   command number.
	 *
	 * @return String - The command number for this TEditBox
	 **/
	public String getCommandNumber()
	{
		return commandNumber;
	}

	/**
	 * getCommandValue method.  This method returns this TEditBox's
	 *   command value.
	 *
	 * @return String - The command value for this TEditBox
	 **/
	public String getCommandValue()
	{
		return cmd_value;
	}

	/**
	 * getMenuEntry method.  This method returns this TEditBox's
	 *   menu entry.
	 *
	 * @return MenuEntry - The menu entry for this TEditBox
	 **/
	public MenuEntry getMenuEntry()
	{
		return menuEntry;
	}

	/**
	 * showCommandNumbers method.  This method causes the command numbers for this TEditBox
	 *   to be made visible.
	 *
	 * @param show true to show the command number, false otherwise
	 **/
	public void showCommandNumbers(boolean show)
	{
		if (show)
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
		// Get the max string size supported
		Component o = this.getParent();
		
		// The box must already be inside a parent for this search to work. With no TemplatePanel
		// ancestor, MaxStringSize keeps its current value.
		while(o != null)
		{
			if(o instanceof TemplatePanel)
			{
				RollCallElement rce = ((TemplatePanel) o).getUnit();
				if (rce == null)
				{
					MaxStringSize = SHORT_ROLLCALL_STRING_SIZE;
				}
				else
				{
					MaxStringSize = (rce.supportsLongStrings() ? LONG_ROLLCALL_STRING_SIZE : SHORT_ROLLCALL_STRING_SIZE);
				}
				break;
			}
			
			o = o.getParent();
		}
	}

	public void setSendButtonPressed()
	{
		// only counts while the focus-lost timer is pending
		if(focusLostState)
			sendButtonPressed = true;
	}

	/**
	 * updateValue method.  This method updates the value of this TEditBox.
	 *
	 * @param controlEntry - A ControlEntry containing the new value for this TEditBox
	 **/
	public void updateValue(ControlEntry controlEntry)
	{
		widgetState.updateValue(controlEntry);
		// preEditValue is the baseline for Escape, for the focus-loss revert, for the changed
		// colour and for the unchanged check on Enter.
		preEditValue = widgetState.getValue();
		setText(preEditValue);
	}

	/**
	 * updateMenu method.  This method updates the menu for this TEditBox.
	 *
	 * @param menuEntry - A MenuEntry containing the new value for this TEditBox
	 **/
	public void updateMenu(MenuEntry menuEntry)
	{
		if (menuEntry.styleOnly)
			return;
		this.menuEntry = menuEntry;

		widgetState.updateMenu(menuEntry);
		preEditValue = widgetState.getValue();
		setText(preEditValue);
		lineStyle = menuEntry.lineStyle;
	}

	/**
	 * keyPressed method.  This implements part of the KeyListener interface.
	 *   This is actually a no-op.
	 *
	 * @param e - The key event indicating which key was pressed.
	 **/
	public void keyPressed(KeyEvent e){}

	/**
	 * keyReleased method.  This implements part of the KeyListener interface.
	 *   This is invoked upon key release.  Enter sends the TEditBox value
	 *   to the RollCall menu (numerically if line_style 80 or an associated
	 *   slider exists), Escape restores the value from before the edit.
	 *
	 * @param e - The key event indicating which key was released.
	 **/
	public void keyReleased(KeyEvent e)
	{
		String message = getText();
		// The limit is applied on key release. With the short limit, a 20th character is trimmed
		// back to 19.
		if(message.length() > MaxStringSize)
		{
			setText(message.substring(0, MaxStringSize)); 
		}

		// Until a value or menu has arrived, Escape, Enter and the changed colour are all
		// inactive.
		if(preEditValue == null)
			return;
			
		// Cancel
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			setText(preEditValue);
			{
				setForeground(foregroundColor);
				if(slider != null)
					slider.requestFocusInWindow();
			}
		}
		// Submit
		else if(e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			setForeground(foregroundColor);
			// Pressing Enter with unchanged text sends nothing.
			if(preEditValue.equals(getText()))
				return;

			if(sendButton != null)
			{
				sendButton.doClick();
			}
			else
			{
				String s = getText();
				// Line style 80 or a bound slider sends a number. Otherwise the raw text is sent
				// as a string.
				if(lineStyle == 80 || slider != null)
				{
					int param;
					
					if(slider != null)
					{
						// Handle percent and db decoration.
						s = s.replaceAll("[a-zA-Z]","");
						Float val = null;
						try
						{
							val = Float.parseFloat(s);
						}
						catch(NumberFormatException ex)
						{
							val = new Float(0.0);
						}

						// Scale as necessary.
						val *= widgetState.getDivScale();
						param = val.intValue();
					}
					else
					{
						// Try to convert string to int
						try
						{
							// Decimal or non-numeric text is sent as 0.
							param = Integer.parseInt(s);
						}
						catch(NumberFormatException ex)
						{
							param = 0;
						}
					}
					
					// widgetListener must already be set, or Enter on this path fails.
					widgetListener.setNumericValue(commandNumber, param);
				}
				else
					widgetListener.setStringValue(commandNumber, s);
			}
		}
		else
		{
			// Any other key shows the changed colour while the text differs from preEditValue.
			if(sendButton != null)
			{
				if(!preEditValue.equals(getText()))
					setForeground(UIManager.getColor("snell.template.editbox.changed.color"));
				else
				  setForeground(foregroundColor);
			}
			else if(!preEditValue.equals(getText()))
				setForeground(UIManager.getColor("snell.template.editbox.changed.color"));
			else
				setForeground(foregroundColor);
		}
	}
	
	/**
	 * keyTyped method.  This implements part of the KeyListener interface.
	 *   This is basically a no-op.
	 *
	 * @param e - The key event indicating which key was typed.
	 **/
	public void keyTyped(KeyEvent e){}
}
