package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * 
 * This class encapsulates the return information returned from a PPRC operation
 */
public class PPRCResult extends CCWReturn {

	
	/**
	 * Main constructor
	 * @see CCWReturn#CCWReturn(int, byte[])
	 * @param returnCodeVal_
	 * @param responseData_
	 */
	public PPRCResult(int returnCodeVal_, byte[] responseData_) {
		// Unlike the other result classes here, this one is not final, so it can be subclassed.
		super(returnCodeVal_,responseData_);		
	}
}
