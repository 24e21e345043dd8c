package com.ralvavex.common.log;

/**
 * Logging utility.
 * 
 */
public final class Log {
    /** The enabled dev feature filters */
    private static String[] devFilters = new String[0];

    /** Features that are TODO in the front /back end */
    public static final int TODO_LEVEL = 1;

    /** Debug information for fixes */
    public static final int DEBUG_LEVEL = 2;

    /** A Warning */
    public static final int WARNING = 4;

    /** An error that is processed or thrown */
    public static final int ERROR = 8;

    /** Dev information (development phase info) */
    public static final int DEV_LEVEL = 16;

    /** Dev features information (must be controled by specific filters) in order to not be too verbose */
    public static final int DEV_FEATURE_LEVEL = 32;
    
    /** The default level mask: debug, warnings and errors */
    public static final int DEFAULT_LEVEL_MASK = DEBUG_LEVEL | WARNING | ERROR;

    /** The constant all levels mask */
    public static final int ALL_LEVELS_MASK = TODO_LEVEL | DEBUG_LEVEL | WARNING | ERROR | DEV_LEVEL | DEV_FEATURE_LEVEL;

    /** The level mask used to filter the logs */
    private static int levelMask = DEFAULT_LEVEL_MASK;

    /** The logger to redirect output */
    private static Logger logger = null;

    /** The log capture buffer */
    private static StringBuffer captureBuffer = null;

    /** The max capture size */
    private static int maxCaptureSize = 32000;

    /**
     * Start capturing events.
     */

    public static void startCapture() {
        // Messages are captured only while captureBuffer is non-null, so nothing is captured
        // before this is called.
        captureBuffer = new StringBuffer();
    }

    /**
     * Get the captured events and restart the capture.
     * 
     * @return result of capture
     */
    public static String endCapture() {
        // startCapture or resetCapture must have been called first; captureBuffer starts as null.
        String result = captureBuffer.toString();
        captureBuffer = new StringBuffer();
        return result;
    }

    /**
     * Reset the buffer of the logger
     */
    public static void resetCapture() {
        captureBuffer = new StringBuffer();
    }

    public static final void log(int level, String message) {
        logInternal(level, message);
    }

    public static final void log(int level, String message, Throwable e) {
        logInternal(level, "Exception occurred: " + message
                        + "\nException class:    " + e.getClass().getName()
                        + "\nException message:  " + e.getMessage()
                        + "\nException stack trace:");
        // The stack trace goes to standard error even when the level is masked out or a logger is
        // set.
        e.printStackTrace();
    }

    public static final void logIf(int level, boolean condition, String message) {
        if (condition) {
            logInternal(level, message);
        }
    }

    public static final void logBytes(int level, byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i] + " ");
        }
        logInternal(level, sb.toString());
    }

    public static void checkCondition(boolean condition, String message) {
        // A true condition logs nothing; a false one logs an ERROR and prints a stack trace of the
        // caller.
        if (condition) {
            return;
        }
        log(ERROR, message);
        new Throwable().printStackTrace();
    }

    public static final void logDevFeature(String featureName, String message) {
        // Dev feature messages need their name registered with addDevFilter; levelMask does not
        // affect them.
        if (isDevFilterEnabled(featureName)) {
            logFiltered(DEV_FEATURE_LEVEL, featureName, message);
        }
    }

    public static void setLogger(Logger logger) {
        // The previous logger is closed before the new one is stored.
        if (com.ralvavex.common.log.Log.logger != null) {
            com.ralvavex.common.log.Log.logger.close();
        }
        com.ralvavex.common.log.Log.logger = logger;
    }

    public static void setLevelMask(int levelMask) {
        com.ralvavex.common.log.Log.levelMask = levelMask;
    }

    private static final void logInternal(int level, String message) {
        logFiltered(level, null, message);
    }

    private static final void logFiltered(int level, String filterName, String message) {
        // DEV_FEATURE always pass, because they have been filtered before
        if (level == DEV_FEATURE_LEVEL) {
            if (filterName != null) {
                writeOutput("DEV_FEATURE--> [" + filterName + "] " + message);
            } else {
                writeOutput("DEV_FEATURE-->" + message);
            }
        } else {
            if ((level & levelMask) == 0) {
                return;
            }
            if (level == TODO_LEVEL) {
                writeOutput("TODO->" + message);
            } else if (level == DEBUG_LEVEL) {
                writeOutput("DEBUG>" + message);
            } else if (level == ERROR) {
                writeOutput("ERROR>" + message);
            } else if (level == WARNING) {
                writeOutput("WARN->" + message);
            } else if (level == DEV_LEVEL) {
                if (filterName != null) {
                    writeOutput("DEV--> [" + filterName + "] " + message);
                } else {
                    writeOutput("DEV-->" + message);
                }
            } else {
                // Unknown levels always print to System.out, even when a logger is set.
                System.out.println("UNKNOWN " + message);
            }
            if (captureBuffer != null) {
                // Past 32000 chars the oldest 16000 are dropped before appending, so the buffer
                // can exceed the limit by at most one message.
                if (captureBuffer.length() > maxCaptureSize) {
                    captureBuffer.delete(0, maxCaptureSize / 2);
                }
                captureBuffer.append(message + "\n");
            }
        }
    }

    /** Redirect the output to the supplied logger when specified, otherwise use System.out */
    private static final void writeOutput(String msg) {
        if (logger != null) {
            logger.out(msg);
        } else {
            System.out.println(msg);
        }
    }

    /** Returns true if the given filter is one that passes */
    private static boolean isDevFilterEnabled(String filterName) {
        // Allow only filters that have been added
        for (int i = 0; i < devFilters.length; i++) {
            // Matching is exact and case-sensitive.
            if (devFilters[i].equals(filterName)) {
                return true;
            }
        }
        return false;
    }

    public static void addDevFilter(String devFilterName) {
        // Each addition builds a new array, so a reader sees either the old or the new list.
        // Duplicates are kept, and filters are never removed.
        String[] currentDevFilters = devFilters;
        devFilters = new String[currentDevFilters.length + 1];
        System.arraycopy(currentDevFilters, 0, devFilters, 0, currentDevFilters.length);
        devFilters[devFilters.length - 1] = devFilterName;
    }
}
