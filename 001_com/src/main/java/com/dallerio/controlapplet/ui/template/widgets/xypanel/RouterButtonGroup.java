package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JTextField;

/**
 * Abstract class for maintaining a group of router buttons.
 */
public abstract class RouterButtonGroup {

	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice,
	 * and each remove takes out one occurrence.
	 */
	protected ArrayList<RouterGroupListener> listeners = new ArrayList<>();
	protected Dimension buttonSize;
	protected boolean oneBased;
	protected boolean dynamicCreation;
	protected Facilitator facilitator;
	protected boolean logicalView = false;
	protected ArrayList<KeyPosition> keyPositions;

	/**
	 * Adds a RouterGroupListener to this group.
	 * @param listener The listener to add.
	 */
	public void addGroupListener( RouterGroupListener listener ) {
		listeners.add( listener );
	}

	/**
	 * Removes a RouterGroupListener from this group.
	 * @param listener The listener to remove.
	 */
	public void removeGroupListener( RouterGroupListener listener ) {
		listeners.remove( listener );
	}

	/**
	 * Notifies listeners that the passed button was clicked.
	 * @param button The button involved.
	 */
	protected void fireClicked( RouterButton button ) {
		// The fire methods iterate the live list, so adding or removing a listener from inside a
		// callback throws ConcurrentModificationException.
		for ( RouterGroupListener listener : listeners ) {
			listener.clicked( button );
		}
	}

	/**
	 * Notifies listeners that the passed button changed its 'selected' state.
	 * @param button The button involved.
	 */
	protected void fireSelected( RouterButton button ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.selected( button );
		}
	}

	/**
	 * Notifies listeners that the passed button changed its 'used' state.
	 * @param button The button involved.
	 * @param used The new used state of the button.
	 */
	protected void fireUsed( RouterButton button, boolean used ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.used( button, used );
		}
	}

	/**
	 * Notifies listeners that the passed button was added to this group.
	 * @param button The button involved.
	 */
	protected void fireAdded( RouterButton button ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.added( button );
		}
	}

	/**
	 * Notifies listeners that the buttons have changed size.
	 * @param size The new button size.
	 */
	protected void fireButtonsResized( Dimension size ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.buttonsResized( size );
		}
	}

	/**
	 * Notifies listeners that the button has been renamed.
	 * @param button The button involved.
	 */
	protected void fireRenamed( RouterButton button ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.renamed( button );
		}
	}
	
	/**
	 * Notifies listeners that the button has had a source renamed.
	 * @param button The button involved.
	 */
	protected void fireSourceRenamed( RouterButton button ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.sourceRenamed( button );
		}
	}

	/**
	 * Notifies listeners that the button has had a source added to it.
	 * @param button The button involved.
	 */
	protected void fireMarried( RouterButton button ) {
		for ( RouterGroupListener listener : listeners ) {
			listener.married( button );
		}
	}

	/**
	 * Sets the button sizes within this group.
	 * @param size The size to set all buttons to.
	 */
	public void setButtonSize( Dimension size ) {
		// Stored first so getButtonSize already returns the new size. Listeners are told only
		// after every button has been resized.
		buttonSize = size;
		for ( RouterButton button : getAllButtons() ) {
			button.setSize( size );
		}
		fireButtonsResized( size );
	}

	/**
	 * @return the current size of buttons in the group.
	 */
	public Dimension getButtonSize() {
		return buttonSize;
	}

	/**
	 * @return true if dest port numbers are to be displayed starting at 1.
	 */
	public boolean isOneBased() {
		return oneBased;
	}

	public void setKeyPositions(ArrayList<KeyPosition> keyPositions) {
		// Do nothing
	}

	/**
	 * Null unless a subclass assigns the field.
	 */
	public ArrayList<KeyPosition> getKeyPositions( ) {
		return keyPositions;
	}

	/**
	 * Sets layout to logical or physical.
	 * @param set true to show dest logical or physical indexes.
	 */
	public void setLogicalView( boolean set ) {
		// Only stores the flag; nothing is relaid out or repainted here.
		logicalView = set;
	}

	public void setChannelNameFont( Font f ) {
		for ( RouterButton button : getAllButtons() ) {
			button.setChannelNameFont( f );
		}
	}

	public void setPortIndexFont( Font f ) {
		for ( RouterButton button : getAllButtons() ) {
			button.setPortIndexFont( f );
		}
	}

	public void setAutoResizeName( boolean autoResize ) {
		for ( RouterButton button : getAllButtons( ) ) {
			button.setAutoResizeName( autoResize );
		}
	}

	/**
	 * @return the list of currently mapped buttons.
	 */
	public abstract ArrayList<RouterButton> getMappedButtons();

	/**
	 * @return the list of all buttons in the button group.
	 */
	public abstract ArrayList<RouterButton> getAllButtons();

	/**
	 * Component used for naming router buttons by the user.
	 */
	protected class NameEditor extends JTextField {

		private RouterButton button;
		private boolean cancelled;

		/**
		 * In-place editor added as a child of the button. Enter or losing focus commits, Escape
		 * cancels, and names are limited to 32 characters.
		 */
		protected NameEditor( final RouterButton button ) {
			this.button = button;
			setFont( button.getFont() );
			setOpaque( true );
			setDocument( new LengthLimitedDocument( 32 ) );
			//handle keyboard events
			this.addKeyListener( new KeyAdapter() {
				@Override
				public void keyReleased( KeyEvent ev ) {
					// Enter only removes the editor; the focus loss that follows makes the commit.
					if ( ev.getKeyCode() == KeyEvent.VK_ENTER ) {
						button.remove( NameEditor.this );
						button.repaint();
					} else if ( ev.getKeyCode() == KeyEvent.VK_ESCAPE ) {
						// Set before removal so that focusLost, which the removal triggers, skips
						// the commit.
						cancelled = true;
						button.remove( NameEditor.this );
						button.repaint();
					}
				}
			});
			//handle losing focus - commits edit
			this.addFocusListener( new FocusAdapter() {
				@Override
				public void focusGained( FocusEvent ev ) {
					// Loaded on each focus gain so every edit starts from the button's current
					// name.
					setText( button.getChannelName() );
				}
				@Override
				public void focusLost( FocusEvent ev ) {
					button.remove( NameEditor.this );
					button.repaint();
					// The new name goes to the facilitator. The button keeps its old name unless
					// setChannelName is called later.
					if ( ! cancelled ) {
						acceptEdit( getText() );
					}
				}
			});
		}

		protected void startEdit() {
			button.add( this );
			this.requestFocus();
			// Cleared on every start so an earlier Escape does not suppress this edit.
			cancelled = false;
		}

		private void acceptEdit( String name ) {
			// Any button that is not a SourceButton is treated as a destination; the physical
			// index is used.
			if ( button instanceof SourceButton ) {
				facilitator.setSourceName( button.getIndex(), name );
			} else {
				facilitator.setDestName( button.getIndex(), name );
			}
		}

	}
}
