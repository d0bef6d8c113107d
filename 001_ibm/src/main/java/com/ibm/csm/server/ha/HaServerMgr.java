/*
 * Decides and stores the local server's HA role and owns its single connection with the alternate
 * server. Incoming requests arrive through connectServerAsActive and connectServerAsStandby,
 * outgoing ones through makeLocalStandby and reconnect. All of them end in attach, which records
 * the alternate server in the HA configuration table and starts the connection. The connection
 * calls back into postHaOverview, connectionClosed and remoteClosed, and a standby becomes active
 * through takeOver. This object's monitor guards the role, the update flag, the connection and the
 * known alternate server; closing a connection happens outside it after detaching, and update
 * callers can wait on it until updates are enabled.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaRemoteConnectionStatus;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

/**
 * Keeps the HA role of the local server (active or standby) and its connection with the
 * alternate server: an active server has at most one standby, a standby one active. A server
 * starts with the role and the alternate server of its HA configuration, active and alone without
 * one, and only an active server processes updates.
 */
final class HaServerMgr implements HAConstants
{
	private final HaManager haManager;
	private final HAServerInfo localServerInfo;

	private boolean isLocalActive = true;
	/**
	 * Updates need both this flag and an active role; becomeStandby clears it, and only
	 * enableLocalProcessUpdates sets it again.
	 */
	private boolean localUpdatesEnabled = true;
	/**
	 * The one live connection, or null; it is kept under this object's lock.
	 */
	private HaConnectionMgr connMgr = null;
	/** The alternate server last known, kept while it is disconnected. */
	private HAServerInfo altServerInfo = null;
	/** The last failure of a connection (a failed sync, a lost connection), until the next connection or a removal. */
	private CmdResult lastError = null;
	/** The role and HA state last posted. */
	private String postedState = null;

	HaServerMgr(HaManager haManager, String localHostName, String localIpAddress)
	{
		this.haManager = haManager;
		this.localServerInfo = new HAServerInfo(localHostName, localIpAddress, SERVER_ROLE_ACTIVE,
				Integer.valueOf(HaManager.getLocalHAPort()), Integer.valueOf(HaManager.DEFAULT_GUI_HTTPS_PORT));
		// The stored configuration decides the starting role before the object is used.
		restoreConfig();
	}

	/**
	 * The HA configuration holds the alternate server with its role: the local server takes the
	 * other role, disconnected until a reconnect. A server has one alternate server at most, so
	 * several entries are no configuration and are removed.
	 */
	private void restoreConfig()
	{
		try
		{
			List<HAServerInfo> config = HaDBCmdHandler.queryAllHaConfig();
			// Example: a single entry with the active role makes the local server a standby with
			// updates disabled, while an entry with the standby role keeps it active. No entry
			// leaves the active defaults.
			if (config.size() == 1)
			{
				altServerInfo = config.get(0);
				altServerInfo.setHaState(HA_STATE_DISCONNECTED);
				isLocalActive = !SERVER_ROLE_ACTIVE.equals(altServerInfo.getServerRole());
				localUpdatesEnabled = isLocalActive;
			}
			else if (config.size() > 1)
			{
				// The local fields keep their defaults, so the server runs as active without an
				// alternate server.
				HaDBCmdHandler.deleteAllHaConfigEntriesExceptLocalServer();
			}
		}
		catch (CSMDBException e)
		{
			// A database failure also leaves the defaults in place.
			RMLog.log.exception(this, "restoreConfig", e);
		}
	}

