package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.AIXConnection;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.msg.CheckHyperswapAction;
import com.ibm.csm.server.openswap.comm.msg.HyperswapConfigurationChangedEvent;
import com.ibm.csm.server.openswap.comm.msg.IOCommand;
import com.ibm.csm.server.openswap.comm.msg.IOResponse;
import com.ibm.csm.server.openswap.comm.msg.RequestHyperswapStateChangeEvent;
import com.ibm.csm.server.openswap.comm.msg.RequestHyperswapStateChangeResponse;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.openswap.comm.msg.SetConfiguration;
import com.ibm.csm.server.openswap.events.BufferedEvent;
import com.ibm.csm.server.openswap.events.EventBuffer;
import com.ibm.csm.server.openswap.filter.Criteria;
import com.ibm.csm.server.openswap.filter.Filter;
import com.ibm.csm.server.session.RemoveCopySetActions;
import com.ibm.csm.server.session.SwapEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The swap engine of an Open HyperSwap sequence: it loads the configuration of the session (its
 * pairs and direction) onto the AIX hosts connected to the server, purges it again, and swaps
 * when a host asks for it (a check HyperSwap action) or the user does: quiesce I/O, suspend and
 * recover the pairs, swap the hosts to the targets and resume I/O (see SwapHandler). Host events
 * that arrive while a load runs are buffered and handled after it.
 */
public class OpenSwapSequenceEngine implements SwapEngine, ConnectionEventListener {

	private final String sessionName;

	private final String sequenceName;

	private final HSConfigSession session;

	private final StatusWrapper status;

	private final IOCommandHandler io;

	private final OpenSwapCommandIssuer issuer = new OpenSwapCommandIssuer();

	private final ConnectionSet activeConnections = new ConnectionSet();

	private OngoingConfiguration<HSConfigPair> currentConfiguration = null;

	private volatile boolean loadInProgress = false;

	private EventBuffer eventBuffer = null;

	private final Collection<Connection> listenedTo = new ArrayList<Connection>();

	public OpenSwapSequenceEngine(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.session = new HSConfigSession(sessionName, sequenceName);
		this.status = new StatusWrapper(sessionName);
		this.io = new IOCommandHandler(this);
	}

	/**
	 * Listens to the events of the host connections of the server that it does not listen to yet
	 * (hosts are added after the engine is built, too).
	 */
	public void initialize() {
		for (Connection c : getHostConnections()) {
			synchronized (listenedTo) {
				if (listenedTo.contains(c))
					continue;
				listenedTo.add(c);
			}
			c.addEventListener(this);
		}
	}

	public void shutdown() {
		synchronized (listenedTo) {
			for (Connection c : listenedTo)
				c.removeEventListener(this);
			listenedTo.clear();
		}
		issuer.shutdown();
	}

	/**
	 * The Open HyperSwap host connections of the server.
	 */
	protected Collection<Connection> getHostConnections() {
		Collection<Connection> hosts = new ArrayList<Connection>();
		if (CSM.getConnectionService() == null)
			return hosts;
		for (Connection c : CSM.getConnectionService().getAllConnections())
			if (c instanceof AIXConnection)
				hosts.add(c);
		return hosts;
	}

	private Collection<Connection> getConnectedHosts() {
		initialize();
		Collection<Connection> connected = new ArrayList<Connection>();
		for (Connection c : getHostConnections())
			if (!c.isDisconnected())
				connected.add(c);
		return connected;
	}

	public OpenSwapSession<HSConfigPair> getSession() {
		return session;
	}

	public StatusWrapper getStatus() {
		return status;
	}

	public ConnectionSet getActiveConnections() {
		return activeConnections;
	}

	public OngoingConfiguration<HSConfigPair> getCurrentConfiguration() {
		return currentConfiguration;
	}

	public boolean isLoadInProgress() {
		return loadInProgress;
	}

	/**
	 * True when the host's check HyperSwap action names this engine's session.
	 */
	public boolean isForThisSession(CheckHyperswapAction action) {
		return sessionName.equals(action.getSessionName());
	}

	public void disable() {
		status.disable();
	}

	public void sendConsoleMessage(String msgKey, String[] inserts) {
		session.getConfigurationHandler().consoleMessage(msgKey, inserts);
	}

	// ------------------------------------------------------------------ host events

