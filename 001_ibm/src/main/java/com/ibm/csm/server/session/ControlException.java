package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

/**
 * Exception when entire control command failed. This class extends RMException, because we want to reuse RMException.
 * RMException has the messageID, and msgInserts is also in RMException.
 * 
 */
public class ControlException extends RMException
{

    // command results attached to the failure
    private CmdResult[] cmdResults = null;

    /*
     * holds the exception that caused the command error, if any. Otherwise this is not used.
     */
    private Exception originException = null;

    /**
     * Constructor when no caught exception and no cmdResults
     */
    public ControlException(String messageID, String[] msgInserts)
    {
        // cmdResults stays null with this constructor.
        super(messageID, msgInserts);
    }

    /**
     * Constructor when need Command Results info.
     */
    public ControlException(String messageID, String[] msgInserts, CmdResult[] results)
    {
        super(messageID, msgInserts);
        // The array is kept by reference, not copied.
        this.cmdResults = results;
    }

    /**
     * Constructor when there is a caught exception
     */
    public ControlException(String messageID, String[] msgInsers, CmdResult[] results, Exception origin)
    {
        super(messageID, msgInsers);
        this.cmdResults = results;
        this.originException = origin;
    }

    /**
     * Returns null when the exception was built without results. Otherwise it returns the same
     * array held here.
     */
    public CmdResult[] getCmdResults()
    {
        return cmdResults;
    }

}
