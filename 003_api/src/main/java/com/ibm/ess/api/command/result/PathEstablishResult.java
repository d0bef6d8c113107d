package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * 
 * This class encapsulates the return information returned from a path establish operation
 */
public final class PathEstablishResult extends CCWReturn {

	
	/**
	 * Main constructor
	 * @see CCWReturn#CCWReturn(int, byte[])
	 * @param returnCodeVal_
	 * @param responseData_
	 */
	public PathEstablishResult(int returnCodeVal_, byte[] responseData_) {
		// There is no code-only constructor, so callers must always supply a response array
		// argument.
		super(returnCodeVal_,responseData_);		
	}
}
