/*
 * Slider widget that sends values the user picks to a WidgetListener and shows values that arrive
 * from outside. Value changes made through JSlider.setValue, whether by JSlider's own key and
 * mouse handling or by this class, pass through the inner SliderModel. That model snaps each value
 * to the menu's step size and decides whether to report it. A reported value starts a three-second
 * wait for acknowledgement, and further user changes are dropped until an incoming entry on
 * channel "F" or the timer ends it. Values that arrive while a key or mouse button is held are
 * parked and applied on release by checkValuePending.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JSlider;

@SuppressWarnings("serial")
public class TSlider extends JSlider implements TActiveWidget, KeyListener, MouseListener, MouseMotionListener, Cloneable
{
	//-------------------------------------------------------------------------
	// CONSTANTS
	//-------------------------------------------------------------------------
	private final static int ROLLCALL_TIMEOUT = 3000;

	//-------------------------------------------------------------------------
	// VARIABLES
	//-------------------------------------------------------------------------
	private static boolean   showToolTips = false;
	
	/**
	 * Kept so clone can rebuild a slider from the same template element.
	 */
	private TemplateElement  node;
	private String           commandNumber;
	private String           cmd_value;
	private MenuEntry        menuEntry;
    private WidgetListener   widgetListener;

    /**
     * Set just before a setValue that mirrors an incoming value; SliderModel.setValue applies that
     * value without reporting it and then clears the flag.
     */
    private boolean          ignoreStateChange;
    /**
     * lastValueReceived holds a value that arrived while the user held a key or mouse button, and
     * valuePending marks it as not yet applied.
     */
    private boolean          valuePending;
    private int              lastValueReceived;
    private Timer            timeoutTimer;
    /**
     * True from the moment a value is reported until an acknowledging entry arrives or the timer
     * fires; while true, user changes are not applied to the model.
     */
    private boolean          waitingForAcknowledge;
    /**
     * keyboardControl and mouseControl are true while a slider key or a mouse button is held, so
     * incoming values are parked instead of fighting the user's input.
     */
    private boolean          keyboardControl;
    private boolean          mouseControl;
    private boolean          mouseDragging;
    /**
     * +1 when the drag moves toward larger values, -1 toward smaller, 0 on the first drag event;
     * dragging right on a horizontal slider increases, dragging down on a vertical one decreases,
     * since screen Y grows downward.
     */
    private int              mouseDragDirection;
    private int              lastMouseDragCoord;
    /**
     * Raised while range or step are changed, so SliderModel.setValue does not report any value
     * change made meanwhile as a user edit.
     */
    private boolean          propertiesUpdateInProgress;
    
    private SliderModel      sliderModel;
    /**
     * Copies of the menu's range and step, used for the tooltip and passed on by clone.
     */
    private int              min;
    private int              max;
    private int              step;

    
    //-------------------------------------------------------------------------
	// CONSTRUCTOR
	//-------------------------------------------------------------------------
	public TSlider(TemplateElement node)
    {
		super();
		initialize( node );
	}

	
	/**
	 * Used by clone: it rebuilds from the template element and restores range, step, visibility
	 * and enabled state; the current value, menu entry and listener are not carried over.
	 */
	private TSlider( TemplateElement node, int orig_min, int orig_max, int orig_step, boolean isVisible, boolean isEnabled )
    {
		super();
		initialize( node );
		this.min = orig_min;
		this.max = orig_max;
		this.step = orig_step;
		sliderModel.setStepSize( orig_step );
		propertiesUpdateInProgress = true;
		this.setMinimum( orig_min );
		this.setMaximum( orig_max );
		propertiesUpdateInProgress = false;
		this.setVisible( isVisible );
		this.setEnabled( isEnabled );
	}

	
	/**
	 * Shared setup for both constructors; the template element must supply orientation, width and
	 * height attributes, and width and height must parse as integers.
	 */
	private void initialize( TemplateElement node )
    {
		this.setName("SnellSlider");
        this.putClientProperty("JComponent.sizeVariant", "small");
        this.node = node;
        // Installed before anything sets a value, so every later setValue goes through the step
        // snapping and reporting.
        sliderModel = new SliderModel();
        setModel( sliderModel );

		commandNumber = node.getCommandNumber();
		cmd_value = node.getAttributeValue("cmd_value");
        this.setOpaque( true );
        // Any orientation attribute other than "horizontal" gives a vertical slider.
        int orientation = (node.getAttributeValue("orientation").equals("horizontal")) ? JSlider.HORIZONTAL : JSlider.VERTICAL;
        this.setOrientation( orientation );
        this.setBounds(node.getRelativePosition().x,
                       node.getRelativePosition().y, 
                       Integer.parseInt( node.getAttributeValue("width") ), 
                       Integer.parseInt( node.getAttributeValue("height") ));
        
        ignoreStateChange          = false;
        valuePending               = false;
        propertiesUpdateInProgress = false;
        // The slider listens to its own key and mouse events to know when the user is in control.
        this.addKeyListener( this );
        this.addMouseListener( this );
        this.addMouseMotionListener( this );
        waitingForAcknowledge = false;
        keyboardControl = false;
	}

	
	//-------------------------------------------------------------------------
	// PUBLIC METHODS
	//-------------------------------------------------------------------------
	public String toString()
	{
		return "TSlider: " + commandNumber + ", " + cmd_value;
	}

	
	public Object clone()
	{
		return new TSlider( node, min, max, step, this.isVisible(), this.isEnabled() );
	}
	
	
	public String getCommandNumber()
	{
		return commandNumber;
	}

	
	public String getCommandValue()
	{
		return cmd_value;
	}

	
	/**
	 * Returns the MenuEntry associated with this widget, or null
	 * if no menu information has been received yet.
	 */
	public MenuEntry getMenuEntry()
	{
		return menuEntry;
	}

	
	public void setWidgetListener( WidgetListener widgetListener )
	{
		this.widgetListener = widgetListener;
	}


	/**
	 * showToolTips is static, so this switches the setting for every TSlider but refreshes only
	 * this slider's tooltip; the others pick it up on their next updateToolTipText call.
	 */
	public void showCommandNumbers( boolean show )
	{
		showToolTips = show;
		updateToolTipText();
	}


	public void updateToolTipText()
	{
		if( showToolTips )
		{
			// Step is left out when it is 1, giving for example "123 (min=0 max=100)" rather than
			// "123 (min=0 max=100 step=5)".
			if( step == 1 )
			{
				this.setToolTipText( commandNumber + " (min=" + min + " max=" + max + ")" );
			}
			else
			{
				this.setToolTipText( commandNumber + " (min=" + min + " max=" + max + " step=" + step + ")" );
			}
		}
		else
		{
			this.setToolTipText( null );
		}
	}

	
	/**
	 * Non-numeric entries are ignored; while the user is moving the slider the value is parked for
	 * checkValuePending, otherwise it is shown without being echoed back.
	 */
	public void updateValue( ControlEntry controlEntry )
	{
		if( controlEntry.numericType )
		{
			if( mouseControl || keyboardControl )
			{
				lastValueReceived = controlEntry.numericValue;
				valuePending      = true;
			}
			else if( controlEntry.numericValue != getValue() )
			{
				// Marks the change as coming from outside, so SliderModel applies it without
				// calling setNumericValue or starting a wait; it is only set when the value
				// differs, because JSlider.setValue returns early on an unchanged value and the
				// flag would stay set.
				ignoreStateChange = true;
				this.setValue( controlEntry.numericValue );
			}
			
			// An entry on channel "F" during a wait ends it and stops the timeout timer, so the
			// user's next change is sent.
			if( waitingForAcknowledge && controlEntry.channel.equals("F") )
			{
				if( timeoutTimer != null )
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				waitingForAcknowledge = false;
			}
		}
	}
	

	/**
	 * A full entry sets range and step with propertiesUpdateInProgress raised, so the range change
	 * is not reported as a user edit, and then refreshes the tooltip.
	 */
	public void updateMenu( MenuEntry menuEntry )
	{
		// Check if we only have a style and are waiting for the full menu update
		if( menuEntry.styleOnly )
		{
			// Not yet received full menu information, so ignore
			return;
		}
		
		this.menuEntry = menuEntry;
		
		propertiesUpdateInProgress = true;
		this.min = new Integer( menuEntry.minVal );
		this.max = new Integer( menuEntry.maxVal );
		this.step = menuEntry.stepSize;
		this.setMinimum( this.min );
		this.setMaximum( this.max );
		sliderModel.setStepSize( this.step );
		propertiesUpdateInProgress = false;

		updateToolTipText();
	}
	
	
	//-------------------------------------------------------------------------
	// LISTENER METHODS
	//-------------------------------------------------------------------------
    public void keyTyped( KeyEvent keyEvent )
    {
    }

    
    public void keyPressed( KeyEvent keyEvent )
    {
        // Arrow keys are left to JSlider's own key bindings, whose value changes go through
        // SliderModel.setValue and are snapped to the step.
        int keyCode = keyEvent.getKeyCode();
        if( keyCode == KeyEvent.VK_LEFT || 
            keyCode == KeyEvent.VK_RIGHT ||
            keyCode == KeyEvent.VK_UP ||
            keyCode == KeyEvent.VK_DOWN )
        {
            keyboardControl = true;
        }
        else
        {
            // Every other key is consumed so the slider's standard key handling does not also act
            // on it, and the page keys move five steps here instead.
            keyEvent.consume();
    	    if( keyCode == KeyEvent.VK_PAGE_UP )
    	    {
                keyboardControl = true;
    	        // With step 5 and value 20, Page Up asks for 45; as a multiple of 5 it is kept
    	        // unchanged, and the bounded model then caps it at the maximum.
    	        setValue( getValue() + (5 * sliderModel.getStepSize()) );
    	    }
    	    else
            if( keyCode == KeyEvent.VK_PAGE_DOWN )
            {
                keyboardControl = true;
                setValue( getValue() - (5 * sliderModel.getStepSize()) );
            }
        }
    }

    
    /**
     * Any key release ends keyboard control, even for a key that did not start it, and then
     * applies any parked value.
     */
    public void keyReleased( KeyEvent keyEvent )
    {
        keyboardControl = false;
        checkValuePending();
    }

    
    public void mouseClicked( MouseEvent mouseEvent )
    {
    }

    
    public void mousePressed( MouseEvent mouseEvent )
    {
        // Any button press counts as the user taking control, so incoming values are parked until
        // release.
        mouseControl = true;
    }

    
    public void mouseReleased( MouseEvent mouseEvent )
    {
        // Release ends the drag and user control, then shows any value that arrived meanwhile.
        mouseDragging = false;
        mouseControl = false;
        checkValuePending();
    }

    
    public void mouseEntered( MouseEvent mouseEvent )
    {
    }

    
    public void mouseExited( MouseEvent mouseEvent )
    {
    }

    
    /**
     * Records the drag direction along the slider's axis for SliderModel's snapping; the value
     * itself is not changed here.
     */
    public void mouseDragged( MouseEvent mouseEvent )
    {
        int x;
        if( getOrientation() == JSlider.HORIZONTAL )
            x = mouseEvent.getX();
        else
            x = mouseEvent.getY();
        
        // The first drag event only records the start coordinate, with direction 0; an unchanged
        // coordinate on later events keeps the previous direction.
        if( !mouseDragging )
        {
            mouseDragDirection = 0;
            mouseDragging = true;
        }
        else
        if( x > lastMouseDragCoord )
        {
            mouseDragDirection = (getOrientation() == JSlider.HORIZONTAL) ? 1 : -1;
        }
        else
        if( x < lastMouseDragCoord )
        {
            mouseDragDirection = (getOrientation() == JSlider.HORIZONTAL) ? -1 : 1;
        }
        
        lastMouseDragCoord = x;
    }

    
    /**
     * Movement with no button held ends any drag state, so the next drag starts again with
     * direction 0.
     */
    public void mouseMoved( MouseEvent mouseEvent )
    {
        mouseDragging = false;
    }

    
    /**
     * Applies a value parked by updateValue once the user lets go; repaint runs whenever a value
     * was parked, even if it equals the current one.
     */
    public void checkValuePending()
    {
        if( valuePending )
        {
            valuePending = false;
            
            if( lastValueReceived != getValue() )
            {
                ignoreStateChange = true;
                setValue( lastValueReceived );
            }
            
            repaint();
        }
    }

    
	//-------------------------------------------------------------------------
	// INNER CLASSES
	//-------------------------------------------------------------------------
    /**
     * Slider model which handles the setting of values in 'step' increments
     */
    private class SliderModel extends DefaultBoundedRangeModel
    {
        /**
         * Step size from the menu, 1 until updateMenu or the copy constructor sets it.
         */
        private int stepSize;

        public SliderModel()
        {
            super();
            stepSize = 1;
        }
        
        
        public void setStepSize( int stepSize ) { this.stepSize = stepSize; }  
        public int getStepSize() { return stepSize; }

        
        /**
         * Snaps the requested value, then applies it silently if ignoreStateChange is set, applies
         * and reports it if no property update or acknowledgement wait is in progress, and
         * otherwise drops it.
         */
        public void setValue( int newValue )
        {
            int originalValue = super.getValue();
            int quantizedValue;
            
            // Multiples of the step are kept as they are; any other value moves away from the
            // current value by whole steps, rounding up. With step 5 and current 10, a request for
            // 12 gives diff 2, one step, so 15; 7 gives 5; 23 gives diff 13, three steps, so 25.
            if( newValue % stepSize == 0 )
            {
                quantizedValue = newValue;
            }
            else
            {
                // Only follow the direction of the mouse drag
                if( mouseDragging )
                {
                    // Don't allow value to decrease when dragging right or up
                    if( (mouseDragDirection >= 0) && (newValue < originalValue) ) return;  
                    
                    // Don't allow value to increase when dragging left or down
                    if( (mouseDragDirection <= 0) && (newValue > originalValue) ) return;  
                }
                
                int diff = newValue - originalValue;
                if( diff < 0 ) diff = -diff;
                int number_of_steps = diff / stepSize;
                if( diff % stepSize > 0 ) number_of_steps++;
                
                if( newValue > originalValue )
                {
                    quantizedValue = originalValue + (number_of_steps * stepSize);
                    // Snapping can overshoot the range, so the result is clamped to the model's
                    // maximum or minimum.
                    if( quantizedValue > getMaximum() ) quantizedValue = getMaximum();
                }
                else
                if( newValue < originalValue )
                {
                    quantizedValue = originalValue - (number_of_steps * stepSize);
                    if( quantizedValue < getMinimum() ) quantizedValue = getMinimum();
                }
                else
                {
                    quantizedValue = newValue;
                }
            }
            
            // Checked first, so an incoming value is applied even during an acknowledgement wait
            // or a property update.
            if( ignoreStateChange )
            {
                super.setValue( quantizedValue );
                ignoreStateChange = false;
            }
            else
            if( !propertiesUpdateInProgress && !waitingForAcknowledge )
            {
                super.setValue( quantizedValue );
                // A widget listener must have been set by now; it receives the value read back
                // after the model's own clamping.
                widgetListener.setNumericValue( commandNumber, getValue() );
                
                // Set a timer to cancel this 'waitingForAcknowledge' state, 
                // in case we fail to receive the rollcall to confirm receipt
                waitingForAcknowledge = true;
                // Any earlier timer is cancelled before a new one starts, so only one timeout is
                // live.
                if( timeoutTimer != null )
                {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                timeoutTimer = new Timer();
                timeoutTimer.schedule(
                    new TimerTask()
                    {
                        public void run()
                        {
                            // Runs on the Timer's own thread; the wait simply ends, and the value
                            // already sent is neither resent nor reset.
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                            timeoutTimer = null;
                            waitingForAcknowledge = false;
                        }
                    }, ROLLCALL_TIMEOUT );
            }
        }
    }   

}
