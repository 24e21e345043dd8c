/*
 * Stand-in for the device framework's logger com.amazon.ebook.util.log.Log (not obtainable), used
 * by BidiRenderer. Writes to standard error; debug output is on when the system property
 * "ebook.log.debug" is "true".
 */
package com.amazon.ebook.util.log;

import java.util.concurrent.ConcurrentHashMap;

public final class Log {

    /** System property that turns debug output on. */
    public static final String DEBUG_PROPERTY = "ebook.log.debug";

    private static final ConcurrentHashMap<String, Log> LOGGERS = new ConcurrentHashMap<String, Log>();

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    /** Returns the logger of the given name, one instance per name. */
    public static Log getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, Log::new);
    }

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            write("DEBUG", message, null);
        }
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    private void write(String level, String message, Throwable t) {
        synchronized (System.err) {
            System.err.println(level + " [" + name + "] " + message);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }
}
