/*
 * Checks one rule for one position of a byte array: the byte there must equal master, must differ
 * from it, or may be any value.
 */
package com.ibm.csm.server.hw.ess;

class ByteMatcher {
	public static final int OPERATOR_MATCH = 0;
	public static final int OPERATOR_NOT_MATCH = 1;
	public static final int OPERATOR_ANY = 2;
	int index;
	byte master;
	int operator;

	public ByteMatcher(int index, byte master, int operator) {
		this.index = index;
		this.master = master;
		this.operator = operator;
	}

	public ByteMatcher(int index, byte master) {
		this(index, master, OPERATOR_MATCH);
	}

	public ByteMatcher(int index) {
		this(index, (byte) 0, OPERATOR_ANY);
	}

	public boolean match(byte candidate) {
		switch (operator) {
		case OPERATOR_MATCH:
			return candidate == master;
		case OPERATOR_NOT_MATCH:
			return candidate != master;
		// Any operator other than 0 or 1, including OPERATOR_ANY, accepts every byte.
		default:
			return true;
		}
	}

	public boolean match(byte[] bytes) {
		// A null or short array fails even under OPERATOR_ANY: index 8 on an 8-byte array returns
		// false.
		if (null == bytes || index >= bytes.length)
			return false;
		return match(bytes[index]);
	}
}
