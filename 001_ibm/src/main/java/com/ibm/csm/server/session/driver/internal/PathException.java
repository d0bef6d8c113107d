/*
 * Exception raised for path errors that carries a sense-data reason code and message inserts, and
 * can turn itself into a CmdResult for callers.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.results.CmdResult;

@SuppressWarnings("serial")
public class PathException extends HWException
{
	private String senseDataReasonCode;
	private String[] inserts;
	
	public PathException(String msgID, String reasonCode, String[] inserts) 
	{
		super(msgID);
		this.senseDataReasonCode = reasonCode;
		this.inserts = inserts;
	}

	public CmdResult getCmdResult()
	{
		return new CmdResult(msgID, inserts);
	}
	
	public String getSenseCode()
	{
		return senseDataReasonCode;
	}
}
