package com.ibm.csm.server.user;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMLDAPCredential;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ldap.LDAPRegistry;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.AuthenticationParcelCallbackHandler;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.security.CSMLDAPSecurityException;
import com.ibm.csm.server.security.CSMLoginException;
import com.ibm.csm.server.security.JAASConfiguration;
import com.ibm.csm.server.security.LDAPRESTCall;
import com.ibm.csm.server.security.UserRegistryFactory;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.tools.FileTools;
import com.ibm.csm.wlp.tools.WLPServerDocument;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Manages all calls to the UserMgrInterface.
 * @see com.ibm.csm.common.iface.UserMgrInterface
 *
 */
public class UserMgr implements UserMgrInterface {

	/**
	 * Built eagerly during class initialisation, before the non-constant static fields below
	 * (profileName, PASSWORD_ENCODING, BASICREGISTRY_FILE) are assigned, so the constructor and
	 * instance initialisers must not read them. getUserMgr always hands out this one instance.
	 */
	private static UserMgr userMgr = new UserMgr();
	private JAASConfiguration securityConfiguration = new JAASConfiguration();
	public static final String DEFAULT_SECURITY_PROFILE_NAME = "CSMServer";
        private static final String profileName = CSMConfiguration.get("security.profile",DEFAULT_SECURITY_PROFILE_NAME);
	public static final String GETGROUPS_SERVICE = "/CSMAuth/web/auth/getGroups";
	public static final String GETUSERS_SERVICE = "/CSMAuth/web/auth/getUsers";

	private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
	/**
	 * The registry home falls back from the server.root property to user.dir, then to the current
	 * directory.
	 */
	private static final String SERVER_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
	private static final String SERVER_REGISTRIES = SERVER_HOME + DIRECTORY_SEPARATOR + "registries";
	private static final String SERVER_XML_FILENAME = "basicregistry.xml";
	/**
	 * Example: with server.root=/opt/csm and "/" as separator, this is
	 * /opt/csm/registries/basicregistry.xml. Every registry read and write in this class uses this
	 * one file.
	 */
	private static final File BASICREGISTRY_FILE = new File(SERVER_REGISTRIES + DIRECTORY_SEPARATOR + SERVER_XML_FILENAME);

	/**
	 * Encoding name handed to the registry document for clear text passwords. It is "hash" unless
	 * configured otherwise.
	 */
	private static final String PASSWORD_ENCODING = CSMConfiguration.get("csm.server.basic.password.encoding","hash");

	/**
	 * Shared limit for user names and passwords, counted in Java chars.
	 */
	private static final int MAX_LENGTH = 104;
	/**
	 * Any of these anywhere in a user name makes it invalid. Unlisted characters such as '.', '-',
	 * '_' and '@' are accepted.
	 */
	private static final String[] INVALID_CHARACTERS = new String[]{
			"\"", "/", "\\", "[", "]", ":", ";", "|", "=", ",", "+", "*", "?", "<", ">", "'", "{", "}", "$", "^", "(", ")", "&", "%", " ", "\t", "#"
	};
	public static final String EMPTY_STR = "";

	public static synchronized UserMgr getUserMgr() {
		return userMgr;
	}
	
	/**
	 * Add a new user to the user registry.
	 * usernames can be up to 104 MAX_LENGTH and must not contain any of the
	 * INVALID_CHARACTERS.
	 *
	 * The user must be granted a role they also can be granted permissions. See
	 * com.ibm.csm.server.security.CSMAccessController for details.<BR>
	 * @param username user name for the new user.
	 * @param password clear text password to be encoded.
	 * @param role The role to be granted to the new user.
	 * @see com.ibm.csm.server.security.CSMAccessController
	 * @throws CSMException is thrown is a security error occurs.
	 */
	public RMCmdResult addUser(String username, String password, CSMUserRole role) throws CSMException {
		final String METHOD = "addUser";
		Log.entry(this, METHOD);

		// Checked before any argument, so z/OS callers always get IWNR4048E.
		if(SystemUtils.isZOS()){
			Log.error(this, METHOD, "Running on z/OS System: command invalid");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4048E", new String[]{});
		}

		if(role == null){
			Log.error(this, METHOD, "Null role passed in as argument.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4019E", new String[]{});
		}

		// Null and empty are rejected here. A name made of blanks passes this check and is stopped
		// later by validUsername, since space is an invalid character.
		if(username == null || username.equals(EMPTY_STR)){
			Log.error(this, METHOD, "Null username passed in as argument.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4009E", new String[]{});
		}

		if(password == null || password.equals(EMPTY_STR)){
			Log.error(this, METHOD, "Null password passed in as argument.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4045E", new String[]{username});
		}

		// Argument checks run before the permission check, so a non-administrator passing bad
		// arguments sees the argument error rather than IWNR4000E.
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can add a user.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4000E", new String[] {});
		}

		Log.trace(this, METHOD, "Attempting to add user "+username+" to the Basic User Registry.");

		// validate the username before adding it to the registry.
		if(!validUsername(username)){
			Log.error(this,METHOD,"username "+username+" is invalid");
			RMCmdResult nameInvalidResult = new RMCmdResult("IWNR4043E", new String[]{username});
			Log.message(this, METHOD, nameInvalidResult);
			Log.exit(this, METHOD);
			return nameInvalidResult;
		}
		// validate the password length.
		if(password.length() > MAX_LENGTH){
			Log.error(this,METHOD,"password for user "+username+" is too long.");
			RMCmdResult pwInvalidResult = new RMCmdResult("IWNR4044E", new String[]{username});
			Log.message(this, METHOD, pwInvalidResult);
			Log.exit(this, METHOD);
			return pwInvalidResult;
		}

