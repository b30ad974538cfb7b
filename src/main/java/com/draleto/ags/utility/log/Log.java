package com.draleto.ags.utility.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs errors through java.util.logging, to the logger named after the calling class, at SEVERE.
 */
public class Log {

    /**
     * className names the logger as given, and the logger is looked up on every call.
     */
    public static void error(String className, String message) {
        Logger.getLogger(className).log(Level.SEVERE, message);
    }

    public static void error(String className, String message, Throwable ex) {
        Logger.getLogger(className).log(Level.SEVERE, message, ex);
    }
}
