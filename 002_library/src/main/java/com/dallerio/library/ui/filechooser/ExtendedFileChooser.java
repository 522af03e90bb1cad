/*
 * Swaps in a Synth-based file chooser UI that changes the approve button's label and tooltip to
 * the directory-open strings while a directory is selected, and to the chooser's normal approve
 * text otherwise. After the superclass builds its components, the UI uses reflection to grab the
 * private approve button and to force the single file pane. Each constructor calls initialize
 * after super, so this UI replaces whatever the superclass installed.
 */
package com.dallerio.library.ui.filechooser;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

import sun.swing.plaf.synth.SynthFileChooserUI;
import sun.swing.plaf.synth.SynthFileChooserUIImpl;

/**
 * This will replace the approve button text when a folder is selected.
 */
public class ExtendedFileChooser extends JFileChooser {

  public ExtendedFileChooser() {
    super();
    initialize();
  }

  public ExtendedFileChooser(String currentDirectoryPath) {
    super(currentDirectoryPath);
    initialize();
  }

  public ExtendedFileChooser(File currentDirectory) {
    super(currentDirectory);
    initialize();
  }

  public ExtendedFileChooser(FileSystemView fsv) {
    super(fsv);
    initialize();
  }

  public ExtendedFileChooser(File currentDirectory, FileSystemView fsv) {
    super(currentDirectory, fsv);
    initialize();
  }

  public ExtendedFileChooser(String currentDirectoryPath, FileSystemView fsv) {
    super(currentDirectoryPath, fsv);
    initialize();
  }

  private void initialize() {
    setUI(new ExtendedFileChooserUI(this));
  }

  public class ExtendedFileChooserUI extends SynthFileChooserUIImpl {
    private JButton button;

    public ExtendedFileChooserUI(JFileChooser filechooser) {
      super(filechooser);
    }

    /**
     * Installs the components on the file chooser.
     * <p>The file selection button is private to the superclass, so it
     * is reached through reflection.
     *
     * @param fchooser the file chooser to install the components on
     */
    @Override
    public void installComponents(JFileChooser fchooser) {
      super.installComponents(fchooser);

      // If the approveButton lookup fails, the single file pane step is skipped too, and button
      // stays null, so setDirectorySelected leaves the label alone.
      try {
        // Get access to the private approveButton
        Field approveButton = SynthFileChooserUI.class.getDeclaredField("approveButton");
        approveButton.setAccessible(true);
        button = (JButton) approveButton.get(this);

        // Force the single file pane
        Field usesSingleFilePane = BasicFileChooserUI.class.getDeclaredField("usesSingleFilePane");
        usesSingleFilePane.setAccessible(true);
        usesSingleFilePane.setBoolean(this, true);
      }
      catch (NoSuchFieldException e) {
        e.printStackTrace();
      }
      catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void setDirectorySelected(boolean directoryPicked) {
      // The superclass update runs first, so the text set below overrides anything it put on the
      // button.
      super.setDirectorySelected(directoryPicked);

      if (button == null) {
        return;
      }

      final JFileChooser chooser = getFileChooser();

      // Example: picking a folder shows the inherited directoryOpenButtonText and tooltip; picking
      // a file restores the chooser's approve text and tooltip.
      if (!directoryPicked) {
        if (button != null) {
          button.setText(getApproveButtonText(chooser));
          button.setToolTipText(getApproveButtonToolTipText(chooser));
        }
      }
      else {
        if (button != null) {
          button.setText(directoryOpenButtonText);
          button.setToolTipText(directoryOpenButtonToolTipText);
        }
      }
    }
  }

}
