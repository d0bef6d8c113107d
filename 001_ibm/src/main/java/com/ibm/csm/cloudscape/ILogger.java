/*
 * Callback for setup messages at three levels: trace, error, and error with an exception.
 */
package com.ibm.csm.cloudscape;

/**
 * Receives the messages of the database setup (SetupDB).
 */
public interface ILogger {

	void trace(String message);

	void error(String message);

	void exception(String message, Throwable exception);
}