	/**
	 * Closes the connection outside the lock: a first sync that is running holds its lock while it
	 * waits for this one, and the close waits for the sync.
	 */
	final void shutdown()
	{
		HaConnectionMgr conn = detachConnection();
		if (conn != null)
		{
			conn.closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_SHUTDOWN));
		}
	}

	private synchronized HaConnectionMgr detachConnection()
	{
		// Taking and clearing the field in one locked step lets only one caller obtain the
		// connection to close.
		HaConnectionMgr conn = connMgr;
		connMgr = null;
		return conn;
	}

	final synchronized boolean isActive()
	{
		return isLocalActive;
	}

	final synchronized boolean canLocalProcessUpdates()
	{
		return isLocalActive && localUpdatesEnabled;
	}

	final synchronized void waitForCanLocalProcessUpdates()
	{
		// The condition is checked again after each wake-up because notifyAll wakes every waiter.
		// An interrupt ends the wait even while updates are still disabled.
		while (!canLocalProcessUpdates())
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				RMLog.log.exception(this, "waitForCanLocalProcessUpdates", e);
				return;
			}
		}
	}

	final synchronized void enableLocalProcessUpdates()
	{
		localUpdatesEnabled = true;
		// Wakes the threads blocked in waitForCanLocalProcessUpdates.
		notifyAll();
	}

	final synchronized HAStatusResult getHAStatus()
	{
		// A disconnected alternate server is still reported, from the remembered altServerInfo,
		// together with the last connection error.
		HAServerInfo alt = currentAltServer();
		HAStatusResult result = new HAStatusResult("IWNR3048I", new String[0], isLocalActive,
				alt != null ? new HAServerInfo[] { alt } : new HAServerInfo[0], localServerInfo.getServerPort());
		result.setErrorInfo(lastError);
		return result;
	}

	/**
	 * Tells the listeners (alerts, GUI, REST event queue) the HA state of the pair.
	 */
	final synchronized void postHaOverview(HAServerInfo alt, boolean connError)
	{
		// The key joins the role with the HA status. The event's change flag is true only when
		// this key differs from the one last posted, so a repeated post of the same state is
		// marked unchanged.
		String state = isLocalActive + alt.getHaStatus();
		EventService.postEvent(new HaOverviewEvent(isLocalActive, localServerInfo.getServerHostName(),
				alt.getServerHostName(), alt.getHaStatus(), !state.equals(postedState), connError));
		postedState = state;
	}

	private HAServerInfo currentAltServer()
	{
		return connMgr != null ? connMgr.getAltServerInfo() : altServerInfo;
	}

	/**
	 * The remote server asked to be the active server of this one: this server becomes its
	 * standby and waits for its database.
	 */
	final synchronized void connectServerAsActive(HAServerInfo serverInfo, Socket socket, ObjectInputStream input,
			ObjectOutputStream output) throws HaConnectionException
	{
		// A second active server is refused. The message tells the caller whether this server is
		// itself active or already has an active server.
		if (connMgr != null)
		{
			throw new HaConnectionException("An HA server is already connected: " + connMgr.getAltServerInfo(),
					new HaMessage(isLocalActive ? HaMessage.MESSAGE_STANDBY_IS_ACTIVE_INSTEAD
							: HaMessage.MESSAGE_STANDBY_TOO_MANY_ACTIVES));
		}
		// An active server that still knows a standby, connected or not, is not turned into a
		// standby by another server.
		if (isLocalActive && altServerInfo != null)
		{
			throw new HaConnectionException("The local server is active with a standby: " + altServerInfo,
					new HaMessage(HaMessage.MESSAGE_STANDBY_IS_ACTIVE_INSTEAD));
		}
		// The acceptance goes out before the role changes; if it cannot be written, the exception
		// leaves the role and the connection untouched.
		reply(output, HaMessage.MESSAGE_STANDBY_ALLOW_ACTIVE, serverInfo);
		becomeStandby();
		// The false flag marks the local side as not active, just as isLocalActive does in
		// reconnect.
		attach(haManager.connMgrFactory(serverInfo, false, socket, input, output, new HaStandbySyncManager(haManager)));
	}

	/**
	 * The remote server asked to be the standby of this one.
	 */
	final synchronized void connectServerAsStandby(HAServerInfo serverInfo, Socket socket, ObjectInputStream input,
			ObjectOutputStream output) throws HaConnectionException
	{
		// Only an active server without a connection accepts a standby.
		if (!isLocalActive)
		{
			throw new HaConnectionException("The local server is a standby", new HaMessage(
					HaMessage.MESSAGE_ACTIVE_IS_STANDBY_INSTEAD));
		}
		if (connMgr != null)
		{
			throw new HaConnectionException("The local server already has a standby: " + connMgr.getAltServerInfo(),
					new HaMessage(HaMessage.MESSAGE_ACTIVE_TOO_MANY_STANDBYS));
		}
		reply(output, HaMessage.MESSAGE_ACTIVE_ALLOW_STANDBY, serverInfo);
		attach(haManager.connMgrFactory(serverInfo, true, socket, input, output, new HaActiveSyncManager(haManager)));
	}

	private static void reply(ObjectOutputStream output, int message, HAServerInfo serverInfo) throws HaConnectionException
	{
		try
		{
			output.writeObject(new HaMessage(message));
			output.flush();
			// flush sends the reply at once, and reset clears the stream's object record before
			// the connection manager goes on using the same stream.
			output.reset();
		}
		catch (IOException e)
		{
			throw new HaConnectionException("Unable to send messages to " + serverInfo, new HaMessage(
					HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE), e);
		}
	}

	private void becomeStandby()
	{
		// Updates stay disabled until a takeover enables them again.
		isLocalActive = false;
		localUpdatesEnabled = false;
		CSM.getCSM().haStartStandbySync();
	}

	private void attach(HaConnectionMgr newConnMgr)
	{
		// The connection and the alternate server are recorded, and the configuration saved,
		// before startConnection, so the callbacks from the new threads already see this
		// connection. A new connection also clears the last error.
		connMgr = newConnMgr;
		altServerInfo = newConnMgr.getAltServerInfo();
		lastError = null;
		saveConfig(altServerInfo);
		newConnMgr.startConnection();
	}

	private void saveConfig(HAServerInfo info)
	{
		try
		{
			// Entries are keyed by host name and IP address: an existing one is updated, otherwise
			// a new one is created. A database failure is only logged.
			if (HaDBCmdHandler.queryHaConfig(info.getServerHostName(), info.getServerIpAddress()) == null)
			{
				HaDBCmdHandler.createHaConfig(info);
			}
			else
			{
				HaDBCmdHandler.updateHaConfig(info);
			}
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception(this, "saveConfig", e);
		}
	}

	/**
	 * Connects to the given active server and makes the local server its standby.
	 */
	final synchronized CmdResult makeLocalStandby(HAServerInfo activeServerInfo)
	{
		if (connMgr != null)
		{
			// When already connected, the request is refused with the current partner's name and
			// nothing changes.
			return new CmdResult("IWNR3013E", new String[] { connMgr.getAltServerInfo().getServerHostName() });
		}
		HaConnectionMgr newConnMgr;
		try
		{
			// The connection is made before the role changes, so a failed connect leaves the role
			// as it was.
			newConnMgr = haManager.createConnection(activeServerInfo, false, new HaStandbySyncManager(haManager));
		}
		catch (HaConnectionException e)
		{
			RMLog.log.exception(this, "makeLocalStandby", e);
			return new CmdResult("IWNR3014E", new String[] { activeServerInfo.getServerHostName(), e.getMessage() });
		}
		becomeStandby();
		attach(newConnMgr);
		return new CmdResult("IWNR3015I", new String[] { activeServerInfo.getServerHostName() });
	}

	/**
	 * Removes the alternate server. A standby that loses its active server takes over.
	 */
	final CmdResult removeHaServer(HAServerInfo haServer)
	{
		boolean takeover;
		HaConnectionMgr conn;
		HAServerInfo alt;
		synchronized (this)
		{
			alt = currentAltServer();
			// The name comparison ignores case, and either a name or an address match is enough: a
			// partner known as HostA matches a request for hosta with any address.
			if (alt == null || !(alt.getServerHostName().equalsIgnoreCase(haServer.getServerHostName())
					|| alt.getServerIpAddress().equals(haServer.getServerIpAddress())))
			{
				return new CmdResult("IWNR3041E", new String[] { haServer.getServerHostName() });
			}
			// The connection is detached and the configuration deleted inside the lock; the close
			// itself happens after the lock, as in shutdown.
			conn = detachConnection();
			try
			{
				HaDBCmdHandler.deleteHaConfig(alt);
			}
			catch (CSMDBException e)
			{
				RMLog.log.exception(this, "removeHaServer", e);
			}
			altServerInfo = null;
			lastError = null;
			takeover = !isLocalActive;
		}
		if (conn != null)
		{
			// The removal reason code lets the partner's remoteClosed forget this server too.
			conn.closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_SHUTDOWN, HaMessage.REASON_CODE_HA_SERVER_REMOVED));
		}
		if (takeover)
		{
			// A standby that removes its active server becomes active; alt is the former active
			// server, used for the overview.
			takeOver(alt);
		}
		return new CmdResult("IWNR3042I", new String[] { haServer.getServerHostName() });
	}

	/**
	 * Connects again to the alternate server last known.
	 */
	final synchronized RMCmdResult reconnect()
	{
		// An existing connection counts as success and is left as it is.
		if (connMgr != null)
		{
			return new RMCmdResult("IWNR3050I", new String[] { connMgr.getAltServerInfo().getServerHostName() });
		}
		if (altServerInfo == null)
		{
			return new RMCmdResult("IWNR3051E", new String[0]);
		}
		try
		{
			// The sync manager matches the kept role: an active server gets the active manager, a
			// standby the standby one.
			HaSyncManager syncMgr = isLocalActive ? new HaActiveSyncManager(haManager) : new HaStandbySyncManager(haManager);
			attach(haManager.createConnection(altServerInfo, isLocalActive, syncMgr));
		}
		catch (HaConnectionException e)
		{
			RMLog.log.exception(this, "reconnect", e);
			return new RMCmdResult("IWNR3052E", new String[] { altServerInfo.getServerHostName(), e.getMessage() });
		}
		return new RMCmdResult("IWNR3050I", new String[] { altServerInfo.getServerHostName() });
	}

	/**
	 * The standby becomes the active server; its active server must be disconnected.
	 */
	final CmdResult haTakeover()
	{
		HAServerInfo formerActive;
		synchronized (this)
		{
			if (isLocalActive)
			{
				// Only a standby can take over, and only once its connection with the active
				// server is gone.
				return new CmdResult("IWNR3060E", new String[] { localServerInfo.getServerHostName() });
			}
			if (connMgr != null)
			{
				return new CmdResult("IWNR3061E", new String[] { connMgr.getAltServerInfo().getServerHostName() });
			}
			formerActive = altServerInfo;
		}
		takeOver(formerActive);
		return new CmdResult("IWNR3062I", new String[] { localServerInfo.getServerHostName() });
	}

	private void takeOver(HAServerInfo formerActive)
	{
		synchronized (this)
		{
			isLocalActive = true;
			enableLocalProcessUpdates();
			// After a removal, altServerInfo is null and nothing is saved. Otherwise the former
			// active server is stored with the standby role and its ports kept, so a later
			// reconnect goes out from the active side.
			if (altServerInfo != null)
			{
				altServerInfo = new HAServerInfo(altServerInfo.getServerHostName(), altServerInfo.getServerIpAddress(),
						SERVER_ROLE_STANDBY, Integer.valueOf(altServerInfo.getServerPort()),
						Integer.valueOf(altServerInfo.getGuiHTTPSPort()));
				saveConfig(altServerInfo);
			}
			postHaOverview(formerActive, false);
		}
		// The server-wide takeover steps run outside the lock, after the role is already active
		// and updates are enabled.
		CSM.getCSM().haStandbyTakeoverInitialize();
		CSM.getCSM().haStandbyTakeover();
	}

	final void sendUpdateCmd(HaObject updateCmd)
	{
		// Only an active server forwards updates; on a standby, or without a connection, the
		// update is dropped.
		HaConnectionMgr conn = activeConnection();
		if (conn != null)
		{
			conn.sendUpdateCmd(updateCmd);
		}
	}

	final void sendConnectionStatus(HaObject status)
	{
		HaConnectionMgr conn;
		synchronized (this)
		{
			// Connection status goes out whatever the local role is.
			conn = connMgr;
		}
		if (conn != null)
		{
			conn.sendConnectionStatus(status);
		}
	}

	final void sendSyncDbCmd(DbSyncMsg syncDbCmd)
	{
		HaConnectionMgr conn = activeConnection();
		if (conn != null)
		{
			conn.sendSyncDbCmd(syncDbCmd);
		}
	}

	private synchronized HaConnectionMgr activeConnection()
	{
		return isLocalActive ? connMgr : null;
	}

	private synchronized HaConnectionMgr connection()
	{
		return connMgr;
	}

	final void goSyncPending()
	{
		HaConnectionMgr conn = connection();
		if (conn != null)
		{
			conn.goSyncPending();
		}
	}

	final void goSyncReady()
	{
		HaConnectionMgr conn = connection();
		if (conn != null)
		{
			conn.goSyncReady();
		}
	}

	/**
	 * The active server tells its standby that all data is sent; a standby whose data is complete
	 * brings its connections and hardware managers up on it.
	 */
	final void goSyncComplete()
	{
		HaConnectionMgr conn = connection();
		// An active server queues the completion for its standby, while a standby starts its local
		// bring-up instead and sends nothing to the partner.
		if (isActive())
		{
			if (conn != null)
			{
				conn.goSyncComplete();
			}
		}
		else
		{
			CSM.getCSM().haStandbySyncCompleted();
		}
	}

	final void goSyncFailure(HaSyncFailureMsg failureMsg)
	{
		HaConnectionMgr conn = connection();
		if (conn != null)
		{
			conn.goSyncFailure(failureMsg);
		}
	}

	final boolean haSyncTableStart(String tableName)
	{
		HaConnectionMgr conn = connection();
		// Without a connection the table sync reports false.
		return conn != null && conn.haSyncTableStart(tableName);
	}

	final boolean haSyncTableComplete(String tableName)
	{
		HaConnectionMgr conn = connection();
		return conn != null && conn.haSyncTableComplete(tableName);
	}

	/**
	 * Called by a connection that ended; the alternate server stays known for a reconnect.
	 */
	final synchronized void connectionClosed(HaConnectionMgr closed, HaMessage reason)
	{
		// Only the current connection counts as lost. A connection already detached by shutdown or
		// removal leaves lastError alone and posts its overview without the error flag.
		boolean lost = connMgr == closed;
		if (lost)
		{
			connMgr = null;
			lastError = new CmdResult("IWNR3090E", new String[] { closed.getAltServerInfo().getServerHostName() });
			RMLog.log.message(this, "connectionClosed", lastError);
		}
		postHaOverview(closed.getAltServerInfo(), lost);
	}

	/**
	 * The alternate server closed the connection; when it removed this server, it is forgotten.
	 */
	final void remoteClosed(HaConnectionMgr closed, HaMessage msg)
	{
		boolean takeover = false;
		synchronized (this)
		{
			// The lock is reentrant, so this call runs inside the same critical section as the
			// check below.
			connectionClosed(closed, msg);
			// Only a close carrying the removal reason code forgets the alternate server; any
			// other close keeps it for a reconnect.
			if (msg.getReasonCode() == HaMessage.REASON_CODE_HA_SERVER_REMOVED && altServerInfo != null)
			{
				try
				{
					HaDBCmdHandler.deleteHaConfig(altServerInfo);
				}
				catch (CSMDBException e)
				{
					RMLog.log.exception(this, "remoteClosed", e);
				}
				altServerInfo = null;
				lastError = null;
				// A standby removed by its active server takes over once the lock is released.
				takeover = !isLocalActive;
			}
		}
		if (takeover)
		{
			takeOver(closed.getAltServerInfo());
		}
	}

	/**
	 * The alternate server reports the status of one of its host connections.
	 */
	final void remoteConnectionStatus(HaRemoteConnectionStatus status)
	{
		ConnectionDescriptor remote = status.getDescriptor();
		for (Connection conn : CSM.getConnectionService().getAllConnections())
		{
			// Every local connection whose ID equals the remote descriptor's gets the remote
			// status; with no match, nothing changes.
			if (conn.getDescriptor().getID() == remote.getID())
			{
				conn.updateRemoteStatus(remote);
			}
		}
	}
}
