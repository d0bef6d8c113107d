/*
 * Describes a swap recover operation whose command action is always "Recover" and step always
 * "INIT", while a direction flag fixed at construction picks the operation name.
 */
package com.ibm.csm.server.openswap.ops;

/**
 *         Implemented Swap Recover Operation class for all Operations
 * 
 */
public class SwapRecoverOperation extends BaseOperation {

    private final boolean sequenceDirection;

    public SwapRecoverOperation(boolean sequenceDirection) {
        super("Recover");
        this.sequenceDirection = sequenceDirection;
    }

    @Override
    public String getOperationName() {
        // A true flag gives "SWAP_RECOVER" and a false flag gives "SWAP_RECOVER_H2".
        if (sequenceDirection) {
            return "SWAP_RECOVER";
        }

        return "SWAP_RECOVER_H2";
    }

    @Override
    public String getStep() {
        return "INIT";
    }

    @Override
    public String toString() {
        return "Operation: " + getOperationName() + ", Step: " + getStep();
    }

}
