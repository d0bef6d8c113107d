/*
 * Every check and change goes through the current Subject's CSMPrincipal. checkPermission reads
 * the whole access control list from the user table on each call and joins the principal's own
 * permissions with those of the groups recorded at login by mapGroupsToUser. Grant, revoke and
 * role changes first require the administrator permission, then write through a fresh
 * CSMUserDBCmdHandler that is always closed. On success they post the new list as an event, and
 * that event again needs the administrator permission, which the caller has already passed.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.CSMUserDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;

import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * The permission checks of the server. The user, group and trusted client principals and the
 * permissions granted to them are stored in the user table (REPMGR.CSMUSER); a user also holds
 * the permissions of the groups mapped to it at login. The principal of a call is the CSMPrincipal
 * of the Subject the call runs as: work of the server itself runs as the internal principal of
 * CSMSecurityWrapper, which may do everything; a call that runs as no subject may do nothing.
 */
public final class CSMAccessController {

	/** Server property: true when user and group names are compared ignoring case. */
	public static final String CASE_INSENSITIVE = "csm.server.security.caseinsensitive";

	/** The principal type of the internal server principal (CSMSecurityWrapper). */
	private static final int TYPE_INTERNAL = 3;

	/**
	 * Message keys returned in the CmdResults and events below.
	 */
	private static final String MSG_NO_AUTHORITY = "IWNR4000E";
	private static final String MSG_NOT_DEFINED = "IWNR4021E";
	private static final String MSG_CHANGED = "IWNR4010I";
	private static final String MSG_DB_ERROR = "IWNR4011E";
	private static final String MSG_ACL = "IWNR4012I";

	/** The groups mapped to each user at its last login. */
	private static final CSMPrincipalMap<CSMGroupPrincipal[]> groupsOfUsers = new CSMPrincipalMap<CSMGroupPrincipal[]>();

	private CSMAccessController() {
	}

	public static boolean systemIsCaseInsensitive() {
		return CSMConfiguration.get(CASE_INSENSITIVE, false);
	}