	@Override
	public void event(final Connection connection, Packet packet) {
		final String METHOD = "event";
		if (loadInProgress && eventBuffer != null)
			return; // the buffer listens on the connections while a load runs
		switch (packet.getMessageType()) {
		case CHK_HS_ACTION:
			final CheckHyperswapAction action = new CheckHyperswapAction(packet);
			if (!isForThisSession(action))
				return;
			// the swap waits for the hosts' answers, which this connection's listener thread reads
			Thread t = new Thread(new Runnable() {
				public void run() {
					if (new HyperswapByEventLogic(OpenSwapSequenceEngine.this, action).takeAction()) {
						Log.info(OpenSwapSequenceEngine.this, METHOD, "Host " + connection.getDescriptor() + " asks for a swap of " + sessionName);
						swap();
					} else {
						resumeIO(connection);
					}
				}
			}, "OpenSwapCheck." + sessionName);
			t.setDaemon(true);
			t.start();
			break;
		case HS_CONFIG_CHG_EVT:
			if (currentConfiguration != null && currentConfiguration.getSession(connection) != null)
				new HyperswapConfigurationChangedEvent(currentConfiguration.getSession(connection), connection, this).handleEvent();
			break;
		case REQ_CHG_HS_STATE:
			RequestHyperswapStateChangeEvent request = new RequestHyperswapStateChangeEvent(packet);
			if (!sessionName.equals(request.getSessionName()))
				return;
			if (request.isRequestToDisable()) {
				request.markPairsInRepository();
				status.disable();
			} else if (currentConfiguration != null) {
				status.enable();
			}
			try {
				new RequestHyperswapStateChangeResponse(sessionName).send(connection);
			} catch (ConnectionException e) {
				Log.exception(this, METHOD, e);
			}
			break;
		default:
			Log.trace(this, METHOD, "ignoring " + packet.getMessageType() + " from " + connection.getDescriptor());
		}
	}

	/**
	 * Lets I/O go on at the host after a check HyperSwap action that causes no swap.
	 */
	public void resumeIO(Connection connection) {
		try {
			io.resume(connection);
		} catch (ConnectionException e) {
			Log.exception(this, "resumeIO", e);
		}
	}

	public IOResponse issueIOCommand(IOCommand command, Collection<Connection> connections) throws ConnectionException {
		return issuer.issueIOCommand(command, connections);
	}

	// ------------------------------------------------------------------ load and purge

	public CmdResult loadOnStart() {
		return loadOnStart(false);
	}

