/*
 * Describes a recover operation whose command action is always "Recover" and step always "INIT",
 * while a direction flag fixed at construction picks the operation name.
 */
package com.ibm.csm.server.openswap.ops;

/**
 *         Implemented Recover Operation class for all Operations
 * 
 */
public class RecoverOperation extends BaseOperation {

    private final boolean sequenceDirection;

    public RecoverOperation(boolean sequenceDirection) {
        super("Recover");
        this.sequenceDirection = sequenceDirection;
    }

    @Override
    public String getOperationName() {
        // A true flag gives "RECOVER" and a false flag gives "RECOVER H2".
        if (sequenceDirection) {
            return "RECOVER";
        }

        return "RECOVER H2";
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
