package com.ibm.csm.server.session.driver;

import com.ibm.csm.server.session.RMException;

/**
 * This class derives from RMException in order to allow for more specific
 * exceptions to be thrown
 */
public class DriverException extends RMException {
    
    /**
     * Passes the message ID and inserts unchanged to RMException.
     */
    public DriverException(String messageID, String[] msgInserts){
        super(messageID, msgInserts);
    }

}
