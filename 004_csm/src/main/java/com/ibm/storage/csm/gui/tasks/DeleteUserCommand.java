package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.storage.csm.system.User;

/*
 * This class is designed to perform the following functions:
 * 
 *  Delete any type of user, user or group
 *  Revoke all authority and credentials to access the user registry for the user group
 * 
 */
public class DeleteUserCommand extends Command {

	private User user;

	public DeleteUserCommand(User userObj) {
		user = userObj;
	}

	/**
	 * Basic registry users are deleted outright; any other name only has its access revoked, as a
	 * group principal when isGroup says so.
	 */
	@Override
	public void doWork() {
		InternalClient client = getClient();

		// validation
		if (user == null) {
			// A null user yields an error result instead of an exception, and no server call is
			// made.
			CmdResult result = new CmdResult();
			result.setMsgKey("IWNG6007E");
			addResult(result);
			return;
		}

		try {
			logger.entry("DeleteUserCommand");

			UserMgrInterface userMgr = client.getUserMgr();

			logger.debug("DeleteUserCommand", "Removing user: " + user + " with classifications: "
													+ user.getClassification());

			boolean isGroup = this.isGroup(user);
			String name = user.getName();
			
			// Check whether this user is a basic registry user
			CmdResult cmdResult = userMgr.isBasicRegistryUser(name) ?
					// Basic registry user deletion
					userMgr.deleteUser(name) :
					// LDAP registry user deletion
					userMgr.revokeAccess(
										isGroup ?
												new CSMGroupPrincipal(name) :
												new CSMPrincipal(name));
			addResult(cmdResult);

			logger.exit("DeleteUserCommand");

		} catch (CSMException e) {
			logger.error("doWork", "An error occurred while deleting user: " + user, e);
			// The exception is recorded on the command rather than rethrown.
			addException(e);
		}
	}

	/*
	 * Determine whether the user is a group.
	 * @param User
	 * @return boolean isGroup
	 */
	private boolean isGroup(User user) {
		logger.entry("isGroup");
		int usrClassification = user.getClassification();
		// Classifications 1, 3 and 5 are group classifications
		if (usrClassification == 1 ||
				usrClassification == 3 ||
				usrClassification == 5) {
			return true;
		}

		// Any other classification, including 0 or a negative value, is treated as an individual
		// user.
		return false;
	}

}
