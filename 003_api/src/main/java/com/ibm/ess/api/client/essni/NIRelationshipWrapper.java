/*
 * Wraps a copy-services relationship and hands out wrappers for its two volumes and for its
 * attributes. Each getter reads the wrapped NIRelationship afresh and builds a new wrapper on
 * every call. When the resource or attribute it gets is not of the expected class, the getter logs
 * an error naming the actual class and returns null, so callers must check for null.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NIAttribute;
import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

public class NIRelationshipWrapper
{
    private final NIRelationship rel;
    
    public NIRelationshipWrapper (final NIRelationship relationship)
    {
        this.rel = relationship;
    }
    
    /**
     * Returns null instead of throwing when the pair's source is some other NIResourceID subtype.
     */
    public NIVolumeIDWrapper getSource()
    {
        String METHOD = "getSource";
        NIResourceID sourceRes = rel.getResourcePair().getSource();
        // Check to see that the source resource is indeed a volume ID
        if (!(sourceRes instanceof NIVolumeID)) 
        {
            Logger.error((Object)this, METHOD, "Unexpected source class.  Expected NIVolumeID but found: " + sourceRes.getClass().getName());
            return null;
        }
        
        // Return a wrapper representing the source of the CopyServices Relationship
        return new NIVolumeIDWrapper((NIVolumeID )sourceRes);
    }

    /**
     * Mirrors getSource for the second member of the resource pair.
     */
    public NIVolumeIDWrapper getTarget()
    {
        String METHOD = "getTarget";
        NIResourceID targetRes = rel.getResourcePair().getTarget();
        // Check to see that the target resource is indeed a volume ID
        if (!(targetRes instanceof NIVolumeID)) 
        {
            Logger.error((Object)this, METHOD, "Unexpected target class.  Expected NIVolumeID but found: " + targetRes.getClass().getName());
            return null;
        }
        
        // Return a wrapper representing the target of the CopyServices Relationship
        return new NIVolumeIDWrapper((NIVolumeID )targetRes);
    }
    
    /**
     * For a relationship whose attributes are not FlashCopy attributes, this logs an error and
     * returns null, so callers should pick the getter that matches the relationship type.
     */
    public NIFlashCopyAttributeWrapper getFlashCopyAttributes()
    {
        String METHOD = "getFlashCopyAttributes";
        NIAttribute attribute = rel.getAttributes();
        if (!(attribute instanceof NIFlashCopyAttribute)) 
        {
            Logger.error((Object)this, METHOD, "Unexpected class.  Expected NIFlashCopyAttribute but found: " + attribute.getClass().getName());
            return null;
        }
        
        return new NIFlashCopyAttributeWrapper((NIFlashCopyAttribute)attribute);
    }
    
    /**
     * Counterpart of getFlashCopyAttributes for PPRC attributes, with the same rule of logging and
     * returning null on a mismatch.
     */
    public NIPPRCAttributeWrapper getPPRCAttributes ()
    {
        String METHOD = "getPPRCAttributes";
        NIAttribute attribute = rel.getAttributes();
        if (!(attribute instanceof NIPPRCAttribute)) 
        {
            Logger.error((Object)this, METHOD, "Unexpected class.  Expected NIPPRCAttribute but found: " + attribute.getClass().getName());
            return null;
        }
        
        return new NIPPRCAttributeWrapper ((NIPPRCAttribute)attribute);
    }

	
}
