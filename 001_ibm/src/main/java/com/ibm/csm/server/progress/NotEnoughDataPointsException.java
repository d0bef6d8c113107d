/*
 * Checked exception that CopyRate.getRate throws when either of its two data points is unset.
 */
package com.ibm.csm.server.progress;

public class NotEnoughDataPointsException extends Exception {
    private static final long serialVersionUID = 1L;
    public NotEnoughDataPointsException() { }
}
