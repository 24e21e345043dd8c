/*
 * Holds the one argument of a parsed dial call; the parser passes an empty string when none was
 * given.
 */
package com.ralvavex.common.parser.javascript;

public class DialFunction extends JavaScriptFunction {
    private String number = null;

    DialFunction(String number) {
        this.number = number;
    }
    
    @Override
    String getFunctionName() {
        return DIAL;
    }

    public String getNumber() {
        return number;
    }
}
