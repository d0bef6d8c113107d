/*
 * Base result for GUI commands: it keeps a message key and inserts through RMCmdResult and renders
 * them as text by passing the name "CGMessages" to the parent's toString.
 */
package com.ibm.storage.csm.gui.results;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;

/*
 * CMDResult implementation class that returns a string formatted
 * for GUI messaging.  See how toString() is implemented below. 
 */
public abstract class GUIResult extends RMCmdResult
{
	
	private static final long serialVersionUID = 5316218043821897735L;

	public GUIResult(String msgKey, String[] msgInserts)
	{
		super(msgKey, msgInserts);
	}

	public GUIResult(CmdResult rmCmdResult)
	{
		// Only the key and inserts are taken from the given result.
		this(rmCmdResult.getMsgKey(), rmCmdResult.getInserts());
	}

	public String toString() 
	{
		return toString("CGMessages");
	}
}
