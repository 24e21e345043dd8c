package com.ralvavex.common.library.reader;

/**
 * A class containing information about the version of the application.
 *
 */
public class VersionInfo {
    /**
     * Build identity constants read directly; the class is never instantiated.
     */
    public static final String NAME = "Sample Book Viewer";
    public static final int MAJOR_VERSION = 6;
    public static final int MINOR_VERSION = 0;
    public static final int BUILD_NUMBER = 81;
    
    private VersionInfo() {
    	// private class constructor
    }
}
