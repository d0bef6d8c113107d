/*
 * Creates and starts one cluster's connection monitor, and frames each CCW under a fresh command
 * ID. sendCommand registers the command in commandInfoMap before sending, then blocks on it. The
 * package-private replyReceived and completeCommandsAsConnectionLost complete the waiting command,
 * either with the reply or with -1. The entry is always removed afterwards, and the CCW builds its
 * own result. disconnect marks the close as planned before stopping the monitor.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the CCW commands of one cluster of a storage system and matches the replies to them.
 * <p>
 * A request frame holds, as big-endian ints, the command ID, the CCW type, the LSS number, the
 * number of CCWs and the actual buffer size, then the CCW buffer itself, then the length of the
 * CCW identifier buffer and that buffer. The reply carries the same command ID (see
 * SocketConnectionMonitor).
 */
public class SocketCommunicationHandler {

	/**
	 * Event type of connection events: subtype 1 connected, 0 disconnected.
	 */
	public static final int CONNECTION_EVENT_TYPE = 100;

	/**
	 * Hands out the IDs that tie a reply to its command.
	 */
	public static final class ClientCommandIDGenerator {
		/**
		 * One counter per handler, starting at 1.
		 */
		private final AtomicInteger nextID = new AtomicInteger(1);

		/**
		 * Masking the sign bit keeps every ID within 0..2147483647; the wrapped value -2147483648
		 * becomes 0, and IDs repeat only after 2^31 commands.
		 */
		public int nextClientCommandID() {
			// Stays positive when the counter wraps.
			return nextID.getAndIncrement() & 0x7FFFFFFF;
		}
	}

	/** Commands sent and not yet answered, by command ID. */
	final Map<Integer, CommandInformation> commandInfoMap = new Hashtable<Integer, CommandInformation>();

	private final ClientCommandIDGenerator commandIDGenerator = new ClientCommandIDGenerator();
	private final EventHandler eventHandler;
	private final ESSAPIClient apiClient;
	private final int commandTimeoutSecs;
	private final int connectionTimeoutSecs;
	private final SocketConnectionMonitor socketConnectionMonitor;
	/**
	 * Volatile because disconnect sets it on the caller's thread while other threads may read it
	 * through isPlannedDisconnect.
	 */
	private volatile boolean plannedDisconnect = false;

	SocketCommunicationHandler(String hostname, int port, String username, String password,
			boolean useEncryption, boolean useAuthentication, EventHandler eventHandler, ESSAPIClient apiClient,
			int commandTimeoutSecs, int connectionTimeoutSecs, boolean testConnectionMode,
			boolean isSequenceNumberNeeded, String uniqueName, int essniQueueSize, ZOSID zosid)
			throws ClientCreationException {
		this.eventHandler = eventHandler;
		this.apiClient = apiClient;
		this.commandTimeoutSecs = commandTimeoutSecs;
		this.connectionTimeoutSecs = connectionTimeoutSecs;
		this.socketConnectionMonitor = createSocketConnectionMonitor(hostname, port, username, password,
				useEncryption, useAuthentication, eventHandler, testConnectionMode, isSequenceNumberNeeded,
				uniqueName, essniQueueSize, zosid);
		// Started before the constructor returns, so a new handler needs no separate start call
		// before commands are sent.
		socketConnectionMonitor.startConnectionMonitor();
	}

	/**
	 * A storage system is reached through its HMC (ESSNI): the port is the ESSNI identifier, the
	 * host the ESSNI connection location, the user name the ESS name and the password the cluster
	 * number. Any other port is the cluster's own listener at the host, signed on to with the user
	 * name and password.
	 */
	protected SocketConnectionMonitor createSocketConnectionMonitor(String hostname, int port, String username,
			String password, boolean useEncryption, boolean useAuthentication, EventHandler eventHandler,
			boolean testConnectionMode, boolean isSequenceNumberNeeded, String uniqueName, int essniQueueSize,
			ZOSID zosid) throws ClientCreationException {
		if (port != ESSNIClient.ESSNI_CLIENT_SERVER_PORT_IDENTIFIER) {
			// This handler is passed in so the direct monitor can read its connection timeout from
			// getConnectionTimeoutSecs.
			return new DirectConnectionMonitor(hostname, port, username, password, useEncryption, useAuthentication,
					this, eventHandler, testConnectionMode, isSequenceNumberNeeded, essniQueueSize);
		}
		int cluster;
		try {
			// Password "1" selects cluster 1; a non-number stops creation with a
			// ClientCreationException.
			cluster = Integer.parseInt(password);
		} catch (NumberFormatException e) {
			throw new ClientCreationException("Invalid cluster number: " + password);
		}
		return new ESSNIConnectionMonitor(hostname, username, cluster, useEncryption, useAuthentication, this,
				eventHandler, testConnectionMode, isSequenceNumberNeeded, essniQueueSize);
	}

