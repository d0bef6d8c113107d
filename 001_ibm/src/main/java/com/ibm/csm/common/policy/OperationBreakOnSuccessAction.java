/*
 * Has no fields, so only its type carries the meaning.
 */
package com.ibm.csm.common.policy;

/**
 * Ends the operation when the earlier actions of the step succeeded.
 */
public class OperationBreakOnSuccessAction extends Action
{
	private static final long serialVersionUID = 1L;
}
