package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMLDAPCredential;

/**
 * This exception carries a message together with the reason for an LDAP security failure.
 */
public class CSMLDAPSecurityException extends SecurityException {

	/**
	 * Serialized exceptions only deserialize while this value is unchanged. CSMLoginException uses
	 * the same number.
	 */
	private static final long serialVersionUID = 1907474944075333271L;
	
	/**
	 * Specific type of failure - a validation of statuses, in essence.
	 */
	CSMLDAPCredential.Results failureReason;
	
	/**
	 * New CSM LDAP Security exception
	 * @param msg the message to be passed with the exception.
	 * @param failureReason the reason for the failure.
	 */
	public CSMLDAPSecurityException(String msg, CSMLDAPCredential.Results failureReason) {
		super(msg);
		// The reason may be null; it is stored and returned as given.
		setFailureReason(failureReason);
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
