package com.ibm.ess.api.command.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * 
 * This class encapsulates the return information returned from a FlashCopy operation
 */
public final class FlashCopyResult extends CCWReturn {

	
	/**
	 * Main constructor
	 * @see CCWReturn#CCWReturn(int, byte[])
	 * @param returnCodeVal_ - rc from API to determine success or failure
	 * @param responseData_ - optional data returned by API
	 */
	public FlashCopyResult(int returnCodeVal_, byte[] responseData_) {
		// Passes both values straight to CCWReturn and adds no fields of its own.
		super(returnCodeVal_,responseData_);		
	}
}
