/*
 * Lists, adds and deletes SNMP managers by running each request against CSM.getSnmpAgent(), inside
 * an SMAction passed to FakeClient.cmd. Every method declares CSMException.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;
import com.ibm.csm.server.CSM;

final class SnmpAgentMgrImpl implements SnmpAgentMgrInterface {

	private final FakeClient client;

	private SnmpAgentMgrInterface getService()
	{
		// Looked up on every call, so no agent reference is kept between requests.
		return CSM.getSnmpAgent();
	}

	/**
	 * Protected on a final class, so only code in this package can construct it.
	 */
	protected SnmpAgentMgrImpl(FakeClient conn)
	{
		this.client = conn;
	}


	@Override
	public SNMPManagersResult getSNMPManagers() throws CSMException {
		return client.cmd(new SMAction<SNMPManagersResult>() {
			@Override
			public SNMPManagersResult call() throws CSMException {
				return getService().getSNMPManagers();
			}
		});
	}

	@Override
	public RMCmdResult addSNMPManager(final String hostname, final int port) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The hostname and port are forwarded as given; no validation happens on this
				// side.
				return getService().addSNMPManager(hostname, port);
			}
		});
	}

	@Override
	public RMCmdResult deleteSNMPManager(final String hostname) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Deletes by hostname alone through the server's one-argument overload.
				return getService().deleteSNMPManager(hostname);
			}
		});
	}


	@Override
	public RMCmdResult deleteSNMPManager(final String hostname, final int port) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The two-argument overload is routed to the server's matching two-argument
				// delete.
				return getService().deleteSNMPManager(hostname, port);
			}
		});
	}

}
