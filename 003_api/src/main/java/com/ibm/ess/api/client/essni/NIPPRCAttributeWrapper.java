/*
 * Exposes a PPRC relationship's attributes and condenses three of them into one volume-state code;
 * the other getters forward to the wrapped NIPPRCAttribute.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;

public class NIPPRCAttributeWrapper
{
	private final NIPPRCAttribute pprcAttribute;
	
	public NIPPRCAttributeWrapper (final NIPPRCAttribute pprcAttribute)
	{
		this.pprcAttribute = pprcAttribute;
	}
	
    public long getOutofSyncTracks() 
    {
    	return pprcAttribute.getOutofSyncTracks();
    }
	
    /**
     * Synchronous mode is tested first and wins over the extended-distance flag, giving 0. An
     * asynchronous pair without extended distance gives 4. An extended-distance pair gives 1 when
     * the first-pass state is 1 and 5 otherwise; for example, asynchronous, extended and first
     * pass 2 gives 5.
     */
    public int getPPRCVolumeState()
    {
    	boolean isSyncMode = pprcAttribute.isSynchronous();
		int firstPass = pprcAttribute.getFirstPassState();
		boolean isExtendedDistance = pprcAttribute.isExtendedDistance();
		
		if (isSyncMode)
		{
			return 0;
		}
		else
		{
			if (isExtendedDistance)
			{
				int returnValue;
				if (firstPass == 1)
				{
					returnValue = 1;
				}
				else
				{
					returnValue = 5;
				}
				return returnValue;
			}
			else
			{
				return 4;
			}
		}
    }
    
    public int getCopyState()
    {
    	return pprcAttribute.getState().getStateValue();
    }
    
    public int getSuspendReasonCode()
    {
    	return pprcAttribute.getSuspendReason();
    }
    
    @Override
    public String toString() 
    {
    	return pprcAttribute.toString() + ", firstPassState = "+pprcAttribute.getFirstPassState();
    }

    public boolean isValid() 
    {
    	return pprcAttribute.isValid();
    }
    
}
