package com.ibm.csm.server.hw.pst;

/**
 * Exception used by the interface to the ESS SLDT daemon APIs.
 */
public class PSTCopierAPIException extends Exception
{

    /** generated version ID */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public PSTCopierAPIException()
    {
        // Carries no message or cause. Callers in PSTCopierAPI log the underlying exception before
        // throwing this.
        super();
    }
}
