/*
 * Builds one SocketCommunicationHandler per cluster, each with its own connection monitor, and
 * routes each command by the parity of its LSS number. It falls back to the other cluster only
 * when that one alone reports connection code 0. Both handlers share one EventHandler, which
 * passes events to the listener set with setEventListener. For HMC boxes the constructor also puts
 * that handler in a static map, which a listener installed once on ESSNIClient uses to dispatch
 * events; shutdown removes the entry and disconnects both clusters. queryEssName and pingEss both
 * rely on getEssConfiguration.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSSocketConnection;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigBuilder;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.events.PPRCEvent;
import com.ibm.ess.api.query.ConfigurationQuery;
import com.ibm.ess.api.tools.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client of one storage system: it holds a connection to each of the two clusters, sends CCW
 * commands to the cluster that owns the LSS (even LSSs cluster 0, odd LSSs cluster 1, the other
 * cluster when that one is not connected) and passes the events of both to the registered
 * listener.
 * <p>
 * For a storage system behind an HMC each cluster is given as host = ESSNI connection location,
 * port = ESSNIClient.ESSNI_CLIENT_SERVER_PORT_IDENTIFIER, user name = ESS name and password =
 * cluster number. The HMC reports the events of all its storage systems to the one listener of
 * ESSNIClient, which hands each on to the client of the storage system it comes from. A storage
 * system reached on its cluster addresses has each cluster given as its host, port, user name and
 * password.
 */
public class ESSAPIClient {

	/** The event handlers of the clients of storage systems behind an HMC, by storage system name. */
	private static final Map<String, EventHandler> HMC_EVENT_HANDLERS = new ConcurrentHashMap<String, EventHandler>();

	static {
		// Installed once, when the class is loaded. It takes the target volume's storage system
		// when the event subtype is 2 and the source volume's otherwise, builds the key
		// type.sequence, and drops events for which no client is registered.
		ESSNIClient.addListener(event -> {
			EssInfo ess = (event.getEventSubtype() == 2 ? ((PPRCEvent) event).getTargetVolume() : ((PPRCEvent) event)
					.getSourceVolume()).getLss().getEss();
			EventHandler handler = HMC_EVENT_HANDLERS.get(ess.getEssType() + "." + ess.getEssSequence());
			if (handler != null) {
				handler.eventOccured(event);
			}
		});
	}

	/** Touch file that makes PPRC establish skip the initial copy. */
	public static final String NO_COPY_FILE_PATH = System.getProperty("user.dir", ".");
	public static final String NO_COPY_FILE_NAME = "pprc.nocopy";

	/** Touch file that keeps PPRC establish from allowing reads from the secondary. */
	public static final String PREVENT_READ_FROM_SECONDARY_FILE_PATH = NO_COPY_FILE_PATH;
	public static final String PREVENT_READ_FROM_SECONDARY_FILE_NAME = "pprc.preventreadfromsecondary";

	/** Longest wait for the reply to a command. */
	protected static final int COMMAND_TIMEOUT_SECS = 300;

	/** Longest wait for a connection to be set up. */
	protected static final int COMMAND_CONNECTION_TIMEOUT_SECS = 60;

	/**
	 * Value returned by getEssniQueueSize, which each cluster's handler receives as its ESSNI
	 * queue size.
	 */
	public static final int DEFAULT_ESSNI_QUEUE_SIZE = 100;

	private final EventHandler eventHandler;
	private final String serverGUID;
	private final String serverLocation;
	private final String traceString;
	private final SocketCommunicationHandler clientCluster0;
	private final SocketCommunicationHandler clientCluster1;
	/** Whether the clusters are reached through an HMC rather than on their own addresses. */
	private final boolean behindHmc;

