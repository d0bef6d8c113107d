/*
 * Keeps one socket connection to an AIX host that speaks a packet protocol, and matches each
 * request to its reply. connect opens the socket, starts a ClientListener reader thread and sends
 * a heartbeat that must report protocol version 1. send stamps each packet with a sequence number
 * and registers a holder in requestTable. It then writes through a single-thread executor under a
 * write timeout and polls the holder until the reader thread completes it, it fails, or it times
 * out. connectionMutex serializes connect, disconnect and writes; a static set refuses a second
 * connection to the same remote address and port.
 */
package com.ibm.csm.server.openswap.comm;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.connections.socketfactory.SocketFactory;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.EmptySession;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.comm.msg.GetConfiguration;
import com.ibm.csm.server.openswap.comm.msg.Heartbeat;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.openswap.comm.msg.SetConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

public class AIXConnection extends Connection {

	/**
	 * Five minutes, 300000 ms; the configured value is read as an int and widened.
	 */
	private static long DEFAULT_COMMAND_TIMEOUT = 1000 * 60 * 5;
	/**
	 * Lower bound for waiting on a reply: send uses the larger of this and a packet's suggested
	 * timeout.
	 */
	protected long timeoutValue = CSMConfiguration.get(
			"csm.server.connection.timeout",
			(int) DEFAULT_COMMAND_TIMEOUT);

	/**
	 * One minute, 60000 ms; caps how long write waits for the executor to push bytes to the
	 * stream.
	 */
	private static long DEFAULT_WRITE_TIMEOUT = 1000 * 60 * 1;
	protected long timeoutWrite = CSMConfiguration.get(
			"csm.server.connection.write.timeout",
			(int) DEFAULT_WRITE_TIMEOUT);

	/**
	 * Two minutes, 120000 ms; getConnectionInfo re-queries sessions only once this much time has
	 * passed since the last update.
	 */
	private static long DEFAULT_SESSION_REQUERY_TIME = 1000 * 60 * 2;
	private long queryInterval = CSMConfiguration.get(
			"csm.server.connection.session.requery",
			(int) DEFAULT_SESSION_REQUERY_TIME);

	/**
	 * Shared by every instance and keyed as "[host address]:port"; a connect whose socket reaches
	 * a key already present is refused with IWNR7022E.
	 */
	private static Set<String> connectedHostAddrsWithPort = Collections
			.synchronizedSet(new HashSet<String>());
	/**
	 * True only after this instance added its own key, so disconnect removes that key and never
	 * another instance's.
	 */
	private boolean inConnectedSet = false;
	private String remoteIPAddressWithPort = null;

	private Socket clientSocket = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	private Set<ConnectionEventListener> theListeners = Collections
			.synchronizedSet(new HashSet<ConnectionEventListener>());

	/**
	 * Sequence number to pending holder: pushCmd adds, the listener thread completes, and waitFor
	 * or a failed write removes.
	 */
	private Hashtable<Integer, CommandRequestHolder<Packet>> requestTable = new Hashtable<Integer, CommandRequestHolder<Packet>>();
	private final Object connectionMutex = new Object();
	/**
	 * Reset to 0 on each connect, so the initial heartbeat carries number 1.
	 */
	private AtomicInteger sequenceNumber = new AtomicInteger();

	private ClientListener listener = new ClientListener();

	/**
	 * Raised by the listener thread for config-related message types and consumed by the next
	 * heartbeat call.
	 */
	private AtomicBoolean sessionConfigChange = new AtomicBoolean(false);

	/**
	 * Replaced as a whole, never changed in place, under associatedSessionsQueryLock.
	 */
	private List<String> associatedSessions = new ArrayList<String>(0);
	private long lastAssociatedSessionsQueryTime = 0;
	private Object associatedSessionsQueryLock = new Object();

	/**
	 * These two remember what the last posted event carried, so the next one can be marked as a
	 * session-only change.
	 */
	private ConnectionStatus lastConnectionStatus = ConnectionStatus.Disconnected;
	private AbstractList<String> lastSessionsSent = new ArrayList<String>();

