/*
 * Marks a parsed history.back call, which carries no arguments.
 */
package com.ralvavex.common.parser.javascript;

public class HistoryBackFunction extends JavaScriptFunction {
    HistoryBackFunction() {}
    
    @Override
    String getFunctionName() {
        return HISTORY_BACK;
    }
}
