/*
 * Wraps an NIUnavailableServerException as an NIExceptionWrapper with a fixed reason code of its
 * own.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;

public class NIUnavailableServerExceptionWrapper extends NIExceptionWrapper
{
    private static final long serialVersionUID = 1L;
    
    private final NIUnavailableServerException exception;
    
    public NIUnavailableServerExceptionWrapper(final NIUnavailableServerException e)
    {
        super(e);
        this.exception = e;
    }
    
    /**
     * Returns the constant 100 for every instance; nothing from the wrapped exception is
     * consulted.
     */
    @Override
    public int getReasonCode()
    {
        return 100;
    }

}
