/*
 * A Stack of StyleDescriptors read by depth: getFromTop(0) is the top, and 1 is the one below it.
 */
package com.ralvavex.common.parser.styles;

import java.util.Stack;

public class StyleStack extends Stack {
    public StyleDescriptor getFromTop(int position) {
        return ((StyleDescriptor) elementAt(size() - 1 - position));
    }
}
