/*
 * Maps XIV return code text to constants; any other text maps to UNKNOWN.
 */
package com.ibm.csm.common.hw.base.xiv;

/**
 * The return codes of XIV commands that the server acts upon.
 */
public enum XIVReturnCode
{
	CONS_GROUP_NAME_EXISTS, CONS_GROUP_DOES_NOT_EXIST, UNKNOWN;

	/**
	 * @return the return code of its name, or UNKNOWN
	 */
	public static XIVReturnCode parse(String code)
	{
		for (XIVReturnCode c : values())
		{
			// Null input stays null and matches nothing, so it yields UNKNOWN; other input is
			// trimmed and compared ignoring case.
			if (c.name().equalsIgnoreCase(code == null ? null : code.trim()))
			{
				return c;
			}
		}
		return UNKNOWN;
	}
}
