package com.ibm.csm.server.openswap.comm.msg.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The response to an I/O command.
 */
public class IOResponse {
    /** Was this a successful operation? */
    private boolean success = true;
    
    /** The name of the session that this response is for */
    private String sessionName = null;
    
    /** The IO pairs that were affected */
    private Collection<IOPair> pairs = new ArrayList<IOPair>();
    
    /**
     * @param success value for {@link #success}.
     * @param sessionName value for {@link #sessionName}.
     */
    public IOResponse(boolean success, String sessionName) {
        // The success flag is stored as given. It is not derived from the errors on the pairs.
        this.success = success;
        this.sessionName = sessionName;
    }
    
    /**
     * Gets whether the IO command was successful on the host and all devices.
     */
    public boolean isSuccessful() {
        return this.success;
    }
    
    /**
     * Sets the I/O pairs for the IO response object.
     */
    public void setPairs(Collection<IOPair> pairs) {
        // Appends to the existing pairs and never replaces them, so repeated calls accumulate. A
        // null argument throws NullPointerException.
        this.pairs.addAll(pairs);
    }
    
    /**
     * Returns the collection of device pairs.
     */
    public Collection<IOPair> getPairs() {
        // A read-only view that still reflects pairs added later through setPairs.
        return Collections.unmodifiableCollection(pairs);
    }
}
