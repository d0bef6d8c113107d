/*
 * Shares the role names and HA state codes between the servers and their clients; implementing
 * classes such as HAServerInfo use them unqualified.
 */
package com.ibm.csm.common;

/**
 * Roles and states of the servers of a high availability pair. The role is stored in the database
 * as the index into SERVER_ROLE_STRING_ARRAY, the state as the index into HA_STATE_STRING_ARRAY.
 */
public interface HAConstants
{
	public static final String SERVER_ROLE_ACTIVE = "ACTIVE";
	public static final String SERVER_ROLE_STANDBY = "STANDBY";
	public static final String SERVER_ROLE_UNKNOWN = "UNKNOWN";

	/**
	 * Index 0 is ACTIVE, 1 is STANDBY and 2 is UNKNOWN; the last index is the fallback for a role
	 * that matches none.
	 */
	public static final String[] SERVER_ROLE_STRING_ARRAY = { SERVER_ROLE_ACTIVE, SERVER_ROLE_STANDBY, SERVER_ROLE_UNKNOWN };

	/** State 0 and 6 are errors, 1 is normal, every other state is a warning. */
	public static final int HA_STATE_DISCONNECTED = 0;
	public static final int HA_STATE_SYNCHRONIZED = 1;
	public static final int HA_STATE_SYNCHRONIZATION_PENDING = 2;
	public static final int HA_STATE_DISCONNECTED_CONSISTENT = 6;
	public static final int HA_STATE_CONNECTED = 8;

	/**
	 * Indexed by state code, so codes 3, 4, 5 and 7, which have no constant, read as Unknown; code
	 * 8 is the last entry.
	 */
	public static final String[] HA_STATE_STRING_ARRAY = { "Disconnected", "Synchronized", "Synchronization Pending",
			"Unknown", "Unknown", "Unknown", "Disconnected Consistent", "Unknown", "Connected" };
}
