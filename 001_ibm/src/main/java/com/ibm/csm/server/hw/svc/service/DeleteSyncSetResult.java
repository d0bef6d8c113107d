package com.ibm.csm.server.hw.svc.service;

import java.util.Hashtable;

/**
 * A class to handle the return code from the deleteSyncSet operation
 * 
 */
public class DeleteSyncSetResult extends StorageConfigurationCmdResult {

	private static final long serialVersionUID = -1L;

	/** Synchronized Set (CG) is not empty */
	public static final int SYNCHRONIZED_SET_NOT_EMPTY = 6;
	/** Synchronized Set State is not Valid */
	public static final int SYNCHRONIZED_SET_STATE_NOT_VALID = 0x8001;
	/** Cluster Scope Violation */
	public static final int CLUSTER_SCOPE_VIOLATION = 0x8101;

	/** Contains the static list of possible return codes and their plain english translations */
	private static Hashtable ERROR_CODES_IN_PLAIN_ENGLISH = new Hashtable();
	static {
		// Base entries go in first, so the fallback lookups find their text and the entries below
		// win on any shared key.
		ERROR_CODES_IN_PLAIN_ENGLISH.putAll(STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH);
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(SYNCHRONIZED_SET_NOT_EMPTY), "SynchronizedSet (ConsistencyGroup) Specified is Not Empty");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(SYNCHRONIZED_SET_STATE_NOT_VALID),
				"SynchronizedSet (ConsistencyGroup) Specified is in an Invalid State");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(CLUSTER_SCOPE_VIOLATION), "Cluster Scope Violation");
	}

	public DeleteSyncSetResult() {
		super();
	}
	
	/**
	 * Creates a StorgeConfigurationCmdResult with a message key and insert strings.
	 * Use this constructor for your standard messages (messages that are defined in a properties file)
	 * 
	 * @param msgKey The message Key.
	 * @param inserts The inserted strings into the message.
	 */
	public DeleteSyncSetResult(String msgKey, String[] inserts) {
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
	public DeleteSyncSetResult(int returnCode, String location) {
		super(returnCode, location);
	}

	/**
	 * With this class's table, 6 gives "Result = (0x6) - SynchronizedSet (ConsistencyGroup)
	 * Specified is Not Empty".
	 */
	protected String additionalToString() {
		return additionalToString(ERROR_CODES_IN_PLAIN_ENGLISH);
	}
	
}
