package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMLDAPCredential;

import javax.security.auth.login.LoginException;

/**
 * This exception is used to capture specific instances of failures when logging into the CSM server.
 */
public class CSMLoginException extends LoginException {

	/**
	 * Serialized exceptions only deserialize while this value is unchanged.
	 */
	private static final long serialVersionUID = 1907474944075333271L;

	/**
	 * Specific type of failure - a validation of statuses, in essence.
	 */
	CSMLDAPCredential.Results failureReason;
	
	/**
	 * New CSM Login Exception.
	 * @param results   the specific reason for failure.
	 * @param le        the exception whose message is used
	 */
	public CSMLoginException(CSMLDAPCredential.Results results, LoginException le) {
		// Only the message of le is copied, and le is not attached as the cause. A null le throws
		// NullPointerException here.
		super(le.getMessage());
		setFailureReason(results);
	}

	/**
	 * @return the failureReason
	 */
	public CSMLDAPCredential.Results getFailureReason() {
		return failureReason;
	}

	/**
	 * @param failureReason the failureReason to set
	 */
	private void setFailureReason(CSMLDAPCredential.Results failureReason) {
		this.failureReason = failureReason;
	}

}