	public ESSAPIClient(String hostnameCluster0, int portCluster0, String usernameCluster0,
			String passwordCluster0, String hostnameCluster1, int portCluster1, String usernameCluster1,
			String passwordCluster1, String serverGUID, String uniqueName, ZOSID zosid)
			throws ClientCreationException {
		// Assigned first, because buildServerLocation reads this field.
		this.serverGUID = serverGUID;
		// Created before the handlers, because createSocketCommunicationHandler passes
		// getEventHandler() to each one.
		this.eventHandler = new EventHandler(this);
		// Only cluster 0's port decides whether the box sits behind an HMC.
		this.behindHmc = portCluster0 == ESSNIClient.ESSNI_CLIENT_SERVER_PORT_IDENTIFIER;
		this.serverLocation = buildServerLocation(hostnameCluster0, hostnameCluster1);
		this.traceString = buildSpecificTraceString(hostnameCluster0, portCluster0, usernameCluster0,
				hostnameCluster1);
		this.clientCluster0 = createSocketCommunicationHandler(hostnameCluster0, portCluster0, usernameCluster0,
				passwordCluster0, false, uniqueName, zosid);
		// Cluster 0's handler has already started its monitor, so if cluster 1 fails, cluster 0 is
		// disconnected before the exception leaves.
		try {
			this.clientCluster1 = createSocketCommunicationHandler(hostnameCluster1, portCluster1,
					usernameCluster1, passwordCluster1, false, uniqueName, zosid);
		} catch (ClientCreationException e) {
			clientCluster0.disconnect();
			throw e;
		}
		if (behindHmc) {
			// Registered only after both clusters exist, so a failed constructor leaves no entry
			// in the map.
			HMC_EVENT_HANDLERS.put(usernameCluster0, eventHandler);
		}
	}

	protected String buildServerLocation(String hostnameCluster0, String hostnameCluster1) {
		// String.valueOf turns a null GUID into the text null: GUID g with hosts a and b gives
		// g:a:b, and no GUID gives null:a:b.
		return new StringBuffer(String.valueOf(serverGUID)).append(":").append(hostnameCluster0).append(":")
				.append(hostnameCluster1).toString();
	}

	protected String buildSpecificTraceString(String hostnameCluster0, int portCluster0, String usernameCluster0,
			String hostnameCluster1) {
		// Host a, user u and host b give a:u|b.
		return new StringBuffer(String.valueOf(hostnameCluster0)).append(":").append(usernameCluster0).append("|")
				.append(hostnameCluster1).toString();
	}

	protected SocketCommunicationHandler createSocketCommunicationHandler(String essName, int portCluster,
			String usernameCluster, String passwordCluster, boolean testConnectionMode, String uniqueName,
			ZOSID zosid) throws ClientCreationException {
		// Every cluster takes its encryption, authentication and queue size from the overridable
		// getters, so a subclass changes them for both clusters at once. Commands wait up to 300 s
		// and connection setup up to 60 s.
		return new SocketCommunicationHandler(essName, portCluster, usernameCluster, passwordCluster,
				getEncryption(), getUseAuthentication(), getEventHandler(), this, COMMAND_TIMEOUT_SECS,
				COMMAND_CONNECTION_TIMEOUT_SECS, testConnectionMode, true, uniqueName, getEssniQueueSize(), zosid);
	}

	/**
	 * Sends the CCW to the cluster owning its LSS and returns the result.
	 */
	public CCWReturn sendCommand(CCWBuffer ccw) {
		// Even LSS numbers go to cluster 0 and odd ones to cluster 1; LSS 17 goes to cluster 1.
		SocketCommunicationHandler preferred = ccw.getLSSNumber() % 2 == 0 ? clientCluster0 : clientCluster1;
		SocketCommunicationHandler other = preferred == clientCluster0 ? clientCluster1 : clientCluster0;
		// When both clusters are down, the preferred one still gets the command and its handler
		// decides the result.
		if (preferred.checkConnectionCode() != 0 && other.checkConnectionCode() == 0) {
			return other.sendCommand(ccw);
		}
		return preferred.sendCommand(ccw);
	}

	/**
	 * The connection codes of cluster 0 and cluster 1; 0 means connected.
	 */
	public int[] checkConnection() {
		return new int[] { clientCluster0.checkConnectionCode(), clientCluster1.checkConnectionCode() };
	}

