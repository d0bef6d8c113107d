package com.ibm.csm.server.db.exception;

/**
 * Thrown when a migration file processed tries to recreate a table
 */
public class DBSchemaRecreateTableException extends CSMDBException {
	private static final long serialVersionUID = 7101688943931983257L;

	/**
	 * Only a no-argument constructor exists, so it never carries a message or cause.
	 */
	public DBSchemaRecreateTableException() {}
}
