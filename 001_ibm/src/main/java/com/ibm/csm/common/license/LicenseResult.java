/*
 * Adds no state to CmdResult; it only types the result, with its message key and inserts.
 */
package com.ibm.csm.common.license;

import com.ibm.csm.common.results.CmdResult;

/**
 * The result of installing a licence key or key file.
 */
public class LicenseResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	public LicenseResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
