/*
 * Exposes the FlashCopy attributes of a copy relationship through this package's own type, so
 * callers never touch the underlying NI result class. Every getter and toString forwards straight
 * to the wrapped NIFlashCopyAttribute with no caching or conversion, so each call returns whatever
 * the wrapped object reports at that moment. NIRelationshipWrapper.getFlashCopyAttributes builds
 * one around a relationship's attributes.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;

public class NIFlashCopyAttributeWrapper 
{
	/**
	 * Set once by the constructor and never replaced; it must be non-null, since every method
	 * dereferences it.
	 */
	private final NIFlashCopyAttribute fcAttribute;
	
	public NIFlashCopyAttributeWrapper (final NIFlashCopyAttribute fcAttribute)
	{
		this.fcAttribute = fcAttribute;
	}
	
    public long getFLCSequenceNumber() 
    {
    	return fcAttribute.getFLCSequenceNumber();
    }
	
    public boolean isNumTracksRemainNotAvailable() 
    {
    	return fcAttribute.isNumTracksRemainNotAvailable();
    }

    public boolean isTargetInFailedState()
    {
    	return fcAttribute.isTargetInFailedState(); 
    }
    
    public long getNumOutOfSyncTracks()
    {
    	return fcAttribute.getNumOutOfSyncTracks();
    }
    
    public boolean isRevertible()
    {
    	return fcAttribute.isRevertible();
    }
    
    public boolean isChangeRecordingEnabled()
    {
    	return fcAttribute.isChangeRecordingEnabled();
    }
    
    public boolean isBackGroundCopyActive ()
    {
    	return fcAttribute.isBackGroundCopyActive();
    }
	
    @Override
    public String toString()
    {
    	return fcAttribute.toString();
    }
    
    public boolean isSrcWriteInhibited()
    {
    	return fcAttribute.isSrcWriteInhibited();
    }
    
    public boolean isTargetWriteInhibited ()
    {
    	return fcAttribute.isTargetWriteInhibited();
    }
    
    public boolean isPersistent ()
    {
    	return fcAttribute.isPersistent();
    }

    public boolean isTheTargetSpaceEffecient ()
    {
    	return fcAttribute.isTheTargetSpaceEffecient();
    }

    public boolean isFailTargetIfOutOfSpaceEnabled ()
    {
    	return fcAttribute.isFailTargetIfOutOfSpaceEnabled();
    }

    public boolean isValid ()
    {
    	return fcAttribute.isValid(); 
    }
    
}
