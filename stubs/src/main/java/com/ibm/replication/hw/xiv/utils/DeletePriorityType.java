/*
 * Stand-in for the XIV client API (a device client library): the deletion priority of snapshots,
 * 0 (never deleted to free space) to 4 (deleted first).
 */
package com.ibm.replication.hw.xiv.utils;

public enum DeletePriorityType {
	PRIORITY_0, PRIORITY_1, PRIORITY_2, PRIORITY_3, PRIORITY_4;

	/**
	 * @throws IllegalArgumentException if the value is not 0 to 4
	 */
	public static DeletePriorityType fromInt(int value) {
		if (value < 0 || value >= values().length) {
			throw new IllegalArgumentException("Deletion priority must be 0 to 4: " + value);
		}
		return values()[value];
	}

	public int toInt() {
		return ordinal();
	}
}
