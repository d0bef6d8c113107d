package com.ibm.csm.server.hw.svc.service;

import java.util.Hashtable;

/**
 * A class to handle the return code from the modifySyncSet operation
 * 
 */
public class ModifySyncSetResult extends StorageConfigurationCmdResult {

	private static final long serialVersionUID = -1L;

	/** Operation not supported */
	public static final int OPERATION_NOT_SUPPORTED = 6;
	/** Pair (sync) not part of the set (cg) */
	public static final int PAIR_NOT_IN_SET = 7;
	/** Pair (sync) already part of the set (cg) */
	public static final int PAIR_ALREADY_IN_SET = 8;
	/** Parameters passed initial check and task was submitted*/
	public static final int PARAMETERS_CHECKED_JOB_STARTED = 0x1000;
	/** Cluster Scope Violation */
	public static final int CLUSTER_SCOPE_VIOLATION = 0x8100;

	/** Contains the static list of possible return codes and their plain english translations */
	private static Hashtable ERROR_CODES_IN_PLAIN_ENGLISH = new Hashtable();
	static {
		// Base entries go in first, so the range fallbacks still find their text and the entries
		// below win on any shared key.
		ERROR_CODES_IN_PLAIN_ENGLISH.putAll(STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH);
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(OPERATION_NOT_SUPPORTED), "Operation Specified is not Supported");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(PAIR_NOT_IN_SET),
				"The StorageSynchronized (pair) specified is not in the Consistency Group specified");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(PAIR_ALREADY_IN_SET),
				"The StorageSynchronized (pair) specified is already in the Consistency Group specified");
		// This entry lets additionalToString name the code. It is still nonzero, so the (int,
		// String) constructor gives it the generic message key and result type 2.
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(PARAMETERS_CHECKED_JOB_STARTED),
				"The Parameters have been checked and a job has been started");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(CLUSTER_SCOPE_VIOLATION), "Cluster Scope Violation");
	}

	/** The SVC job name */
	private String jobName = null;

	public ModifySyncSetResult() {
		super();
	}

	/**
	 * Creates a StorgeConfigurationCmdResult with a message key and insert strings.
	 * Use this constructor for your standard messages (messages that are defined in a properties file)
	 * 
	 * @param msgKey The message Key.
	 * @param inserts The inserted strings into the message.
	 */
	public ModifySyncSetResult(String msgKey, String[] inserts) {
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
	public ModifySyncSetResult(int returnCode, String location) {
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
	 * For example, 8 gives "Result = (0x8) - The StorageSynchronized (pair) specified is already
	 * in the Consistency Group specified". The values 6 and 8 mean other things in other result
	 * classes.
	 */
	protected String additionalToString() {
		return additionalToString(ERROR_CODES_IN_PLAIN_ENGLISH);
	}

}
