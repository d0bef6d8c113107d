/*
 * Asks the server's email manager to remove the configured SMTP server, then records the result,
 * or the CSMException if the call fails.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.CmdResult;

public class DeleteSMTPServerCommand extends Command{

	@Override
	public void doWork() {
		logger.entry("doWork");
			
		EmailManagerInterface emailMgr = getClient().getEmailMgr();
		
		CmdResult smtpConfigResult = null;
		try {
			smtpConfigResult = emailMgr.removeSMTPServer();
			logger.debug("DeleteSMTPServerCommand", "" + smtpConfigResult);
		} catch (CSMException e) {
			addException(e);
		}
		
		// The result stays null when the call threw, so only one of result or exception is
		// recorded.
		if( null != smtpConfigResult ) {
			addResult( smtpConfigResult );
		}
		
		logger.exit("doWork");
	}
	
}
