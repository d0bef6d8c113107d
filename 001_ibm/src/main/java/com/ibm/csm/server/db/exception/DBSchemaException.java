/*
 * Checked exception for schema migration failures, a kind of CSMDBException; its four constructors
 * accept a message, a cause, both, or neither.
 */
package com.ibm.csm.server.db.exception;

/**
 * Thrown when part of a schema migration fails.
 */
public class DBSchemaException extends CSMDBException {
	private static final long serialVersionUID = -2047668097835352997L;

	public DBSchemaException() {}
	
	public DBSchemaException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DBSchemaException(Throwable cause) {
		super(cause);
	}
	
	public DBSchemaException(String msg) {
		super(msg);
	}
}
