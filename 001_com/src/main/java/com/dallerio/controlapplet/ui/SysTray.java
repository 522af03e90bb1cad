/*
 * Wraps one system-tray icon that turns blue or red and pops a balloon message as the connection
 * state changes, created lazily through getInstance. The constructor runs inside doPrivileged, and
 * when the platform has no tray it leaves tray and trayIcon null. getTrayIcon then returns null
 * and both setters return at once. setEnabled adds the icon to the tray or removes it.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.ImageIcon;

public class SysTray implements IconImages
{
    private static SysTray instance;
    private TrayIcon trayIcon;
    private SystemTray tray;
    private ImageIcon blueIcon;
    private ImageIcon redIcon;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SysTray getInstance()
    {
        if (instance == null)
        {
            instance = new SysTray();
        }
        return instance;
    }

    private SysTray()
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                if (!SystemTray.isSupported())
                {
                    return null;
                }

                tray = SystemTray.getSystemTray();
                blueIcon = IconHandler.createIcon("ControlBlue16.png");
                redIcon = IconHandler.createIcon("ControlRed16.png");
                trayIcon = new TrayIcon(blueIcon.getImage());
                // Scales the 16-pixel images to whatever size the tray uses.
                trayIcon.setImageAutoSize(true);
                return null;
            }
        });
    }

    public TrayIcon getTrayIcon()
    {
        return trayIcon;
    }

    public void setConnected(boolean isConnected)
    {
        if ((tray == null) || (trayIcon == null))
        {
            return;
        }

        // Every call swaps the image and tooltip and also pops a balloon, even if the state has
        // not changed.
        if (isConnected)
        {
            trayIcon.setImage(blueIcon.getImage());
            trayIcon.setToolTip("RollCall Control Panel - CONNECTED");
            trayIcon.displayMessage("RollCall Control Panel",
                                    "Connected", TrayIcon.MessageType.INFO);
        }
        else
        {
            trayIcon.setImage(redIcon.getImage());
            trayIcon.setToolTip("RollCall Control Panel - DISCONNECTED");
            trayIcon.displayMessage("RollCall Control Panel",
                                    "Disconnected", TrayIcon.MessageType.WARNING);
        }
    }

    public void setEnabled(boolean isEnabled)
    {
        if ((tray == null) || (trayIcon == null))
        {
            return;
        }

        if (isEnabled)
        {
            try
            {
                // An AWTException here is ignored, leaving the icon off the tray.
                tray.add(trayIcon);
            }
            catch (AWTException e)
            {
            }
        }
        else
        {
            tray.remove(trayIcon);
        }
    }

}
