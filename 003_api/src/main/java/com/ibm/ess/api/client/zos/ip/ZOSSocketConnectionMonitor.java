/*
 * Runs one daemon thread that keeps a logged-in TCP connection to the host agent. While running,
 * whenever no connection is held and the server is not standby, it makes one connect-and-login
 * attempt, then sleeps up to RETRY_INTERVAL_MS or until notified. A successful login publishes the
 * connection, starts a fresh results processor, status monitor and event manager, and has every
 * registered cluster handler register for events. When the published connection reports its close
 * through connectionClosed, the helpers stop, waiting commands fail with result -1, and the
 * sleeping loop is woken so the next attempt follows at once. Every state change goes through
 * setReason, which wakes waitUntilConnected callers and queues the listener call on one notifier
 * thread. The monitor's own lock guards the connection, helpers and reason, while the cluster list
 * and the outstanding-command map each use their own lock.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.CommandInformation;
import com.ibm.ess.api.client.ZOSCCWResult;
import com.ibm.ess.api.client.ZOSResultsProcessor;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.ZOSStatusMonitor;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.events.ZOSEventManager;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps the connection to a z/OS host agent over TCP: connects and logs in, reconnects every
 * RETRY_INTERVAL_MS after a loss, and while connected runs the results processor, the status
 * monitor and the event manager of the connection. No connection is held while the server is a
 * standby server.
 * <p>
 * The reply to the login may carry data: the system name (8 bytes, EBCDIC) and the sysplex name
 * (8 bytes, EBCDIC) of the host.
 */
public class ZOSSocketConnectionMonitor extends Thread implements IZOSConnectionMonitor, ZOSSDMConstants {

	/**
	 * 30 000 ms; the pause between failed attempts and the longest the loop sleeps before it
	 * checks again whether a connection is needed.
	 */
	public static final long RETRY_INTERVAL_MS = 30 * 1000;

	private final ZOSID zosid;
	private final ConnectionStatusListener listener;
	private final IStandbyHelper standbyHelper;
	private final String nonSysplexName;
	private final IZOSHyperswapManager hyperswapManager;
	/**
	 * One wrapper for the life of the monitor; the discovery helper and each new event manager are
	 * built on it, so it outlives reconnects.
	 */
	private final IZOSCCWPipeWrapper ccwPipeWrapper = new ZOSIPCCWPipeWrapper(this);
	/**
	 * Guarded by its own monitor, not by this; connectOnce copies it under that lock before
	 * calling handlers.
	 */
	private final List<ZOSSocketCommunicationHandler> clusters = new LinkedList<ZOSSocketCommunicationHandler>();
	/**
	 * A Hashtable, so single calls are synchronized; failOutstandingCommands empties it when the
	 * connection is lost.
	 */
	private final Map<Integer, ZOSCCWResult> commandResultsMap = new Hashtable<Integer, ZOSCCWResult>();
	/**
	 * failOutstandingCommands also locks this map itself, so copying and clearing it happen as one
	 * step.
	 */
	private final Map<Integer, CommandInformation> zosOutstandingCommandIds = new Hashtable<Integer, CommandInformation>();
	/**
	 * A single thread, so listener callbacks run one at a time in the order setReason queued them.
	 * It is a daemon, so it does not keep the JVM alive. After shutdown() stops it, later
	 * submissions are rejected.
	 */
	private final ExecutorService notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ZOSConnectionNotifier");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Volatile because updateConnectionInfo writes these on a caller's thread while connectOnce
	 * reads them on the monitor thread.
	 */
	private volatile String hostname;
	private volatile int port;
	private volatile String username;
	private volatile String password;
	private volatile boolean running = true;
	/**
	 * Only stored and returned here; nothing in this class changes it on connect or close.
	 */
	private volatile boolean pathConnected = true;
	/**
	 * Non-null only from a successful publish in connectOnce until connectionClosed clears it; it
	 * is set under this lock and read without it.
	 */
	private volatile ZOSSocketConnection connection;
	/**
	 * Starts as CONNECTING, a transitional state, so a waitUntilConnected call made before the
	 * first attempt still waits.
	 */
	private volatile ConnectionErrorReason reason = ConnectionErrorReason.CONNECTING;
	private volatile String systemName;
	private volatile String sysplexName;
	/**
	 * Created lazily in getZOSDiscoveryHelper and kept across reconnects.
	 */
	private ZOSDiscoveryHelper helper;
	/**
	 * These three are replaced on each successful login and cleared by stopHelpers, always under
	 * this lock.
	 */
	private ZOSResultsProcessor resultsProcessor;
	private ZOSStatusMonitor statusMonitor;
	private ZOSEventManager eventManager;
	/**
	 * Picks RECONNECTING over CONNECTING for every attempt after the first successful login.
	 */
	private boolean wasConnected = false;
	/**
	 * A connection that reported its close while it was not the published one; connectOnce
	 * compares against it so that it does not publish a connection that has already died.
	 */
	private ZOSSocketConnection lastClosedConnection;

