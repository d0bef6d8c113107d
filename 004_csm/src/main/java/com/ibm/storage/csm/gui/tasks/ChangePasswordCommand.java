/*
 * Asks the server's user manager to change a user's password and records the returned result or
 * any CSMException on the command. A null user name instead records a fixed error result without
 * contacting the server.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;

/**
 * This class allows changing the password for a user 
 * through the GUI.
 */
public class ChangePasswordCommand extends Command
{
	private String user;
	private String currPass;
	private String newPass;
	
	public ChangePasswordCommand( String username, String currPassword, String newPassword )
	{
		this.user = username;
		this.currPass = currPassword;
		this.newPass = newPassword;
	}
	
	@Override
	public void doWork()
	{
		InternalClient client = getClient();
		// This check runs before the entry logging, so the null-user path logs nothing.
		if (user == null) {
			CmdResult result = new CmdResult();
			result.setMsgKey("IWNG6007E");
			addResult(result);
			return;
		}
		
		try {
			
			logger.entry("ChangePasswordCommand");
			
			/*
		     * get the user manager to use for managing users
		     */
		    UserMgrInterface userMgr = client.getUserMgr();
			
		    logger.debug("ChangePasswordCommand", "Changing password for user: " + user);
            // The current and new passwords go to the server unchecked, and it decides the
            // outcome.
            CmdResult cmdResult = userMgr.changePassword( user, currPass, newPass );
			addResult( cmdResult );
			
			logger.exit("ChangePasswordCommand");
		} catch (CSMException e) {
			logger.error( "doWork", "An error occurred while changing password for user: " + user, e );
			addException( e );
		}
	}
}
