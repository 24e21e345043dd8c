package com.ralvavex.common.library.online;

/**
 * Interface to give/get Events from the Classes that use HTTPConnection
 */
public interface ConnectionEvents {

    /*
     * Set the progress bar
     */
    void setProgress(int progress);

    /**
     * @return if user cancel the download
     */
    boolean isCancelled();

    /**
     * Used to give a feedback to user about error
     *
     * @param code, represent the code with error
     */
    void onErrorCode(int code);

    /**
     * Used to change the state of the UI
     *
     * @param state, the new State of the UI
     */
    void onStateChanged(int state);

}
