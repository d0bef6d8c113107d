/*
 * Wraps an NIServerException as an NIExceptionWrapper and reports a fixed reason code for it.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIServerException;

public class NIServerExceptionWrapper extends NIExceptionWrapper
{
    private static final long serialVersionUID = 1L;
    
    private final NIServerException exception;
    
    public NIServerExceptionWrapper(final NIServerException e)
    {
        super(e);
        this.exception = e;
    }
    
    /**
     * Returns -999 regardless of the wrapped exception's contents.
     */
    @Override
    public int getReasonCode()
    {
        return -999;
    }

}
