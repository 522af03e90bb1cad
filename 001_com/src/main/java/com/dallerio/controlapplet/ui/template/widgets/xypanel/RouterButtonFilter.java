/*
 * A compact filter bar that sends its text and a match mode to the pager each time either one
 * changes. Each document edit and each radio-button click calls pager.setFilter with the field's
 * current text and filterType. The panel starts collapsed to the label and a read-only field at
 * minWidth. Hovering the panel or any of its controls, through one shared MouseDetector, makes the
 * field editable and shows the options and Clear; leaving hides them again.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RouterButtonFilter extends JPanel {

	private FilterType filterType = FilterType.CONTAINS;
	private JLabel label;
	private JTextField textField;
	private JButton clearButton;
	private JRadioButton containsOption;
	private JRadioButton startsWithOption;
	private int minWidth;
	
	RouterButtonFilter( final Pager pager, String text, int length ) {
		Border outerBorder = new LineBorder(new Color( 182, 182, 182 ) , 1, true );
		Border innerBorder = new LineBorder( new Color( 240, 240, 240 ), 1, true );
		setBorder( new CompoundBorder( outerBorder, innerBorder ) );
		setOpaque( true );
		setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
		textField = new JTextField( length );
		textField.setFont( new Font( "Lucida Sans", Font.PLAIN, 11 ) );
		FontMetrics fm = getFontMetrics( textField.getFont( ) );
		// Sizes the field for a full-length entry using the wide 'W' glyph: for length 8 it
		// measures "WWWWWWWW", then adds the field's left and right insets plus 2 pixels.
		int width = fm.stringWidth( genText( 'W', length ) );
		width += textField.getInsets().left + textField.getInsets().right + 2;
		textField.setMinimumSize( new Dimension( width, 16 ) );
		final LengthLimitedDocument doc = new LengthLimitedDocument( length );
		// The insert, remove and attribute-change callbacks all filter again with the whole text,
		// so any edit reaches the pager.
		doc.addDocumentListener( new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent ev) {
				pager.setFilter( textField.getText(), filterType );
			}

			@Override
			public void removeUpdate(DocumentEvent ev) {
				pager.setFilter( textField.getText(), filterType );
			}

			@Override
			public void changedUpdate(DocumentEvent ev) {
				pager.setFilter( textField.getText(), filterType );
			}
		});
		textField.setDocument( doc );
		label = new JLabel( text );
		label.setOpaque( false );
		FontMetrics lfm = getFontMetrics( label.getFont( ) );
		// The collapsed width is the field's minimum width, plus the label width, plus the panel
		// insets (2 + 4 from getInsets), plus 4. For example, 90 + 40 + 6 + 4 = 140.
		minWidth = textField.getMinimumSize().width;
		minWidth += lfm.stringWidth( text );
		minWidth += getInsets().left + getInsets().right;
		minWidth += 4;
		setSize( minWidth, 24 );
		clearButton = new JButton( "Clear" );
		clearButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The pager is not called here. Clearing goes through the document, so
				// removeUpdate filters again with the empty text.
				textField.setText( "" );
			}
		});
		ButtonGroup group = new ButtonGroup();
		containsOption = new JRadioButton( "Contains" );
		containsOption.putClientProperty("JComponent.sizeVariant", "small");
		containsOption.setOpaque( false );
		group.add( containsOption );
		containsOption.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The ButtonGroup keeps one option selected, so each listener takes the type from
				// its own button's state.
				filterType = containsOption.isSelected( ) ? FilterType.CONTAINS : FilterType.STARTS;
				pager.setFilter( textField.getText(), filterType );
			}
		});
		// setSelected fires no action event, so the default CONTAINS is set without calling the
		// pager.
		containsOption.setSelected( true );
		startsWithOption = new JRadioButton( "Starts With" );
		startsWithOption.putClientProperty("JComponent.sizeVariant", "small");
		startsWithOption.setOpaque( false );
		group.add( startsWithOption );
		startsWithOption.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				filterType = startsWithOption.isSelected( ) ? FilterType.STARTS : FilterType.CONTAINS;
				pager.setFilter( textField.getText(), filterType );
			}
		});

		add( label );
		add( textField );
		add( Box.createHorizontalStrut( 8 ) );
		add( containsOption );
		add( startsWithOption );
		add( Box.createHorizontalStrut( 8 ) );
		add( clearButton );
		// The panel starts collapsed. The field is read-only and the extra controls stay hidden
		// until the pointer enters.
		textField.setEditable( false );
		clearButton.setVisible( false );
		containsOption.setVisible( false );
		startsWithOption.setVisible( false );
		
		setFocusable(true);
		// Entering a child gives the panel a mouseExited. The detector on each child then expands
		// the panel again.
		MouseDetector mouseDetector = new MouseDetector();
		textField.addMouseListener( mouseDetector );
		clearButton.addMouseListener( mouseDetector );
		containsOption.addMouseListener( mouseDetector );
		startsWithOption.addMouseListener( mouseDetector );
		addMouseListener( mouseDetector );
	}
	
	public FilterType getFilterType( ) {
		return filterType;
	}
	
	public String getFilterText( ) {
		return textField.getText();
	}
	
	/**
	 * filterType must be assigned before setText. The document listener fires from setText and
	 * filters using the stored type.
	 */
	public void setFilter( String text, FilterType type ) {
		filterType = type;
		if ( filterType == FilterType.CONTAINS ) {
			containsOption.setSelected( true );
		} else {
			startsWithOption.setSelected( true );
		}
		textField.setText( text );
	}


	/**
	 * These fixed insets are also used in the minWidth sum.
	 */
	@Override
	public Insets getInsets( ) {
		return new Insets( 4, 2, 4, 4 );
	}
	
	/**
	 * Returns length copies of ch. It returns an empty string when length is zero or negative.
	 */
	private String genText( char ch, int length ) {
		StringBuilder b = new StringBuilder( );
		for ( int i = 0; i < length; i++ ) {
			b.append( ch );
		}
		return b.toString( );
	}
	
	private class MouseDetector extends MouseAdapter {
		@Override
		public void mouseEntered( MouseEvent evt ) {
			if ( ! isEnabled( ) ) { return; }
			textField.setEditable( true );
			textField.requestFocusInWindow( );
			clearButton.setVisible( true );
			containsOption.setVisible( true );
			startsWithOption.setVisible( true );
			// The expanded width comes from the preferred size with every control visible. The
			// height stays at 24.
			setSize( getPreferredSize( ).width, 24 );
			revalidate( );
			repaint( );
		}
		
		@Override
		public void mouseExited( MouseEvent evt) {
			if ( ! isEnabled( ) ) { return; }
			textField.setEditable( false );
			clearButton.setVisible( false );
			containsOption.setVisible( false );
			startsWithOption.setVisible( false );
			setSize( minWidth, 24 );
			revalidate( );
			repaint( );
			// Focus moves from the now read-only field to the panel, which setFocusable(true)
			// allows.
			requestFocusInWindow( );
		}
	}
	

}
