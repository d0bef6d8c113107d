/*
 * String.matches needs the whole name to fit, so "ab-c", an empty name and a seventeen-character
 * name fail; null fails first.
 */
package com.ibm.csm.common.policy.flags;

/**
 * A Metro Mirror consistency group name: one to sixteen letters, digits or underscores.
 */
public class UserDefinedAlphaNumCGName implements UserDefinedCGNameValidator
{
	public boolean validateCGName(String name)
	{
		return name != null && name.matches("[A-Za-z0-9_]{1,16}");
	}
}
