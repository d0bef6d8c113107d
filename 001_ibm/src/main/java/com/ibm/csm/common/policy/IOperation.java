/*
 * Declares the three names the server needs to run an operation outside a user command.
 */
package com.ibm.csm.common.policy;

/**
 * An operation the server runs on a session outside a user command, e.g. an Open HyperSwap
 * recover: the operation of the copy rules it runs, the step it starts at, and the command action
 * it stands for.
 */
public interface IOperation
{
	public String getCommandActionName();

	/** @return the name of the operation in the session's copy rules */
	public String getOperationName();

	/** @return the name of the step of that operation to start at */
	public String getStep();
}
