package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.ConnectionException;

/**
 * A command represents an action that can be performed by a component in the OS code. 
 * Commands are generic in that, whatever results they generate, is
 * returned back to the caller.
 * 
 * @param <ReturnType>
 *            The return type of the command.
 * 
 * @param <ConnectionType>
 *            The type of connection this connection will use to execute the
 *            command on.
 */
public interface Command<ReturnType, ConnectionType> {

    /**
     * Execute the command on a connection
     * @param connection  The connection to use to send the command to the host and parse
     * @return The return type of the command
     * @throws ConnectionException
     */
    public ReturnType execute(ConnectionType connection)
                throws ConnectionException;
    
    /**
     * Holds the outcome of the last execute; what it returns before execute runs differs between
     * implementations (Success, Unknown).
     */
    public ResponseCode getResponseCode();
}
