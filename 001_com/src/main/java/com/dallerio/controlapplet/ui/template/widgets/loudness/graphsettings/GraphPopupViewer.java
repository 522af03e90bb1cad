/*
 * Puts a Show button in a titled panel; the button opens the shared graph settings panel in a
 * borderless popup dialog placed just below this panel. The dialog is built on the first click and
 * reused after that. A canAction flag blocks further clicks while the dialog is shown, and a
 * background timer sets it again only 200 ms after the dialog hides.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.graphsettings;

import com.dallerio.controlapplet.common.Utility;

import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class GraphPopupViewer extends JPanel {
	
	public GraphPopupViewer(final JPanel parent, final GraphSettings graphSettings){
		
		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Graph Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 11)));
		setLayout(null);

		final JButton button = new JButton("Show >>");
		button.setLocation(15, 20);
		button.setSize(80, 20);
		add(button);
	
		button.addActionListener(new ActionListener(){
			
			JDialog dialog;
			Timer t;
			// Volatile because the timer thread sets it and the event thread reads it.
			volatile boolean canAction = true;
			
			@Override
			public void actionPerformed(ActionEvent event) {
						
				if(dialog == null){
					
					JFrame frameParent = Utility.getApplicationFrame(GraphPopupViewer.this);
					dialog = new GraphSettingsPopup(frameParent);
					dialog.setContentPane(graphSettings);
					dialog.addComponentListener(new ComponentAdapter(){
						public void componentHidden(ComponentEvent evt) { 
							button.setText("Show >>");
							// Cancelling the previous timer leaves at most one pending re-arm.
							if(t != null){
								t.cancel();
							}
							// A daemon timer, so a pending re-arm does not keep the JVM alive.
							t = new Timer("tGraphViewer", true);
							t.schedule(new TimerTask(){
								public void run(){
									canAction = true;
								}
							}, 200);
					    }								
					});
				}
				
				if(canAction){
					canAction = false;
					
					button.setText("Hide <<");
					// The position is taken in the parent's coordinates, so parent must be this
					// panel's container; for example, a panel at (10, 50) with height 60 gives
					// (10, 116) before conversion to the screen.
					Point p = new Point(GraphPopupViewer.this.getX(), GraphPopupViewer.this.getY() + GraphPopupViewer.this.getHeight() + 6);
					SwingUtilities.convertPointToScreen(p, parent);
					dialog.setLocation(p);
					// Takes the size of the settings panel, which sets its own fixed size.
					dialog.setSize(graphSettings.getWidth(), graphSettings.getHeight());
					dialog.setVisible(true);
				}	
			}
		});
	}
}
