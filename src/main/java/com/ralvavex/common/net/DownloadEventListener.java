/*
 * Callbacks through which a download reports its length, progress, completion, errors and
 * warnings.
 */
package com.ralvavex.common.net;

public interface DownloadEventListener
{
    void reportLength(int length);
    boolean reportProgress(int pos);
    void end();
    void error(String i18NErrorString);
    void warn(String i18nWarningString);
}
