package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HostPair;
import com.ibm.csm.server.openswap.Pair;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Exception that is thrown by the IO command to indicate that an exception occurred
 * involving specific pairs.
 * 
 */
public class IOCommandException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Never null: every constructor sets a new list.
     */
    private Collection<HostPair<Pair>> failedPairs;

    /**
     * Constructor.
     * @param msg
     */
    public IOCommandException(String msg) {
        super(msg);
        // Starts empty; only the pair constructor fills it.
        this.failedPairs = new ArrayList<HostPair<Pair>>();
    }
    
    /**
     * Constructor.
     * @param cause
     */
    public IOCommandException(Throwable cause) {
        super(cause);
        this.failedPairs = new ArrayList<HostPair<Pair>>();
    }

    /**
     * Constructor.
     * @param msg
     * @param cause
     */
    public IOCommandException(String msg, Throwable cause) {
        super(msg, cause);
        this.failedPairs = new ArrayList<HostPair<Pair>>();
    }

    /**
     * Constructor.
     * @param msg
     * @param failedPairs Collection of pairs that failed
     */
    public IOCommandException(String msg, Collection<HostPair<Pair>> failedPairs) {
        super(msg);
        // The given pairs are copied into this list, so later changes to the caller's collection
        // do not affect it; null gives an empty list.
        this.failedPairs = new ArrayList<HostPair<Pair>>();
        if(failedPairs != null) {
            this.failedPairs.addAll(failedPairs);
        }
    }

    /**
     * Get pairs that failed.
     * @return failedPairs
     */
    public Collection<HostPair<Pair>> getFailedPairs() {
        // Returns the internal list, not a copy.
        return failedPairs;
    }
}
