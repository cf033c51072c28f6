package com.ultimeth.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the com.ultimeth.util logging helper, which can't be had here: called members only.
 */
public class Log {

    public static final String endOfLine = System.lineSeparator();

    /**
     * A logger of its own at each call, so that each handler added to it sees only its owner's
     * records; it passes every level, and the handlers' levels decide what shows.
     */
    public static Logger get(final Class<?> owner) {
        final Logger logger = Logger.getAnonymousLogger();
        logger.setLevel(Level.ALL);
        return logger;
    }
}
