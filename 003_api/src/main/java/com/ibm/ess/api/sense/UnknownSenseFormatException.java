/*
 * Checked exception that ControlUnitSense throws when the sense format is not 0, 2, 3 or 15, or
 * when byte 7 is zero.
 */
package com.ibm.ess.api.sense;

public final class UnknownSenseFormatException extends Exception {

    private static final long serialVersionUID = 5306278211165741949L;

    public UnknownSenseFormatException () {
        super();
    }
    
    public UnknownSenseFormatException (String message) {
        super(message);
    }
}