	/**
	 * One thread, so queued writes run one at a time, and the caller can put a timeout on a stream
	 * write that would otherwise block.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);

	public AIXConnection(ConnectionDescriptor descriptor) {
		super(descriptor);
	}

	public long getCmdTimeoutValue() {
		return this.timeoutValue;
	}

	@Override
	public void connect() throws ConnectionException {
		String METHOD = "connect";
		Log.entry(this, METHOD, this.getDestinationAddress());

		synchronized (connectionMutex) {
			// Only a disconnected connection starts connecting; a call in any other state does
			// nothing.
			if (isStatus(ConnectionStatus.Disconnected)) {
				this.setStatus(ConnectionStatus.Connecting);
				try {

					sequenceNumber.set(0);
					connectOpenSocketAndStreams();
					// The reader must be running before the heartbeat, because its reply is
					// delivered only by that thread completing the request holder. start returns
					// once the thread has entered its loop.
					listener.start();
					connectSendInitialHeartbeat();
					
					// if we get to here, got a valid heartbeat, going connected...
					Log.trace(this, METHOD, "received valid heartbeat...going connected.");
					getDescriptor().setType("AIX");
					this.setStatus(ConnectionStatus.Connected);
					previousDisconnectReason = null; //this is because we just connected, if we get dropped for a reason right away, we want that to be printed in the message log.
					
				} catch (ConnectionException ce) {
					Log.trace(this, METHOD, ce.getCmdResult().toString());
					getDescriptor().setType("Unknown");
					// disconnect(ce) closes the streams and socket, frees the address key and logs
					// the message if its key differs from the last one logged.
					this.setStatus(ConnectionStatus.Disconnected, ce);
					disconnect(ce);
				} catch (Throwable t) {
					Log.trace(this, METHOD, "Something bad happened");
					Log.exception(this, METHOD, t);
					getDescriptor().setType("Unknown");
					this.setStatus(ConnectionStatus.Disconnected);
					// Passes a null reason, so nothing is written to the message log for
					// unexpected failures.
					disconnect(false);
				}
			}

		}

		Log.exit(this, METHOD);

	}

	protected void handleIfConnectedViaDifferentRoute(Socket s)
			throws ConnectionException {
		// Built from the socket's resolved remote address and port, so two descriptors that
		// resolve to the same endpoint produce the same key.
		remoteIPAddressWithPort = "[" + s.getInetAddress().getHostAddress()
				+ "]:" + s.getPort();
		// add on the synchronized set is atomic and returns false when the key is present, so two
		// concurrent connects to one endpoint cannot both pass.
		boolean wasAdded = connectedHostAddrsWithPort.add(remoteIPAddressWithPort);

		if (!wasAdded) {
			Log.trace(this, "handleIfConnectedViaDifferentRoute",
					"We seem to already be connected to this host.");
			throw new ConnectionException(getDescriptor(), "IWNR7022E");
		}
		// Set only after a successful add, so the refusal path never removes the other
		// connection's key.
		inConnectedSet = true;
	}

	private void connectOpenSocketAndStreams() throws ConnectionException {
		String METHOD = "connectOpenSocketAndStreams";
		try {

			// If the endpoint check throws, the socket is already open; connect's catch calls
			// disconnect, which closes it.
			clientSocket = buildSocket();
			handleIfConnectedViaDifferentRoute(clientSocket);

			outStream = clientSocket.getOutputStream();
			inStream = clientSocket.getInputStream();

		} catch (ConnectionException ce) {
			// Pass these straight through...
			throw ce;

		} catch (UnknownHostException uhe) {
			Log.error(this, METHOD, "Got UnknownHostException: "
					+ uhe.getMessage());
			throw new ConnectionException(getDescriptor(), "IWNR7021E", uhe);

		} catch (ConnectException netCe) {
			Log.error(this, METHOD,
					"Got ConnectException: " + netCe.getMessage());
			throw new ConnectionException(getDescriptor(), "IWNR7006E", netCe);

		} catch (IOException ioe) {
			Log.exception(this, METHOD, ioe);
			throw new ConnectionException(getDescriptor(), "IWNR7006E", ioe);
		}

	}

	private void connectSendInitialHeartbeat() throws ConnectionException {

		Heartbeat heartbeat = buildHeartbeatCommand();
		Log.trace(this, "connect", "sending inital heartbeat");
		boolean result = false;
		try {
			result = heartbeat.execute(this);
		} catch (ConnectionException ce) {
			Log.exception(this, "connect", ce);
			// throw it on up
			throw ce;
		}

		// A false result maps to IWNR7006E. A reply whose version is not 1 maps to IWNR7007E.
		if (!result) {
			Log.trace(this, "connect", "did not receive heartbeat");
			ConnectionException ce = new ConnectionException(getDescriptor(),
					"IWNR7006E");
			throw ce;
		} else {
			if (heartbeat.getReturedVersionNumber() != 1) {
				Log.trace(this, "connect",
						"got a heartbeat, but wrong protocol version.");
				ConnectionException ce = new ConnectionException(
						getDescriptor(), "IWNR7007E");
				throw ce;
			}
		}

	}

	protected Socket buildSocket() throws IOException {
		return SocketFactory.getSocketFactory().buildAIXClientSocket(
				getDescriptor());
	}

	protected Heartbeat buildHeartbeatCommand() {
		return new Heartbeat();
	}

	/**
	 * Puts the disconnect reason on every pending holder; waitFor rethrows it once it sees the
	 * listener has stopped, or uses IWNR7012E when getErrorCode returns null.
	 */
	private void cleanupRequests(ConnectionException reason) {
		Log.trace(this, "cleanupRequests", "requestTable size = "
				+ requestTable.size());
		// Holding the Hashtable's own lock blocks its synchronized put and remove while the values
		// are iterated.
		synchronized (requestTable) {
			for (CommandRequestHolder<Packet> request : requestTable.values()) {
				if (request != null) {
					request.setErrorCode(reason);
				}
			}
		}
	}

