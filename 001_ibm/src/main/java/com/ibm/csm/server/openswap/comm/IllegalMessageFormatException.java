/*
 * Checked exception for a message whose content cannot be parsed, carrying a text, a cause or
 * both.
 */
package com.ibm.csm.server.openswap.comm;

public class IllegalMessageFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalMessageFormatException(String text) {
        super(text);
    }

    public IllegalMessageFormatException(Throwable t) {
        super(t);
    }

    public IllegalMessageFormatException(String text, Throwable t) {
        super(text, t);
    }
}
