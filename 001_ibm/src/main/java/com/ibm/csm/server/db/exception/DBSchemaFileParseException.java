package com.ibm.csm.server.db.exception;

/**
 * Thrown when a db schema file could not be parsed
 */
public class DBSchemaFileParseException extends CSMDBException {
	private static final long serialVersionUID = 4706659852916971409L;

	/**
	 * All constructors here are public, so callers outside the package can build it with only a
	 * message.
	 */
	public DBSchemaFileParseException() {}
	
	public DBSchemaFileParseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DBSchemaFileParseException(Throwable cause) {
		super(cause);
	}
	
	public DBSchemaFileParseException(String msg) {
		super(msg);
	}

}
