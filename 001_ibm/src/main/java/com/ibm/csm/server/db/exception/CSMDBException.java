package com.ibm.csm.server.db.exception;

/**
 * CSMDB Exceptions should always state the original exception in its message.
 */
public class CSMDBException extends Exception {
    private static final long serialVersionUID = -4353483499042071574L;

	/**
	 * These package-private constructors let only classes in this package build one without a
	 * cause.
	 */
	CSMDBException() { }

    public CSMDBException(String message, Throwable cause) {
        super(message, cause);
    }

    public CSMDBException(Throwable cause) {
        super(cause);
    }

    CSMDBException(String msg) {
        super(msg);
    }
}