	/**
	 * Reads the configuration of this storage system from its HMC, or with a configuration query
	 * from the box itself when its clusters are reached on their own addresses.
	 */
	public ConfigQueryResult getEssConfiguration() {
		final String METHOD_NAME = "getEssConfiguration()";
		String essName = clientCluster0.getSocketConnectionMonitor().getEssName();
		String location = clientCluster0.getSocketConnectionMonitor().getServerHostname();
		// The connection codes are read once, up front, and reported in every result, failures
		// included.
		int[] codes = checkConnection();
		try {
			if (!behindHmc) {
				CCWReturn ret = sendCommand(new ConfigurationQuery());
				// The response is parsed only for return code 0; otherwise the result carries no
				// configuration and the CCW's return code.
				return new ConfigQueryResult(ret.getReturnCode() == 0 ? ConfigBuilder.buildESSConfiguration(ret
						.getResponseData()) : null, ret.getReturnCode(), codes[0], codes[1]);
			}
			// Lists every storage system known at cluster 0's location and matches the name
			// reported by cluster 0's monitor.
			ESSConfig[] configs = ESSNIClient.queryEssList(location);
			for (int i = 0; i < configs.length; i++) {
				if (configs[i].getEssName().equals(essName)) {
					return new ConfigQueryResult(configs[i], 0, codes[0], codes[1]);
				}
			}
			Logger.info(this, METHOD_NAME, "Box " + essName + " was not found at " + location);
			// No matching box: no configuration, return code 1.
			return new ConfigQueryResult(null, 1, codes[0], codes[1]);
		} catch (ConfigBuildException e) {
			Logger.exception(this, METHOD_NAME, e);
			// A configuration that cannot be built is logged and reported with return code 91 and
			// no configuration.
			return new ConfigQueryResult(null, 91, codes[0], codes[1]);
		}
	}

	/**
	 * The name (type.sequence) that a storage system reached on its cluster addresses reports, or
	 * null when it does not answer.
	 */
	public static String queryEssName(String hostnameCluster0, int portCluster0, String usernameCluster0,
			String passwordCluster0, String hostnameCluster1, int portCluster1, String usernameCluster1,
			String passwordCluster1) {
		try {
			// A one-off client with no GUID, unique name or z/OS ID, used only for this single
			// query.
			ESSAPIClient client = new ESSAPIClient(hostnameCluster0, portCluster0, usernameCluster0, passwordCluster0,
					hostnameCluster1, portCluster1, usernameCluster1, passwordCluster1, null, null, null);
			try {
				ESSConfig config = client.getEssConfiguration().getEssConfig();
				return config == null ? null : config.getEssName();
			} finally {
				// Runs even when the query throws, so both clusters are always disconnected.
				client.shutdown();
			}
		} catch (ClientCreationException e) {
			Logger.exception(ESSAPIClient.class, "queryEssName", e);
			// A client that cannot be created gives null instead of an exception.
			return null;
		}
	}

	/**
	 * Checks that the storage system answers: its name when the configuration can be read,
	 * otherwise "ErrorCode=" and the return code.
	 */
	public String pingEss() {
		ConfigQueryResult res = getEssConfiguration();
		// A return code of 0 with no configuration still gives ErrorCode=0.
		if (res.getReturnCode() != 0 || res.getEssConfig() == null) {
			return "ErrorCode=" + res.getReturnCode();
		}
		return res.getEssConfig().getEssName();
	}

	public void setEventListener(IEventListener listener) {
		eventHandler.setEventListener(listener);
	}

	/**
	 * Closes both cluster connections.
	 */
	public void shutdown() {
		// The two-argument remove deletes the entry only if it still maps to this client's
		// handler, so one client's shutdown cannot unregister another registered under the same
		// name.
		HMC_EVENT_HANDLERS.remove(clientCluster0.getSocketConnectionMonitor().getEssName(), eventHandler);
		clientCluster0.disconnect();
		clientCluster1.disconnect();
	}

	/**
	 * Called when a heartbeat finds the connection back; nothing to do unless a subclass needs it.
	 */
	protected void heartbeatReconnectEvent() {
	}

	protected boolean isZOS() {
		return false;
	}

	public String getServerLocation() {
		return serverLocation;
	}

	public SocketCommunicationHandler getClientCluster0() {
		return clientCluster0;
	}

	public SocketCommunicationHandler getClientCluster1() {
		return clientCluster1;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * Only the z/OS host connections are encrypted, as the server setting says.
	 */
	protected boolean getEncryption() {
		// Always false in this class, since isZOS returns false; a subclass returning true from
		// isZOS follows the z/OS socket setting.
		return isZOS() && ZOSSocketConnection.isEncrypted();
	}

	protected boolean getUseAuthentication() {
		// Always true here, so direct connections sign on unless they already count as
		// authenticated.
		return true;
	}

	protected int getEssniQueueSize() {
		return DEFAULT_ESSNI_QUEUE_SIZE;
	}

	public String toString() {
		return traceString;
	}
}