	/**
	 * Registers the monitor under its unique name; start() begins connecting.
	 */
	public ZOSSocketConnectionMonitor(String hostname, int port, String username, String password, String uniqueName,
			ConnectionStatusListener listener, IStandbyHelper standbyHelper, String nonSysplexName,
			IZOSHyperswapManager hyperswapManager) {
		super("ZOSSocketConnectionMonitor:" + uniqueName);
		// Daemon, so a monitor that was never shut down does not keep the JVM alive.
		setDaemon(true);
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		this.zosid = new ZOSID(uniqueName);
		this.listener = listener;
		this.standbyHelper = standbyHelper;
		this.nonSysplexName = nonSysplexName;
		this.hyperswapManager = hyperswapManager;
		// Registered before the thread starts, so the manager can find the monitor by name while
		// it is still connecting.
		ZOSConnectionManager.addUniqueNameConnection(uniqueName, this);
	}

	@Override
	public void run() {
		// Each pass makes at most one attempt; a failed attempt leaves connection null, and the
		// wait below gives the retry pause.
		while (running) {
			// No attempt is made while standby, but the loop still wakes each interval to check
			// again.
			if (connection == null && !standbyHelper.isServerStandby()) {
				connectOnce();
			}
			// Running is tested under the same lock that shutdown clears it under, so a shutdown
			// is never missed: either it is seen here, or its notifyAll comes after the wait
			// starts.
			synchronized (this) {
				if (!running) {
					break;
				}
				try {
					// Woken early by notifyAll from connectionClosed, updateConnectionInfo,
					// shutdown and setReason; a wake-up while connected just loops and waits
					// again.
					wait(RETRY_INTERVAL_MS);
				} catch (InterruptedException e) {
					// An interrupt ends the loop without the cleanup that shutdown does.
					break;
				}
			}
		}
		Logger.info(this, "run", "Stopped: " + zosid);
	}

