package com.ibm.csm.server.hw.svc.service;

import java.util.Hashtable;

/**
 * A class to handle the return code from the attachReplica operation
 * 
 */
public class AttachReplicaResult extends StorageConfigurationCmdResult {

	private static final long serialVersionUID = -1L;

	/** Copy type is not supported */
	public static final int COPY_TYPE_NOT_SUPPORTED = 0x8000;
	/**
	 * These values are read only through this class's table. The same numbers can mean something
	 * else in other result classes.
	 */
	public static final int INVALID_SOURCE = 0x8001;
	public static final int INVALID_TARGET = 0x8002;
	public static final int INVALID_SET = 0x8003;

	/** Contains the static list of possible return codes and their plain english translations */
	private static Hashtable ERROR_CODES_IN_PLAIN_ENGLISH = new Hashtable();
	static {
		// The shared table is copied first so the range fallbacks in additionalToString find their
		// text here. The superclass is always initialized before this block runs, so the shared
		// table is already filled.
		ERROR_CODES_IN_PLAIN_ENGLISH.putAll(STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH);
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(INVALID_SOURCE), "Invalid Source Specified");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(INVALID_TARGET), "Invalid Target Specified");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(INVALID_SET), "Invalid ConsistencyGroup Specified");
	}

	public AttachReplicaResult() {
		super();
	}

	public AttachReplicaResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	/**
	 * Creates a result based on the given return code.
	 * A message key will be generated based on the given return code.
	 * 
	 * @param returnCode
	 *        The return code.
	 * @param location
	 *        The location to where this result pertains (typically a device IP address or name).
	 */
	public AttachReplicaResult(int returnCode, String location) {
		super(returnCode, location);
	}

	protected String additionalToString() {
		return additionalToString(ERROR_CODES_IN_PLAIN_ENGLISH);
	}
}