	@Override
	public boolean heartbeat() throws ConnectionException {
		Heartbeat hb = new Heartbeat();
		try {
			boolean result = hb.execute(this);
			// we compare this against false, basically make sure the value is
			// reset.
			// if we have reason to believe the value to be changed, check it,
			// but not if it cannot break the connection...
			if (sessionConfigChange.compareAndSet(true, false)) {
				try {
					// Only a timeout is ignored here; any other ConnectionException from
					// getSessions leaves heartbeat without disconnecting.
					getSessions();
				} catch (TimeoutException te) {
					Log.trace(
							this,
							"heartbeat",
							"Got a timeout exception when trying to get the sessions. Not going to have this cause a disconnect.");
				}
			}
			return result;
		} catch (TimeoutException te) {
			disconnect(te);
			throw te;
		}
	}

	@Override
	public void disconnect(boolean wasDisabled) {
		// The flag is ignored; the null reason means no message is logged for this disconnect.
		disconnect(null);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		executor.shutdown();
	}

	/**
	 * Last reason written to the message log; connect clears it so the first drop after a
	 * reconnect is always logged.
	 */
	private ConnectionException previousDisconnectReason = null;
	private void disconnect(ConnectionException reason) {
		Log.entry(this, "disconnect", reason);

		synchronized (connectionMutex) {
			// Status changes first, so the reader's loop sees Disconnected and its catch does not
			// log or disconnect again when the socket close breaks its read.
			setStatus(ConnectionStatus.Disconnected, reason);

			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Log.exception(this, "disconnect", e);
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Log.exception(this, "disconnect", e);
				}
			}
			if (clientSocket != null) {
				try {
					// Closing the socket makes the reader thread's blocked read fail, which ends
					// listenLoop.
					clientSocket.close();
				} catch (IOException e) {
					Log.exception(this, "disconnect", e);
				}
			}
			
			// Runs after the streams close, so pending waiters fail with this reason rather than
			// hanging until timeout.
			cleanupRequests(reason);
			
