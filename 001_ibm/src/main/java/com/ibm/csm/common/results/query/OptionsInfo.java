/*
 * Carries a session's options with the query message; the array is set once at construction and a
 * null argument becomes an empty array.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;

/**
 * The options set on a session.
 */
public class OptionsInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final Options[] options;

	public OptionsInfo(String msgKey, String[] inserts, Options[] options)
	{
		super(msgKey, inserts);
		this.options = (options == null) ? new Options[0] : options;
	}

	public Options[] getOptions()
	{
		return options;
	}
}