	private void connectOnce() {
		final String METHOD = "connectOnce";
		// Announced first so that waitUntilConnected keeps waiting while the attempt runs.
		setReason(wasConnected ? ConnectionErrorReason.RECONNECTING : ConnectionErrorReason.CONNECTING);
		ZOSSocketConnection conn;
		try {
			// If the host cannot be resolved or reached, there is no connection to close, so only
			// the reason is set.
			conn = new ZOSSocketConnection(hostname, port, this);
		} catch (UnknownHostException e) {
			Logger.exception(this, METHOD, e);
			setReason(ConnectionErrorReason.UNKNOWN_HOST);
			return;
		} catch (IOException e) {
			Logger.exception(this, METHOD, e);
			setReason(ConnectionErrorReason.CONNECTION_FAILED);
			return;
		}
		BHIMYTOH reply;
		try {
			reply = conn.login(username, password);
		} catch (IOException e) {
			Logger.exception(this, METHOD, e);
			conn.close(ConnectionErrorReason.CONNECTION_FAILED);
			return;
		} catch (IllegalArgumentException e) {
			// user or password longer than the login packet holds
			Logger.exception(this, METHOD, e);
			conn.close(ConnectionErrorReason.AUTHENTICATION_ERROR);
			return;
		}
		// A missing reply is handled like an I/O failure.
		if (reply == null) {
			conn.close(ConnectionErrorReason.CONNECTION_FAILED);
			return;
		}
		// Example: a refusal code that is at or above the SDM range and known to
		// ConnectionErrorReason closes with that reason; any other code closes with
		// AUTHENTICATION_ERROR.
		if (reply.getReturnCode() != RC_SUCCESSFUL) {
			Logger.warn(this, METHOD, conn.getTracePrefix() + "Login refused: rc = " + reply.getReturnCode());
			conn.close(loginFailureReason(reply.getReturnCode()));
			return;
		}
		// The names are stored before the volatile connection write, so a thread that sees
		// isConnected() true also sees them.
		readNames(reply);
		List<ZOSSocketCommunicationHandler> handlers;
		// Publishing happens under this lock together with both checks, so it cannot interleave
		// with shutdown or connectionClosed.
		synchronized (this) {
			if (!running) {
				// Shutdown came during the login, so the new connection is closed instead of
				// published.
				conn.close(ConnectionErrorReason.CLOSED);
				return;
			}
			// The connection already reported its close, for example when the host dropped it
			// right after login. Publishing it would leave a dead connection that nothing retries;
			// returning leaves connection null, so the loop tries again.
			if (conn == lastClosedConnection) {
				return;
			}
			connection = conn;
			wasConnected = true;
			// Helpers are created fresh for each connection because stopHelpers discards the old
			// ones.
			resultsProcessor = new ZOSResultsProcessor(zosid);
			statusMonitor = new ZOSStatusMonitor(resultsProcessor, zosid);
			statusMonitor.start();
			eventManager = new ZOSEventManager(ccwPipeWrapper, true);
		}
		// Set outside the lock; isConnected() is already true when waiters wake on its notifyAll.
		setReason(ConnectionErrorReason.CONNECTED);
		// Copied so that registerForEvents runs without the list lock held; a cluster added later
		// is registered only after the next login.
		synchronized (clusters) {
			handlers = new ArrayList<ZOSSocketCommunicationHandler>(clusters);
		}
		for (ZOSSocketCommunicationHandler handler : handlers) {
			handler.registerForEvents();
		}
	}

	/**
	 * The SDM codes (900 and up) of ConnectionErrorReason stand for themselves; any other refusal
	 * is an authentication error.
	 */
	private static ConnectionErrorReason loginFailureReason(int returnCode) {
		ConnectionErrorReason sdmReason = ConnectionErrorReason.fromInt(returnCode);
		// Example: a code below RC_SDM_NOT_ACTIVE, or one that fromInt maps to UNKNOWN, falls
		// through to AUTHENTICATION_ERROR.
		if (returnCode >= RC_SDM_NOT_ACTIVE && sdmReason != ConnectionErrorReason.UNKNOWN) {
			return sdmReason;
		}
		return ConnectionErrorReason.AUTHENTICATION_ERROR;
	}

	/**
	 * Each name is read only when the reply holds all of its bytes: 8 to 15 bytes give just the
	 * system name, and fewer than 8 give neither. A name that is not sent keeps its value from an
	 * earlier login. Cp1047 is an EBCDIC code page, and trim drops the blank padding of the fixed
	 * fields.
	 */
	private void readNames(BHIMYTOH reply) {
		byte[] data = reply.getData();
		try {
			if (data.length >= 8) {
				systemName = new String(data, 0, 8, "Cp1047").trim();
			}
			if (data.length >= 16) {
				sysplexName = new String(data, 8, 8, "Cp1047").trim();
			}
		} catch (UnsupportedEncodingException e) {
			Logger.exception(this, "readNames", e);
		}
	}

	/**
	 * Called by a connection when it closes. For the current connection the helpers stop, the
	 * commands still waiting fail and the reconnect attempts begin.
	 */
	void connectionClosed(ZOSSocketConnection conn, ConnectionErrorReason closeReason) {
		boolean current;
		synchronized (this) {
			// Only the published connection triggers cleanup; a close from any other connection is
			// remembered so that connectOnce will not publish it.
			current = conn == connection;
			if (current) {
				connection = null;
				// Wakes run so it retries at once instead of after the full interval, and wakes
				// threads waiting on the state.
				notifyAll();
			} else {
				lastClosedConnection = conn;
			}
		}
		if (current) {
			// Done outside the lock because stopping threads may block; shutdown can call
			// stopHelpers too, but only one of the calls finds the helpers.
			stopHelpers();
			failOutstandingCommands();
		}
		// Set in both cases, so the close of a refused login also becomes the reported state.
		setReason(closeReason);
	}