	/**
	 * Sends the CCW and waits for its reply, at most the command timeout.
	 *
	 * @return the result built by the CCW; return code -1 when it could not be sent or timed out
	 */
	public CCWReturn sendCommand(CCWBuffer ccw) {
		final String METHOD_NAME = "sendCommand(CCWBuffer)";
		CommandInformation info = new CommandInformation(commandIDGenerator);
		byte[] frame = buildFrame(info.getCommandID(), ccw);
		// Registered before sending, so a reply that arrives at once still finds its entry in
		// replyReceived.
		commandInfoMap.put(Integer.valueOf(info.getCommandID()), info);
		try {
			socketConnectionMonitor.send(frame, info.getCommandID());
			// Waits at most the command timeout in milliseconds, so 300 s become 300000 ms; an
			// IOException from send skips the wait.
			info.callWait(commandTimeoutSecs * 1000);
		} catch (IOException e) {
			Logger.exception(this, METHOD_NAME, e);
		}
		// Removed in every case, so a reply that arrives later is only logged as unknown.
		commandInfoMap.remove(Integer.valueOf(info.getCommandID()));
		if (!info.isCommandCompleted()) {
			// No reply in time, or the send failed: the CCW builds its result from -1 alone.
			return ccw.buildResultData(-1);
		}
		return ccw.buildResultData(info.getReturnCode(), info.getResponseData());
	}

	/**
	 * The request frame of a CCW under the given command ID (see the class comment).
	 */
	static byte[] buildFrame(int commandID, CCWBuffer ccw) {
		byte[] buffer = ccw.getCCWCommandBuffer();
		// Multi-CCW commands send the whole buffer; a single CCW sends only its actual size,
		// capped at the buffer length. An actual size of 64 with a 256-byte buffer sends 64 bytes.
		int size = ccw.getNumberCCWs() > 1 ? buffer.length : Math.min(ccw.getCCWBufferActualSize(), buffer.length);
		// A null identifier buffer goes out as length 0 with no bytes.
		byte[] ids = ccw.getCCWIdentifierBuffer() == null ? new byte[0] : ccw.getCCWIdentifierBuffer();
		// 24 is the five 4-byte header ints (20 bytes) plus the 4-byte identifier length; 64 CCW
		// bytes and 8 identifier bytes give a 96-byte frame.
		byte[] frame = new byte[24 + size + ids.length];
		int[] header = { commandID, ccw.getCCWType(), ccw.getLSSNumber(), ccw.getNumberCCWs(), size };
		System.arraycopy(ByteArrayConverter.buildByteArrayFromIntArray(header), 0, frame, 0, 20);
		System.arraycopy(buffer, 0, frame, 20, size);
		System.arraycopy(ByteArrayConverter.buildByteArrayFromInteger(ids.length), 0, frame, 20 + size, 4);
		System.arraycopy(ids, 0, frame, 24 + size, ids.length);
		return frame;
	}

	/**
	 * Completes the command a reply belongs to; replies of unknown commands are logged only.
	 */
	void replyReceived(int commandID, int returnCode, byte[] data) {
		// Removed rather than read, so a second reply with the same ID is logged as unknown.
		CommandInformation info = commandInfoMap.remove(Integer.valueOf(commandID));
		if (info == null) {
			Logger.warn(this, "replyReceived", "Reply for unknown command " + commandID);
			return;
		}
		info.setResultData(returnCode, data);
	}

	/**
	 * Completes every outstanding command with return code -1, as the connection is gone.
	 */
	void completeCommandsAsConnectionLost() {
		List<CommandInformation> lost;
		// Locks the Hashtable itself, the same monitor its own methods use, so no put or remove
		// can slip between the copy and the clear.
		synchronized (commandInfoMap) {
			lost = new ArrayList<CommandInformation>(commandInfoMap.values());
			commandInfoMap.clear();
		}
		// Completed after the lock is released, so the woken senders can remove their entries
		// without blocking on it.
		for (CommandInformation info : lost) {
			// Lost commands get an empty array, not null, as response data.
			info.setResultData(-1, new byte[0]);
		}
	}

	/**
	 * Tells the client program that this cluster was connected or lost.
	 */
	void sendConnectionEvent(boolean connected) {
		// Goes through the shared EventHandler, so without a listener the event is only logged.
		eventHandler.eventOccured(new EventConnection(CONNECTION_EVENT_TYPE,
				ByteArrayConverter.buildByteArrayFromInteger(connected ? 1 : 0)));
	}

	/**
	 * Closes the connection on purpose, without a connection lost event.
	 */
	public void disconnect() {
		// Set before the monitor stops, so anything that runs during the stop can already see that
		// the close was planned.
		setPlannedDisconnect(true);
		socketConnectionMonitor.stopConnectionMonitor();
	}

	public int checkConnectionCode() {
		return socketConnectionMonitor.checkConnectionCode();
	}

	public ClientCommandIDGenerator getCommandIDGenerator() {
		return commandIDGenerator;
	}

	public SocketConnectionMonitor getSocketConnectionMonitor() {
		return socketConnectionMonitor;
	}

	public ESSAPIClient getApiClient() {
		return apiClient;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	int getCommandTimeoutSecs() {
		return commandTimeoutSecs;
	}

	int getConnectionTimeoutSecs() {
		return connectionTimeoutSecs;
	}

	boolean isPlannedDisconnect() {
		return plannedDisconnect;
	}

	void setPlannedDisconnect(boolean plannedDisconnect) {
		this.plannedDisconnect = plannedDisconnect;
	}
}
