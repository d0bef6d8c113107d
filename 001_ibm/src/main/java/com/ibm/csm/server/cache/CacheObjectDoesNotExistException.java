package com.ibm.csm.server.cache;

import com.ibm.csm.common.results.CmdResult;

/**
 * This exception means the cache object does not exist.
 */
public class CacheObjectDoesNotExistException extends CacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a new exception.
	 * @param reason command result message prepared for reporting to the
	 * user through the CUI
	 */
	public CacheObjectDoesNotExistException(CmdResult reason) {
		// The message key and inserts come from the result, so a null result fails in the
		// superclass constructor.
		super(reason);
	}

	/**
	 * Create a new exception.
	 * @param msgKey the nls key of the error message
	 * @param inserts the nls inserts to customize the message
	 */
	public CacheObjectDoesNotExistException(String msgKey, String[] inserts) {
		super(msgKey, inserts);
	}
	
}
