/*
 * Stores the command action name each concrete operation passes to the constructor and returns it
 * unchanged from getCommandActionName.
 */
package com.ibm.csm.server.openswap.ops;

import com.ibm.csm.common.policy.IOperation;

/**
 *         Implemented Base Operation class for all Operations
 * 
 */
public abstract class BaseOperation implements IOperation {

    private String commandActionName;

    protected BaseOperation(String commandActionName) {
        this.commandActionName = commandActionName;
    }

    public String getCommandActionName() {
        return commandActionName;
    }
}
