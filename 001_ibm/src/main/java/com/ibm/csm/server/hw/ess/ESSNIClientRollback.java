package com.ibm.csm.server.hw.ess;

/**
 * Contains elements that are needed to rollback the state of the ESSNIClient.
 * Additionally, performs the rollback when the rollback() method is called.
 *
 */
public abstract class ESSNIClientRollback {
	
	/** The original values that are restored on rollback. */
	private final String hmcMainAddrOrig;
	/**
	 * Fields are final, so an instance always restores the snapshot taken when it was built.
	 * Capturing later settings needs a new instance.
	 */
	private final String hmcSecondaryAddrOrig;
	private final String usernameOrig;
	private final String passwordOrig;
	
	//Constructor should be called before any config changes are made to the ESSNIClient class.
	public ESSNIClientRollback(String hmcMainAddrOrig, String hmcSecondaryAddrOrig, String usernameOrig, String passwordOrig) {
		// Values are stored as given, nulls included. Each subclass decides which of them it
		// restores.
		this.hmcMainAddrOrig = hmcMainAddrOrig;
		this.hmcSecondaryAddrOrig = hmcSecondaryAddrOrig;
		this.usernameOrig = usernameOrig;
		this.passwordOrig = passwordOrig;
	}
	
	/**
	 * This method rolls back the values of the ESSNIClient.
	 * @return true on success, false on failure.
	 */
	public abstract boolean rollback();
	
	protected String getHmcMainAddrOrig() {
		return this.hmcMainAddrOrig;
	}
	
	protected String getHmcSecondaryAddrOrig() {
		return this.hmcSecondaryAddrOrig;
	}
	
	protected String getUsernameOrig() {
		return this.usernameOrig;
	}
	
	protected String getPasswordOrig() {
		return this.passwordOrig;
	}

}
