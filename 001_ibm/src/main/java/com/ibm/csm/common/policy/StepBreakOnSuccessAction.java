/*
 * Has no fields, so only its type carries the meaning.
 */
package com.ibm.csm.common.policy;

/**
 * Ends the step when the earlier actions of it succeeded.
 */
public class StepBreakOnSuccessAction extends Action
{
	private static final long serialVersionUID = 1L;
}
