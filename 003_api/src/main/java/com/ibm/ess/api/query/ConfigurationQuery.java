package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.ConfigurationQueryResult;

/**
 * A class that represents a configuration query to the ESS.  The CCW buffer by default contains 10 bytes.
 * 
 */
public final class ConfigurationQuery extends CCWBuffer
{
    /**
     * Passes 0xa (10), matching the class javadoc, with empty option and data arrays.
     */
    public ConfigurationQuery()
    {
    	super(0xa, (byte) 0x0, new int[0], new byte[0]);    	
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber() 
	{
		// This query is not tied to a logical subsystem, so it always reports LSS 0.
		return 0x0;
	}

        
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{
		return new ConfigurationQueryResult(returnCode, responseData);
	}
}
