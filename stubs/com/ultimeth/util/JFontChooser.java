package com.ultimeth.util;

import java.awt.Font;
import java.awt.Frame;

import org.drjekyll.fontchooser.FontDialog;

/**
 * Stand-in for the com.ultimeth.util font dialog, which can't be had here: a modal dialog that hands
 * on to the fontchooser library's FontDialog.
 */
public class JFontChooser extends FontDialog {

    public JFontChooser(final Frame owner, final String title, final Font font) {
        super(owner, title, true);
        setSelectedFont(font);
        setLocationRelativeTo(owner);
    }

    /**
     * The chosen font, or null when the dialog was cancelled.
     */
    @Override
    public Font getSelectedFont() {
        return isCancelSelected() ? null : super.getSelectedFont();
    }
}
