/*
 * Single log window that shows NetworkLog's running log and adds new messages as they arrive. On
 * display it copies out and clears the text gathered so far and registers itself as a listener,
 * and closing the window unregisters it and clears both the log and the text area. The static
 * showing flag stops a second display from registering again, and destroy drops the instance so
 * the next getInstance builds a new window. A right-click menu copies all text, clears it, or
 * opens the logging options dialog.
 */
package com.dallerio.controlapplet.ui.debug;

import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.NetworkLogListener;
import com.dallerio.controlapplet.logging.NetworkLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DebugWindow extends JFrame implements NetworkLogListener, IconImages {

	/* debug log window */
	private static final int MAX_LOG_SIZE_IN_DBYTES = 2500000;
	/**
	 * Static rather than per window, so it outlives a destroyed instance; destroy resets it
	 * through close.
	 */
	private static boolean showing = false;
	private static DebugWindow instance = null;

	/**
	 * @return the instance
	 */
	public static DebugWindow getInstance() {
		if (instance == null) {
			instance = new DebugWindow();
		}
		return instance;
	}

	private JTextArea errorLog;

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
	    // Refusing clone keeps getInstance the only way to get a window.
	    throw new CloneNotSupportedException();
	}

	public void display() {
		if (showing) {
			toFront();
			return;
		}
		// Text gathered while the window was hidden is moved into the text area, and new messages
		// then arrive through messageReceived.
		this.errorLog.setText(NetworkLog.runningLog.toString());
		NetworkLog.runningLog.clear();
		NetworkLog.runningLog.addListener(this);
		showing = true;

		setVisible(true);
	}

	/**
	 * close runs first, because it still needs errorLog.
	 */
	public void destroy() {
		close();
		this.errorLog = null;
		instance = null;
	}

	private void close() {
		NetworkLog.runningLog.removeListener(this);
		NetworkLog.runningLog.clear();
		this.errorLog.setText("");
		showing = false;
	}

	private DebugWindow() {
		super();

		Utility.setIcon(this, "ControlBlue16.png", "ControlBlue32.png", "ControlBlue64.png");

		setPreferredSize(new Dimension(800, 350));
		JPanel panel = new JPanel();
		this.errorLog = new JTextArea();
		this.errorLog.setEditable(false);
		Font font = DpiScaler.scaleFont(new Font("Lucida Console", Font.PLAIN, 11));
		this.errorLog.setFont(font);
		JScrollPane scrollPane = new JScrollPane(this.errorLog);

		panel.setLayout(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(panel);

		/* context menu */
		final JPopupMenu menu = new JPopupMenu();

		/* copy menu item */
		JMenuItem item = new JMenuItem("Copy All");
		item.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				StringSelection data = new StringSelection(errorLog.getText());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
			}
		});
		menu.add(item);

		/* clear menu item */
		item = new JMenuItem("Clear");
		item.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				NetworkLog.runningLog.clear();
				errorLog.setText("");
			}
		});
		menu.add(item);

		/* logging menu item */
		item = new JMenuItem("Logging..");
		item.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				new DebugOptionsDialog(DebugWindow.this);
			}
		});
		menu.add(item);

		this.errorLog.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent mouseEvent) {
				// Both press and release are checked because platforms differ in which of the two
				// is the popup trigger.
				if (mouseEvent.isPopupTrigger()) {
					menu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
				}
			}

			public void mouseReleased(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					menu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
				}
			}
		});

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				// Unregisters and clears the log on close, so the next display starts from what
				// was gathered after this point.
				close();
			}
		});

		this.setTitle("Log Window");
		this.setResizable(true);

		pack();

		this.setLocationRelativeTo(null);
	}

	/* (non-Javadoc)
	 * @see com.dallerio.controlapplet.event.NetworkLogListener#messageReceived(java.lang.String)
	 */
	public void messageReceived(String message) {

		Document document = this.errorLog.getDocument();
		String[] split = message.split("\r\n");
		for (String line : split) {
			try {
				// The text area is kept to at most MAX_LOG_SIZE_IN_DBYTES characters by removing
				// the oldest text first. For example, with 2,499,990 characters and a 20-character
				// line, the first 10 characters are removed. Removal is capped at the current
				// length.
				if ((document.getLength() + line.length()) > MAX_LOG_SIZE_IN_DBYTES) {
					int removeDBytes = (document.getLength() + line.length()) - MAX_LOG_SIZE_IN_DBYTES;
					document.remove(0, (removeDBytes > document.getLength()) ? document.getLength() : removeDBytes);
				}

				document.insertString(document.getLength(), line + "\r\n", null);
				// Moves the caret to a spot computed from the end of the document after the
				// insert, so the view follows the newest lines.
				int caretPosition = document.getEndPosition().getOffset() - line.length();
				this.errorLog.select(caretPosition + 1, caretPosition + 1);
			} catch (BadLocationException e) {
				// should never get here!
				System.out.println("ErrorLogDialog::messageReceived:BadLocationException");
			}
		}
	}

}
