/*
 * Accepts drops of log entries onto the audio graph and reloads the graph from the dropped log.
 * canImport accepts only the log flavour. importData clears the graph, applies the entry's
 * channel, program and time, reads every sample from the file and adds them in order, then applies
 * the entry's time zone to the selection.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graph;

import com.dallerio.controlapplet.ui.template.widgets.loudness.AudioSample;
import com.dallerio.controlapplet.ui.template.widgets.loudness.TimeZoneSelection;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.Log;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogIndexEntry;
import com.dallerio.controlapplet.ui.template.widgets.loudness.logging.LogTransferData;

import java.awt.Cursor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

public class GraphTransferHandler extends TransferHandler
{
  private AudioGraph audioGraph;
  private TimeZoneSelection tzSelection;

  public GraphTransferHandler(AudioGraph audioGraph, TimeZoneSelection tzSelection)
  {
    super();
    this.audioGraph = audioGraph;
    this.tzSelection = tzSelection;
  }

  public boolean canImport(TransferHandler.TransferSupport support)
  {
    return support.isDataFlavorSupported(LogTransferData.LOG_FLAVOUR);
  }

  public boolean importData(TransferHandler.TransferSupport support)
  {
    if (!canImport(support)) {
      return false;
    }
    try
    {
      LogTransferData transferData = (LogTransferData)support.getTransferable().getTransferData(LogTransferData.LOG_FLAVOUR);

      LogIndexEntry logIndexEntry = transferData.logIndexEntry;

      // The wait cursor covers loading; the finally block restores it after both success and a
      // read failure.
      this.audioGraph.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      this.audioGraph.clear();
      this.audioGraph.setChannel(logIndexEntry.chanId);
      this.audioGraph.setProgram(logIndexEntry.progId);
      this.audioGraph.setTime(logIndexEntry.localTime);

      // The path joins the log root and the entry's file name with a backslash.
      String filename = transferData.logRoot + "\\" + logIndexEntry.getFileName();
      try
      {
        for (AudioSample sample : Log.readFile(filename))
          this.audioGraph.addSample(sample);

        // The time zone changes only after every sample has been added.
        this.tzSelection.setTimeZone(logIndexEntry.timeZoneId);
      }
      catch (IOException e)
      {
        JOptionPane.showMessageDialog(this.audioGraph, "Error loading log file:\n" + e.getMessage(), "View Log", JOptionPane.ERROR_MESSAGE);
        // A read failure still reports the drop as accepted after the dialog, keeping any samples
        // added before the error.
        return true;
      }
      finally
      {
        this.audioGraph.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }

      return true;
    } catch (UnsupportedFlavorException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    catch (NullPointerException e) {
      e.printStackTrace();
    }

    // Flavour, transfer and null-pointer failures are printed, and the drop is refused.
    return false;
  }
}
