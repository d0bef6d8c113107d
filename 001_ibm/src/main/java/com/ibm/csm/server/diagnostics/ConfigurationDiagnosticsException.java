/*
 * Checked exception for diagnostics failures when creating, emptying or writing the configuration
 * file; each constructor just passes its message and cause to Exception.
 */
package com.ibm.csm.server.diagnostics;

public class ConfigurationDiagnosticsException extends Exception {

	public ConfigurationDiagnosticsException() {
		super();
	}

	public ConfigurationDiagnosticsException(String message) {
		super(message);
	}

	public ConfigurationDiagnosticsException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationDiagnosticsException(Throwable cause) {
		super(cause);
	}



}
