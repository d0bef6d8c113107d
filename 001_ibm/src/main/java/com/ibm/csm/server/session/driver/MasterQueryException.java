package com.ibm.csm.server.session.driver;

import com.ibm.csm.server.session.RMException;

/**
 * Exception thrown if no master has been discovered and none could be discovered.
 */
public class MasterQueryException extends RMException {
    private static final long serialVersionUID = 17168131981100471L;
    
    /**
     * Constructor
     * @param messageID String Message id of the message to be displayed
     * @param msgInserts String[] Array of strings that will be inserted into 
     *            the message
     */
    public MasterQueryException(String messageID, String[] msgInserts) {
        // Message id and inserts go to RMException as given; the no-argument constructor supplies
        // neither.
        super(messageID,msgInserts);
    }

    /** Default constructor. */
    public MasterQueryException() {
    }
}
