package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that refuses any insert that would take its text past a maximum length.
 */
public class LengthLimitedDocument extends PlainDocument {

	private int maxLength;

	/**
	 * @param maxLength The most characters the document may hold.
	 */
	public LengthLimitedDocument( int maxLength ) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
		if ( str == null ) { return; }
		if ( getLength() + str.length() <= maxLength ) {
			super.insertString( offs, str, a );
		}
	}

}
