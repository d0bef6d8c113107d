/*
 * Declares the FC command set: flash, start, thaw and terminate each take command flags and a
 * method string, return an array of CmdResult and may throw ControlException.
 */
package com.ibm.csm.server.session.driver.iface;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.ControlException;

public interface FCInterface {
	public static final String typeString = "FC";
	
	public CmdResult[] flash( CmdFlags flags, String method ) throws ControlException;
	public CmdResult[] start( CmdFlags flags, String method ) throws ControlException;
	public CmdResult[] thaw( CmdFlags flags, String method ) throws ControlException;
	public CmdResult[] terminate( CmdFlags flags, String method ) throws ControlException;
}
