package com.dallerio.library.ui.dragdrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A transferable that carries nothing; putting it on a clipboard empties the clipboard.
 */
public class EmptyContent implements Transferable {
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[0];
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return false;
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    throw new UnsupportedFlavorException(flavor);
  }
}
