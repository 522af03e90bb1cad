package com.dallerio.library.ui.dragdrop;

import static org.junit.Assert.assertNull;

import java.lang.ref.WeakReference;

import org.junit.Test;

/**
 * Every glass pane registers itself with the others so a drag can cross windows; that register must
 * not keep the pane of a closed window (and with it the window) from being collected.
 */
public class DnDGlassPaneTest {

	@Test
	public void paneNoLongerUsedIsCollected() throws Exception {
		WeakReference<DnDGlassPane> pane = new WeakReference<DnDGlassPane>(new DnDGlassPane());
		for (int i = 0; i < 50 && pane.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(pane.get());
	}
}
