package com.ultimeth.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the com.ultimeth.util log window, which can't be had here: called members only. A
 * handler that appends each record as a line to a text area.
 */
public class LogPane extends Handler {

    public static final Level[] levels = { Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG,
                                           Level.FINE, Level.FINER, Level.FINEST, Level.ALL };

    public final JTextArea pane;

    public LogPane(final JTextArea pane) {
        this.pane = pane;
    }

    public void clear() {
        pane.setText(null);
    }

    /**
     * A record logged at Level.ALL is meant to be read, whatever this handler's level.
     */
    @Override
    public boolean isLoggable(final LogRecord record) {
        return record.getLevel() == Level.ALL || super.isLoggable(record);
    }

    @Override
    public void publish(final LogRecord record) {
        if (isLoggable(record)) {
            final String line = record.getLevel() + ": " + record.getMessage()
                              + (record.getThrown() != null ? ": " + record.getThrown() : "") + Log.endOfLine;
            SwingUtilities.invokeLater(() -> pane.append(line));
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
