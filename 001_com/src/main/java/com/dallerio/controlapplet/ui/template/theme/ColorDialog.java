package com.dallerio.controlapplet.ui.template.theme;

import com.dallerio.controlapplet.ui.common.InsetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * <p>A specialized dialog that allows users to use
 * <code>JColorChooser</code> to choose a <code>Color</code>
 * for their program.  This class has a constructor that is similar
 * to another Swing-related classes such as <code>JColorChooser</code>
 * and <code>JFileChooser</code> in that after the constructor is
 * called, program execution will stop until the ColorDialog is closed.</p>
 *
 * <p>Execution halts at the creation of a new <code>ColorDialog</code>
 * until the dialog is closed.  As such, the <code>ColorDialog</code>
 * is considered a "modal" dialog.  A new JDialog is created with the color
 * panel placed within the dialog.  The <code>JDialog</code>
 * contains an OK button that sets the selected <code>Color</code>
 * to a <code>Color</code> that may be retrieved.  A Cancel button allows
 * users to cancel their color selection requests.  Finally, a Reset button is
 * provided to allow users to set the <code>JColorChooser</code> color to
 * the <code>Color</code> it began with when the <code>ColorDialog</code>
 * dialog was created.</p>
 */
public class ColorDialog {

    private JDialog dialog;
    private JColorChooser colorChooser;

    private Color startColor;
    private Color endColor;

    /**
     * Stays -1 until the dialog is closed; afterwards it is 0 for OK or 2 for Cancel or close.
     */
    private int userOption = -1;

    /**
     * Creates a new <code>ColorDialog</code>.  Execution will halt until
     * the dialog is disposed.
     */
    public ColorDialog( Window parent, Color startingColor, String title ) {
        if( parent instanceof Frame ) {
            dialog	=	new JDialog( (Frame)parent );
        } else if( parent instanceof Dialog ) {
            dialog	=	new JDialog( (Dialog)parent );
        } else {
            // Any other parent, including null, gives an ownerless dialog, so there is nothing to
            // centre on.
            dialog 	=	new JDialog();
        }

        JPanel intermediatePanel	=	new InsetPanel( new Insets( 5,5,5,5 ) );
        intermediatePanel.setLayout( new BorderLayout() );

        // Kept so that Reset can return the chooser to it.
        this.startColor = startingColor;

        colorChooser = new JColorChooser( startingColor );

        // show the chooser panels in reverse order
        AbstractColorChooserPanel[] colorPanels = colorChooser.getChooserPanels();

        AbstractColorChooserPanel[] newColorPanels = new AbstractColorChooserPanel[ colorPanels.length ];

        // The order is reversed by mirroring indexes: with 3 panels, index 0 goes to 2, 1 stays at
        // 1, and 2 goes to 0.
        for( int i = 0; i < colorPanels.length; i++ )
            newColorPanels[ newColorPanels.length - 1 - i ] = colorPanels[ i ];

        colorChooser.setChooserPanels( newColorPanels );

        final JButton okButton	=	new JButton( "OK" );
        // Pressing Enter acts as OK.
        dialog.getRootPane().setDefaultButton( okButton );

        //***********
        // Creates action listeners
        //***********

        okButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                userOption = JOptionPane.OK_OPTION;

                // endColor is only set here, so after Cancel or close getColor() returns null.
                endColor = colorChooser.getColor();

                dialog.dispose();
            }
        });

        final JButton cancelButton	= new JButton("Cancel");

        cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                userOption = JOptionPane.CANCEL_OPTION;
                dialog.dispose();
            }
        });

        final JButton resetButton = new JButton("Reset");
        resetButton.setFocusPainted( false );

        resetButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                // This only moves the chooser back to the start colour; it neither closes the
                // dialog nor sets endColor.
                colorChooser.setColor( startColor );
            }
        });

        //***********
        // Adds the buttons to the button panel
        //***********

        intermediatePanel.add( colorChooser, BorderLayout.CENTER );

        // 15 pixels above the buttons separate them from the chooser.
        JPanel buttonPanel		=	new InsetPanel( new Insets(15,0,5,0) );
        buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );

        // Equal glue before, between and after the buttons spreads the spare width evenly.
        buttonPanel.add( Box.createHorizontalGlue() );
        buttonPanel.add( okButton );
        buttonPanel.add( Box.createHorizontalGlue() );
        buttonPanel.add( cancelButton );
        buttonPanel.add( Box.createHorizontalGlue() );
        buttonPanel.add( resetButton );
        buttonPanel.add( Box.createHorizontalGlue() );

        intermediatePanel.add( buttonPanel, BorderLayout.SOUTH );

        dialog.setContentPane( intermediatePanel );

        //***********
        // Completes the creation of the <code>JDialog</code>
        //***********

        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // The default close is disabled, so closing the window always passes through here and
        // counts as a cancel.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                userOption = JOptionPane.CANCEL_OPTION;
                dialog.dispose();
            }
        });

        // A null title falls back to "Color Chooser".
        if (title == null) {
            title = "Color Chooser";
        }
        dialog.setTitle(title);

        // Because the dialog is modal, setVisible(true) below blocks until one of the handlers
        // disposes it.
        dialog.setModal(true);
        dialog.setResizable( false );
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Returns the selected <code>Color</code> or <code>null</code>
     * if the user canceled the operation.
     */
    public Color getColor() {
        // Null unless OK was pressed.
        return endColor;
    }

    /**
     * Returns the code dealing with the user's option selected.
     * @return 0 if the user pressed OK, 2 if the dialog was cancelled
     * or closed.
     */
    public int getOption() {
        return userOption;
    }
}
