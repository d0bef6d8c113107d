/*
 * Exposes the parts of an NIVolumeID, reading the volume number, LSS number and storage unit
 * sequence from the wrapped identifier on each call.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

public class NIVolumeIDWrapper  
{
    private final NIVolumeID id;
    
    public NIVolumeIDWrapper (final NIVolumeID id)
    {
        this.id = id;
    }
    
    public int getVolNumber()
    {
        return id.getVolNumber();
    }
    
    public String getSequence () 
    { 
        return id.getESS().getSequence(); 
    }
    
    /**
     * Joins the storage unit's type and sequence into one name, unlike getSequence, which returns
     * the sequence alone.
     */
    public String getBoxName ()
    {
        return id.getESS().getType() + '.' + id.getESS().getSequence();
    }

    public int getLSS()
    {
        return id.getLSS().getLSSNumber();
    }
    
    @Override
    public String toString()
    {
        return id.toString();
    }

}
