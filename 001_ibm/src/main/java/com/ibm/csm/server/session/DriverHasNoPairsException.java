package com.ibm.csm.server.session;

import com.ibm.csm.server.session.driver.DriverException;

/**
 * This exception is thrown by a driver if the 
 * driver determines that it has no pairs to do
 * the require task for.
 */
public class DriverHasNoPairsException 
		extends DriverException {

    /**
     * The no-argument form passes a null message ID and null inserts.
     */
    public DriverHasNoPairsException(){
        this(null, null);
    }

    public DriverHasNoPairsException( String messageID, String[] msgInserts ){
        super( messageID, msgInserts );
    } 
}
