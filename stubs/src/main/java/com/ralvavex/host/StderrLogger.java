/*
 * Host stand-in for the platform interface com.ralvavex.common.log.Logger (which the device's
 * reader application implements): writes each log line to standard error.
 */
package com.ralvavex.host;

import com.ralvavex.common.log.Logger;

public class StderrLogger implements Logger {

    @Override
    public void out(String o) {
        System.err.println(o);
    }

    @Override
    public void close() {
        System.err.flush();
    }
}
