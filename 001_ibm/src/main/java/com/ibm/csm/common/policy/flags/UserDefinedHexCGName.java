/*
 * The pattern admits 0 to FF, and parsing in base 16 then rejects zero, so "0" and "00" fail while
 * "1f" passes.
 */
package com.ibm.csm.common.policy.flags;

/**
 * A Global Mirror session number: one or two hexadecimal digits, 01 to FF.
 */
public class UserDefinedHexCGName implements UserDefinedCGNameValidator
{
	public boolean validateCGName(String name)
	{
		if (name == null || !name.matches("[0-9a-fA-F]{1,2}"))
			return false;
		return Integer.parseInt(name, 16) > 0;
	}
}
