/*
 * Wraps an NIUnsupportedException as an NIExceptionWrapper with a fixed reason code of its own.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

public class NIUnsupportedExceptionWrapper extends NIExceptionWrapper
{
    private static final long serialVersionUID = 1L;
    
    private final NIUnsupportedException exception;
    
    public NIUnsupportedExceptionWrapper(final NIUnsupportedException e)
    {
        super(e);
        this.exception = e;
    }
    
    /**
     * Returns the constant 102 for every instance; nothing from the wrapped exception is
     * consulted.
     */
    @Override
    public int getReasonCode()  
    {
        return 102;
    }

}
