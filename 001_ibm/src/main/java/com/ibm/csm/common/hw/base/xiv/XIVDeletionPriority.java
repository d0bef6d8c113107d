/*
 * Maps deletion priorities between enum constants, numbers and text. Lookups never throw; anything
 * not matched returns PRIORITY_UNKNOWN.
 */
package com.ibm.csm.common.hw.base.xiv;

/**
 * The deletion priority of an XIV snapshot group: 0 (never deleted to free space) to 4 (deleted
 * first).
 */
public enum XIVDeletionPriority
{
	PRIORITY_0(0), PRIORITY_1(1), PRIORITY_2(2), PRIORITY_3(3), PRIORITY_4(4), PRIORITY_UNKNOWN(-1);

	private final int value;

	private XIVDeletionPriority(int value)
	{
		this.value = value;
	}

	public int toInt()
	{
		return value;
	}

	/**
	 * @return the priority of a number, or PRIORITY_UNKNOWN
	 */
	public static XIVDeletionPriority fromInt(int value)
	{
		for (XIVDeletionPriority p : values())
		{
			if (p.value == value)
			{
				return p;
			}
		}
		return PRIORITY_UNKNOWN;
	}

	/**
	 * @return the priority of a number or a name given as text, or PRIORITY_UNKNOWN
	 */
	public static XIVDeletionPriority fromString(String value)
	{
		if (value != null)
		{
			try
			{
				// Numbers are tried first after trimming, so " 3 " gives PRIORITY_3. Only
				// unparsable text falls back to matching constant names ignoring case, as in
				// priority_2.
				return fromInt(Integer.parseInt(value.trim()));
			}
			catch (NumberFormatException e)
			{
				for (XIVDeletionPriority p : values())
				{
					if (p.name().equalsIgnoreCase(value.trim()))
					{
						return p;
					}
				}
			}
		}
		return PRIORITY_UNKNOWN;
	}

	@Override
	public String toString()
	{
		// Prints the number, so fromString of the printed text returns the same constant,
		// including -1 for PRIORITY_UNKNOWN.
		return Integer.toString(value);
	}
}
