package com.dallerio.controlapplet.ui.common;

import com.dallerio.library.ui.rootpanecontainer.ExtendedDialog;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * The program's dialog base, owned by a frame or by another dialog.
 */
public class PMDialog extends ExtendedDialog {

	public PMDialog(Frame owner) {
		super(owner);
	}

	public PMDialog(Dialog owner) {
		super(owner);
	}
}
