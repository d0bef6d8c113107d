/*
 * Routes certificate sync and system property requests to the manager from CSM.getSystemManager().
 * Each request runs through FakeClient.cmd as an SMAction, and the server's result is returned
 * unchanged.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;

import java.util.Map;

/**
 * Wraps the system manager.
 */
public class SystemMgrImpl implements SystemMgrInterface {

	private final FakeClient client;

	private SystemMgrInterface getService()
	{
		// Looked up on every call rather than cached.
		return CSM.getSystemManager();
	}

	/**
	 * Protected in a public class, so only same-package code or subclasses can construct it.
	 */
	protected SystemMgrImpl(FakeClient conn)
	{
		this.client = conn;
	}

	@Override
	public RMCmdResult syncCertToAuthServer(final String aHost, final int aPort,
			final String user, final String pw) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// All four arguments reach the server method in the same order; this wrapper does
				// not inspect them.
				return getService().syncCertToAuthServer(aHost, aPort, user, pw);
			}
		});
	}

	@Override
	public RMCmdResult syncCertFromAuthServer(final Map<String, String> ksProperties, final byte[] keystoreData)
			throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The property map and the byte array references are handed on as captured,
				// without being read here.
				return getService().syncCertFromAuthServer(ksProperties, keystoreData);
			}
		});
	}

	@Override
	public CmdResult setEncryptZOSConnection(final boolean newStatus) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				// The boolean is forwarded as given.
				return getService().setEncryptZOSConnection(newStatus);
			}
		});
	}

	@Override
	public CmdResult setServerProperty(final String name, final String value, final String description) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				// name, value and description go to the server in that order.
				return getService().setServerProperty(name, value, description);
			}
		});

	}

	@Override
	public CmdResult addZOSCertificate(final byte[] cert) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				// The certificate bytes are passed through; parsing them is left to the server
				// manager.
				return getService().addZOSCertificate(cert);
			}
		});
	}
}
