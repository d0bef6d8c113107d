/*
 * Exposes the user-manager interface to GUI code by forwarding each operation to the server-side
 * user manager through a FakeClient. Every command method builds an anonymous SMAction whose
 * call() looks up CSM.getUserManager() and invokes the method of the same name with the captured
 * arguments. It then hands that action to client.cmd and returns whatever cmd returns. The two
 * listener methods are the exception: they register or unregister with the client itself under
 * AccessControlListEvent and never touch the service. The only state is the client passed to the
 * constructor.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSM;

public final class UserMgrClientImpl implements UserMgrInterface {
	/**
	 * Set once in the constructor and used by every method; there is no null check, so a null
	 * client only shows up as a NullPointerException when a method is first called.
	 */
	private final FakeClient client;

	/**
	 * Looked up on every call rather than cached, so an action uses whatever manager CSM holds
	 * when call() runs, not when this object was built.
	 */
	private UserMgrInterface getService() {
		return CSM.getUserManager();
	}

	public UserMgrClientImpl(FakeClient conn) {
		this.client = conn;
	}

	@Override
	public RMCmdResult addUser(final String username, final String password, final CSMUserRole role) throws CSMException {
		// Pattern repeated by every command below: the arguments are captured by the anonymous
		// SMAction, and getService() is reached only if client.cmd invokes call(), so both the
		// lookup and the real work happen inside cmd's handling of the action.
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().addUser(username, password, role);
			}
		});
	}

	@Override
	public RMCmdResult deleteUser(final String username) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().deleteUser(username);
			}
		});
	}

	@Override
	public CmdResult changePassword(final String username, final String newPassword) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().changePassword(username, newPassword);
			}
		});
	}

	@Override
	public CmdResult changePassword(final String username, final String oldPassword, final String newPassword)
			throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().changePassword(username, oldPassword, newPassword);
			}
		});
	}

	@Override
	public Boolean isBasicRegistryUser(final String username) throws CSMException {
		return client.cmd(new SMAction<Boolean>() {
			@Override
			public Boolean call() throws CSMException {
				return getService().isBasicRegistryUser(username);
			}
		});
	}

	@Override
	public AuthenticationResult authenticate(final AuthenticationParcel authParcel) throws CSMException {
		return client.cmd(new SMAction<AuthenticationResult>() {
			@Override
			public AuthenticationResult call() throws CSMException {
				return getService().authenticate(authParcel);
			}
		});
	}

	/**
	 * Filter and max go through untouched; nothing here checks max, so zero or negative values
	 * reach the service as given.
	 */
	@Override
	public UserListResult getGroupNames(final String filter, final int max) throws CSMException {
		return client.cmd(new SMAction<UserListResult>() {
			@Override
			public UserListResult call() throws CSMException {
				return getService().getGroupNames(filter, max);
			}
		});
	}

	@Override
	public UserListResult getUserIDs(final String filter, final int max) throws CSMException {
		return client.cmd(new SMAction<UserListResult>() {
			@Override
			public UserListResult call() throws CSMException {
				return getService().getUserIDs(filter, max);
			}
		});
	}

	@Override
	public AccessControlListResult getAccessControlList() throws CSMException {
		return client.cmd(new SMAction<AccessControlListResult>() {
			@Override
			public AccessControlListResult call() throws CSMException {
				return getService().getAccessControlList();
			}
		});
	}

	@Override
	public CmdResult grantPermission(final CSMPrincipal id, final RMPermission permission) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().grantPermission(id, permission);
			}
		});
	}

	/**
	 * Array overload forwards the array reference itself, so a null or empty array reaches the
	 * service as is.
	 */
	@Override
	public CmdResult grantPermission(final CSMPrincipal id, final RMPermission[] permissions) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().grantPermission(id, permissions);
			}
		});
	}

	@Override
	public CmdResult grantRole(final CSMPrincipal id, final CSMUserRole role) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().grantRole(id, role);
			}
		});
	}

	@Override
	public CmdResult revokePermission(final CSMPrincipal id, final RMPermission permission) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().revokePermission(id, permission);
			}
		});
	}

	@Override
	public CmdResult revokeRole(final CSMPrincipal id, final CSMUserRole role) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().revokeRole(id, role);
			}
		});
	}

	@Override
	public CmdResult setRole(final CSMPrincipal id, final CSMUserRole role) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().setRole(id, role);
			}
		});
	}

	@Override
	public CmdResult revokeAccess(final CSMPrincipal id) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().revokeAccess(id);
			}
		});
	}

	@Override
	public AccessControlListResult getCurrentUsersPermissions() throws CSMException {
		return client.cmd(new SMAction<AccessControlListResult>() {
			@Override
			public AccessControlListResult call() throws CSMException {
				return getService().getCurrentUsersPermissions();
			}
		});
	}

	/**
	 * Registration bypasses cmd and the service entirely: the listener is recorded on the client
	 * under AccessControlListEvent with null as the second argument, and removal below passes the
	 * same pair so both calls refer to the same registration.
	 */
	@Override
	public void addAccessControlListListener(final AccessControlListListener listener) throws CSMException {
		client.addListener(AccessControlListEvent.class, null, listener);
	}

	public void removeAccessControlListListener(final AccessControlListListener listener) throws CSMException {
		client.removeListener(AccessControlListEvent.class, null, listener);
	}

	@Override
	public LDAPConfigurationResult getLDAPConfiguration() throws CSMException {
		return client.cmd(new SMAction<LDAPConfigurationResult>() {
			@Override
			public LDAPConfigurationResult call() throws CSMException {
				return getService().getLDAPConfiguration();
			}
		});
	}

	@Override
	public CmdResult testLDAPConfiguration(final LDAPConfiguration config, final byte[] cert) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().testLDAPConfiguration(config, cert);
			}
		});
	}

	/**
	 * These parameters are not declared final but can still be captured by the anonymous class
	 * because they are never reassigned; assigning to any of them here would stop the code
	 * compiling.
	 */
	@Override
	public CmdResult testLDAPConfiguration(String xml, byte[] cert, boolean isSSL) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().testLDAPConfiguration(xml, cert, isSSL);
			}
		});
	}

	/**
	 * The overwrite flag and the certificate bytes are forwarded unchanged, so a null certificate
	 * is passed on rather than rejected here.
	 */
	@Override
	public CmdResult setLDAPConfiguration(final LDAPConfiguration config, final byte[] cert, final boolean overwrite)
			throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().setLDAPConfiguration(config, cert, overwrite);
			}
		});
	}

	@Override
	public CmdResult setLDAPConfiguration(final String xml, final byte[] cert, final boolean overwrite,
			final boolean isSSL) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().setLDAPConfiguration(xml, cert, overwrite, isSSL);
			}
		});
	}

	@Override
	public CmdResult removeLDAPConfiguration() throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().removeLDAPConfiguration();
			}
		});
	}

	/**
	 * This and the next three methods split listing by registry, Basic or LDAP, and differ only in
	 * which service method they call; getGroupNames and getUserIDs above forward to their own
	 * separate service methods.
	 */
	@Override
	public UserListResult getBasicGroupNames(final String filter, final int max) throws CSMException {
		return client.cmd(new SMAction<UserListResult>() {
			@Override
			public UserListResult call() throws CSMException {
				return getService().getBasicGroupNames(filter, max);
			}
		});
	}

	@Override
	public UserListResult getLDAPGroupNames(final String filter, final int max) throws CSMException {
		return client.cmd(new SMAction<UserListResult>() {
			@Override
			public UserListResult call() throws CSMException {
				return getService().getLDAPGroupNames(filter, max);
			}
		});
	}

	@Override
	public UserListResult getBasicUserNames(final String filter, final int max) throws CSMException {
		return client.cmd(new SMAction<UserListResult>() {
			@Override
			public UserListResult call() throws CSMException {
				return getService().getBasicUserNames(filter, max);
			}
		});
	}

	@Override
	public UserListResult getLDAPUserNames(final String filter, final int max) throws CSMException {
		return client.cmd(new SMAction<UserListResult>() {
			@Override
			public UserListResult call() throws CSMException {
				return getService().getLDAPUserNames(filter, max);
			}
		});
	}
}
