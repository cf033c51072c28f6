package com.ultimeth.util;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Stand-in for the com.ultimeth.util Swing helpers, which can't be had here: called members only.
 */
public class Tools {

    public static final UIManager.LookAndFeelInfo[] lookAndFeelInfos = UIManager.getInstalledLookAndFeels();

    public static void showMenu(final JPopupMenu menu, final MouseEvent event) {
        menu.show(event.getComponent(), event.getX(), event.getY());
    }

    /**
     * "FINEST" gives "Finest".
     */
    public static String initialCase(final String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }
}
