/*
 * A final CSMDBException subtype that only carries a message and the cause it wraps.
 */
package com.ibm.csm.server.db.exception;

/**
 * The CSMDBException that DBCmdHandler maps its SQL state to.
 */
public final class DeadlockException extends CSMDBException {
	private static final long serialVersionUID = 1L;

	public DeadlockException(String message, Throwable cause) {
		super(message, cause);
	}
}
