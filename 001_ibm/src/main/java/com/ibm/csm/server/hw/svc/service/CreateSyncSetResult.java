package com.ibm.csm.server.hw.svc.service;

import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;

import java.util.Hashtable;

/**
 * A class to handle the return code from the createSyncSet operation
 */
public class CreateSyncSetResult extends StorageConfigurationCmdResult {

	private static final long serialVersionUID = -1L;

	/** Contains the static list of possible return codes and their plain english translations */
	private static Hashtable ERROR_CODES_IN_PLAIN_ENGLISH = new Hashtable();
	
	/** Copy type not Supported */ 
	public static final int COPY_TYPE_NOT_SUPPORTED = 6;
	/** Synchronized Sets not Supported */
	public static final int SYNCHRONIZED_SETS_NOT_SUPPORTED = 8;
	/** Cluster Scope Violation */
	public static final int CLUSTER_SCOPE_VIOLATION = 0x8100;

	static {
		// Base entries go in first so that the puts below replace any shared key. The 0x8FFF,
		// 0x9FFF and UNKNOWN fallback entries stay available. The superclass table is filled
		// before this block runs.
		ERROR_CODES_IN_PLAIN_ENGLISH.putAll(STORAGE_CONFIG_ERROR_CODES_IN_PLAIN_ENGLISH);
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(COPY_TYPE_NOT_SUPPORTED), "CopyType Specified is not Supported");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(SYNCHRONIZED_SETS_NOT_SUPPORTED), "SynchronizedSets (Consistency Groups) are not Supported");
		ERROR_CODES_IN_PLAIN_ENGLISH.put(new Integer(CLUSTER_SCOPE_VIOLATION), "Cluster Scope Violation");
	}
	
    /** The SVC consistency group that was created */
    private SVCConsistencyGroup consistencyGroup = null;

	public CreateSyncSetResult() {
		super();
	}
	
	/**
	 * Creates a StorgeConfigurationCmdResult with a message key and insert strings.
	 * Use this constructor for your standard messages (messages that are defined in a properties file)
	 * 
	 * @param msgKey The message Key.
	 * @param inserts The inserted strings into the message.
	 */
	public CreateSyncSetResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}

	public CreateSyncSetResult(int returnCode, String location) {
		super(returnCode, location);
	}
	
	/**
	 * Sets the newly created CG.
	 * @param consistencyGroup The newly created CG.
	 */
    public void setConsistencyGroup(SVCConsistencyGroup consistencyGroup) {
        this.consistencyGroup = consistencyGroup;
    }
	
	/**
	 * Gets the name of the newly created CG.
	 * 
	 * @return the CG name, or null if no CG was set.
	 */
	public String getSyncSetName() {
		// This is null when setConsistencyGroup was never called or was given null.
		if (consistencyGroup == null) {
			return null;
		}
		return consistencyGroup.getCGroupName();
	}

	/**
	 * Gets the newly created CG.
	 * 
	 * @return the CG.
	 */
	public SVCConsistencyGroup getConsistencyGroup() {
		return consistencyGroup;
	}

	protected String additionalToString() {
		return additionalToString(ERROR_CODES_IN_PLAIN_ENGLISH);
	}
	
	 /**
     * Returns the string which represents the return code of the pairing command.
     * 
     * @return the return code to be reported as a string.
     */
    public String getStringReturnCode() {
        String rc = null;
        // A consistency group with a name takes precedence over the numeric code, so callers get
        // the new CG name. Without one, the superclass string is returned.
        if (getSyncSetName() != null) {
            rc = getSyncSetName();
        } else {
            rc = super.getStringReturnCode();
        }
        return rc;
    }
}
