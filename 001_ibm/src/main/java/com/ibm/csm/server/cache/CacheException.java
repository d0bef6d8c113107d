package com.ibm.csm.server.cache;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.replication.i18n.Localizable;

/**
 * The superclass of all exceptions that the cache cares about.
 */
public class CacheException extends Exception implements Localizable{

	/**
	 * Fixed version id, so serialized forms stay compatible only while the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	private final String msgKey;
	private final String[] inserts;

	/**
	 * Create a new exception.
	 * @param reason command result supplying the nls key and inserts of the error message
	 */
	public CacheException(CmdResult reason) {
		// A null reason fails here with NullPointerException before any field is set.
		this(reason.getMsgKey(), reason.getInserts());
	}
	
	/**
	 * Create a new exception.
	 * @param msgKey the nls key of the error message
	 * @param inserts the nls inserts to customize the message
	 */
	public CacheException(String msgKey, String[] inserts) {
		this.msgKey = msgKey;
		// The array is kept as given, without a copy, so later changes by the caller show through
		// getInserts.
		this.inserts = inserts;
	}

	/**
	* @see com.ibm.replication.i18n.Localizable#getInserts()
	*/
	@Override
	public String[] getInserts() {
		return this.inserts;
	}

	/**
	* @see com.ibm.replication.i18n.Localizable#getMsgKey()
	*/
	@Override
	public String getMsgKey() {
		return this.msgKey;
	}
	
}
