package com.ibm.csm.server.hw.svc.service;

import java.util.Hashtable;

/**
 * A class to handle the return code from the modifySync operation
 * 
 */
public class ModifySyncResult extends StorageConfigurationCmdResult {

	private static final long serialVersionUID = -1L;

	/** Currently in use */
	public static final int IN_USE = 6;

	/**
	 * This is not SUCCESS, so the (int, String) constructor handles it like any other nonzero
	 * code. It gets the generic message key and result type 2.
	 */
	public static final int PARAMETERS_CHECKED_JOB_STARTED = 0x1000;

	/** Synchronization (pair) is currently a member of a synchronized set (CG) */
	public static final int SYNCHRONIZATION_IS_MEMBER_OF_SYNCHRONIZED_SET = 0x8000;
	
	/** Synchronization (pair) state is invalid */
	public static final int SYNCHRONIZATION_STATE_IS_INVALID = 0x8001;

	/** Cluster Scope Violation */
	public static final int CLUSTER_SCOPE_VIOLATION = 0x8101;

	/** Contains the static list of possible return codes and their plain english translations */
	private static Hashtable ERROR_CODES_IN_PLAIN_ENGLISH = new Hashtable();
	static {
		// Base entries go in first, so the range fallbacks still find their text and the entries
		// below win on any shared key.
		ERROR_CODES_IN_PLAIN_ENGLISH.putAll(STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH);
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(IN_USE), "Currently in Use");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(PARAMETERS_CHECKED_JOB_STARTED), "The Parameters have been checked and a job has been started");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(SYNCHRONIZATION_IS_MEMBER_OF_SYNCHRONIZED_SET),
				"Synchronization (pair) is currently a member of a synchronized set");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(SYNCHRONIZATION_STATE_IS_INVALID),
				"Synchronization (pair) state is invalid");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(CLUSTER_SCOPE_VIOLATION), "Cluster Scope Violation");
	}

	/** The SVC job name */
	private String jobName = null;

	public ModifySyncResult() {
		super();
	}

	/**
	 * Creates a StorgeConfigurationCmdResult with a message key and insert strings.
	 * Use this constructor for your standard messages (messages that are defined in a properties file)
	 * 
	 * @param msgKey The message Key.
	 * @param inserts The inserted strings into the message.
	 */
	public ModifySyncResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	/**
	 * Creates a result based on the given return code.
	 * A message key will be generated based on the given return code.
	 * 
	 * @param returnCode
	 *          The return code.
	 * @param location
	 *          The location to where this result pertains (typically a device IP address or name).
	 */
	public ModifySyncResult(int returnCode, String location) {
		super(returnCode, location);
	}

	public String getJobName() {
		return jobName;
	}

	/**
	 * No constructor sets the job name. It stays null until this is called.
	 */
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * With this table, 0x8001 gives "Result = (0x8001) - Synchronization (pair) state is invalid".
	 * An unlisted 0x8002 falls back to the vendor reserved text.
	 */
	protected String additionalToString() {
		return additionalToString(ERROR_CODES_IN_PLAIN_ENGLISH);
	}

}