	/**
	 * Stops the results processor, the status monitor and the event manager (which deregisters
	 * from the events of the host while the connection still stands).
	 */
	private void stopHelpers() {
		// References are taken and cleared under the lock, and the stops run outside it, so a
		// concurrent second call finds nulls and stops nothing twice.
		ZOSEventManager events;
		ZOSResultsProcessor processor;
		ZOSStatusMonitor status;
		synchronized (this) {
			events = eventManager;
			processor = resultsProcessor;
			status = statusMonitor;
			eventManager = null;
			resultsProcessor = null;
			statusMonitor = null;
		}
		if (events != null) {
			events.shutdown();
		}
		if (processor != null) {
			processor.stopThread();
		}
		if (status != null) {
			status.stopThread();
		}
	}

	private void failOutstandingCommands() {
		List<CommandInformation> lost;
		// Copied and cleared under the map's lock, so a command added meanwhile is either failed
		// here or left for the next connection, never both.
		synchronized (zosOutstandingCommandIds) {
			lost = new ArrayList<CommandInformation>(zosOutstandingCommandIds.values());
			zosOutstandingCommandIds.clear();
		}
		// Results not yet collected are dropped along with their commands.
		commandResultsMap.clear();
		for (CommandInformation info : lost) {
			// -1 with empty data is the failure result; setResultData runs after the map lock is
			// released.
			info.setResultData(-1, new byte[0]);
		}
	}