	public void asyncLoadOnStart() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				loadOnStart(false);
			}
		}, "OpenSwapLoad." + sessionName);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Loads the configuration of the session onto every connected host.
	 */
	public synchronized CmdResult loadOnStart(boolean force) {
		final String METHOD = "loadOnStart";
		Log.entry(this, METHOD, sessionName);
		ISwapActionListener listener = session.getSwapActionListener();
		Collection<Connection> hosts = getConnectedHosts();
		OngoingConfiguration<HSConfigPair> config = new OngoingConfiguration<HSConfigPair>(session);
		ConfigurationHandler<HSConfigPair> handler = session.getConfigurationHandler();
		CmdResult result;
		startBuffering(hosts);
		listener.loadStarted();
		try {
			activeConnections.setConnections(hosts);
			SetConfiguration cmd = new SetConfiguration(session);
			cmd.setForce(force);
			issuer.issueConfigCommand(cmd, hosts, config);
			currentConfiguration = config;
			if (isSuccessful(config)) {
				result = handler.configurationLoaded(config);
				status.enable();
			} else {
				RMCmdResult failed = new RMCmdResult("IWNR5503E", new String[] { sessionName });
				for (CmdResult r : handler.configurationLoadFailed(config))
					failed.appendMsg(r.getMsgKey(), r.getInserts());
				result = failed;
			}
		} catch (ConnectionException e) {
			Log.exception(this, METHOD, e);
			handler.configurationLoadFailed(e);
			result = e.getCmdResult();
		} finally {
			listener.loadCompleted();
			stopBuffering();
		}
		Log.exit(this, METHOD, result);
		return result;
	}

	public CmdResult reload(boolean force) {
		return loadOnStart(force);
	}

	/**
	 * The hosts take no test load: a configuration sent to them is loaded, so nothing is sent.
	 */
	public CmdResult loadTest() {
		Log.entry(this, "loadTest", "A test load is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}

	public CmdResult purge() {
		return criticalPurge(false);
	}

	/**
	 * Removes the configuration of the session from the hosts; with unplannedOKIfSocketsDown a
	 * host that cannot be reached does not fail the purge.
	 */
	public synchronized CmdResult criticalPurge(boolean unplannedOKIfSocketsDown) {
		final String METHOD = "criticalPurge";
		Log.entry(this, METHOD, sessionName);
		ISwapActionListener listener = session.getSwapActionListener();
		ConfigurationHandler<HSConfigPair> handler = session.getConfigurationHandler();
		Collection<Connection> hosts = getConnectedHosts();
		OngoingConfiguration<HSConfigPair> config = new OngoingConfiguration<HSConfigPair>(session);
		CmdResult result;
		listener.purgeStarted();
		try {
			issuer.issueConfigCommand(new SetConfiguration(new EmptySession<HSConfigPair>(sessionName)), hosts, config);
			if (isSuccessful(config)) {
				handler.configurationPurged(config);
				currentConfiguration = null;
				activeConnections.clear();
				status.deactivate();
				result = new CmdResult("IWNR5504I", new String[] { sessionName });
			} else {
				RMCmdResult failed = new RMCmdResult("IWNR5506E", new String[] { sessionName });
				for (CmdResult r : handler.configurationPurgeFailed(config))
					failed.appendMsg(r.getMsgKey(), r.getInserts());
				result = failed;
			}
		} catch (ConnectionException e) {
			Log.exception(this, METHOD, e);
			if (unplannedOKIfSocketsDown) {
				currentConfiguration = null;
				activeConnections.clear();
				status.deactivate();
				result = new CmdResult("IWNR5504I", new String[] { sessionName });
			} else {
				handler.conifgurationPurgeFailed(e);
				result = e.getCmdResult();
			}
		} finally {
			listener.purgeCompleted();
		}
		Log.exit(this, METHOD, result);
		return result;
	}

	private static boolean isSuccessful(OngoingConfiguration<HSConfigPair> config) {
		if (config.hasFailedPrerequisiteChecks() || config.getResponseCodes().isEmpty())
			return false;
		for (ResponseCode rc : config.getResponseCodes())
			if (rc != ResponseCode.Success)
				return false;
		return true;
	}

	private void startBuffering(Collection<Connection> hosts) {
		loadInProgress = true;
		eventBuffer = new EventBuffer(sessionName);
		eventBuffer.setConnections(hosts);
		eventBuffer.startBuffering(this);
	}

	/**
	 * Ends a load: the events the hosts sent meanwhile are handled in the order they came.
	 */
	private void stopBuffering() {
		EventBuffer buffer = eventBuffer;
		buffer.stopBuffering();
		loadInProgress = false;
		eventBuffer = null;
		for (BufferedEvent e : buffer.getBufferedEvents())
			event(e.getConnection(), e.getPacket());
	}

	// ------------------------------------------------------------------ swap

	/**
	 * Swaps the hosts of the session to the targets of its pairs.
	 */
	public CmdResult swap() {
		session.getSwapActionListener().swapStarted();
		try {
			CmdResult result = new SwapHandler(session, io).doSwap();
			if (result.isSuccessful())
				session.getConfigurationHandler().updatePairsAfterSwap(new Date());
			return result;
		} finally {
			session.getSwapActionListener().swapCompleted();
		}
	}

	/**
	 * Suspends the pairs of the session consistently, without swapping (the hosts keep I/O on the
	 * sources).
	 */
	public CmdResult suspend(Date suspendTime) {
		return session.getMetroMirrorDriver().suspend(suspendTime);
	}

	/**
	 * Stops HyperSwap management of the session.
	 */
	public CmdResult unmanageSwap() {
		CmdResult result = criticalPurge(false);
		if (result.isSuccessful())
			status.disable();
		return result;
	}

	public RemoveCopySetActions getRemoveCopySetActions() {
		return new OpenSwapRemoveCopySetActions(sessionName, sequenceName, this);
	}

	// ------------------------------------------------------------------ configuration checks

	/**
	 * The pairs of the session that no host reports.
	 */
	public static Collection<HSConfigPair> findMissingPairs(OngoingConfiguration<HSConfigPair> config) {
		return new ArrayList<HSConfigPair>(config.getOrphanPairs());
	}

	/**
	 * The pairs the hosts report that the session does not hold, as far as the criteria accept them.
	 */
	public static Collection<HSConfigPair> findExtraPairs(OngoingConfiguration<HSConfigPair> config, Criteria<HSConfigPair> criteria) {
		return Filter.filter(config.getUnexpectedPairs(), criteria);
	}

	/**
	 * The pairs of the session that a host reports with an error, one entry per host.
	 */
	public static Collection<HostPair<HSConfigPair>> findFailedPairs(OngoingConfiguration<HSConfigPair> config) {
		Collection<HostPair<HSConfigPair>> failed = new ArrayList<HostPair<HSConfigPair>>();
		for (HSConfigPair pair : config.getConnectedPairs())
			for (HostPair<HSConfigPair> hp : config.getHostPairs(pair))
				if (hp.getPair().getErrorCode() != HSConfigPair.Error.Success)
					failed.add(hp);
		return failed;
	}

	@Override
	public String toString() {
		return "OpenSwapSequenceEngine[" + sessionName + ", " + sequenceName + "]";
	}
}
