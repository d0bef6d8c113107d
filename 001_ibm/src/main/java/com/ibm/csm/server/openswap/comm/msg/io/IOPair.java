package com.ibm.csm.server.openswap.comm.msg.io;

import com.ibm.csm.server.openswap.Direction;
import com.ibm.csm.server.openswap.Pair;

/**
 * A device that the IO command has affected.
 * <p>
 * A device will have a source:target identifier and the current {@link Direction}. If this IO
 * pair resulted in an error, there will also be an {@link ErrorCode}.
 */
public class IOPair extends Pair {
    /** The error code */
    private ErrorCode error = null;
    
    /**
     * Constructs this pair using an error code.
     */
    public IOPair(String source, String target, Direction direction, ErrorCode error) {
        super(source, target);
        // The direction is set after the Pair constructor, which takes only source and target.
        setDirection(direction);
        // A null error means this pair succeeded, and hasError() tests exactly that.
        this.error = error;
    }

    /**
     * Gets the error code for this pair. May be null.
     */
    public ErrorCode getError() {
        return error;
    }
    
    /**
     * Returns true if there is an error code.
     */
    public boolean hasError() {
        return error != null;
    }
}
