/*
 * Serves the GUI's high-availability requests. Each method wraps one HAMgrInterface call in an
 * anonymous SMAction and hands that action to the one FakeClient given at construction, which is
 * the only state the class holds. The action's call() fetches the HA manager from CSM only when it
 * runs, so building the wrapper looks nothing up. Listener registration alone skips the action and
 * goes straight to client.addListener.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;

/**
 * Wraps the HA manager: each call runs through FakeClient.cmd, as the client's user; an HA overview
 * listener is told of the HaOverviewEvents the server posts.
 */
final class HAMgrClientImpl implements HAMgrInterface {

	/**
	 * Every action of this wrapper goes through this client; the constructor sets it once and
	 * nothing reassigns it.
	 */
	private final FakeClient client;

	/**
	 * Looked up anew on each call rather than cached, so each action reaches whatever HA manager
	 * CSM returns at that moment.
	 */
	private HAMgrInterface getService() {
		return CSM.getHaManager();
	}

	protected HAMgrClientImpl(FakeClient conn) {
		this.client = conn;
	}

	@Override
	public void addHaOverviewListener(HAOverviewListener listener) throws CSMException {
		// Registers the listener against the HaOverviewEvent class; the null second argument is
		// passed on as is, and the HA manager itself is not called.
		client.addListener(HaOverviewEvent.class, null, listener);
	}

	@Override
	public CheckCmdResult checkCommand(final String haCommand) throws CSMException {
		// The argument is final because the anonymous action must capture it. The method returns
		// whatever client.cmd yields for the action.
		return client.cmd(new SMAction<CheckCmdResult>() {
			@Override
			public CheckCmdResult call() throws CSMException {
				return getService().checkCommand(haCommand);
			}
		});
	}

	@Override
	public HAStatusResult getHAStatus() throws CSMException {
		return client.cmd(new SMAction<HAStatusResult>() {
			@Override
			public HAStatusResult call() throws CSMException {
				return getService().getHAStatus();
			}
		});
	}

	@Override
	public CmdResult haTakeover() throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().haTakeover();
			}
		});
	}

	@Override
	public RMCmdResult reconnect() throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getService().reconnect();
			}
		});
	}

	@Override
	public CmdResult removeHaServer(final HAServerInfo haServer) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().removeHaServer(haServer);
			}
		});
	}

	@Override
	public CmdResult setServerAsStandby(final String activeServer, final String activeHAPort) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().setServerAsStandby(activeServer, activeHAPort);
			}
		});
	}

	@Override
	public CmdResult setStandbyServer(final String standbyServer, final String standbyUsername, final String standbyPassword, final String standbyPort) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				// The four standby arguments, password included, reach setStandbyServer unchanged
				// and in the order received.
				return getService().setStandbyServer(standbyServer, standbyUsername, standbyPassword, standbyPort);
			}
		});
	}

}
