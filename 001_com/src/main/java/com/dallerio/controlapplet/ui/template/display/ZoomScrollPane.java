/*
 * Wraps a PSwingCanvas in a PScrollPane and keeps the canvas so callers can get it back.
 */
package com.dallerio.controlapplet.ui.template.display;

import edu.umd.cs.piccolox.pswing.PSwingCanvas;
import edu.umd.cs.piccolox.swing.PScrollPane;

public class ZoomScrollPane extends PScrollPane {

	private PSwingCanvas canvas;

	public ZoomScrollPane(PSwingCanvas canvas) {
		super(canvas);
		this.canvas = canvas;
	}

	public PSwingCanvas getCanvas() {
		return canvas;
	}
}
