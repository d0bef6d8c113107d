/*
 * A final CSMDBException subtype holding just a message and a wrapped cause, so callers can catch
 * it on its own.
 */
package com.ibm.csm.server.db.exception;

/**
 * The CSMDBException that DBCmdHandler maps its SQL state to.
 */
public final class DuplicateKeyException extends CSMDBException {
	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
