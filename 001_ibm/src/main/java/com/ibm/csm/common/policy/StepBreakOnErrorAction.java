/*
 * Has no fields, so only its type carries the meaning.
 */
package com.ibm.csm.common.policy;

/**
 * Ends the step when an earlier action of it failed.
 */
public class StepBreakOnErrorAction extends Action
{
	private static final long serialVersionUID = 1L;
}
