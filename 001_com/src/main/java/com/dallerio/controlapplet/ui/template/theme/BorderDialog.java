package com.dallerio.controlapplet.ui.template.theme;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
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
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/**
 * <p><code>BorderDialog</code> is a specialized dialog that allows users to
 * create a new <code>Border</code> by selecting from pre-made <code>Border</code>
 * types.  This class is similar to <code>JColorChooser</code> and <code>JFileChooser</code>
 * such that the creation of a <code>BorderDialog</code> using one of the
 * constructors brings up a new choose border dialog and execution is halted until a
 * user choice is made.</p>
 *
 * <p>A <code>BorderDialog</code> only allows <code>Border</code>s that are instances
 * of <code>LineBorder</code>, <code>EtchedBorder</code>, <code>BevelBorder</code>, and
 * <code>EmptyBorder</code>.  A user is supplied with a series of <code>JRadioButton</code>s
 * which allow them to choose which type of border they would like to use.</p>
 */
class BorderDialog {

    /**
     * Each label string doubles as its radio button's action command, and drawExamplePanel matches
     * on these strings, so renaming a label changes which branch runs.
     */
    private static final String LINE_BORDER                =	"Line";

    private static final String LOWERED_ETCHED_BORDER      = 	"Lowered Etched";
    private static final String RAISED_ETCHED_BORDER       =	"Raised Etched";

    private static final String LOWERED_BEVEL_BORDER       = 	"Lowered Bevel";
    private static final String RAISED_BEVEL_BORDER        = 	"Raised Bevel";

    private static final String BORDERLESS             	   =	"Borderless";

    private JRadioButton lineOption                    	   = 	new JRadioButton(LINE_BORDER);
    private JRadioButton raisedEtchedOption            	   =	new JRadioButton(RAISED_ETCHED_BORDER);
    private JRadioButton loweredEtchedOption           	   =	new JRadioButton(LOWERED_ETCHED_BORDER);
    private JRadioButton raisedBevelOption             	   =	new JRadioButton(RAISED_BEVEL_BORDER);
    private JRadioButton loweredBevelOption            	   =	new JRadioButton(LOWERED_BEVEL_BORDER);
    private JRadioButton borderlessOption              	   =	new JRadioButton(BORDERLESS);

    private JDialog dialog;
    private Window owner;

    private Border baseBorder;
    private Color baseBackgroundColor;
    private Color baseBorderColor;

    private Border originalBorder;
    private Color originalBackground;

    private JPanel example;
    private JButton borderColorButton = new JButton("Line Color");

    /**
     * Stays -1 when no dialog was shown; 0 means OK, and 2 means Cancel, window close or an
     * unsupported start border.
     */
    private int userOption 		= -1;

    /**
     * Creates a new <code>BorderDialog</code> using the default title
     * (i.e. "Border Chooser") and a default background color.
     * The default background color used is the background of a
     * <code>JButton</code>.
     * Execution will halt until the dialog is disposed.
     */
    public BorderDialog( Window owner, Border startBorder ) {
        // Field initializers run before the constructor body, so borderColorButton already exists
        // and its background can serve as the default.
        initialize( owner, "Border Chooser", startBorder, borderColorButton.getBackground() );
    }

    /**
     * Creates a new <code>BorderDialog</code> using the default title
     * (i.e. "Border Chooser").  Execution will halt until the dialog
     * is disposed.
     */
    public BorderDialog( Window owner, Border startBorder, Color startBackground ) {
        initialize( owner, "Border Chooser", startBorder, startBackground );
    }

    /**
     * Creates a new <code>BorderDialog</code>.  Execution will halt until
     * the dialog is disposed.
     */
    public BorderDialog( Window owner, String title, Border startBorder ) {
        // Same default as above: the background of the not-yet-shown colour button.
        initialize( owner, title, startBorder, borderColorButton.getBackground() );
    }

