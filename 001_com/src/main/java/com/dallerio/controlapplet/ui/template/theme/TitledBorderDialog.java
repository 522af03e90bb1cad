package com.dallerio.controlapplet.ui.template.theme;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/****************************************************************
* <B>TitledBorderDialog</B> is a component which supports choosing
* the attributes of a <I>TitledBorder</I>, optionally constrained by
* a supplied default <I>TitledBorder</I>
*/
class TitledBorderDialog {

	//
	// in the prototype we will allow the following choices
	//
	private static final String	LINE_BORDER = "Line";
	private static final String	LOWERED_ETCHED_BORDER = "Lowered Etched";
	private static final String	RAISED_ETCHED_BORDER = "Raised Etched";
	private static final String	LOWERED_BEVEL_BORDER = "Lowered Bevel";
	private static final String	RAISED_BEVEL_BORDER = "Raised Bevel";
	private static final String	BORDERLESS = "Borderless";
	private static final String	LEFT_JUSTIFIED = "Left Justified";
	private static final String	CENTER_JUSTIFIED = "Center Justified";
	private static final String	RIGHT_JUSTIFIED = "Right Justified";

	//
	// border style RadioButtons
	//
	private JRadioButton		lineOption = new JRadioButton( LINE_BORDER );
	private JRadioButton		raisedEtchedOption = new JRadioButton( RAISED_ETCHED_BORDER );
	private JRadioButton		loweredEtchedOption = new JRadioButton( LOWERED_ETCHED_BORDER );
	private JRadioButton		raisedBevelOption = new JRadioButton( RAISED_BEVEL_BORDER );
	private JRadioButton		loweredBevelOption = new JRadioButton( LOWERED_BEVEL_BORDER );
	private JRadioButton		borderlessOption = new JRadioButton( BORDERLESS );

	//
	// title justification RadioButtons
	//
	private JRadioButton		leftOption = new JRadioButton( LEFT_JUSTIFIED );
	private JRadioButton		centerOption = new JRadioButton( CENTER_JUSTIFIED );
	private JRadioButton		rightOption = new JRadioButton( RIGHT_JUSTIFIED );

	//
	// instance variables for base Border
	//
	private Border				baseBorder;
	private String				baseTitle;
	private Font				baseTitleFont;
	private Color				baseBackgroundColor;
	private Color				baseTitleColor;
	private Color				baseBorderColor;
	private int					baseJustification;
	private int					basePosition;

	//
	// remember the original border and background color, if any
	//
	private TitledBorder		originalBorder;
	private Color				originalBackground;

	//
	// example panel
	//
	private JPanel				example;
	private JButton				borderColorButton = new JButton( "Line Color" );

	//
	// owner is a std Window type, the dialog needs a Frame or Dialog parent
	//
    private Window				owner;
    private JDialog dialog;
	private int					userOption = -1;

	/**
	 * creates an instance of the dialog
	 */
    public TitledBorderDialog( Window o, TitledBorder b ) {

		// Instance field initializers run before the constructor body, so borderColorButton
		// already exists here and its look-and-feel background serves as the default example
		// background.
		initialize( o, "Border Chooser", b, borderColorButton.getBackground() );
	}

	/**
	 * creates an instance of the dialog
	 */
    public TitledBorderDialog( Window o, TitledBorder b, Color background ) {

		initialize( o, "Border Chooser", b, background );
	}

	/**
	 * creates an instance of the dialog
	 */
    public TitledBorderDialog( Window o, String title, TitledBorder b ) {

		initialize( o, title, b, borderColorButton.getBackground() );
	}

	/**
	 * creates an instance of the dialog
	 */
    public TitledBorderDialog( Window o, String title, TitledBorder b, Color background ) {

		initialize( o, title, b, background );
	}