	/**
	 * @return the user (or trusted client) principal the current call runs as, or null
	 */
	public static CSMPrincipal getCurrentUser() {
		// A call made outside Subject.doAs gets no subject here and is treated as having no user.
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			return null;
		}
		for (Principal principal : subject.getPrincipals()) {
			// Group principals share the subject but are skipped, so only a user or trusted-client
			// principal is returned.
			if (principal instanceof CSMPrincipal && !(principal instanceof CSMGroupPrincipal)) {
				return (CSMPrincipal) principal;
			}
		}
		return null;
	}

	/**
	 * @throws CSMSecurityException when the current principal does not hold the permission
	 */
	public static void checkPermission(Permission permission) {
		CSMPrincipal user = getCurrentUser();
		if (user == null) {
			throw new CSMSecurityException("No user is logged on to check " + permission + " for");
		}
		// The internal server principal skips the table lookup entirely, so it holds every
		// permission even when the database cannot be read.
		if (user.getType() == TYPE_INTERNAL) {
			return;
		}
		// Any single held permission that implies the requested one is enough. If the table read
		// fails, the list is empty and every non-internal principal is refused.
		for (RMPermission held : permissionsOf(user)) {
			if (held.implies(permission)) {
				return;
			}
		}
		throw new CSMSecurityException(user.getName() + " does not hold " + permission);
	}

	/**
	 * @return the permissions of the principal and of the groups mapped to it
	 */
	private static List<RMPermission> permissionsOf(CSMPrincipal principal) {
		// The list is read fresh from the database on each call, so grants and revokes take effect
		// for the very next check.
		Map<CSMPrincipal, List<RMPermission>> acl = readAccessControlList();
		List<RMPermission> permissions = new ArrayList<RMPermission>();
		List<RMPermission> own = acl.get(principal);
		if (own != null) {
			permissions.addAll(own);
		}
		CSMGroupPrincipal[] groups;
		// Each read or write of the group map locks the map itself. The array is copied out while
		// locked and then used without the lock.
		synchronized (groupsOfUsers) {
			groups = groupsOfUsers.get(principal);
		}
		if (groups != null) {
			for (CSMGroupPrincipal group : groups) {
				List<RMPermission> ofGroup = acl.get(group);
				if (ofGroup != null) {
					permissions.addAll(ofGroup);
				}
			}
		}
		return permissions;
	}

	private static CSMPrincipalMap<List<RMPermission>> readAccessControlList() {
		CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();
		try {
			return db.getAccessControlList();
		} catch (CSMDBException e) {
			RMLog.log.exception("CSMAccessController", "readAccessControlList", e);
			// A read failure is logged and becomes an empty map, so callers see no principals
			// instead of an exception.
			return new CSMPrincipalMap<List<RMPermission>>();
		} finally {
			close(db);
		}
	}

	private static void close(CSMUserDBCmdHandler db) {
		try {
			db.close();
		} catch (CSMDBException e) {
			RMLog.log.exception("CSMAccessController", "close", e);
		}
	}

	/**
	 * Records the groups of a user that logged in, so that the user holds their permissions.
	 */
	public static void mapGroupsToUser(CSMPrincipal user, CSMGroupPrincipal[] groups) {
		synchronized (groupsOfUsers) {
			// The array is cloned so that the caller changing its own array later does not alter
			// the groups recorded for the user. A second login replaces the earlier groups.
			groupsOfUsers.put(user, groups.clone());
		}
	}

	/**
	 * @param principal the principal to list, or null for every principal
	 * @return the principals of the user table with their permissions; only an administrator may
	 *         read it
	 */
	public static AccessControlListResult getAccessControlList(CSMPrincipal principal) {
		checkPermission(AdministratorPermission.permission);
		List<AccessControlListEntry> entries = new ArrayList<AccessControlListEntry>();
		for (Map.Entry<CSMPrincipal, List<RMPermission>> entry : readAccessControlList().entrySet()) {
			// With a null principal every entry is listed; otherwise only the entry equal to the
			// given principal, which may leave the list empty.
			if (principal == null || entry.getKey().equals(principal)) {
				entries.add(new AccessControlListEntry(entry.getKey(), entry.getValue()));
			}
		}
		return new AccessControlListResult(MSG_ACL, new String[0], entries);
	}

	/**
	 * @return the current user with the permissions it holds, its groups' included
	 */
	public static AccessControlListResult getPermissionsForCurrentUser() {
		CSMPrincipal user = getCurrentUser();
		if (user == null) {
			return new AccessControlListResult(MSG_NO_AUTHORITY, new String[0]);
		}
		List<AccessControlListEntry> entries = new ArrayList<AccessControlListEntry>();
		entries.add(new AccessControlListEntry(user, permissionsOf(user)));
		return new AccessControlListResult(MSG_ACL, new String[] { user.getName() }, entries);
	}

	public static CmdResult grantPermission(CSMPrincipal id, RMPermission permission) {
		return grantPermissions(id, new RMPermission[] { permission });
	}

	/**
	 * Grants the permissions the principal does not hold yet; only an administrator may.
	 */
	public static CmdResult grantPermissions(CSMPrincipal id, RMPermission[] permissions) {
		// The LDAP flag is taken from the principal itself and is turned back into the LDAP
		// constants when each row is written.
		return grantPermissions(id, permissions, id.isLDAP() == CSMPrincipal.LDAP);
	}

	private static CmdResult grantPermissions(CSMPrincipal id, RMPermission[] permissions, boolean isLDAP) {
		checkPermission(AdministratorPermission.permission);
		// A principal missing from the table gets every requested permission. An existing one gets
		// only the permissions its list does not already contain, so granting twice writes nothing
		// new.
		List<RMPermission> held = readAccessControlList().get(id);
		CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();
		try {
			for (RMPermission permission : permissions) {
				// When the write fails partway through, the permissions already granted stay, and
				// no change event is posted.
				if (held == null || !held.contains(permission)) {
					db.grantPermission(id.getName(), permission, id.getType(), isLDAP ? CSMPrincipal.LDAP : CSMPrincipal.NOT_LDAP);
				}
			}
		} catch (CSMDBException e) {
			RMLog.log.exception("CSMAccessController", "grantPermissions", e);
			return new CmdResult(MSG_DB_ERROR, new String[] { id.getName() });
		} finally {
			close(db);
		}
		// The event is posted even when every permission was already held and nothing was written.
		postChange();
		return new CmdResult(MSG_CHANGED, new String[] { id.getName() });
	}

	public static CmdResult grantRole(CSMPrincipal id, CSMUserRole role) {
		return grantPermissions(id, role.getPermissions());
	}

	/**
	 * @param isLDAP true when the principal comes from the LDAP registry
	 */
	public static CmdResult grantRole(CSMPrincipal id, CSMUserRole role, boolean isLDAP) {
		return grantPermissions(id, role.getPermissions(), isLDAP);
	}

	public static CmdResult revokePermission(CSMPrincipal id, RMPermission permission) {
		return revokePermissions(id, Arrays.asList(permission));
	}

	private static CmdResult revokePermissions(CSMPrincipal id, List<RMPermission> permissions) {
		checkPermission(AdministratorPermission.permission);
		List<RMPermission> held = readAccessControlList().get(id);
		// A principal absent from the table is reported as not defined instead of being treated as
		// having nothing to revoke.
		if (held == null) {
			return new CmdResult(MSG_NOT_DEFINED, new String[] { id.getName() });
		}
		CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();
		try {
			for (RMPermission permission : permissions) {
				if (held.contains(permission)) {
					db.revokePermission(id.getName(), permission);
				}
			}
		} catch (CSMDBException e) {
			RMLog.log.exception("CSMAccessController", "revokePermissions", e);
			return new CmdResult(MSG_DB_ERROR, new String[] { id.getName() });
		} finally {
			close(db);
		}
		postChange();
		return new CmdResult(MSG_CHANGED, new String[] { id.getName() });
	}

	public static CmdResult revokeRole(CSMPrincipal id, CSMUserRole role) {
		return revokePermissions(id, Arrays.asList(role.getPermissions()));
	}

	/**
	 * Gives the principal the permissions of the role in place of those it holds.
	 */
	public static CmdResult setRole(CSMPrincipal id, CSMUserRole role) {
		checkPermission(AdministratorPermission.permission);
		// The not-defined result only means the principal had no permissions yet, so setRole goes
		// on to grant the role. Any other error stops before anything is granted.
		CmdResult revoked = revokeAccess(id);
		// A successful setRole posts two change events: one from the revoke and one from the
		// grant.
		if (revoked.isError() && !revoked.isMessage(MSG_NOT_DEFINED)) {
			return revoked;
		}
		return grantRole(id, role);
	}

	/**
	 * Removes every permission of the principal.
	 *
	 * @return IWNR4021E when the principal holds none
	 */
	public static CmdResult revokeAccess(CSMPrincipal id) {
		checkPermission(AdministratorPermission.permission);
		if (readAccessControlList().get(id) == null) {
			return new CmdResult(MSG_NOT_DEFINED, new String[] { id.getName() });
		}
		CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();
		try {
			db.revokeAllPermissions(id);
		} catch (CSMDBException e) {
			RMLog.log.exception("CSMAccessController", "revokeAccess", e);
			return new CmdResult(MSG_DB_ERROR, new String[] { id.getName() });
		} finally {
			close(db);
		}
		// The recorded groups are dropped too, so a principal whose access is revoked holds no
		// group permissions until its next login records them again.
		synchronized (groupsOfUsers) {
			groupsOfUsers.remove(id);
		}
		postChange();
		return new CmdResult(MSG_CHANGED, new String[] { id.getName() });
	}

	/**
	 * Tells the listeners (the GUI) the access control list as a change left it.
	 */
	private static void postChange() {
		// Reading the list calls checkPermission again, so this must only run in a call that has
		// already passed the administrator check.
		EventService.postEvent(new AccessControlListEvent(getAccessControlList(null)));
	}
}
