/*
 * Rejects every name, null included, so no name ever validates.
 */
package com.ibm.csm.common.policy.flags;

/**
 * The sequence takes no user defined consistency group name.
 */
public class NoUserDefinedCGName implements UserDefinedCGNameValidator
{
	public boolean validateCGName(String name)
	{
		return false;
	}
}
