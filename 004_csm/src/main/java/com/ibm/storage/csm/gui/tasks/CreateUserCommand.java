/*
 * Adds a user with the given password and role through the server's user manager and records the
 * returned result or any CSMException. A null user name instead records a fixed error result
 * before the server is contacted.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * This class allows creating a user and adding 
 * them to CSM
 */
public class CreateUserCommand extends Command
{
	private String user;
	private String pass;
	private CSMUserRole role;
	
	public CreateUserCommand( String username, String password, CSMUserRole role )
	{
		this.user = username;
		this.pass = password;
		this.role = role;
	}
	
	@Override
	public void doWork()
	{
		InternalClient client = getClient();
		
		// Only the user name is checked here. The password and role reach the server as given.
		if (user == null) {
			CmdResult result = new CmdResult();
			result.setMsgKey("IWNG6007E");
			addResult(result);
			return;
		}
		
		try {
			logger.entry("CreateUserCommand");
			
			/*
		     * get the user manager to use for managing users
		     */
		    UserMgrInterface userMgr = client.getUserMgr();
			
		    logger.debug("CreateUserCommand", "Creating user: " + user);
			// Any rejection comes back inside this result rather than as an exception.
			RMCmdResult cmdResult = userMgr.addUser( user, pass, role );
			addResult( cmdResult );
			
			logger.exit("CreateUserCommand");
		} catch (CSMException e) {
			logger.error( "doWork", "An error occurred while creating user: " + user, 
					 e );
			addException( e );
		}
		
	}
}
