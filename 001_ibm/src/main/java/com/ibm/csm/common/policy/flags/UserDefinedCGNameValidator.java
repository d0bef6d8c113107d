/*
 * Each implementation returns whether a given name, possibly null, is accepted.
 */
package com.ibm.csm.common.policy.flags;

/**
 * Checks a consistency group name a user gives for a sequence.
 */
public interface UserDefinedCGNameValidator
{
	public boolean validateCGName(String name);
}
