/*
 * Keeps one cluster's connection to its server and turns the replies into handler calls. connect()
 * asks the subclass for a connection, stores it, marks the cluster connected and starts a daemon
 * ReplyReader thread. That thread decodes 12-byte reply headers and passes each reply to the
 * SocketCommunicationHandler. send() writes request frames and starts the ConnectionTimer.
 * closeConnection() drops the connection, records the failure code and the time of loss, completes
 * pending commands and wakes the waiters. Construct the object, call startConnectionMonitor once,
 * and call stopConnectionMonitor to stop the helper threads before the final close.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ConcurrentRefreshCache;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.io.FccwConnection;

import java.io.IOException;

/**
 * Keeps the FCCW connection of one cluster: sets it up (setupFccwConnection), reads the replies
 * and hands them to the communication handler, and tracks the connection state as a code: 0
 * connected, 1 not connected yet, 3 authentication refused, 5 server unsupported, 7 connection
 * lost, 8 reply timeout.
 * <p>
 * A reply frame holds, as big-endian ints, the command ID, the return code and the data length,
 * followed by the data.
 */
public abstract class SocketConnectionMonitor {

	public static final int CONNECTION_CODE_CONNECTED = 0;
	public static final int CONNECTION_CODE_NOT_CONNECTED = 1;
	public static final int CONNECTION_CODE_AUTHENTICATION = 3;
	public static final int CONNECTION_CODE_UNSUPPORTED = 5;
	public static final int CONNECTION_CODE_LOST = 7;

	private final String serverHostname;
	private final int serverPort;
	private final String username;
	private final int queueSize;
	private final boolean testConnectionMode;
	private final SocketCommunicationHandler communicationHandler;
	private final ConcurrentRefreshCache connectionEstablishedRefresh = new ConcurrentRefreshCache();
	private final ConnectionTimer connectionTimer;
	private final ConnectionMonitor connectionMonitor;

	/**
	 * Starts at 1 (not connected) and keeps that value until the first connect attempt succeeds or
	 * fails.
	 */
	private volatile int connectionCode = CONNECTION_CODE_NOT_CONNECTED;
	private volatile boolean connectedToServer = false;
	private volatile boolean initialized = false;
	/**
	 * Is -1 while connected. closeConnection stores the current time only while the field is
	 * negative, so repeated closes keep the time of the first loss until a successful connect
	 * resets it.
	 */
	private volatile long lostConnectionToServer = -1;
	/**
	 * Guarded by this object's lock; it is null whenever the cluster is closed.
	 */
	private FccwConnection fccwConnection;

	SocketConnectionMonitor(String serverHostname, int serverPort, String username, String password,
			boolean useEncryption, boolean useAuthentication, SocketCommunicationHandler communicationHandler,
			EventHandler eventHandler, boolean testConnectionMode, boolean isSequenceNumberNeeded,
			int queueSize) throws ClientCreationException {
		this.serverHostname = serverHostname;
		this.serverPort = serverPort;
		this.username = username;
		this.queueSize = queueSize;
		this.testConnectionMode = testConnectionMode;
		this.communicationHandler = communicationHandler;
		this.connectionTimer = createConnectionTimer();
		// In test connection mode no ConnectionMonitor exists, so the single connect in
		// startConnectionMonitor is the only attempt.
		this.connectionMonitor = testConnectionMode ? null : createConnectionMonitor(this);
	}

	/**
	 * Opens the FCCW connection to the server; null when the cluster has none.
	 */
	protected abstract FccwConnection setupFccwConnection(String serverHostname, int serverPort, int queueSize)
			throws IOException, ServerUnsupportedException, ServerAuthenticationException;

	protected ConnectionTimer createConnectionTimer() {
		return new ConnectionTimer(this, communicationHandler.getCommandTimeoutSecs());
	}

	protected ConnectionMonitor createConnectionMonitor(SocketConnectionMonitor monitor) {
		return new ConnectionMonitor(monitor);
	}

	/**
	 * Whether the connection monitor keeps retrying after the server refused the credentials.
	 */
	protected boolean retryAfterAuthFailure() {
		return true;
	}

	protected String getEssName() {
		return username;
	}

