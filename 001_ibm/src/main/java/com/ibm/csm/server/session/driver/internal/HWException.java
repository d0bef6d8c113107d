/*
 * Checked exception identified by a message ID, optionally wrapping another exception; each
 * constructor traces the ID.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.server.log.RMLog;

public class HWException extends Exception {
	private static final long serialVersionUID = 1L;

	public final String msgID;
	
	/**
	 * Kept in this public field rather than passed to super, so getCause() returns null.
	 */
	public Exception exception	= null;

	public HWException( String msgID ) {
		this.msgID	= msgID;
		RMLog.log.trace(this, "constructor_1", "HWException msgID = "+msgID);
	}
	
	public HWException( String msgID, Exception exception ) {
		this.msgID		= msgID;
		this.exception	= exception;
		RMLog.log.trace(this, "constructor_2", "HWException msgID = "+msgID);	
		RMLog.log.exception(this, "constructor_2", exception);
	}

}
