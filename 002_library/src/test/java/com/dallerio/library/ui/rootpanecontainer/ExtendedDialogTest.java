package com.dallerio.library.ui.rootpanecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * A dialog covering its owner window while it waits, as Build Network does while it tells the user
 * that network operations are running. The owner is a shown window, so the test needs a display
 * (Xvfb) and is skipped in a headless run.
 */
public class ExtendedDialogTest {

	@Test
	public void coveringTheOwnerKeepsItsSize() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame owner = new JFrame();
				try {
					// sized by the user, larger than its empty content asks for
					owner.setSize(600, 400);
					owner.setVisible(true);
					ExtendedDialog dialog = new ExtendedDialog(owner);

					dialog.setDisabledGlassPane(true, true);
					assertTrue(owner.getGlassPane() instanceof DisabledGlassPane);
					assertEquals(new Dimension(600, 400), owner.getSize());

					dialog.setDisabledGlassPane(false, true);
					assertFalse(owner.getGlassPane() instanceof DisabledGlassPane);
					assertEquals(new Dimension(600, 400), owner.getSize());
				} finally {
					owner.dispose();
				}
			}
		});
	}
}
