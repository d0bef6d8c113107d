/*
 * A final CSMDBException subtype with three constructors, so a caller can report the error with a
 * message only, a message and its cause, or just the wrapped cause.
 */
package com.ibm.csm.server.db.exception;

/**
 * A database error whose SQL state has no more specific CSMDBException.
 */
public final class UnsupportedDatabaseException extends CSMDBException {
	private static final long serialVersionUID = 1L;

	public UnsupportedDatabaseException(String message) {
		super(message);
	}

	public UnsupportedDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsupportedDatabaseException(Throwable cause) {
		super(cause);
	}
}
