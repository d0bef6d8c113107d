package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.server.log.RMLog;

/**
 * Adds nothing to the result; it only logs entry and exit.
 */
public class DefaultCmdChecker extends CmdChecker {

	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result)
	{
		RMLog.log.entry(this, "checkCmd", sessionName + "|" + cmd);
		
		// add any general commands that must be processed here...
		
		
		RMLog.log.exit(this, "checkCmd");
	}

	
}
