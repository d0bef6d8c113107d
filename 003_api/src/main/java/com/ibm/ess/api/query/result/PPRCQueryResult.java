package com.ibm.ess.api.query.result;

import com.ibm.ess.api.client.ResultFormatException;
import com.ibm.ess.api.tools.Logger;

/**
 * The Class PPRCQueryResult.
 */
public class PPRCQueryResult extends ReadSubSystemDataResult {

	/** The pprc relation. */
	private PPRCRelationship[] pprcRelation = null;
		
/**
 * This routine builds a object that contains status information about the PPRC volume.
 *
 * @param returnCode the return code that is used to determine the status of the query request.
 * @param responseData the response data used to build the object.
 */
public PPRCQueryResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
	}
	
	/**
	 * Builds the deviceInfo structure.
	 *
	 * @return the relationships
	 * @throws ResultFormatException the result format exception
	 */
	public PPRCRelationship[] getRelationships() throws ResultFormatException {
		// A non-zero return code yields null, not an exception.
		if(getReturnCode() != 0) return null;
		
		PPRCRelationship rel = new PPRCRelationship(getResponseData());
		
		/*  If no pair state is reported, probe the response data; if it cannot be read,
		 *  the response is malformed and an exception is thrown.
		 */
		if(rel.getCopyState() == PPRCStates.STATE_PAIR_NONE){
			try{
				rel.getSecondaryCUSSID();
			} catch (Throwable ex){
				Logger.exception(this, "getRelationships", ex);
				// The reported size is -1 when there is no response data.
				throw new ResultFormatException("Invalid response size of " + 
						(getResponseData() == null ? -1 :  getResponseData().length),ex);
			}
			// A readable response with no pair state yields null, not an empty array.
			return null;
		}
		
		// The field is overwritten on every call and holds only the latest result.
		pprcRelation = new PPRCRelationship[1];
		pprcRelation[0] = rel;
		
		return pprcRelation;
	}
}