	public String getSequenceNumber() {
		String essName = getEssName();
		// Keeps the last five characters: a name "XY1234567" gives "34567". Names of five
		// characters or fewer are returned whole, and null stays null.
		if (essName != null && essName.length() > 5)
			return essName.substring(essName.length() - 5);
		return essName;
	}

	/**
	 * Connects and starts the helper threads. Called once, after construction.
	 */
	void startConnectionMonitor() {
		// Connecting before the threads start means the timer and the monitor begin with the state
		// of the first attempt already set.
		connect();
		if (connectionTimer != null) {
			connectionTimer.start();
		}
		if (connectionMonitor != null) {
			connectionMonitor.start();
		}
	}

	public void stopConnectionMonitor() {
		if (connectionMonitor != null) {
			connectionMonitor.stopMonitor();
		}
		if (connectionTimer != null) {
			connectionTimer.stopTimer();
		}
		closeConnection(CONNECTION_CODE_NOT_CONNECTED);
	}

	/**
	 * Sets up the connection and starts reading replies.
	 *
	 * @return whether the cluster is connected
	 */
	synchronized boolean connect() {
		final String METHOD_NAME = "connect()";
		// Returns at once when already connected, so repeated calls from the monitor never open a
		// second connection.
		if (connectedToServer) {
			return true;
		}
		int failureCode;
		try {
			FccwConnection conn = setupFccwConnection(serverHostname, serverPort, queueSize);
			// With no connection, no reader is started and no close is done; the result is
			// whatever connectedToServer already holds.
			if (conn == null) {
				// A cluster without an FCCW connection (z/OS) keeps the state its subclass sets.
				return connectedToServer;
			}
			{
				fccwConnection = conn;
				initialized = true;
				lostConnectionToServer = -1;
				setConnectionCode(CONNECTION_CODE_CONNECTED);
				setConnectedToServer(true);
				// The reader starts only after fccwConnection is set, because on a read error it
				// compares its own connection with that field.
				new ReplyReader(conn).start();
				Logger.info(this, METHOD_NAME, "[" + getServerString() + "] Connected");
				if (!testConnectionMode) {
					communicationHandler.sendConnectionEvent(true);
				}
				// Wakes threads waiting on connectionEstablishedRefresh, which closeConnection
				// also does, so waiters wake on success and on failure.
				connectionEstablishedRefresh.callNotifyAll();
				return true;
			}
		} catch (ServerAuthenticationException e) {
			Logger.exception(this, METHOD_NAME, e);
			failureCode = CONNECTION_CODE_AUTHENTICATION;
			// Stops further attempts only when the subclass declines to retry after a refused
			// login.
			if (!retryAfterAuthFailure() && connectionMonitor != null) {
				connectionMonitor.stopMonitor();
			}
		} catch (ServerUnsupportedException e) {
			Logger.exception(this, METHOD_NAME, e);
			failureCode = CONNECTION_CODE_UNSUPPORTED;
		} catch (IOException e) {
			Logger.exception(this, METHOD_NAME, e);
			failureCode = CONNECTION_CODE_LOST;
		}
		// Also set on failure, so isInitialized reports that a first attempt has finished, not
		// that it succeeded.
		initialized = true;
		closeConnection(failureCode);
		return false;
	}

	/**
	 * Writes one request frame and commits it.
	 */
	void send(byte[] frame, int commandID) throws IOException {
		FccwConnection conn;
		// Only the field read is done under the object lock, so a slow write never blocks connect
		// or closeConnection.
		synchronized (this) {
			conn = fccwConnection;
		}
		if (conn == null || !connectedToServer) {
			throw new IOException("Not connected to " + getServerString());
		}
		// Locking on the connection keeps the write and the commit of one frame together when
		// several threads send at once.
		synchronized (conn) {
			conn.getOutputStream().write(frame, commandID);
			conn.getOutputStream().commitWrites();
		}
		// The timer starts after each frame; the reader resets it on every reply it receives.
		if (connectionTimer != null) {
			connectionTimer.startTimer();
		}
	}