		String srchUserName = username.replaceAll("\\.","\\.");
		// The lookup covers LDAP and the basic registry with max 1 per source, so up to two names
		// can come back, and only whether the list is empty matters. If the search itself fails
		// (result type not 0), the add goes ahead.
		UserListResult userListResult = getUserIDs(srchUserName, 1);
		// check for existing user - error if user already defined
		if( userListResult.getResultType()==0 && !(userListResult.getNames().isEmpty())) {
			Log.error(this, METHOD, "User "+username+" is already defined");
			RMCmdResult userExistsResult = new RMCmdResult("IWNR4042E", new String[] {username});
			Log.message(this, METHOD, userExistsResult);
			Log.exit(this, METHOD);
			return userExistsResult;
		}

		// registry failures are reported without exception - so
		// always use command specific msg key and inserts
		RMCmdResult userNotCreatedResult = new RMCmdResult("IWNR4039E", new String[] {username});
		// The registry entry is written before the role is granted. Both failure paths below
		// delete it again, so no basic user is left without a role.
		boolean success = addUserToRegistry(username, password, false);
		if (!success) {
			Log.message(this, METHOD, userNotCreatedResult);
			Log.exit(this, METHOD);
			return userNotCreatedResult;
		}

		// account created ok, grant authority to new user
		CmdResult userCreatedResult = new CmdResult("IWNR4036I", new String[] {username});
		try {
			CmdResult result = CSMAccessController.grantRole(new CSMPrincipal(username), role, false);
			// grantRole returns an error result when it is not successful
			if(result.isError()) {
				// Roll back the registry entry. The grant error is attached so the caller sees why
				// the user was not created.
				deleteUserFromRegistry(username);
				Log.message(this, METHOD, userNotCreatedResult);
				Log.exit(this, METHOD);
				return new RMCmdResult(userNotCreatedResult.getMsgKey(), userNotCreatedResult.getInserts(), new CmdResult[] {result});
			}
			Log.message(this, METHOD, userCreatedResult);
			Log.exit(this, METHOD);
			return new RMCmdResult(userCreatedResult.getMsgKey(), userCreatedResult.getInserts(), new CmdResult[] {result}); 
		} catch(CSMSecurityException ex) {
			Log.error(this, METHOD,  "Failure to add user "+username+ "to database.");
			// Same rollback when the grant throws. Here the cause is only logged.
			deleteUserFromRegistry(username);
			Log.message(this, METHOD, userNotCreatedResult);
			Log.exit(this, METHOD);
			return userNotCreatedResult;
		}
	}

	/**
	 * Delete a user's entry from the registry and revoke their access privileges of CSM.
	 * Basic Registry processing is bypassed on z/OS.
	 * @param username id to be deleted from the user registry.
	 * @return the result of the delete.
	 * @throws CSMException is thrown is a security error occurs.
	 */
	public RMCmdResult deleteUser(String username) throws CSMException {
		final String METHOD = "deleteUser";
		Log.entry(this, METHOD, " username = "+username );

		if(username == null){
			Log.error(this, METHOD, "Null username passed in as argument.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4009E", new String[] {});
		}

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can delete a user.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4000E", new String[] {});
		}
		
		// set command specific error or success results
		RMCmdResult userNotRemovedResult = new RMCmdResult("IWNR4040E", new String[] {username});
		RMCmdResult unknownUserResult = new RMCmdResult("IWNR4021E", new String[] {username});
		RMCmdResult deleteSelfResult = new RMCmdResult("IWNR4024E", new String[] {username});
		RMCmdResult userRemovedResult = new RMCmdResult("IWNR4037I", new String[] {username});
		
		String srchUserName = username.replaceAll("\\.","\\.");

		// For basic registry, first check if user is defined in registry
		if (!SystemUtils.isZOS() && isBasicRegistryUser(username)) {

			// Reached only for basic registry users when not on z/OS. Every other user falls
			// through to the LDAP or RACF path below, where only access is revoked.
			Log.trace(this, METHOD, "Basic User: attempting to delete user " + username+ " from the Basic User Registry");
			UserListResult userListResult = UserRegistryFactory.getUserRegistry().getUserNames(srchUserName, 1);
			// If user is not in the registry but is in the BasicRegistry.xml file,
			// log an error. Delete the user from the BasicRegistry.xml file and
			// revoke any access associated with the id.
			if( userListResult.getResultType()==0 && userListResult.getNames().isEmpty() ) {
				Log.error(this, METHOD, "User "+username+" does not exist in the registry but exists in the BasicRegistry.xml file");
				// The file lists the user but the registry search finds nothing. Both the file
				// entry and any granted access are cleared and success is reported, without the
				// self-delete check below.
				deleteUserFromRegistry(username);
				CmdResult authResult = CSMAccessController.revokeAccess(new CSMPrincipal(username));
				Log.message(this, METHOD, userRemovedResult);
				Log.exit(this, METHOD);
				return new RMCmdResult(userRemovedResult.getMsgKey(), userRemovedResult.getInserts(),new CmdResult[] {authResult});
			}
			// return error if error searching for user name
			if(userListResult.getResultType()!=0) {
				Log.error(this, METHOD, "Error searching for user "+username );
				Log.message(this, METHOD, userNotRemovedResult);
				Log.exit(this, METHOD);
				return userNotRemovedResult;
			}

			// delete of currently logged in user id is not allowed
			CSMPrincipal currentUser = CSMAccessController.getCurrentUser();
			// Self-delete is refused only on this basic registry path, after the search has found
			// the user.
			if(currentUser.getName().equals(username)){
				Log.message(this, METHOD, deleteSelfResult);
				Log.exit(this, METHOD);
				return deleteSelfResult;
			}

			// saved previous password of user id to be deleted
			// if removal of access (deleting user authority from
			// database) fails - restore user id to registry
			String encryptedPW = getUserPassword(username);

			// delete user entry from registry.  failure for
			// registry processing is without exception
			boolean success = deleteUserFromRegistry(username);
			if (!success) {
				Log.message(this, METHOD, userNotRemovedResult);
				Log.exit(this, METHOD);
				return userNotRemovedResult;
			}

			// revoke access - if that fails, re-add the user id to the
			// registry so the result is as if the command never occurred
			try {
				// Access is revoked only after the registry delete. Every failure below puts the
				// entry back, so the command leaves no visible change.
				CmdResult authResult = CSMAccessController.revokeAccess(new CSMPrincipal(username));
				// IWNR4021E indicates the user is not defined to CSM - return without error
				if (authResult.isError()) {
					// if delete of access failed for other reason, restore user id to
					// registry and return command specific error so result is as if
					// command never occurred
					if (!(authResult.isMessage("IWNR4021E"))) {
						// reset password - only if delete of access error to be returned
						if (encryptedPW != null) {
							// The boolean true marks the password as already in stored form. It is
							// the value getUserPassword read before the delete, so writing it back
							// unchanged restores the old password. It is null when the user was
							// missing or the file could not be read, and then no restore is
							// possible.
							addUserToRegistry(username, encryptedPW, true);
						}
						Log.message(this, METHOD, userNotRemovedResult);
						Log.exit(this, METHOD);
						return new RMCmdResult(userNotRemovedResult.getMsgKey(), userNotRemovedResult.getInserts(), new CmdResult[] { authResult });
					}
					
					// The registry delete stands because IWNR4021E means no CSM access existed.
					// Success is returned without the inner result.
					Log.message(this, METHOD, userRemovedResult);
					Log.exit(this, METHOD);
					return userRemovedResult;	// user id removed from registry, no CSM access was defined
				}				
				Log.message(this, METHOD, userRemovedResult);
				Log.exit(this, METHOD);
				return new RMCmdResult(userRemovedResult.getMsgKey(), userRemovedResult.getInserts(), new CmdResult[] {authResult});

			} catch(CSMSecurityException ex) {
				// restore user id to registry with previous password
				// and return failure so that result is as if command
				// never occurred
				Log.error(this, METHOD,  "Failure to remove user authority for user "+username );
				if (encryptedPW != null) {
					addUserToRegistry(username, encryptedPW, true);
				}
				Log.message(this, METHOD, userNotRemovedResult);
				Log.exit(this, METHOD);
				return userNotRemovedResult;
			}
		}

		try {
			// LDAP or RACF - only need to deal with return codes from revokeAccess()
			// so first check if user exists in LDAP or RACF - to determine if error
			// from revokeAccess() is valid or not

			UserListResult userListResult = getUserIDs(srchUserName, 1);
			// A null names list is treated like an empty one. Existence is checked first so a
			// missing user gets IWNR4021E here, not whatever revokeAccess would report.
			if ((userListResult.getResultType() == 0) && ((userListResult.getNames() == null) || (userListResult.getNames().isEmpty()))) {
				Log.error(this, "deletUser", "User "+username+" does not exist");
				Log.message(this, "deletUser", unknownUserResult);
				Log.exit(this, "deleteUser");
				return unknownUserResult;
			}
			// return error if error searching for user name
			if (userListResult.getResultType() != 0) {
				Log.error(this, "deletUser", "Error searching for user "+username);
				Log.message(this, "deletUser", userNotRemovedResult);
				Log.exit(this, "deleteUser");
				return userNotRemovedResult;
			}

			Log.trace(this, METHOD, "LDAP or RACF User: attempting to revoke access for user "+username+".");
			CmdResult authResult = CSMAccessController.revokeAccess(new CSMPrincipal(username));
			Log.exit(this, METHOD);
			// The outcome of revokeAccess, success or error, becomes the command result.
			return new RMCmdResult(authResult.getMsgKey(), authResult.getInserts());
		} catch(CSMSecurityException ex) {
			// return failure so that result is as if command never occurred
			Log.error(this, METHOD,  "Failure to remove user authority for user "+username );
			Log.message(this, METHOD, userNotRemovedResult);
			Log.exit(this, METHOD);
			return userNotRemovedResult;
		}
	}

	/**
	 * Update an existing user password for the CSM basic registry. Only supported in non-zos environments.
	 * @param username user name for the entry to be updated in the basic registry.
	 * @param oldPassword current clear text password for the user.
	 * @param newPassword new clear text password for the user.
	 * @throws CSMException is thrown is a security error occurs.
	 */
	public CmdResult changePassword(String username, String oldPassword, String newPassword) throws CSMException {
		return _changePassword(username, oldPassword, newPassword, true);
	}
	
	/**
	 * Update an existing user password for the CSM basic registry. This method
	 * will bypass the validation of the current password. Only supported in 
	 * non-zos environments.
	 * @param username user name for the entry to be updated in the basic registry.
	 * @param newPassword new clear text password for the user.
	 * @throws CSMException is thrown is a security error occurs.
	 */
	public CmdResult changePassword(String username, String newPassword) throws CSMException {
		return _changePassword(username, null, newPassword, false);
	}
	/**
	 * Shared by both changePassword overloads. With authenticate false, oldPassword is not checked
	 * and may be null. Checks run in order: platform, arguments, caller identity, registry
	 * membership, old password. The new password goes through the same write path as addUser, as
	 * clear text with encrypted false, so it is encoded with PASSWORD_ENCODING.
	 */
	public CmdResult _changePassword(String username, String oldPassword, String newPassword, boolean authenticate) throws CSMException {
		final String METHOD = "changePassword";
		Log.entry(this, METHOD);

		if(SystemUtils.isZOS()){
			Log.error(this, METHOD, "Running on z/OS System: command invalid");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4048E", new String[]{});
		}

		if(username == null){
			Log.error(this, METHOD, "Null username passed in as argument.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4009E", new String[] {});
		}

		// Only null is rejected here; unlike addUser, an empty new password passes this check.
		if(newPassword == null){
			Log.error(this, METHOD, "Null new password passed in as argument.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4045E", new String[] {});
						
		}
		
		if(newPassword.length() > MAX_LENGTH){
			Log.error(this,METHOD,"password is too long");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4044E", new String[] {username});
		}
		
		if(authenticate && oldPassword == null){
			Log.error(this, METHOD, "Null old password passed in as argument.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4045E", new String[] {});
						
		}

		// only allowed to change password of current user
		CSMPrincipal currentP = CSMAccessController.getCurrentUser();
		// This applies to both overloads, so even the one that skips the old-password check only
		// lets users change their own password.
		if (!currentP.getName().equals(username)) {
			Log.error(this, METHOD, "Failure. Changing a password for another user is not allowed.");
			CmdResult notAuthorizedResult = new CmdResult("IWNR4000E", new String[] {});
			Log.message(this, METHOD, notAuthorizedResult);
			Log.exit(this, METHOD);
			return notAuthorizedResult;
		}

		// only changing of BasicRegistry user password supported
		if (!isBasicRegistryUser(username)) {
			Log.error(this, METHOD, "Failure. Cannot change passwords for LDAP users.");
			CmdResult invalidUserResult = new CmdResult("IWNR4047E", new String[] {username});
			Log.message(this, METHOD, invalidUserResult);
			Log.exit(this, METHOD);
			return invalidUserResult;
		}

		if(authenticate){
			// Goes through the full login path, so the user also needs LogonPermission. On
			// failure, the login result's own message key is returned.
			CmdResult result = authenticate(new AuthenticationParcel(username, oldPassword));

			if(!result.isSuccessful()){
				Log.error(this, METHOD, "Failure authenticating "+"current user "+username);
				Log.message(this, METHOD, result);
				Log.exit(this, METHOD);
				return new CmdResult(result.getMsgKey(), result.getInserts());
			}
		}

		// registry failures are reported without exception - so
		// always use command specific msg key and inserts
		boolean success = addUserToRegistry(username, newPassword, false);
		if (!success) {
			Log.error(this, METHOD, "Failure updating password for user "+username );
			CmdResult userNotUpdatedResult = new CmdResult("IWNR4041E", new String[] {username});
			Log.message(this, METHOD, userNotUpdatedResult);
			Log.exit(this, METHOD);
			return userNotUpdatedResult;
		}

		CmdResult passwordChangedResult = new CmdResult("IWNR4038I", new String[] {username});
		Log.message(this, METHOD, passwordChangedResult);
		Log.exit(this, METHOD);
		return passwordChangedResult;
	}

	/**
	 * Validates user names passed in by the caller. They can be up to 104 characters long
	 * and not contain any of the invalid characters listed.
	 * @param username
	 * @return true is the username is valid, false if it is not valid.
	 */
	private boolean validUsername(String username) {
		// Example: "ops.admin" is valid; "ops admin" and "ops:admin" are not; any 105-char name is
		// too long. Null is not handled here, so callers check for it first.
		if(username.length() > MAX_LENGTH)
			return false;
		for(String cs: INVALID_CHARACTERS){
			if(username.contains(cs))
				return false;
		}

		return true;
	}

	/**
	 * Reads the registry file, applies one change and saves it on every call. Returns false
	 * instead of throwing on any failure so callers can choose their own message. With encrypted
	 * true, the password is already in stored form.
	 */
	private boolean addUserToRegistry(String username, String password, boolean encrypted) {
		final String METHOD = "addUserToRegistry";
		Log.entry(this, METHOD);
		
		try{
			WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
			server.addRegistryUser(username, password, PASSWORD_ENCODING, encrypted);
			server.save();

			// A failure to set file permissions is only logged; the saved change still counts as
			// success.
			try{
				FileTools.secureFileAccess(BASICREGISTRY_FILE);
			}catch(IOException i){
				Log.trace(this, METHOD, "Encountered an error setting permissions on basic registry file, resuming");
				Log.exception(this, METHOD, i);
			}
		}catch(Exception e){
			Log.error(this, METHOD, "Failure to update user registry in "+BASICREGISTRY_FILE+".");
			Log.exit(this, METHOD);
			return false;
		}
		
		Log.exit(this, METHOD);
		return true;
	}

	private boolean deleteUserFromRegistry(String username) {
		final String METHOD = "deleteUserFromRegistry";
		Log.entry(this, METHOD);

		try{
			WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
			server.removeUser(username);
			server.save();

			try{
				FileTools.secureFileAccess(BASICREGISTRY_FILE);
			}catch(IOException i){
				Log.trace(this, METHOD, "Encountered an error setting permissions on basic registry file, resuming");
				Log.exception(this, METHOD, i);
			}
		}catch(Exception e){
			Log.error(this, METHOD, "Failure to update user registry in "+BASICREGISTRY_FILE+".");
			Log.exit(this, METHOD);
			return false;
		}
		
		Log.exit(this, METHOD);
		return true;
	}
	
	/**
	 * Returns the stored, encoded value for username, or null if the user is absent or the file
	 * cannot be read.
	 */
	private String getUserPassword(String username) {
		Log.entry(this, "getUserPassword");

		String encPassword = null;
		
		try{
			WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
			Map<String, String> users = server.getRegistryUsers();

			if(users.containsKey(username)) {
				encPassword = users.get(username);
			}
		}catch(Exception e){
			Log.error(this, "getUserPassword", "Failure to obtain user password in "+BASICREGISTRY_FILE+".");
		}
		
		Log.exit(this, "getUserPassword");
		return encPassword;
	}
	
	/**
	 * Determines if a given user name is in the basic registry.
	 * @param username
	 * @return
	 * @throws CSMException
	 */
	public Boolean isBasicRegistryUser(String username) throws CSMException{

		// z/OS and read failures both answer false, so callers treat the user as not in the basic
		// registry.
		try{				
			if(SystemUtils.isZOS())
				return false;

			WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
			Map<String, String> users = server.getRegistryUsers();

			return users.containsKey(username);
		}catch(Exception e){
			Log.error(this, "isBasicRegistryUser", "Failure obtaining Basic Registry user IDs.");
		}

		return false;
	}

	/**
	 * Authenticate a user based on the username and password passed in.
	 * @param authParcel
	 * @return AuthenticationResult
	 */
	public AuthenticationResult authenticate(AuthenticationParcel authParcel){
		boolean isAuthenticated = false;
		CSMPrincipal principal = null;
		CSMLDAPCredential.Results ldapFailureReason = null;
		// CSMLDAPSecurityException is handled before the general SecurityException so its failure
		// reason can select a specific message key.
		try {
			principal=authenticateUser(authParcel);
			isAuthenticated = true;
		} catch (CSMLDAPSecurityException cdse) {
			isAuthenticated = false;
			ldapFailureReason = cdse.getFailureReason();
		} catch (SecurityException se) {
			isAuthenticated = false;
		}
		
		Log.trace(this, "authenticate", "Is user cleared? " + Boolean.toString(isAuthenticated));
		
		if (isAuthenticated) {
			return new AuthenticationResult("IWNR4005I",new String[]{principal.getName()},principal);
		}
		
		 if (ldapFailureReason != null) {
			 // Failure reasons not listed here fall through to the generic IWNR4006E.
			 switch (ldapFailureReason) {
				 case CSMAUTH_CALL_FAILED: return new AuthenticationResult("IWNR4031E",null);
				 case CREDENTIAL_DESTROYED: return new AuthenticationResult("IWNR4033E",null);
				 case CREDENTIAL_EXPIRED: return new AuthenticationResult("IWNR4032E",null);
				 case LOGIN_EXECEPTION: return new AuthenticationResult("IWNR4034E",null);
			 }
		 }

		return new AuthenticationResult("IWNR4006E",null);
	}
	
	/**
	 * Authenticate User with AuthenticationParcel
	 * @param authParcel
	 * @throws SecurityException
	 */
	protected CSMPrincipal authenticateUser(AuthenticationParcel authParcel) throws SecurityException {
		final String METHOD = "authenticateUser";
		Log.trace(this, METHOD,
		"Authenticating with username and password form. User: "+ authParcel.getUsername());
		AuthenticationParcelCallbackHandler callbackHandler = new AuthenticationParcelCallbackHandler(authParcel);
		try {
		// profileName selects the login entry in securityConfiguration. Passing a null Subject
		// lets LoginContext create a new one for this login.
		LoginContext context = new LoginContext(profileName, null, callbackHandler, securityConfiguration);
		Log.trace(this, METHOD, "Login"); 
			context.login();
		Log.trace(this, METHOD, "Login complete.  Get Subject");
		Subject currSubject = context.getSubject();
		
		// pick the first non-group CSMPrincipal to return
		Set<Principal> principals = currSubject.getPrincipals();
		// Group principals can share the subject with the user principal, so they are skipped.
		// This stays null if the subject holds no plain CSMPrincipal.
		CSMPrincipal returnPrincipal = null;
		for(Principal principal: principals) {
			if((principal instanceof CSMPrincipal) && !(principal instanceof CSMGroupPrincipal)) {
				returnPrincipal = (CSMPrincipal)principal;
				break;
			}
		}
		
		Log.trace(this, METHOD, "Check permissions to login");
		// The logon check runs with the just-authenticated subject bound through doAs, so it
		// applies to the user logging in rather than to the calling thread. A successful login
		// without LogonPermission is still rejected.
		Boolean valid = Subject.doAs(currSubject, new CheckLogonPermissionAction());
		if(!valid){
			throw new SecurityException("User does not have the appropriate permission in the database.");
		}
	
		return returnPrincipal;
	}catch(CSMLoginException cle){
		Log.exception(this, METHOD, "FailureReason: "+cle.getFailureReason(), cle);
		throw new CSMLDAPSecurityException("Invalid credentials supplied.", cle.getFailureReason());
	}catch(LoginException le){
		Log.trace(this, METHOD, "There was an exception authenticating the user.");
		Log.exception(this, METHOD, le);
		throw new SecurityException("Invalid credentials supplied.");
	}
	}
	
		
	/**
	 * Reports LogonPermission as a Boolean instead of an exception so the answer can come back
	 * through Subject.doAs.
	 */
	private static class CheckLogonPermissionAction implements PrivilegedAction<Boolean>{
		@Override
		public Boolean run(){
			try{
				CSMAccessController.checkPermission(LogonPermission.permission);
			}catch(CSMSecurityException csmse){
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
		}
	}

	/**
	 * @throws CSMException is thrown is a security error occurs.
	 */
	public AccessControlListResult getAccessControlList() throws CSMException {
		final String METHOD = "getAccessControlList";
		Log.entry(this, METHOD);
		
		try {
			return CSMAccessController.getAccessControlList(null);
		}catch(CSMSecurityException csme){
			Log.error(this, METHOD, "Current user does not have the authority to get acl");
			return new AccessControlListResult("IWNR4000E",new String[]{});
		}finally{
			// Runs on both the success path and the IWNR4000E path.
			Log.exit(this, "getAccessControlList");
		}
	}
	
	/**
	 * Will resolve if the user with a given name is an LDAP user
	 * @param userName
	 * @return
	 */
	public boolean isLDAPUser(String userName){
		final String METHOD = "isLDAPUser";
		
		try{
			// getLDAPUserNames needs administrator permission. Without it, the exception is caught
			// here and the answer is false. One match is enough, hence max 1.
			UserListResult result = getLDAPUserNames(userName, 1);
			
			// a failed or unsuccessful LDAP query means user is not LDAP
			if(result.isLdapQueryFailure() || !result.isSuccessful())
				return false;
			
			List<String> names = result.getNames();
			if(names.size() <= 0)
				return false;
			
			return true;
			
		}catch(Exception e){
			Log.exception(this, METHOD, e);
			return false;
		}
	}
	
        public UserListResult getLDAPUserNames(String filter, int max) throws CSMException {
		final String METHOD = "getLDAPUserNames";
		
		Log.trace(this, METHOD, "Retrieve user names from  CSMAuth server");
		
		CSMAccessController.checkPermission(AdministratorPermission.permission);

		UserListResult result = new UserListResult();
		// With LDAP disabled, an empty result is returned without the failure flag, so callers see
		// no LDAP names rather than a failed query.
		if (!CSMConfiguration.get("csm.server.ldap.enabled", true)) {
			Log.trace(this, METHOD, "Remote LDAP authentication is not enabled");
			return result;
		}

                // build REST URL for CSMAuth getUsers service
                try {
                        // Defaults are https to localhost on port 9562.
                        URL url = new URL("https",CSMConfiguration.get("communications.auth.host", "localhost"),CSMConfiguration.get("communications.auth.port", 9562),GETUSERS_SERVICE);
                        LDAPRESTCall service = new LDAPRESTCall(url);
                        service.setMethod(LDAPRESTCall.Method.GET);
                        Log.debug(this,METHOD,"querying with filter "+filter+" and maxresults "+max);
                        service.setParameter("filter", filter);
                        service.setParameter("maxresults", String.valueOf(max));
                        result = service.call(UserListResult.class);
                } catch (Exception ex) {
                        // On any failure, the empty result created above is returned with the
                        // query failure flag set.
                        Log.exception(this,METHOD,ex);
			result.setLdapQueryFailure(true);
                }

		return result;
        }

	/**
	 * Will resolve if the a basic or RACF group in config file is a group
	 * @param groupName
	 * @return
	 */
	public boolean isBasicOrRACFGroup(String groupName){
		final String METHOD = "isBasicOrRACFGroup";

		try{
			// The local registry search must fully succeed. Any failure, including missing
			// administrator permission, yields false.
			UserListResult result = getBasicGroupNames(groupName, 1);

			// full success is necessary for this searches on local registry
			if(!result.isSuccessful())
				return false;

			List<String> names = result.getNames();
			if(names.size() <= 0)
				return false;

			return true;

		}catch(Exception e){
			Log.exception(this, METHOD, e);
			return false;
		}
	}
	
	
	/**
	 * Will resolve if the a group with given group name is an LDAP group
	 * @param groupName
	 * @return
	 */
	public boolean isLDAPGroup(String groupName){
		final String METHOD = "isLDAPGroup";		

		try{
			// A failed or empty LDAP group search likewise means the name is not an LDAP group.
			UserListResult result = getLDAPGroupNames(groupName, 1);
			
			// full success is necessary for this search
			if(!result.isSuccessful())
				return false;

			List<String> names = result.getNames();
			if(names.size() <= 0)
				return false;

			return true;

		}catch(Exception e){
			Log.exception(this, METHOD, e);
			return false;
		}
	}

        public UserListResult getLDAPGroupNames(String filter, int max) throws CSMException {
		final String METHOD = "getLDAPGroupNames";
		
		Log.trace(this, METHOD, "Retrieve group names from  CSMAuth server");
		
		CSMAccessController.checkPermission(AdministratorPermission.permission);

		UserListResult result = new UserListResult();
		if (!CSMConfiguration.get("csm.server.ldap.enabled", true)) {
			Log.trace(this, METHOD, "Remote LDAP authentication is not enabled");
			return result;
		}

                // build REST URL for CSMAuth getGroups service
                try {
                        URL url = new URL("https",CSMConfiguration.get("communications.auth.host", "localhost"),CSMConfiguration.get("communications.auth.port", 9562),GETGROUPS_SERVICE);
                        LDAPRESTCall service = new LDAPRESTCall(url);
                        service.setMethod(LDAPRESTCall.Method.GET);
                        Log.debug(this,METHOD,"querying with filter "+filter+" and maxresults "+max);
                        service.setParameter("filter", filter);
                        service.setParameter("maxresults", String.valueOf(max));
                        result = service.call(UserListResult.class);
                } catch (Exception ex) {
                        Log.exception(this,METHOD,ex);
			result.setLdapQueryFailure(true);
                }

		return result;
        }

	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#getGroupNames(java.lang.String, int)
	 */
	public UserListResult getGroupNames(String filter, int max) throws CSMException {
		Log.entry(this, "getGroupNames");
		final String METHOD = "getGroupNames";

		CSMAccessController.checkPermission(AdministratorPermission.permission);

		UserListResult ldapgrouplist = null;

		// LDAP groups from the CSMAuth server
		ldapgrouplist = getLDAPGroupNames(filter,max);

	        // max is applied to each source separately, so with max 10 up to 20 group names can
	        // come back. LDAP names come first in the combined list.
	        UserListResult groupResult = getBasicGroupNames(filter,max);
		// combine LDAP and local results, keeping the LDAP query failure status
		return combineLists(ldapgrouplist, groupResult, ldapgrouplist.isLdapQueryFailure());
	}


	public UserListResult getBasicGroupNames(String filter, int max) throws CSMException {
		Log.entry(this, "getBasicGroupNames");
		
		CSMAccessController.checkPermission(AdministratorPermission.permission);
		UserListResult groupResult = UserRegistryFactory.getUserRegistry().getGroupNames(filter, max);
	
		return groupResult;
	}

	/**
	 * Retrieve a list of user ids that should be presented to the administrator
	 * that can have permissions or roles granted to them.
	 * @param filter the search filter
	 * @param max max number of users to return
	 * @return A list of User names from a variety of sources.
	 * @throws CSMException is thrown is a security error occurs.
	 */
	public UserListResult getUserIDs(String filter, int max) throws CSMException {
		Log.entry(this, "getUserIDs");
		final String METHOD = "getUserIDs";
		
		CSMAccessController.checkPermission(AdministratorPermission.permission);
		UserListResult ldapuserlist = null;

		// LDAP user ids from the CSMAuth server
		ldapuserlist = getLDAPUserNames(filter, max);

		// Same per-source limit as for groups: max 1 can yield one LDAP and one local name.
		UserListResult userResult = getBasicUserNames(filter,max);
		// combine LDAP and local results, keeping the LDAP query failure status
		return combineLists(ldapuserlist, userResult, ldapuserlist.isLdapQueryFailure());
	}
	
	
	public UserListResult getBasicUserNames(String filter, int max) throws CSMException {
		Log.entry(this, "getBasicUserNames");		
		
		CSMAccessController.checkPermission(AdministratorPermission.permission);
		UserListResult userResult = UserRegistryFactory.getUserRegistry().getUserNames(filter, max);
	
		return userResult;
	}


	/**
	 * localList must not be null. The result lists LDAP names first, then local ones, and is built
	 * by appending to the list returned by ldapList.getNames(). If ldapList or its names are null,
	 * only the local names are returned. The local result object is what comes back, carrying the
	 * LDAP failure flag.
	 */
	private UserListResult combineLists(UserListResult ldapList, UserListResult localList, boolean ldapQueryFailure){
		if(ldapList!=null && ldapList.getNames()!=null){
			List<String> combinedList = ldapList.getNames();
			combinedList.addAll(localList.getNames());
			localList.setNames(combinedList);
		}
		localList.setLdapQueryFailure(ldapQueryFailure);
		return localList;
	}

	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#grantPermission(com.ibm.csm.common.security.CSMPrincipal, com.ibm.csm.common.permission.RMPermission)
	 * @param id
	 * @param permission
	 * @throws CSMException
	 */
	public CmdResult grantPermission(CSMPrincipal id, RMPermission permission) throws CSMException {
		return CSMAccessController.grantPermission(id, permission);
	}


	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#grantPermission(com.ibm.csm.common.security.CSMPrincipal, com.ibm.csm.common.permission.RMPermission[])
	 * @param id
	 * @param permissions
	 * @throws CSMException
	 */
	public CmdResult grantPermission(CSMPrincipal id, RMPermission [] permissions) throws CSMException {
		return CSMAccessController.grantPermissions(id, permissions);
	}


	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#grantRole(com.ibm.csm.common.security.CSMPrincipal, com.ibm.csm.common.CSMUserRole)
	 */
	public CmdResult grantRole(CSMPrincipal id, CSMUserRole role) throws CSMException {
		return CSMAccessController.grantRole(id, role);
	}


	/** 
	 * @see com.ibm.csm.common.iface.UserMgrInterface#revokePermission(com.ibm.csm.common.security.CSMPrincipal, com.ibm.csm.common.permission.RMPermission)
	 */
	public CmdResult revokePermission(CSMPrincipal id, RMPermission permission) throws CSMException {
		return CSMAccessController.revokePermission(id, permission);
	}


	/** 
	 * @see com.ibm.csm.common.iface.UserMgrInterface#revokeRole(com.ibm.csm.common.security.CSMPrincipal, com.ibm.csm.common.CSMUserRole)
	 */
	public CmdResult revokeRole(CSMPrincipal id, CSMUserRole role) throws CSMException {
		return CSMAccessController.revokeRole(id, role);
	}


	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#setRole(com.ibm.csm.common.security.CSMPrincipal, com.ibm.csm.common.CSMUserRole)
	 */
	public CmdResult setRole(CSMPrincipal id, CSMUserRole role) throws CSMException {
		return CSMAccessController.setRole(id, role);
	} 


	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#revokeAccess(com.ibm.csm.common.security.CSMPrincipal)
	 */
	public CmdResult revokeAccess(CSMPrincipal id) throws CSMException {
		return CSMAccessController.revokeAccess(id);
	} 
	
	
	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#getCurrentUsersPermissions()
	 */
	public AccessControlListResult getCurrentUsersPermissions() throws CSMException {
		
		return CSMAccessController.getPermissionsForCurrentUser();
	} 
	
	
	/**
	 * This method is not supported on the server, it does nothing.
	 *
	 * @param listener
	 * @throws CSMException
	 */
	public void addAccessControlListListener(AccessControlListListener listener) throws CSMException { 
	}

	/**
	 * @see com.ibm.csm.common.iface.UserMgrInterface#removeAccessControlListListener(com.ibm.csm.common.communication.AccessControlListListener)
	 * @param listener
	 * @throws CSMException
	 */
	public void removeAccessControlListListener(AccessControlListListener listener) throws CSMException {
	}

	/**
	 * returns the CSM LDAP configuration. Only server administrators
	 * can read the configuration.
	 * @return the LDAP configuration. If the user is not a
	 * sever administrator a security error is returned.
	 * @throws CSMException Security error any communications error.
	 */
	public LDAPConfigurationResult getLDAPConfiguration() throws CSMException {
		final String METHOD = "getLDAPConfiguration";
		LDAPConfigurationResult result = null;

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can read the LDAPConfiguration.");
			Log.exit(this, METHOD);
			return new LDAPConfigurationResult("IWNR4000E", new String[] {});
		}
		
		result = LDAPRegistry.getConfiguration();
		return result;
	}

	/**
	 * Test the configuration supplied against the LDAP server.
	 * REQUIRES administrator privileges.
	 * @return
	 * @throws CSMException
	 */
	public CmdResult testLDAPConfiguration (LDAPConfiguration config, byte[] cert) throws CSMException {
		final String METHOD = "testLDAPConfiguration";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can test the LDAP Configuration.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4000E", new String[] {});
		}
		
		return LDAPRegistry.testConfiguration(config, cert);
	}
	
	public CmdResult testLDAPConfiguration (String xml, byte[] cert, boolean isSSL) throws CSMException {
		final String METHOD = "testLDAPConfiguration(String)";
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can test the LDAP Configuration.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4000E", new String[] {});
		}
		
		return LDAPRegistry.testConfiguration(xml, cert, isSSL);		
	}

	/**
	 * Set the server wide LDAP configuration to the config supplied.
	 * REQUIRES administrator privileges.
	 * @param config
	 * @param cert
	 * @return
	 * @throws CSMException
	 */
	public CmdResult setLDAPConfiguration (LDAPConfiguration config, byte[] cert, boolean overwrite) throws CSMException {
		final String METHOD = "setLDAPConfiguration";
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator modify the LDAP Configuration.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4000E", new String[] {});
		}
		return LDAPRegistry.setConfiguration(config, cert, overwrite);
	}
	
	public CmdResult setLDAPConfiguration (String xml, byte[] cert, boolean overwrite, boolean isSSL) throws CSMException {
		final String METHOD = "setLDAPConfiguration";
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator modify the LDAP Configuration.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4000E", new String[] {});
		}
                return LDAPRegistry.setConfiguration(xml, cert, overwrite,isSSL);
	}

	/**
	 * Will remove the LDAP configuration.
	 * REQUIRES administrator privileges.
	 * @return The result of the operation.
	 * @throws CSMException If there is a security or communication exception
	 */
	public CmdResult removeLDAPConfiguration() throws CSMException {
		final String METHOD = "removeLDAPConfiguration";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator modify the LDAP Configuration.");
			Log.exit(this, METHOD);
			return new CmdResult("IWNR4000E", new String[] {});
		}
		
		return LDAPRegistry.removeConfiguration();
	}
}
