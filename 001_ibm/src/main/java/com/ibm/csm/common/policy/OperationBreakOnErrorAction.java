/*
 * Has no fields, so only its type marks where the operation may end.
 */
package com.ibm.csm.common.policy;

/**
 * Ends the operation when an earlier action of the step failed.
 */
public class OperationBreakOnErrorAction extends Action
{
	private static final long serialVersionUID = 1L;
}
