package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 *  Used to drive the various actions needed to a sessions Metro Mirror sequences
 *
 */
public interface IMetroMirrorDriver {
	
	/**
	 * The date is passed on as the command time of the suspend.
	 */
	CmdResult suspend(Date cmdDate);
	CmdResult recover();
	CmdResult swap();
	
}