	/**
	 * Records the state and wakes the threads waiting for it. The listener is told on the
	 * notifier thread, in order, so that it may take its own locks while a caller waits here;
	 * errors that differ from the previous state are also logged through it.
	 */
	private void setReason(final ConnectionErrorReason newReason) {
		final ConnectionErrorReason previous;
		synchronized (this) {
			previous = reason;
			reason = newReason;
			// Waiters in waitUntilConnected re-check the connection and the reason on every
			// change.
			notifyAll();
		}
		try {
			notifier.execute(new Runnable() {
				public void run() {
					listener.connectionStatusChanged(newReason);
					// Example: going from CONNECTING to CONNECTION_FAILED is logged, but a second
					// CONNECTION_FAILED on the next retry is not; CONNECTING, RECONNECTING,
					// UPDATING, CONNECTED and CLOSED are never logged.
					if (previous != newReason && !isTransitional(newReason) && newReason != ConnectionErrorReason.CONNECTED
							&& newReason != ConnectionErrorReason.CLOSED) {
						listener.logConnectionStatusChanged(newReason);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Logger.info(this, "setReason", "Monitor shut down, not reported: " + newReason);
		}
	}

	/**
	 * Waits until the connection is up or the current attempt has failed, at most timeout ms.
	 */
	public void waitUntilConnected(long timeout) throws InterruptedException {
		// Returns once connected, after shutdown, or as soon as an attempt ends in a
		// non-transitional failure such as CONNECTION_FAILED, even though the loop will retry. It
		// returns silently on timeout, so callers check isConnected(). A timeout of 0 or less
		// returns without waiting, unlike wait(0).
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (this) {
			while (!isConnected() && running && isTransitional(reason)) {
				// The remaining time is recomputed from the deadline because any state change
				// wakes the wait early. Example: a 5000 ms timeout with a 2000 ms login returns
				// after about 2000 ms.
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return;
				}
				wait(left);
			}
		}
	}

	/**
	 * The states in which an attempt is still under way: waitUntilConnected waits through them,
	 * and setReason does not log them.
	 */
	private static boolean isTransitional(ConnectionErrorReason reason) {
		return reason == ConnectionErrorReason.CONNECTING || reason == ConnectionErrorReason.RECONNECTING
				|| reason == ConnectionErrorReason.UPDATING;
	}

	public ConnectionErrorReason getReason() {
		return reason;
	}

	public ZOSSocketConnection getConnection() {
		return connection;
	}

	/**
	 * Takes new host, port and credentials; a current connection is dropped so that the next
	 * attempt uses them.
	 */
	public void updateConnectionInfo(String hostname, int port, String username, String password) {
		// The four fields are written one by one, and each write is volatile on its own.
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		ZOSSocketConnection conn = connection;
		if (conn != null) {
			// Closes with UPDATING, a transitional state, so waitUntilConnected callers keep
			// waiting through the switch.
			conn.close(ConnectionErrorReason.UPDATING);
		}
		synchronized (this) {
			// Also wakes the loop when there was no connection, so the new values are tried at
			// once instead of after the retry interval.
			notifyAll();
		}
	}

	@Override
	public void shutdown() {
		synchronized (this) {
			// Clearing running under the lock stops run from starting another attempt, and makes
			// an attempt in progress close its new connection instead of publishing it.
			running = false;
			notifyAll();
		}
		ZOSConnectionManager.removeHostnameConnection(zosid.getUniqueName());
		// Helpers stop before the connection is closed.
		stopHelpers();
		ZOSSocketConnection conn = connection;
		if (conn != null) {
			conn.close(ConnectionErrorReason.CLOSED);
		}
		hyperswapManager.iosDisconnect(zosid);
		// Called last: queued tasks, such as the CLOSED report, still run, while later setReason
		// calls are rejected and only logged.
		notifier.shutdown();
	}

	@Override
	public boolean isConnected() {
		// True from the publish in connectOnce until connectionClosed clears the field.
		return connection != null;
	}

	@Override
	public boolean isPathConnected() {
		return pathConnected;
	}

	@Override
	public void setPathConnected(boolean isPathConnected) {
		this.pathConnected = isPathConnected;
	}

	@Override
	public IZOSCCWPipeWrapper getCCWPipeWrapper() {
		return ccwPipeWrapper;
	}

	@Override
	public synchronized ZOSDiscoveryHelper getZOSDiscoveryHelper() {
		if (helper == null) {
			helper = new ZOSDiscoveryHelper(ccwPipeWrapper, zosid);
		}
		return helper;
	}

	@Override
	public void addCluster(ZOSSocketCommunicationHandler cluster) {
		// The cluster is not registered for events here; connectOnce registers handlers only at
		// the next successful login.
		synchronized (clusters) {
			clusters.add(cluster);
		}
	}

	@Override
	public void removeCluster(ZOSSocketCommunicationHandler cluster) {
		synchronized (clusters) {
			clusters.remove(cluster);
		}
	}

	@Override
	public void purgeIsCkdMaps() {
		synchronized (clusters) {
			// Each handler is called while the list lock is held.
			for (ZOSSocketCommunicationHandler handler : clusters) {
				handler.clearIsCkdMap();
			}
		}
	}

	@Override
	public boolean isClusterListEmpty() {
		synchronized (clusters) {
			return clusters.isEmpty();
		}
	}

	/**
	 * The live list; iterate it under its own lock.
	 */
	@Override
	public Collection<ZOSSocketCommunicationHandler> getClusters() {
		return clusters;
	}

	@Override
	public Map<Integer, ZOSCCWResult> getCommandResultsMap() {
		// The live map, not a copy; failOutstandingCommands clears it when the connection is lost.
		return commandResultsMap;
	}

	@Override
	public Map<Integer, CommandInformation> getZOSOutstandingCommandIds() {
		return zosOutstandingCommandIds;
	}

	@Override
	public ZOSID getID() {
		return zosid;
	}

	@Override
	public synchronized ZOSEventManager getEventManager() {
		// Null while no connection is up, because stopHelpers clears it and only a successful
		// login sets a new one.
		return eventManager;
	}

	/**
	 * The sysplex name the host reported; "" when it is the configured non-sysplex name.
	 */
	@Override
	public String getSysplexName() {
		// Null until a login reply carried at least 16 bytes; if the host reports the configured
		// nonSysplexName, callers get "" and isSysplex() is false.
		String name = sysplexName;
		if (name != null && name.equals(nonSysplexName)) {
			return "";
		}
		return name;
	}

	@Override
	public String getSystemName() {
		return systemName;
	}

	@Override
	public InetSocketAddress getAddress() {
		// Unresolved, so no DNS lookup happens here; it shows the latest updateConnectionInfo
		// values even before an attempt uses them.
		return InetSocketAddress.createUnresolved(hostname, port);
	}

	@Override
	public boolean isSysplex() {
		// False both when no sysplex name was reported and when the reported one matches
		// nonSysplexName.
		String name = getSysplexName();
		return name != null && !name.equals("");
	}
}
