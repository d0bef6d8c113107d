/*
 * Holds the return code, and optionally the response bytes, of a perform storage controller
 * command; both constructors pass their arguments straight to the base result class.
 */
package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

public class PerformStorageControllerCommandCCWResult extends CCWReturn {

    /**
     * Constructor taking only rc from API
     * @param returnCodeVal_
     */
    public PerformStorageControllerCommandCCWResult(int returnCodeVal_) {
        super(returnCodeVal_);        
    }
    
    public PerformStorageControllerCommandCCWResult(int returnCodeVal_, byte[] responseData_) {
        super(returnCodeVal_,responseData_);        
    }

	private static final long serialVersionUID = 1L;
}