			if (inConnectedSet) {
				connectedHostAddrsWithPort.remove(remoteIPAddressWithPort);
				inConnectedSet = false;
			}
		}


		// Done outside the mutex, after the connection state is fully torn down.
		handleDisconnectReasonMessageLogging(reason);
		
		Log.exit(this, "disconnect");
		
	}


	private void handleDisconnectReasonMessageLogging(ConnectionException reason) {
		// Example: two IWNR7008E drops in a row log once; IWNR7008E followed by IWNR7023E logs
		// both.
		if (reason != null && isDifferentReason(reason)) {
			previousDisconnectReason = reason;
			recordMessage(this, "disconnect", reason.getCmdResult());
		}
	}

	protected void recordMessage(Object obj, String method, CmdResult result) {
		Log.message(obj, method, result);
	}

	private boolean isDifferentReason(ConnectionException reason) {
		if (previousDisconnectReason == null) {
			return true;
		}
		// Reasons are compared only by message key, not by cause or inserts.
		if (previousDisconnectReason.getCmdResult().getMsgKey()
				.equals(reason.getCmdResult().getMsgKey())) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Packet send(Packet packet) throws TimeoutException,
			ConnectionException {

		if (isDisconnected()) {
			throw new ConnectionException(getDescriptor(), "IWNR7009E");
		}

		// Example: a 10-minute suggestion with the 5-minute default waits 10 minutes; a 1-minute
		// suggestion still waits 5. Zero or less uses the default path.
		if (packet.getSuggestedTimeout() > 0) {
			long timeout = packet.getSuggestedTimeout();

			// we want to take the larger of the suggested or default value...
			timeout = Math.max(timeoutValue, timeout);

			Log.trace(this, "send", "using timeout = " + timeout);

			// The holder is registered before the write, so a reply that arrives quickly still
			// finds it.
			int cmdHandle = pushCmd(packet, true);
			return waitFor(cmdHandle, timeout);
		}

		return waitFor(pushCmd(packet, true));
	}

	@Override
	public void sendAndForget(Packet packet) throws ConnectionException {

		if (isDisconnected()) {
			throw new ConnectionException(getDescriptor(), "IWNR7009E");
		}
		Log.trace(this, "sendNoResponse",
				"sending a message, but not going to wait for a response");
		// No holder is registered, so any reply to this packet is logged and dropped by
		// processPacket.
		pushCmd(packet, false);
	}

	@Override
	public void updateRemoteStatus(ConnectionDescriptor remoteDescriptor) {
		// An event is posted only when the descriptor reports a change, and it is not sent to the
		// remote side.
		boolean change = getDescriptor().updateRemoteConnectionStatus(
				remoteDescriptor);
		if (change) {
			postEventToLocalSystemOnly();
		}
	}

	@Override
	public void resetRemoteStatus() {
		boolean change = getDescriptor().resetRemoteConnectionStatus();
		if (change) {
			postEventToLocalSystemOnly();
		}
	}

	@Override
	public ConnectionResult getConnectionInfo() {
		// May block on a GetConfiguration round trip when connected and the requery interval has
		// passed.
		tryUpdateAssociatedSessions();
		ConnectionResult cr = new ConnectionResult(getDescriptor());
		// The view wraps the list current at this moment; a later refresh swaps the reference, so
		// this result keeps the older list.
		cr.setAssociatedSessions(Collections.unmodifiableList(associatedSessions));
		return cr;
	}

	private void tryUpdateAssociatedSessions() {
		// Example: last query at time t with a 120000 ms interval refreshes only once now exceeds
		// t + 120000. The initial 0 makes the first connected call refresh.
		if (this.getStatus() == ConnectionStatus.Connected && timeExpired()) {
			Log.trace(this, "tryUpdateAssocatedSessions",
					"Going to update the assocated sessions.");
			try {
				getSessions();
			} catch (ConnectionException e) {
				Log.exception(this, "tryUpdateAssociatedSessions", e);
			}
		}
	}

	private String getDestinationAddress() {
		return getDescriptor().getSocketAddress().toString();
	}

	private boolean updateAssociatedSessions(List<String> sessionNames) {
		boolean isChanged = false;
		synchronized (associatedSessionsQueryLock) {
			// Order is ignored. With duplicates, [a, a, b] and [a, b, b] count as unchanged, since
			// sizes match and every element is contained.
			if (sessionNames.size() == associatedSessions.size()
					&& sessionNames.containsAll(associatedSessions)) {
				isChanged = false;
			} else {
				isChanged = true;
			}
			associatedSessions = sessionNames;
			// The timestamp moves even when nothing changed, which restarts the requery interval.
			lastAssociatedSessionsQueryTime = System.currentTimeMillis();
		}
		return isChanged;
	}

	private boolean timeExpired() {
		if (lastAssociatedSessionsQueryTime + this.queryInterval < System
				.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	@Override
	public void addEventListener(ConnectionEventListener listener) {
		theListeners.add(listener);
	}

	@Override
	public void removeEventListener(ConnectionEventListener listener) {
		theListeners.remove(listener);
	}

	/**
	 * This should only be used when the connection has been created and is
	 * disconnected.
	 */
	@Override
	public void setDescriptor(ConnectionDescriptor connectionDescriptor) {
		if (connectionDescriptor == null) {
			throw new IllegalArgumentException(
					"connectionDescriptor cannot be null");
		}

		synchronized (connectionMutex) {
			if (!isDisconnected()) {
				throw new IllegalStateException(
						"Must be in the disconnected state to change the descriptor");
			}
			// The cast throws ClassCastException for any descriptor that is not an
			// OpenSwapConnection.
			super.setDescriptor((OpenSwapConnection) connectionDescriptor);
		}
	}

	/**
	 * Sends GetConfiguration to get the names of the sessions on the host and
	 * caches them as the associated sessions.
	 * 
	 * @return The names of the sessions.
	 * @throws ConnectionException
	 */
	@Override
	public List<String> getSessions() throws ConnectionException {
		Log.entry(this, "getSessions");
		List<String> sessionList = new ArrayList<String>();
		GetConfiguration cfg = buildGetConfiguration();

		// Blocks through send until the host replies or the command times out.
		Collection<Session<HSConfigPair>> results = cfg.execute(this);
		for (Session<HSConfigPair> session : results) {
			String name = session.getName();
			sessionList.add(name);
		}

		// do this for both caching it and remotely posting and event,
		if (updateAssociatedSessions(sessionList)) {
			postEvent();
		}

		Log.exit(this, "getSessions", sessionList);
		return sessionList;

	}

	protected GetConfiguration buildGetConfiguration() {
		return new GetConfiguration();
	}

	protected SetConfiguration buildSetConfiguration(
			Session<HSConfigPair> session) {
		return new SetConfiguration(session);
	}

	/**
	 * Sends a forced SetConfiguration with an empty session to remove the
	 * session from the host.
	 * 
	 * @param sessionName
	 *            The name of the session to be removed.
	 * @throws ConnectionException
	 *             If the session was not found or could not be removed.
	 */
	@Override
	public void removeSession(String sessionName) throws ConnectionException {
		Log.entry(this, "removeSession", sessionName);
		@SuppressWarnings("unchecked")
		Session<HSConfigPair> session = new EmptySession<HSConfigPair>(
				sessionName);

		// A forced SetConfiguration carrying an empty session with this name asks the host to drop
		// that session.
		SetConfiguration setCfg = buildSetConfiguration(session);
		setCfg.setForce(true);

		setCfg.execute(this);
		ResponseCode rc = setCfg.getResponseCode();
		// Host, port and session name fill the message inserts for either failure code.
		String[] inserts = {
				getDescriptor().getSocketAddress().getHostName(),
				Integer.toString(getDescriptor().getSocketAddress().getPort()),
				sessionName };

		// Success posts an event. SessionNotFound maps to IWNR7014E, and any other response code
		// maps to IWNR7015E.
		if (rc == ResponseCode.Success) {
			postEvent();
			Log.exit(this, "removeSession");
			return;
		} else if (rc == ResponseCode.SessionNotFound) {
			throw new ConnectionException(this.getDescriptor(), "IWNR7014E",
					inserts);
		} else {
			Log.trace(this, "removeSession", "got a response code " + rc);
			throw new ConnectionException(this.getDescriptor(), "IWNR7015E",
					inserts);
		}

	}

	private void setStatus(ConnectionStatus status) {
		setStatus(status, null);
	}

	private boolean isStatus(ConnectionStatus status) {
		return getDescriptor().getConnectionStatus() == status;
	}

	protected CommandRequestHolder<Packet> createCommandRequestHolder(
			int number) {
		return new CommandRequestHolder<Packet>(number);
	}

	/**
	 * Marks the event as session-only when the status matches the last event but the session list
	 * differs. Connected [A] then Connected [A, B] is flagged; Disconnected then Connected is not.
	 * Failures such as an empty change collection making next() throw are logged and swallowed.
	 */
	private void handleSessionListChangeOnly(ConnectionStatusEvent cse) {
		try {
			ConnectionResult result = cse
					.getChangedConnectionInformation().iterator().next();
			ConnectionStatus status = result.getConnection()
					.getConnectionStatus();
			Collection<String> sessions = result.getAssociatedSessions();

			if ((status == lastConnectionStatus)
					&& !lastSessionsSent.equals(sessions)) {
				result.setIsAssociatedSessionChangeOnly(true);
			}

			lastConnectionStatus = status;
			// Copied, so later changes to the event's collection cannot alter the comparison
			// baseline.
			lastSessionsSent = new ArrayList<String>(sessions);
		} catch (Throwable t) {
			Log.trace(
					this,
					"handleSessionListChangeOnly",
					"There was a problem when trying to figure out the session association changes.");
			Log.exception(this, "handleSessionListChangeOnly", t);
		}
	}

	@Override
	public void postEvent() {
		postEvent(true);
	}

	private void postEventToLocalSystemOnly() {
		postEvent(false);
	}

	private void postEvent(boolean sendToRemote) {
		// getConnectionInfo may refresh sessions first, so the event carries the newest cached
		// list.
		ConnectionStatusEvent cse = new ConnectionStatusEvent(getConnectionInfo());
		handleSessionListChangeOnly(cse);
		postEvent(sendToRemote, cse);
	}

	/**
	 * Locking the stream keeps one packet's bytes from interleaving with another's; a failed flush
	 * is logged but not thrown.
	 */
	private void _write(final Packet p) throws IOException {
		Log.entry(this, "_write");
		try {
			synchronized (outStream) {
				outStream.write(p.getBytes().array());
				try {
					outStream.flush();
				} catch (IOException ioe) {
					Log.exception(this, "write:flush()", ioe);
				}
			}
		} finally {
			Log.exit(this, "_write");
		}
	}
	
	/**
	 * Runs _write on the executor and waits at most timeoutWrite ms. A timeout cancels the task
	 * and disconnects with TimeoutException. An IOException cause is rethrown unchanged for
	 * pushCmd to wrap, and any other cause disconnects with IWNR7099E.
	 */
	private void write(final Packet p) throws IOException, ConnectionException {
		FutureTask<Boolean> future = new FutureTask<Boolean>(
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws IOException {
						_write(p);
						return true;
					}

		});
		
		executor.execute(future);
		
		try {
			future.get(timeoutWrite, TimeUnit.MILLISECONDS);
			return;
		} catch (java.util.concurrent.TimeoutException te) {
			Log.trace(this, "write", "Timeout on the write to the stream.");
			Log.exception(this, "write", te);
			future.cancel(true);
			// Assignable to ConnectionException, so callers handle it like any other connection
			// failure.
			ConnectionException ce =  new TimeoutException(getDescriptor());
			disconnect(ce);
			throw ce;
		} catch (ExecutionException ee) {
			Log.exception(this, "write", ee);
			future.cancel(true);
			Throwable t = ee.getCause();
			if (t instanceof IOException) {
				Log.trace(this, "write", "This is an IOException going to throw as such.");
				// No disconnect here; pushCmd disconnects with IWNR7011E or IWNR7023E.
				throw (IOException) t;
			} else {
				Log.trace(this, "write", "Not sure how to handle the cause, going to throw an connection internal error.");
				ConnectionException ce = new ConnectionException(getDescriptor(), "IWNR7099E");
				disconnect(ce);
				throw ce;
			}
		} catch (InterruptedException ie) {
			Log.trace(this, "write", "Unexpected interrupted, going to throw an connection internal error.");
			Log.exception(this, "write", ie);
			future.cancel(true);
			ConnectionException ce = new ConnectionException(getDescriptor(), "IWNR7099E");
			disconnect(ce);
			throw ce;
		}
	}

	private Packet readPacket() throws IOException {
		// Blocks until a header arrives. An invalid header raises IOException, which ends
		// listenLoop and disconnects with IWNR7008E.
		Header head = Header.readHeader(inStream);
		Log.trace(this, "run", "Message Header: " + head);

		if (!head.isValid()) {
			Log.error(
					this,
					"readPacket",
					"The message type is UNKNOWN, or the length is way too long.");
			throw new IOException(
					"The message type is UNKNOWN, or the length is way too long.");
		} else {
			Packet p = Packet.readBody(head, inStream);
			return p;
		}

	}

	private Packet setSequenceNumber(Packet p) {
		int requestNumber = sequenceNumber.incrementAndGet();
		p.setSequenceNumber(requestNumber);
		return p;
	}

	protected int addToRequestTable(Packet p) {
		int requestNumber = p.getSequenceNumber();
		requestTable.put(requestNumber, createCommandRequestHolder(requestNumber));
		return requestNumber;
	}

	private int pushCmd(Packet cmd, boolean waitForResponse)
			throws ConnectionException {

		// Every packet gets a number, including fire-and-forget ones, so numbers stay unique
		// across both kinds.
		setSequenceNumber(cmd);

		// Stays -1 without a holder; removing -1 on failure finds nothing and does nothing.
		int requestNumber = -1;
		if (waitForResponse) {
			requestNumber = addToRequestTable(cmd);
		}

		Log.trace(this, "pushCmd", "Sending to "
				+ clientSocket.getInetAddress() + " -- cmd: " + cmd);
		try {

			// Writes share the mutex with connect and disconnect, so a stalled write can hold it
			// for up to timeoutWrite. disconnect re-enters the lock from the same thread.
			synchronized (connectionMutex) {
				write(cmd);
			}

			return requestNumber;

		} catch (SSLException sslhe) {
			Log.exception(this, "pushCmd: " + requestNumber, sslhe);
			requestTable.remove(requestNumber);
			ConnectionException ce = new ConnectionException(this.getDescriptor(), "IWNR7023E", sslhe);
			disconnect(ce);
			throw ce;
		} catch (IOException ioe) {
			Log.exception(this, "pushCmd: " + requestNumber, ioe);
			requestTable.remove(requestNumber);
			ConnectionException ce = new ConnectionException(getDescriptor(), "IWNR7011E", ioe);
			disconnect(ce);
			throw ce;
		} catch (ConnectionException ce) {
			Log.exception(this, "pushCmd: " + requestNumber, ce);
			requestTable.remove(requestNumber);
			// throw it on up
			throw ce;
		}

	}

	private Packet waitFor(int cmdID) throws ConnectionException,
			TimeoutException {
		return waitFor(cmdID, timeoutValue);
	}

	private Packet waitFor(int cmdID, long timeout) throws ConnectionException,
			TimeoutException {
		CommandRequestHolder<Packet> cmdRequest = requestTable.get(cmdID);
		// No holder, for example for handle -1, is reported as an internal error, IWNR7099E.
		if (cmdRequest == null) {
			throw new ConnectionException(getDescriptor(), "IWNR7099E");
		}
		// An absolute deadline, so the 500 ms polling slices do not stretch the total wait.
		long finishTime = System.currentTimeMillis() + timeout;

		while (cmdRequest.isCommandWaiting()) {
			long waitTime = finishTime - System.currentTimeMillis();
			if (waitTime <= 0) {
				Log.trace(this, "waitFor", "timeout");
				break;
			}

			try {
				// Polls in 500 ms slices, so a dead listener is noticed within about half a
				// second; interrupts are swallowed and polling continues.
				cmdRequest.waitForResp(500);
			} catch (InterruptedException e) {
				// do nothing here, burn this
			}

			// stop waiting if the listener is no longer reading responses
			if (!listener.isListening.get()) {
				Log.trace(
						this,
						"waitFor",
						"While waiting for a request, the listener stopped listening. Throw an exception.");
				requestTable.remove(cmdID);
				// throw ConnectionException saying that...
				ConnectionException ce = cmdRequest.getErrorCode();
				if (ce == null) {
					Log.trace(
							this,
							"waitFor",
							"In most cases, we should have already have an error set on the request, but there was not");
					ce = new ConnectionException(getDescriptor(), "IWNR7012E");
				}

				throw ce;
			}

		}
		// Removed on every path from here on, so a late reply finds no waiting holder and is
		// dropped.
		requestTable.remove(cmdID);

		Log.trace(this, "waitFor",
				(getDescriptor() + " | Command completed for ID " + cmdID
						+ " : runtime= " + cmdRequest.getElapsedTime()));
		// Still waiting after the deadline means timeout, not error.
		if (cmdRequest.isCommandWaiting()) {
			Log.trace(this, "waitFor", "Command timeout for request ID "
					+ cmdID);
			throw new TimeoutException(getDescriptor());
		}

		if (cmdRequest.hadError()) {
			ConnectionException error = cmdRequest.getErrorCode();
			Log.trace(this, "waitFor", "An error occured for the request ID "
					+ cmdID + ": " + error.getMessage());
			throw error;
		}

		return cmdRequest.getResponse();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Reports a socket or status left open when the object is collected, then forces a
		// disconnect and stops the write thread.
		if (!clientSocket.isClosed()) {
			Log.debug(this, "finalize", "final clean up of " + getDescriptor());
			Log.error(this, "finalize", "The socket is not closed");
		}
		if (!isDisconnected()) {
			Log.debug(this, "finalize", "final clean up of " + getDescriptor());
			Log.error(this, "finalize", "The status was not disconnected");
			disconnect(false);
		}
		executor.shutdown();
	}

	/**
	 * Reader thread started on each connect; it reads packets until the connection is disconnected
	 * and hands them to event listeners or waiting requests. start and listenLoop handshake
	 * through hasStarted and this object's monitor, and isListening tells waitFor whether replies
	 * can still arrive.
	 */
	private class ClientListener implements Runnable {

		private AtomicBoolean hasStarted = new AtomicBoolean(false);
		private AtomicBoolean isListening = new AtomicBoolean(false);

		public void start() {
			Log.entry(this, "start");

			// Cleared so start waits for the new thread rather than trusting a flag left by an
			// earlier run.
			hasStarted.set(false);

			Thread t = new Thread(this);
			t.start();

			try {
				// Waits in 500 ms slices until the thread signals; an interrupt ends the wait
				// early and connect goes on.
				while (!hasStarted.get()) {
					synchronized (this) {
						wait(500);
					}
				}
			} catch (InterruptedException e) {
				Log.exception(this, "start", e);
			}
			Log.exit(this, "start");
		}

		@Override
		public void run() {
			Log.entry(this, "run", "Starting ClientListener");
			try {
				listenLoop();

			} catch (Throwable t) {
				Log.exception(this, "run", t);
			}
			Log.trace(this, "run", "exiting client listener thread.");
		}

		private void listenLoop() {
			String METHOD = "listenLoop";
			while (!isDisconnected()) {
				try {
					Log.trace(
							this,
							"listenLoop",
							"Waiting for message from AIX Host: "
									+ clientSocket.getInetAddress());

					// Set on every pass; the first notifyAll is what releases start.
					synchronized (this) {
						hasStarted.set(true);
						isListening.set(true);
						notifyAll();
					}

					Packet p = readPacket();
					processPacket(p);
				} catch (SSLException sslhe) {
					isListening.set(false);
					Log.exception(this, METHOD, sslhe);
					disconnect(new ConnectionException(getDescriptor(), "IWNR7023E", sslhe));
					break;
				} catch (Throwable ioe) {
					isListening.set(false);
					// When already disconnected, the read failed because disconnect closed the
					// socket, so it is neither logged nor treated as a new disconnect.
					if (!isDisconnected()) {
						Log.exception(this, METHOD, ioe);
						disconnect(new ConnectionException(getDescriptor(), "IWNR7008E", ioe));
					}
					break;
				}
			}
			
			Log.trace(this, "listenLoop", "leaving the listner loop.");
			isListening.set(false);
		}

		private void processPacket(Packet p) {
			Log.trace(this, "processPacket", getDestinationAddress() + " ==> Packet: " + p);

			// Event messages go to every registered listener on this reader thread; other messages
			// are matched to a request by sequence number.
			if (isEvent(p)) {
				for (ConnectionEventListener listener : theListeners) {
					listener.event(AIXConnection.this, p);
				}
			} else {
				CommandRequestHolder<Packet> request = requestTable.get(p
						.getSequenceNumber());
				// A holder that exists but is no longer waiting is treated the same as a missing
				// one: the packet is dropped.
				if (request != null && request.isCommandWaiting()) {
					request.completeCommand(p);
				} else {
					// no thread is waiting for this response any more, so it is dropped
					Log.warning(
							this,
							"processPacket",
							"ERROR: The client dropped an incoming ResponseParcel because it appears that the thread waiting to receive it timed out.");
				}
			}

			// Checked after dispatch, so an event or reply of a config-related type also flags a
			// session refresh for the next heartbeat.
			if (isPossiblyASessionAddRemoveMessage(p)) {
				sessionConfigChange.set(true);
			}
		}

		private boolean isEvent(Packet p) {
			return (p.getMessageType() == MessageType.CHK_HS_ACTION ||
					p.getMessageType() == MessageType.REQ_CHG_HS_STATE ||
					p.getMessageType() == MessageType.HS_CONFIG_CHG_EVT);
		}
		
		private boolean isPossiblyASessionAddRemoveMessage(Packet p) {
			return (p.getMessageType() == MessageType.SET_HS_CONFIG_RSP ||
					p.getMessageType() == MessageType.HS_CONFIG_CHG_EVT ||
					p.getMessageType() == MessageType.REQ_CHG_HS_STATE);
		}

	}

}
