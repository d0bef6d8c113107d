package com.ibm.csm.server.openswap.comm.msg.io;

/**
 * Represents the sense data portion of some I/O operations errors.
 */
public class SenseDataErrorCode extends ErrorCode {
    /**
     * Constructs this error code object using the given value.
     */
    public SenseDataErrorCode(CharSequence error) {
        // ErrorCode rejects null. This subtype only marks the kind of error the text carries.
        super(error);
    }

}
