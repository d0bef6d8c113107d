package com.ibm.ess.api.config;

/**
 * 
 * This class is used to handle errors associated with the conversion of the
 * configuration byte array into the ESSConfig objects.
 *
 */
public class ConfigBuildException extends Exception {

	private static final long serialVersionUID = -6289928790210109172L;
	/**
	 * Stays false unless setAuthenticationError is called, so callers learn of an auth failure
	 * only if the thrower flagged it.
	 */
	private boolean isAuthError;
	
	/**
	 * Constructs a ConfigBuildException with null as its error detail message.
	 */
	public ConfigBuildException() {
		super();
	}

	/**
	 * Constructs a ConfigBuildException with the specified detail message.
	 */
	public ConfigBuildException(String message) {
		super(message);
	}

	/**
	 * Constructs a ConfigBuildException with the specified detail message and cause
	 */
	public ConfigBuildException(Exception cause, String message) {
		super(message);
		// initCause may only be called once on a Throwable, so a second call on this instance
		// throws IllegalStateException.
		super.initCause(cause);
	}

	/**
	 * Sets the internal authentication error status.
	 * @param b_ - true if the failure is authentication based; false otherwise.
	 * @return reference to this object
	 */
	public ConfigBuildException setAuthenticationError(boolean b_){
		// Returns this so the flag can be set inside the throw expression.
		this.isAuthError = b_;
		return this;
	}

	/**
	 * Returns the known status of whether an authentication error occurred.
	 * @return true if known to be authentication related
	 */
	public boolean isAuthError() {
		return isAuthError;
	}
}
