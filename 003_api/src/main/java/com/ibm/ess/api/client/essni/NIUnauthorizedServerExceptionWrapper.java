/*
 * Wraps an NIUnauthorizedServerException as an NIExceptionWrapper with a fixed reason code of its
 * own.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;

public class NIUnauthorizedServerExceptionWrapper extends NIExceptionWrapper
{
    private static final long serialVersionUID = 1L;
    
    private final NIUnauthorizedServerException exception;
    
    public NIUnauthorizedServerExceptionWrapper(final NIUnauthorizedServerException e)
    {
        super(e);
        this.exception = e;
    }
    
    /**
     * Returns the constant 1 for every instance; nothing from the wrapped exception is consulted.
     */
    @Override
    public int getReasonCode()
    {
        return 1;
    }

}
