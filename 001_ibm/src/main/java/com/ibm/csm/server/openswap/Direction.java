/*
 * Maps replication directions to the numeric codes 0, 1, 2 and 4 and back again, starting from an
 * enum name, a numeric string, a short or a boolean.
 */
package com.ibm.csm.server.openswap;

public enum Direction {
	None(0), Unknown(1), Reverse(2), Forward(4);

	private int value;
	
	Direction(int value) {
		this.value = value;
	}
	
	public int messageValue() {
		return value;
	}
	
	/**
	 * Tries the exact, case-sensitive constant name first and then the numeric code, so "4" gives
	 * Forward, while "forward" or "3" falls through to Unknown.
	 */
	public static Direction parse(String string) {
		try {
			return Direction.valueOf(string);
		} catch (IllegalArgumentException iae) {
			for (Direction d: Direction.values()) 
				if (Integer.toString(d.value).equalsIgnoreCase(string))
					return d;
			
			return Unknown;
		}
	}
	
	/**
	 * Unlike the String form, this throws for an unmatched code such as 3 instead of returning
	 * Unknown.
	 */
	public static Direction parse(short value) {
		for (Direction d: Direction.values())
			if (d.messageValue() == value)
				return d;
		
		throw new IllegalArgumentException("value is illegal");
	}

	public static Direction valueOf(boolean value) {
		if (value)
			return Direction.Forward;
		else 
			return Direction.Reverse;
	}
}
