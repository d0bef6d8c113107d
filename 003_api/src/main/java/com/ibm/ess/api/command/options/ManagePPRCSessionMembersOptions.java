/*
 * Integer codes for managing session members: join or remove, CKD or FB device type, and a
 * multi-target format flag.
 */
package com.ibm.ess.api.command.options;

public interface ManagePPRCSessionMembersOptions {

	/**
	 * Options for managing session members.
	 */
	public static final int MANAGE_SESSION_MEMBERS_JOIN = 0;
	public static final int MANAGE_SESSION_MEMBERS_REMOVE = 1;
	public static final int MANAGE_SESSION_DEVICE_TYPE_CKD = 2;
	public static final int MANAGE_SESSION_DEVICE_TYPE_FB = 3;
	public static final int MANAGE_SESSION_MEMBERS_MT_FORMAT = 4;

}
