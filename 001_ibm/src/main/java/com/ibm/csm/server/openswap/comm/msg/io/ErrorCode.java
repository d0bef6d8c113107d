package com.ibm.csm.server.openswap.comm.msg.io;

/**
 * Wraps any CharSequence and forwards every read to it. Equality is object identity, so two codes
 * with the same text are not equal.
 */
public class ErrorCode implements CharSequence {
    /** The wrapped error value */
    private CharSequence error = null;

    /**
     * Constructs this object using the given CharSequence.
     * @param error The String.
     */
    public ErrorCode(CharSequence error) {
        // Null is rejected here, so the forwarding methods below never see a null value.
        if(error == null ) {
            throw new IllegalArgumentException("Error cannot be null");
        }
        this.error = error;
    }

    //
    // CharSequence implementation
    //

    @Override
    public char charAt(int index) {
        return error.charAt(index);
    }

    @Override
    public int length() {
        return error.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return error.subSequence(start, end);
    }

    @Override
    public String toString() {
        return error.toString();
    }
}