    /**
     * Creates a new <code>BorderDialog</code>.  Execution will halt until
     * the dialog is disposed.
     */
    public BorderDialog( Window owner, String title, Border startBorder, Color startColor ) {
        initialize( owner, title, startBorder, startColor );
    }

    /**
     * Initializes the contents of a new <code>BorderDialog</code>.
     */
    private void initialize( Window owner, String title, Border startBorder, Color startColor ) {
        // A null owner, or one that is neither a Frame nor a Dialog, returns before anything is
        // built; userOption stays -1 and both getters return null.
        if (owner instanceof Frame) {
            dialog = new JDialog( (Frame)owner );
        } else if (owner instanceof Dialog) {
            dialog = new JDialog( (Dialog)owner );
        } else {
            return;
        }

        this.owner = owner;

        if( startColor == null )
            startColor = borderColorButton.getBackground();

        // A null border becomes a line border drawn in the start colour, the same colour used for
        // the background.
        if( startBorder == null )
            startBorder = BorderFactory.createLineBorder( startColor );

        // This runs before the fields are set, so after an unsupported border both getters return
        // null.
        if( ! baseBorderSupported( startBorder ) ) {
            // unsupported border types are treated as a cancel
            userOption = JOptionPane.CANCEL_OPTION;
            return;
        }

        this.originalBackground 	= startColor;
        this.baseBackgroundColor 	= startColor;

        this.originalBorder    = startBorder;
        // This must run before the panels are built: it picks the radio button and sets whether
        // the colour button is enabled.
        initializeBorder( originalBorder );

        JPanel optionAndButtons = new JPanel();
        optionAndButtons.setLayout( new BoxLayout( optionAndButtons, BoxLayout.X_AXIS ) );
        optionAndButtons.add( createStyleOptions() );
        optionAndButtons.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
        optionAndButtons.add( createButtonPanel() );

        JPanel examplePanel = new JPanel();
        examplePanel.add( createExamplePanel() );


        JPanel buttonPanel = new JPanel();
        final JButton okButton = new JButton("OK");
        // Pressing Enter anywhere in the dialog acts as OK.
        dialog.getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                userOption = JOptionPane.OK_OPTION;
                dialog.dispose();
            }
        });

        final JButton cancelButton = new JButton("Cancel");

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                userOption = JOptionPane.CANCEL_OPTION;
                dialog.dispose();
            }
        });

        final JButton resetButton = new JButton("Reset");

        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // setSelected fires no action event, so StyleListener is not called and the
                // example border is set directly below. baseBorderColor is only restored when the
                // original is a LineBorder.
                initializeBorder( originalBorder );
                baseBackgroundColor = originalBackground;
                example.setBorder( originalBorder );
                example.setBackground( originalBackground );
            }
        });

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(resetButton);

        JPanel intermediatePanel	= new JPanel();
        intermediatePanel.setLayout( new BoxLayout( intermediatePanel, BoxLayout.Y_AXIS ) );
        intermediatePanel.add( optionAndButtons );
        intermediatePanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        intermediatePanel.add( examplePanel );
        intermediatePanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        intermediatePanel.add( buttonPanel );

        dialog.setContentPane( intermediatePanel );

        // Closing goes through the listener below so that it is recorded as a cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                userOption = JOptionPane.CANCEL_OPTION;
                dialog.dispose();
            }
        });

        dialog.setTitle(title);
        dialog.setPreferredSize(new Dimension(400,400));
        // Because the dialog is modal, setVisible(true) blocks until dispose, so the constructor
        // returns only after the user has chosen.
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Determines if a certain <code>Border</code> is of one of
     * the border types allowable.
     */
    private boolean baseBorderSupported( Border testBorder ) {
        // instanceof also admits subclasses; a MatteBorder extends EmptyBorder, so it passes and
        // shows as Borderless.
        if( testBorder instanceof LineBorder )
            return true;

        if( testBorder instanceof EtchedBorder )
            return true;

        if( testBorder instanceof BevelBorder )
            return true;

        return testBorder instanceof EmptyBorder;
    }

    /**
     * Sets the color options on the dialog box to the default state
     * based on a specified border.
     */
    private void initializeBorder( Border borderToUse ) {
        // The given border object itself is kept, so if no option is pressed it is returned
        // unchanged, thickness included.
        baseBorder = borderToUse;

        if( baseBorder instanceof LineBorder ) {
            lineOption.setSelected( true );
            // Only a line border updates baseBorderColor; for other types it keeps its earlier
            // value, which may be null.
            baseBorderColor = ( (LineBorder)baseBorder ).getLineColor();
            borderColorButton.setEnabled( true );
        } else if( baseBorder instanceof EtchedBorder ) {
            // Any etch type other than LOWERED counts as raised.
            if( ( (EtchedBorder)baseBorder ).getEtchType() == EtchedBorder.LOWERED )
                loweredEtchedOption.setSelected( true );
            else
                raisedEtchedOption.setSelected( true );

            borderColorButton.setEnabled( false );
        } else if( baseBorder instanceof BevelBorder ) {
            if( ( (BevelBorder)baseBorder ).getBevelType() == BevelBorder.LOWERED )
                loweredBevelOption.setSelected( true );
            else
                raisedBevelOption.setSelected( true );

            borderColorButton.setEnabled( false );
        } else if( baseBorder instanceof EmptyBorder ) {
            borderlessOption.setSelected( true );
            borderColorButton.setEnabled( false );
        }
    }

    /**
     * Creates the <code>JPanel</code> that contains the border options
     * selectable by users.
     */
    private JPanel createStyleOptions() {
        JPanel jp_style = new JPanel();
        jp_style.setLayout( new BoxLayout( jp_style, BoxLayout.Y_AXIS ) );
        jp_style.setBorder( BorderFactory.createLineBorder( Color.black ) );

        lineOption.setActionCommand( LINE_BORDER );
        raisedEtchedOption.setActionCommand( RAISED_ETCHED_BORDER );
        loweredEtchedOption.setActionCommand( LOWERED_ETCHED_BORDER );
        raisedBevelOption.setActionCommand( RAISED_BEVEL_BORDER );
        loweredBevelOption.setActionCommand( LOWERED_BEVEL_BORDER );
        borderlessOption.setActionCommand( BORDERLESS );

        // The group keeps exactly one style selected. The initial selection was made before
        // grouping, and the group keeps it when the button is added.
        ButtonGroup buttons = new ButtonGroup();

        buttons.add( lineOption );
        buttons.add( raisedEtchedOption );
        buttons.add( loweredEtchedOption );
        buttons.add( raisedBevelOption );
        buttons.add( loweredBevelOption );
        buttons.add( borderlessOption );

        // One listener serves all six buttons and dispatches on the action command.
        StyleListener sl = new StyleListener();

        lineOption.addActionListener( sl );
        raisedEtchedOption.addActionListener( sl );
        loweredEtchedOption.addActionListener( sl );
        raisedBevelOption.addActionListener( sl );
        loweredBevelOption.addActionListener( sl );
        borderlessOption.addActionListener( sl );

        jp_style.add( lineOption );
        jp_style.add( raisedEtchedOption );
        jp_style.add( loweredEtchedOption );
        jp_style.add( raisedBevelOption );
        jp_style.add( loweredBevelOption );
        jp_style.add( borderlessOption );

        return jp_style;
    }

    /**
     * Creates the <code>JPanel</code> that will contain the
     * example <code>Border</code>.
     */
    private JPanel createExamplePanel() {
        JPanel borderExamplePanel = new JPanel();
        example = new JPanel();
        example.setBorder( originalBorder );
        example.setPreferredSize( new Dimension( 200, 150 ) );
        example.setBackground( originalBackground );

        borderExamplePanel.add( example );

        return borderExamplePanel;
    }

    /**
     * Creates a <code>JPanel</code> that contains the buttons
     * used for border color selection.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.Y_AXIS ) );

        borderColorButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                // The button is only enabled for a line border; this check also keeps the cast
                // below valid.
                if( example.getBorder() instanceof LineBorder ) {

                    Color startColor = ( (LineBorder)example.getBorder() ).getLineColor();

                    // The line colour is null when Line was chosen before any line colour was
                    // known, so black is offered instead.
                    if( startColor == null )
                        startColor = Color.BLACK;

                    // A nested modal dialog; this call blocks until the user closes it.
                    ColorDialog cDialog	=	new ColorDialog( owner, startColor, "Select Border color" );

                    if( cDialog.getOption() == JOptionPane.OK_OPTION ) {
                        baseBorderColor = cDialog.getColor();
                        // This rebuilds the line border with the new colour.
                        drawExamplePanel( LINE_BORDER );
                    }
                }

                example.revalidate();
                example.repaint();
            }
        });

        JButton backgroundColorButton = new JButton("Back Color");

        backgroundColorButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                // Never null here, because initialize replaced a null start colour.
                Color startColor = baseBackgroundColor;

                ColorDialog cDialog	=	new ColorDialog( owner, startColor, "Select Background color" );

                if( cDialog.getOption() == JOptionPane.OK_OPTION ) {
                    baseBackgroundColor = cDialog.getColor();
                    example.setBackground( baseBackgroundColor );

                    example.revalidate();
                    example.repaint();
                }
            }
        });

        buttonPanel.add( backgroundColorButton );
        buttonPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        buttonPanel.add( borderColorButton );

        return buttonPanel;
    }

    /**
     * Returns the selected <code>Border</code>.  Check
     * <code>getOption()</code> to see whether the user confirmed it.
     */
    public Border getSelectedBorder() {
        // This is the current choice even after Cancel, so callers must check getOption() for 0
        // first.
        return baseBorder;
    }

    /**
     * Returns the selected background color.  Check
     * <code>getOption()</code> to see whether the user confirmed it.
     */
    public Color getSelectedBackground() {
        return baseBackgroundColor;
    }

    /**
     * Returns the code dealing with the user's option selected.
     * @return 0 if the user pressed OK, 2 if the dialog was cancelled
     * or closed, -1 if no dialog was shown.
     */
    public int getOption() {
        return userOption;
    }

    /**
     * Draws the example panel with a specified <code>Border</code>
     * type.
     */
    private void drawExamplePanel( String e ) {
        // The colour button is disabled first; only the Line branch enables it again.
        borderColorButton.setEnabled( false );

        // An unknown command leaves baseBorder unchanged but still reapplies it to the example.
        if( e.equals( LINE_BORDER ) ) {
            baseBorder = BorderFactory.createLineBorder( baseBorderColor );
            borderColorButton.setEnabled( true );
        } else if( e.equals( LOWERED_ETCHED_BORDER ) ) {
            baseBorder = BorderFactory.createEtchedBorder( EtchedBorder.LOWERED );
        } else if( e.equals( RAISED_ETCHED_BORDER ) ) {
            baseBorder = BorderFactory.createEtchedBorder( EtchedBorder.RAISED );
        } else if( e.equals( LOWERED_BEVEL_BORDER ) ) {
            baseBorder = BorderFactory.createLoweredBevelBorder();
        } else if( e.equals( RAISED_BEVEL_BORDER ) ) {
            baseBorder = BorderFactory.createRaisedBevelBorder();
        } else if( e.equals( BORDERLESS ) ) {
            // A 2-pixel empty inset on every side.
            baseBorder = BorderFactory.createEmptyBorder(2,2,2,2);
        }

        example.setBorder( baseBorder );

        example.revalidate();
        example.repaint();
    }

    /**
     * Provides user action when an <code>Border</code> button is pressed.
     */
    private class StyleListener implements ActionListener {
        /**
         * Actions taken when an style button is pressed.
         */
        public void actionPerformed(ActionEvent e) {
            drawExamplePanel( e.getActionCommand() );
        }
    }
}
