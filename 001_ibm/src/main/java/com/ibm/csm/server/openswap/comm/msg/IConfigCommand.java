package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.PrerequisiteCheck;

import java.util.Collection;

/**
 * Interface describing an OpenSwap command that requires HyperSwap configuration (any command not
 * involved in a fail-over relies on HyperSwap configuration)
 * 
 */
public interface IConfigCommand extends Command<SessionList, Connection>{
    
    /**
     * Check prerequisites necessary for executing the command 
     * @return A collection of prerequisite checks ran - their information may then be used 
     *  by the service to decide on which pairs to send loop the HyperSwap configuration
     */
    public Collection<PrerequisiteCheck> checkPrerequisites();

}
