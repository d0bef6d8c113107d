package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * 
 * This class encapsulates the return information returned from a path remove operation
 */
public final class PathRemoveResult extends CCWReturn {
	
	/**
	 * Main constructor
	 * @see CCWReturn#CCWReturn(int, byte[])
	 * @param returnCodeVal_ - rc from API to determine success or failure
	 * @param responseData_ - optional data returned by API
	 */
	public PathRemoveResult(int returnCodeVal_, byte[] responseData_) {
		// This is the only constructor, so callers must supply a response array argument alongside
		// the code.
		super(returnCodeVal_,responseData_);		
	}
}
