/*
 * An immutable pair of an operation name and the step number it starts at, used as one action
 * inside a step.
 */
package com.ibm.csm.common.policy;

/**
 * Runs another operation of the copy rules, from the given step on.
 */
public class OperationAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final String operationName;
	private final int step;

	public OperationAction(String operationName, int step)
	{
		this.operationName = operationName;
		this.step = step;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public int getStep()
	{
		return step;
	}
}