	/**
	 * build the GUI
	 */
    private void initialize( Window o, String title, TitledBorder b, Color background ) {

		//
		// the template will suggest to us the attributes of the
		// TitledBorder we will produce. Our dialog is created with
		// the supplied owner window as its parent
		//
        if (o instanceof Frame) {

			//
			// create our dialog
			//
            dialog = new JDialog( (Frame)o );
        }
        else if (o instanceof Dialog) {

			//
			// create our dialog
			//
            dialog = new JDialog( (Dialog)o );
        }
		else {

			//
			// we could not determine our parent
			//
			return;
        }
        owner = o;

		//
		// cater for the possibility of supplying no base TitledBorder
		//
		if (b == null) {

			b = BorderFactory.createTitledBorder( "Title" );
		}

		//
		// cater for the possibility of supplying no background color
		//
		if (background == null) {

			background = borderColorButton.getBackground();
		}

		//
		// make sure we know how to handle the base template Border
		//
		if (!baseBorderSupported( b.getBorder() )) {

			//
			// cancel the dialog and record our reasons
			// base Border is unsupported
			//
			userOption = JOptionPane.CANCEL_OPTION;

			return;
		}

		//
		// remember the original Border and its background
		//
		originalBackground = background;
		// Starting the selected background at the original means getSelectedBackground returns it
		// unchanged when the user never picks a new one.
		baseBackgroundColor = originalBackground;
		originalBorder = b;

		//
		// get the various properties of the base Border
		// and setup our radio buttons accordingly
		//
		initializeBorder( originalBorder );

		//
		// layout options and settings
		//
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.X_AXIS ) );
		optionsPanel.add( createStyleOptions() );
		optionsPanel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		optionsPanel.add( createTitleOptions() );
		optionsPanel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		optionsPanel.add( createButtonPanel() );

		//
		// create and layout the example panel
		//
		JPanel examplePanel = new JPanel();
		examplePanel.add( createExamplePanel() );

		//
		// OK, Cancel and Reset buttons
		//
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton( "OK" );

		//
		// we need our OK button to be the default to correctly support
		// hitting carriage return
		//
        dialog.getRootPane().setDefaultButton( okButton );

        okButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

				// The option is recorded before dispose, because dispose is what lets the blocked
				// setVisible call, and so the constructor, return.
				userOption = JOptionPane.OK_OPTION;

                dialog.dispose();
            }
        });
		JButton cancelButton = new JButton( "Cancel" );

        cancelButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

				userOption = JOptionPane.CANCEL_OPTION;

                dialog.dispose();
            }
        });
		JButton resetButton = new JButton( "Reset" );
        resetButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

				//
				// reset the example to the original border and
				// background
				//
				initializeBorder( originalBorder );
				baseBackgroundColor = originalBackground;
				// The setSelected calls made by initializeBorder do not fire ActionEvents, so
				// neither listener redraws the example. The example border and background must be
				// put back explicitly here.
				example.setBorder( originalBorder );
				example.setBackground( originalBackground );
			}
        });
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );
		buttonPanel.add( resetButton );

		//
		// now layout our GUI
		//
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
		panel.add( optionsPanel );
		panel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
		panel.add( examplePanel );
		panel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
		panel.add( buttonPanel );
		dialog.setContentPane( panel );

		//
		// do nothing if they hit the close button
		//
        dialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		
		//
		// determine what to do when the close box is clicked
		//
        dialog.addWindowListener( new WindowAdapter() {

            public void windowClosing(WindowEvent we) {

				userOption = JOptionPane.CANCEL_OPTION;

				dialog.dispose();
			}
		} );
		dialog.setTitle( title );
		// pack honours the preferred size, so the non-resizable dialog comes out at 400 by 400.
		dialog.setPreferredSize( new Dimension( 400, 400 ) );
		dialog.setModal( true );
		dialog.setResizable( false );

		//
		// start our dialog at the center of the parent
		//
		dialog.pack();
        dialog.setLocationRelativeTo( o );
		// The dialog is modal, so this call blocks until one of the OK, Cancel or close handlers
		// disposes it. Every constructor therefore returns only after the user has finished, and
		// getOption can be read straight after construction.
		dialog.setVisible(true);
	}

	/**
	 * determines whether we know what to do with the template Border
	 */
	private boolean baseBorderSupported( Border b ) {

		if (b instanceof LineBorder) {

			return( true );
		}
		else if (b instanceof EtchedBorder) {

			return( true );
		}
		else if (b instanceof BevelBorder) {

			return( true );
		}
		else if (b instanceof EmptyBorder) {

			return( true );
		}
		return( false );
	}

	/**
	 * determines the various attributes of the supplied TitledBorder and
	 * sets up the dialog accordingly.<BR>
	 *
	 * if the base border does not correspond to one of the possible options
	 *  then it is ignored
	 */
	private void initializeBorder( TitledBorder b ) {

		//
		// get the attributes of the base TitledBorder
		//
        baseBorder = b.getBorder();
        baseTitle = b.getTitle();
        baseJustification = b.getTitleJustification();
        // No control in this dialog changes the title position, so the position of the supplied
        // border is carried unchanged into every rebuilt border.
        basePosition = b.getTitlePosition();

		//
		// we will get the base Title font from our default
		//
        baseTitleFont = UIManager.getDefaults().getFont( "TitledBorder.font" );
        baseTitleColor = b.getTitleColor();

		//
		// select the appropriate justification option
		//
        switch( baseJustification ) {

			case TitledBorder.LEFT:
			// DEFAULT_JUSTIFICATION and any unrecognised value are both shown as Left. Once the
			// user picks an option, baseJustification holds an explicit LEFT, CENTER or RIGHT.
			case TitledBorder.DEFAULT_JUSTIFICATION:
				leftOption.setSelected( true );
				break;
			case TitledBorder.CENTER:
				centerOption.setSelected( true );
				break;
			case TitledBorder.RIGHT:
				rightOption.setSelected( true );
				break;
			default:
				leftOption.setSelected( true );
				break;
		}

		//
		// select the appropriate Border type and disable
		// the color option if it is not relevant
		//
        if (baseBorder instanceof LineBorder) {

			lineOption.setSelected( true );
            // baseBorderColor is only refreshed for a LineBorder. For the other styles it keeps
            // whatever value it held before, so switching back to Line reuses the last line color.
            baseBorderColor = ((LineBorder)baseBorder).getLineColor();
            borderColorButton.setEnabled( true );
        }
        else if (baseBorder instanceof EtchedBorder) {

            EtchedBorder etched = (EtchedBorder)baseBorder;

			if (etched.getEtchType() == EtchedBorder.LOWERED) {

				loweredEtchedOption.setSelected( true );
			}
			else {

				raisedEtchedOption.setSelected( true );
			}

			//
			// a color option makes sense for border types which
			// do not already employ color
			//
            borderColorButton.setEnabled( false );
        }
        else if (baseBorder instanceof BevelBorder) {

            BevelBorder bevel = (BevelBorder)baseBorder;

			if (bevel.getBevelType() == BevelBorder.LOWERED) {

				loweredBevelOption.setSelected( true );
			}
			else {

				raisedBevelOption.setSelected( true );
			}

			//
			// a color option makes sense for border types which
			// do not already employ color
			//
            borderColorButton.setEnabled( false );
        }
        else if (baseBorder instanceof EmptyBorder) {

			borderlessOption.setSelected( true );

			//
			// a color option makes sense for border types which
			// do not already employ color, this type does not allow
			// color selection
			//
            borderColorButton.setEnabled( false );
        }
	}

	/**
	 * creates the panel of Border style options
	 */
	private JPanel createStyleOptions() {

		//
		// create out options panel
		//
		JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.Y_AXIS ) );
		optionsPanel.setBorder( BorderFactory.createLineBorder( Color.black ) );

		//
		// one ActionListener for all Border options
		//
        lineOption.setActionCommand( LINE_BORDER );
        raisedEtchedOption.setActionCommand( RAISED_ETCHED_BORDER );
        loweredEtchedOption.setActionCommand( LOWERED_ETCHED_BORDER );
        raisedBevelOption.setActionCommand( RAISED_BEVEL_BORDER );
        loweredBevelOption.setActionCommand( LOWERED_BEVEL_BORDER );
        borderlessOption.setActionCommand( BORDERLESS );

		//
		// the button group and listener for the border style
		//
        ButtonGroup group = new ButtonGroup();
        group.add( lineOption );
        group.add( raisedEtchedOption );
        group.add( loweredEtchedOption );
        group.add( raisedBevelOption );
        group.add( loweredBevelOption );
        group.add( borderlessOption );

		StyleListener styleListener = new StyleListener();
        lineOption.addActionListener( styleListener );
        raisedEtchedOption.addActionListener( styleListener );
        loweredEtchedOption.addActionListener( styleListener );
        raisedBevelOption.addActionListener( styleListener );
        loweredBevelOption.addActionListener( styleListener );
        borderlessOption.addActionListener( styleListener );

		//
		// layout the Border options
		//
        optionsPanel.add( lineOption );
        optionsPanel.add( raisedEtchedOption );
        optionsPanel.add( loweredEtchedOption );
        optionsPanel.add( raisedBevelOption );
        optionsPanel.add( loweredBevelOption );
        optionsPanel.add( borderlessOption );

		return( optionsPanel );
	}

	/**
	 * creates the panel of title justification options
	 */
	private JPanel createTitleOptions() {

		//
		// create the options panel
		//
		JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.Y_AXIS ) );
		optionsPanel.setBorder( BorderFactory.createLineBorder( Color.black ) );

		//
		// one ActionListener for all title justification options
		//
        leftOption.setActionCommand( LEFT_JUSTIFIED );
        centerOption.setActionCommand( CENTER_JUSTIFIED );
        rightOption.setActionCommand( RIGHT_JUSTIFIED );

		//
		// the button group and listener for the title justification
		//
        ButtonGroup group = new ButtonGroup();
        group.add( leftOption );
        group.add( centerOption );
        group.add( rightOption );

        JustificationListener justificationListener = new JustificationListener();
        leftOption.addActionListener( justificationListener );
        centerOption.addActionListener( justificationListener );
        rightOption.addActionListener( justificationListener );

		//
		// layout the justification options
		//
        optionsPanel.add( leftOption );
        optionsPanel.add( centerOption );
        optionsPanel.add( rightOption );

		return( optionsPanel );
	}

	/**
	 * creates the panel holding the example of the Border
	 */
	private JPanel createExamplePanel() {

		//
		// place an example of the Border inside a panel
		//
		JPanel displayPanel = new JPanel();

		//
		// instantiate the example purely for display
		//
        example = new JPanel();

		//
		// draw the example with the border of the base TitledBorder
		//
        example.setBorder( originalBorder );
        example.setPreferredSize( new Dimension( 200, 150 ) );
        example.setBackground( originalBackground );
        displayPanel.add( example );
		return( displayPanel );
	}

	/**
	 * creates the panel of font and color buttons
	 */
	private JPanel createButtonPanel() {

		JPanel pictureButtonPanel = new JPanel();
        pictureButtonPanel.setLayout( new BoxLayout( pictureButtonPanel, BoxLayout.Y_AXIS ) );
		JButton titleFontButton = new JButton( "Title Font" );
        titleFontButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                TitledBorder exampleTitledBorder = (TitledBorder)example.getBorder();
                Font font = UIManager.getDefaults().getFont( "TitledBorder.font" );

                // The font dialog opens with the look-and-feel default title font, not the font
                // currently on the example.
                FontDialog fontDialog = new FontDialog( owner, font );

                if (fontDialog.getOption() == JOptionPane.OK_OPTION) {

                    baseTitleFont = fontDialog.getFont();

					//
					// update the Font and redisplay the example panel
					//
                    exampleTitledBorder.setTitleFont( baseTitleFont );
                    example.revalidate();
                    example.repaint();
                }
            }
        });

        borderColorButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                Color foreColor = Color.BLACK;

				//
				// lookup the current border to get the existing Color
				//
                TitledBorder exampleTitledBorder = (TitledBorder)example.getBorder();
                Border childBorder = exampleTitledBorder.getBorder();

				//
				// if it is a LineBorder then it has get a Color
				//
                if (childBorder instanceof LineBorder) {

                    foreColor = ((LineBorder)childBorder).getLineColor();

                    // LineBorder can carry a null line color. Black is used then so the color
                    // dialog always opens with a starting color.
                    if (foreColor == null) {

                        foreColor = Color.BLACK;
                    }
                    ColorDialog colorDialog = new ColorDialog( owner, foreColor, "Select Border color" );

                    if (colorDialog.getOption() == JOptionPane.OK_OPTION) {

                        // The color is stored in baseBorderColor and the line border is rebuilt,
                        // because LineBorder offers no setter for its color.
                        baseBorderColor = colorDialog.getColor();

						//
						// if we change the Color we must recreate the Border
						// and then re-apply the Border to the display component
						//
                        drawExamplePanel( LINE_BORDER );
                    }
                }

                example.revalidate();
                example.repaint();
            }
        });

		//
		// handle title color change
		//
		JButton titleColorButton = new JButton( "Title Color" );
        titleColorButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

				//
				// lookup the base TitledBorder so that we can set
				// the display attributes
				//
                TitledBorder exampleTitledBorder = (TitledBorder)example.getBorder();

                ColorDialog colorDialog = new ColorDialog( owner, exampleTitledBorder.getTitleColor(), "Select Title color" );

                if (colorDialog.getOption() == JOptionPane.OK_OPTION) {

					//
					// change the color of the TitledBorder as appropriate
					//
                    baseTitleColor = colorDialog.getColor();
                    example.setBorder( BorderFactory.createTitledBorder( baseBorder, baseTitle, baseJustification, basePosition, baseTitleFont, baseTitleColor ) );
                    example.revalidate();
                    example.repaint();
                }
            }
        });

		//
		// manage our background color
		//
		JButton textBackgroundButton = new JButton( "Back Color" );
        textBackgroundButton.addActionListener( new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                ColorDialog colorDialog = new ColorDialog( owner, baseBackgroundColor, "Select Background color" );

                if (colorDialog.getOption() == JOptionPane.OK_OPTION) {

                    // Only the example panel and baseBackgroundColor change. The border itself
                    // carries no background.
                    baseBackgroundColor = colorDialog.getColor();
                    example.setBackground( baseBackgroundColor );
                    example.revalidate();
                    example.repaint();
                }
            }
        });
        pictureButtonPanel.add( textBackgroundButton );
        pictureButtonPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        pictureButtonPanel.add( titleFontButton );
        pictureButtonPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        pictureButtonPanel.add( titleColorButton );
        pictureButtonPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        pictureButtonPanel.add( borderColorButton );
		return( pictureButtonPanel );
	}

	public TitledBorder getSelectedBorder() {

		// A new TitledBorder is built from the base fields on every call, so this reflects only
		// what the handlers copied into those fields. When nothing was changed, this is the
		// attributes read from the supplied border, with the title font replaced by the
		// look-and-feel default.
		return( new TitledBorder( baseBorder,
								  baseTitle,
								  baseJustification,
								  basePosition,
								  baseTitleFont,
								  baseTitleColor ) );
	}

	public Color getSelectedBackground() {

		return( baseBackgroundColor );
	}

	public int getOption() {

		return( userOption );
	}

	/**
	 * works out desired Border from the user input, keeping the TitledBorder
	 * bits the same
	 */
	private void drawExamplePanel( String command ) {

		//
		// the Color option is disabled for all types except
		// LineBorder
		//
        borderColorButton.setEnabled( false );

		//
		// create the appropriate Border based on selection
		//
        if (command.equals( LINE_BORDER )) {

            baseBorder = BorderFactory.createLineBorder( baseBorderColor );
            borderColorButton.setEnabled( true );
        }
        else if (command.equals( LOWERED_ETCHED_BORDER )) {

            baseBorder = BorderFactory.createEtchedBorder( EtchedBorder.LOWERED );
        }
        else if (command.equals( RAISED_ETCHED_BORDER )) {

            baseBorder = BorderFactory.createEtchedBorder( EtchedBorder.RAISED );
        }
        else if (command.equals( LOWERED_BEVEL_BORDER )) {

            baseBorder = BorderFactory.createLoweredBevelBorder();
        }
        else if (command.equals( RAISED_BEVEL_BORDER )) {

            baseBorder = BorderFactory.createRaisedBevelBorder();
        }
        else if (command.equals( BORDERLESS )) {

            // The borderless choice keeps a 2 pixel gap on every side instead of collapsing to
            // nothing.
            baseBorder = BorderFactory.createEmptyBorder( 2, 2, 2, 2 );
        }

		//
		// our example is a TitledBorder with a child which is
		// the user selected Border
		//
        TitledBorder titledBorder = BorderFactory.createTitledBorder( baseBorder, baseTitle, baseJustification, basePosition, baseTitleFont, baseTitleColor );
        example.setBorder( titledBorder );
        example.revalidate();
        example.repaint();
	}

	/**
	 * <B>JustificationListener</B> deals with the RadioButtons that manage
	 * title justification
	 */
	private class JustificationListener implements ActionListener {

		public JustificationListener() {
		}

		/**
		 * handles events
		 */
		public void actionPerformed( ActionEvent ae ) {

			String command = ae.getActionCommand();

			if (command.equals( LEFT_JUSTIFIED )) {

				baseJustification = TitledBorder.LEFT;
			}
			else if (command.equals( CENTER_JUSTIFIED )) {

				baseJustification = TitledBorder.CENTER;
			}
			else if (command.equals( RIGHT_JUSTIFIED )) {

				baseJustification = TitledBorder.RIGHT;
			}
			// if we change the justification we must recreate the TitledBorder
			// and then re-apply the Border to the display component

			TitledBorder titledBorder = BorderFactory.createTitledBorder( baseBorder, baseTitle, baseJustification, basePosition, baseTitleFont, baseTitleColor );
			example.setBorder( titledBorder );
			example.revalidate();
			example.repaint();
		}
	}

	/**
	 * <B>StyleListener</B> deals with the RadioButtons that manage Border style
	 * selection
	 */
	private class StyleListener implements ActionListener {

		public StyleListener() {
		}

		/**
		 * handles events
		 */
		public void actionPerformed( ActionEvent ae ) {

			//
			// recalculate the example panel for the new style
			//
			drawExamplePanel( ae.getActionCommand() );
		}
	}
}
