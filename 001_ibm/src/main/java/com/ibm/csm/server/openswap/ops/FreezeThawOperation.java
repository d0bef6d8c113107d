/*
 * Describes a freeze operation with fixed values: command action "Suspend", operation name
 * "FREEZE_OP" and step "FREEZE_WITH_TPCR_STEP", which toString joins into one line.
 */
package com.ibm.csm.server.openswap.ops;

/**
 *         Implemented freeze/thaw Operation class for all Operations
 * 
 */
public class FreezeThawOperation extends BaseOperation {

    public FreezeThawOperation() {
        super("Suspend");
    }

    @Override
    public String getOperationName() {
        return "FREEZE_OP";
    }

    @Override
    public String getStep() {
        return "FREEZE_WITH_TPCR_STEP";
    }

    @Override
    public String toString() {
        return "Operation: " + getOperationName() + ", Step: " + getStep();
    }
}
