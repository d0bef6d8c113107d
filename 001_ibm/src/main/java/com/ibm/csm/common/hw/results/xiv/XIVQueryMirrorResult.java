/*
 * Pairs a query's message key and inserts with the XIV mirror it read, which stays null until
 * setMirror is called.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;

/**
 * The mirror of a volume or consistency group read off an XIV storage system.
 */
public class XIVQueryMirrorResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Held as given, so the getter hands back the same object the setter received.
	 */
	private XIVMirror mirror;

	public XIVQueryMirrorResult()
	{
		super();
	}

	public XIVQueryMirrorResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public XIVMirror getMirror()
	{
		return mirror;
	}

	public void setMirror(XIVMirror mirror)
	{
		this.mirror = mirror;
	}
}
