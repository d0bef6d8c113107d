package com.ibm.csm.server.hw;

/**
 * Defines a timeout failure when executing a command to the hardware layer.
 */

public class CommandTimeoutException extends com.ibm.csm.server.hw.HardwareException
{
    /**
     * Constructor
     */
    public CommandTimeoutException() { }

    /**
     * Constructor
     *
     * @param  hwMessage [IN] Defines the error hardware message
     * @param  msg [IN] Defines the error message
     */
    public CommandTimeoutException(String hwMessage, String msg)
    {
        // Call the hardware exception with the given message
        super(hwMessage, msg);
    }
}