	public void closeConnection(int connectionCode) {
		if (connectionTimer != null) {
			// The timer is reset before the connection goes away.
			connectionTimer.resetTimerNoWait();
		}
		FccwConnection conn;
		boolean wasConnected;
		// The field is swapped to null under the lock, so only one concurrent caller gets the
		// connection and closes it.
		synchronized (this) {
			conn = fccwConnection;
			fccwConnection = null;
			wasConnected = connectedToServer;
			setConnectedToServer(false);
			setConnectionCode(connectionCode);
			if (lostConnectionToServer < 0) {
				lostConnectionToServer = System.currentTimeMillis();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				Logger.exception(this, "closeConnection()", e);
			}
		}
		Logger.info(this, "closeConnection()", "[" + getServerString() + "] Connection closed: code=" + connectionCode);
		// A lost-connection event goes out only when the cluster had been connected and the
		// disconnect was not planned. The planned flag is cleared below, so it covers exactly one
		// close.
		if (wasConnected && !communicationHandler.isPlannedDisconnect()) {
			communicationHandler.sendConnectionEvent(false);
		}
		// Pending commands are completed on every close, including one that follows a failed
		// connect.
		communicationHandler.completeCommandsAsConnectionLost();
		communicationHandler.setPlannedDisconnect(false);
		connectionEstablishedRefresh.callNotifyAll();
	}

	/**
	 * Reads reply frames until the connection ends.
	 */
	private final class ReplyReader extends Thread {
		private final FccwConnection conn;

		ReplyReader(FccwConnection conn) {
			super("FccwReader:" + serverHostname);
			setDaemon(true);
			this.conn = conn;
		}

		public void run() {
			try {
				while (true) {
					// The header is three big-endian ints: command ID, return code and data
					// length.
					byte[] header = new byte[12];
					IOTools.readInputStreamWrapper(12, conn.getInputStream(), header);
					int[] values = ByteArrayConverter.buildIntArrayFromByteArray(header);
					// A data length of 0 gives an empty array, and no data is read.
					byte[] data = new byte[values[2]];
					if (data.length > 0) {
						IOTools.readInputStreamWrapper(data.length, conn.getInputStream(), data);
					}
					if (connectionTimer != null) {
						connectionTimer.resetTimerNoWait();
					}
					communicationHandler.replyReceived(values[0], values[1], data);
				}
			} catch (IOException e) {
				boolean current;
				synchronized (SocketConnectionMonitor.this) {
					// closeConnection nulls the field before closing the connection. The read
					// error that a deliberate close causes therefore finds a different or null
					// connection, and it does not overwrite the closing code with 7.
					current = conn == fccwConnection;
				}
				if (current) {
					Logger.exception(this, "run()", e);
					closeConnection(CONNECTION_CODE_LOST);
				}
			}
		}
	}

	public final int checkConnectionCode() {
		return connectionCode;
	}

	protected final int getConnectionCode() {
		return connectionCode;
	}

	public final void setConnectionCode(int connectionCode) {
		this.connectionCode = connectionCode;
	}

	public final boolean isConnectedToServer() {
		return connectedToServer;
	}

	public final void setConnectedToServer(boolean connectedToServer) {
		this.connectedToServer = connectedToServer;
	}

	protected final boolean isInitialized() {
		return initialized;
	}

	protected final long getLostConnectionToServer() {
		return lostConnectionToServer;
	}

	protected final void setLostConnectionToServer(long lostConnectionToServer) {
		this.lostConnectionToServer = lostConnectionToServer;
	}

	protected final ConnectionTimer getConnectionTimer() {
		return connectionTimer;
	}

	protected final ConcurrentRefreshCache getConnectionEstablishedRefresh() {
		return connectionEstablishedRefresh;
	}

	protected final SocketCommunicationHandler getCommunicationHandler() {
		return communicationHandler;
	}

	public final SocketCommunicationHandler getSocketCommunicationHandler() {
		return communicationHandler;
	}

	protected final String getServerHostname() {
		return serverHostname;
	}

	protected final String getServerString() {
		return getServerTraceString(serverHostname, serverPort, getEssName());
	}

	/**
	 * The port is written in hex: host "h", port 8452 and name "n" give "h:2104:n".
	 */
	protected static String getServerTraceString(String hostname, int port, String essName) {
		return new StringBuffer(String.valueOf(hostname)).append(":").append(Integer.toHexString(port))
				.append(":").append(essName).toString();
	}
}
