/*
 * A final CSMDBException subtype that stores nothing of its own beyond the message and cause
 * passed up.
 */
package com.ibm.csm.server.db.exception;

/**
 * The CSMDBException that DBCmdHandler maps its SQL state to.
 */
public final class UndefinedObjectException extends CSMDBException {
	private static final long serialVersionUID = 1L;

	public UndefinedObjectException(String message, Throwable cause) {
		super(message, cause);
	}
}
