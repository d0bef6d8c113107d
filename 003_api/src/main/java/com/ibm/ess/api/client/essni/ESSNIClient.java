package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.client.ServerAuthenticationException;
import com.ibm.ess.api.client.ServerUnsupportedException;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class provides static methods for managing ESSNI connections. The
 * connections are kept in essniClientMap, keyed by their connection location,
 * and can be added, updated, queried and removed.
 */
public final class ESSNIClient {
	/**
	 * SimpleDateFormat pattern used when an exported file has no timestamp. M gives an unpadded
	 * month and hh a 12-hour hour with no AM/PM marker, so a morning and an afternoon time at the
	 * same clock reading give the same text.
	 */
	private static final String DEFAULT_TIMESTAMP_FORMAT = "dd-M-yyyy hh:mm:ss"; //$NON-N$
	public static final String ICS_TIMESTAMP_KEY = "ics-timestamp";
	public static final String ICS_FILE_KEY = "ics";
	private static final String ICS_TIMESTAMP_EXTENSION = ".ics.timestamp";
	private static final String POKEABLE_TIMESTAMP_EXTENSION = ".pokeable.timestamp";
	public static final String POKEABLE_TIMESTAMP_KEY = "pokeable-timestamp";
	public static final String POKEABLE_FILE_KEY = "pokeable";

	public static final String ESSNI_SERVER_LOCATION_HEADER = "ESSNI";

	/**
	 * Values for the policy argument of the add*Config methods. This class passes the policy on to
	 * addPeer and does not check it.
	 */
	public static final int POLICY_THROW_EXCEPTION_ON_HOST_ERROR = 1;
	public static final int POLICY_ADD_CONNECTION_ON_HOST_ERROR = 2;

	public static final int CLUSTER_0 = 0x00;
	public static final int CLUSTER_1 = 0x01;
	public static final String CLUSTER_0_STRING = Integer
			.toString(CLUSTER_0);
	public static final String CLUSTER_1_STRING = Integer
			.toString(CLUSTER_1);

	/**
	 * the unique id sent to the server on login to distinguish this client
	 */
	public static final int ESSNI_CLIENT_SERVER_PORT_IDENTIFIER = 0xdeadbeef;

	/**
	 * This Map keys (connectionLocations) to an ESSNIConnection.
	 */
	private static final Map essniClientMap = new Hashtable();
	/**
	 * Holds at most one listener, because addListener clears the list before adding.
	 */
	private static ArrayList essniListenerList = new ArrayList();

	private ESSNIClient() {
	}

	/**
	 * This method is called to add an ESSNI configuration
	 *
	 * @param hmcAddressMain
	 *            main HMC IP address or DNS name
	 * @param username
	 *            the ESSNI username
	 * @param password
	 *            the ESSNI password
	 * @param policy
	 *            The policy for the client to follow if the specified hostname or
	 *            ip address cannot be resolved. Must be one of
	 *            POLICY_THROW_EXCEPTION_ON_HOST_ERROR or
	 *            POLICY_ADD_CONNECTION_ON_HOST_ERROR.
	 * @return the connectionLocation.
	 * @throws UnknownHostException
	 *             If a host address cannot be resolved.
	 */
	public static final String addEssniSingleConfig(String hmcAddressMain,
			String username, String password, int policy)
			throws UnknownHostException {
		// A null secondary makes the key end in a bare colon, e.g. "hmc1:".
		return addEssniInternalConfig(hmcAddressMain, null, username, password,
				policy);
	}

	/**
	 * This method is called to add an ESSNI configuration
	 *
	 * @param hmcAddressMain
	 *            main HMC IP address or DNS name
	 * @param hmcAddressSecondary
	 *            ESSNI secondary HMC IP address or DNS name
	 * @param username
	 *            the ESSNI username
	 * @param password
	 *            the ESSNI password
	 * @param policy
	 *            The policy for the client to follow if the specified hostname or
	 *            ip address cannot be resolved. Must be one of
	 *            POLICY_THROW_EXCEPTION_ON_HOST_ERROR or
	 *            POLICY_ADD_CONNECTION_ON_HOST_ERROR.
	 * @return the connectionLocation.
	 * @throws UnknownHostException
	 *             If a host address cannot be resolved.
	 */
	public static final String addEssniDualConfig(String hmcAddressMain,
			String hmcAddressSecondary, String username, String password,
			int policy) throws UnknownHostException {
		// Unlike the single form, the dual form needs a non-empty secondary address.
		if (hmcAddressSecondary == null || hmcAddressSecondary.length() == 0)
			throw new IllegalArgumentException(
					"hmcAddressSecondary parameter is null or zero length"); //$NON-N$

		return addEssniInternalConfig(hmcAddressMain, hmcAddressSecondary,
				username, password, policy);
	}

	/**
	 * This is the internal method used by the add*Config methods.
	 */
	private static final String addEssniInternalConfig(String hmcAddressMain,
			String hmcAddressSecondary, String username, String password,
			int policy) throws UnknownHostException {
		String connectionLocation;
		boolean connectIsSuccessful;
		ESSNIConnection essniConn;

		if (hmcAddressMain == null || hmcAddressMain.length() == 0)
			throw new IllegalArgumentException(
					"hmcAddressMain parameter is null or zero length"); //$NON-N$
		if (username == null || username.length() == 0)
			throw new IllegalArgumentException(
					"username parameter is null or zero length"); //$NON-N$
		if (password == null || password.length() == 0)
			throw new IllegalArgumentException(
					"password parameter is null or zero length"); //$NON-N$

		// Key for this pair, e.g. ("hmc1", "hmc2") gives "hmc1:hmc2".
		connectionLocation = buildConnectionLocation(hmcAddressMain,
				hmcAddressSecondary);
		// Key the same main address would have on its own, e.g. "hmc1:". It is used to find a
		// single connection that can take the secondary as a peer.
		String mainConnectionLocation = buildConnectionLocation(
				hmcAddressMain, null);
		Logger.info(
				"ESSNIClient", //$NON-N$
				"addEssniInternalConfig()", //$NON-N$
				(new StringBuffer())
				.append("ESSNI connection is being added: ") //$NON-N$
				.append(connectionLocation).toString()); //$NON-N$

		// if the connection is already in the configuration, then skip adding
		// it again.
		if (essniClientMap.containsKey(connectionLocation)) {
			Logger.warn(
					"ESSNIClient", //$NON-N$
					"addEssniInternalConfig()", //$NON-N$
					(new StringBuffer())
					.append("ESSNI connection has already been added to the configuration: ") //$NON-N$
					.append(connectionLocation).toString()); //$NON-N$
			// A duplicate add returns the existing key and changes nothing, even if the
			// credentials or policy differ.
			return connectionLocation;
		}

		// else if there is an existing client for the main addr, and the
		// secondary addr is not null and not 0 length, then use the existing
		// client by adding a new peer.
		if (hmcAddressSecondary != null && hmcAddressSecondary.length() != 0
				&& essniClientMap.containsKey(mainConnectionLocation)) {
			// The existing connection is reused, so the username and password passed here are not
			// used on this path.
			essniConn = getESSNIConnection(mainConnectionLocation);
			connectIsSuccessful = essniConn
					.addPeer(hmcAddressSecondary, policy);
			// The main-only key is dropped, and the connection is stored again under whatever key
			// getConnectionLocation() reports after addPeer.
			essniClientMap.remove(mainConnectionLocation);
		} else {
			// else, create a new connection and connect to the server.
			essniConn = new ESSNIConnection(hmcAddressMain,
					hmcAddressSecondary, username, password);
			connectIsSuccessful = essniConn.connect();
		}
		// The connection is stored whether or not connect or addPeer succeeded. The outcome is
		// only logged, so callers must check queryConnectionStates or isEssniConnected.
		essniClientMap.put(essniConn.getConnectionLocation(), essniConn);

		Logger.exit(//
				"ESSNIClient", //$NON-N$
				"addEssniInternalConfig()", //$NON-N$
				"ESSNI connection was added successfully: " //$NON-N$
				+ essniConn.getConnectionLocation()
				+ "  connect() returned: " + connectIsSuccessful);//$NON-N$
		// Returns the key the connection reports, not the locally built one, so it always matches
		// the key under which the connection was just stored.
		return essniConn.getConnectionLocation();
	}

	/**
	 * This method is used to test an ESSNI connection. It will
	 * connect/disconnect to the server. It does not use a connection configuration
	 * in essniClientMap.
	 *
	 * @param hmcAddressMain
	 *            main HMC IP address or DNS name
	 * @param hmcAddressSecondary
	 *            ESSNI secondary HMC IP address or DNS name
	 * @param username
	 *            the ESSNI username
	 * @param password
	 *            the ESSNI password
	 * @return 0 if the connection test succeeded, otherwise the state of the
	 *         first connection.
	 */
	public static final int testEssniConnection(String hmcAddressMain,
			String hmcAddressSecondary, String username, String password) {
		ESSNIConnection essniConn;
		boolean connectIsSuccessful;
		int[] connStates;

		if (hmcAddressMain == null || hmcAddressMain.length() == 0)
			throw new IllegalArgumentException(
					"hmcAddressMain parameter is null or zero length"); //$NON-N$
		if (username == null || username.length() == 0)
			throw new IllegalArgumentException(
					"username parameter is null or zero length"); //$NON-N$
		if (password == null || password.length() == 0)
			throw new IllegalArgumentException(
					"password parameter is null or zero length"); //$NON-N$

		// A throwaway connection that is never put into essniClientMap.
		essniConn = new ESSNIConnection(hmcAddressMain, hmcAddressSecondary,
				username, password);
		connectIsSuccessful = essniConn.connect();
		// Disconnects before the result is checked, so nothing stays open either way. On failure
		// the states are read after the disconnect.
		essniConn.disconnect();

		if (connectIsSuccessful) {
			Logger.info("ESSNIClient", "testEssniConnection()", //$NON-N$
					(new StringBuffer())
					.append("ESSNI connection was tested successfully: ") //$NON-N$
					.append(essniConn.getConnectionLocation()).toString()); //$NON-N$
			return 0;
		}

		// Reads the first two elements, so the array must have at least two entries.
		connStates = essniConn.queryConnectionStates();
		Logger.warn("ESSNIClient", "testEssniConnection()", //$NON-N$
				(new StringBuffer())
				.append("ESSNI connection failed the connection test: ") //$NON-N$
				.append(essniConn.getConnectionLocation()).append(" codes: ") //$NON-N$
				.append(connStates[0]).append("|")//$NON-N$
				.append(connStates[1]).toString()); //$NON-N$

		return connStates[0];
	}

	/**
	 * This method is called to update the authentication of an ESSNI connection.
	 *
	 * @param connectionLocation
	 *            returned by all successful add*Config methods.
	 * @param username
	 *            the ESSNI username
	 * @param password
	 *            the ESSNI password
	 * @return whether the authentication was updated.
	 * @throws IllegalArgumentException If the username or password is null or
	 *         zero length.
	 */
	public static final boolean updateEssniConfig(String connectionLocation,
			String username, String password) {
		ESSNIConnection essniConn;
		boolean wasUpdated;

		if (username == null || username.length() == 0)
			throw new IllegalArgumentException(
					"username parameter is null or zero length"); //$NON-N$
		if (password == null || password.length() == 0)
			throw new IllegalArgumentException(
					"password parameter is null or zero length"); //$NON-N$

		// Unlike the add methods, a null or unknown location gives false, not an exception. The
		// credentials are still checked first and can throw.
		if (connectionLocation == null) {
			Logger.error("ESSNIClient", "updateEssniConfig()", //$NON-N$
					"connectionLocation is null"); //$NON-N$
			return false;
		}
		if (!essniClientMap.containsKey(connectionLocation)) {
			Logger.info("ESSNIClient", "updateEssniConfig()", //$NON-N$
					"map " + essniClientMap.keySet().toString()); //$NON-N$
			Logger.error("ESSNIClient", "updateEssniConfig()", //$NON-N$
					"connectionLocation not found in essniClientMap: " //$NON-N$
					+ connectionLocation);
			return false;
		}

		essniConn = (ESSNIConnection) essniClientMap.get(connectionLocation);
		wasUpdated = essniConn.updateAuthentication(username, password);

		Logger.info("ESSNIClient", "updateEssniConfig(String,String)", //$NON-N$
				(new StringBuffer()).append(
						"ESSNI connection authentication was updated: " //$NON-N$
						+ "connection=").append(connectionLocation) //$NON-N$
				.append(", user=").append(username).append(", updated=") //$NON-N$
				.append(wasUpdated).toString()); //$NON-N$
		return wasUpdated;
	}

	/**
	 * This method disconnects and removes a configuration.
	 *
	 * @param connectionLocation
	 *            a string identifying the primary and secondary HMC addresses, see
	 *            buildConnectionLocation.
	 * @return indicates whether remove was successful.
	 */
	public static final boolean removeEssniConfig(String connectionLocation) {
		ESSNIConnection essniConn;

		if (connectionLocation == null) {
			Logger.error("ESSNIClient", "removeEssniConfig()",
					"connectionLocation is null"); //$NON-N$
			return false;
		}
		if (!essniClientMap.containsKey(connectionLocation)) {
			Logger.error("ESSNIClient", "removeEssniConfig()", //$NON-N$
					"connectionLocation not found in essniClientMap: " //$NON-N$
					+ connectionLocation);
			Logger.error("ESSNIClient", "removeEssniConfig()", //$NON-N$
					"essni client keys: " + essniClientMap.keySet());
			return false;
		}

		// Removed from the map before the disconnect, so once the disconnect starts the location
		// can no longer be looked up.
		essniConn = (ESSNIConnection) essniClientMap
				.remove(connectionLocation);
		essniConn.disconnect();

		Logger.info("ESSNIClient", "removeEssniConfig(String)", //$NON-N$
				(new StringBuffer()).append(
						"ESSNI connection was shutdown and removed: ") //$NON-N$
				.append(connectionLocation).toString()); //$NON-N$
		return true;
	}

	/**
	 * Returns the connection states of the connection, or {-1, -1} if the
	 * connection location is null or unknown.
	 */
	public static final int[] queryConnectionStates(String connectionLocation) {
		ESSNIConnection essniConn;

		if (connectionLocation == null) {
			Logger.info("ESSNIClient", "queryConnectionStates(String)",
					"Connection location was null"); //$NON-N$
			// A fresh {-1, -1} for each call means an unknown location, as opposed to a real
			// state.
			return new int[] { -1, -1 };
		}
		if (!essniClientMap.containsKey(connectionLocation)) {
			Logger.info("ESSNIClient", "queryConnectionStates(String)",
					"Connection location was not found: " + connectionLocation); //$NON-N$
			return new int[] { -1, -1 };
		}

		essniConn = (ESSNIConnection) essniClientMap.get(connectionLocation);
		return essniConn.queryConnectionStates();
	}

	/**
	 *
	 * This method will determine whether the connection is connected.
	 *
	 * @param connectionLocation
	 *            as returned by addConfig
	 * @return true if the connection is connected.
	 */

	public static final boolean isEssniConnected(String connectionLocation) {
		ESSNIConnection essniConn;

		if (connectionLocation == null) {
			Logger.error("ESSNIClient", "isEssniConnected()", //$NON-N$
					"connectionLocation is null"); //$NON-N$
			return false;
		}
		if (!essniClientMap.containsKey(connectionLocation)) {
			Logger.error("ESSNIClient", "isEssniConnected()", //$NON-N$
					"connectionLocation not found in essniClientMap: " //$NON-N$
					+ connectionLocation);
			return false;
		}

		essniConn = (ESSNIConnection) essniClientMap.get(connectionLocation);
		return essniConn.isConnected();
	}

	public static final ESSConfig[] queryEssList(String connectionLocation)
			throws ConfigBuildException {
		ESSNIConnection essniConn;

		if (connectionLocation == null) {
			Logger.info("ESSNIClient", "queryEssList()", //$NON-N$
					"connectionLocation=null"); //$NON-N$
			// An unknown or null location gives an empty array, never null.
			return new ESSConfig[0];
		}
		if (!essniClientMap.containsKey(connectionLocation)) {
			Logger.info("ESSNIClient", "queryEssList()", //$NON-N$
					"connectionLocation not found in essniClientMap: " //$NON-N$
					+ connectionLocation);
			return new ESSConfig[0];
		}

		essniConn = (ESSNIConnection) essniClientMap.get(connectionLocation);
		return essniConn.getEssList();
	}

	public static final NIFastCCWIOStream getEssniFccwIOStream(
			String connectionLocation, String essName, int clusterNumber,
			int essniQueueSize) throws ServerUnsupportedException,
			ServerAuthenticationException {
		ESSNIConnection connection = getESSNIConnection(connectionLocation);
		// Returns null when the location is null or not registered. getESSNIConnection logs the
		// reason.
		if (null == connection)
			return null;
		NIFastCCWIOStream fccw = connection.getEssniFccwIOStream(essName,
				clusterNumber, essniQueueSize);
		return fccw;
	}

	private static final ESSNIConnection getESSNIConnection(
			String connectionLocation) {
		if (connectionLocation == null) {
			Logger.error("ESSNIClient", "getESSNIConnection()", //$NON-N$
					"connectionLocation is null"); //$NON-N$
			return null;
		}
		if (!essniClientMap.containsKey(connectionLocation)) {
			Logger.error("ESSNIClient", "getESSNIConnection()", //$NON-N$
					"connectionLocation not found in essniClientMap: " //$NON-N$
					+ connectionLocation);
			return null;
		}

		return (ESSNIConnection) essniClientMap.get(connectionLocation);
	}

	/**
	 * This method concatenates hmcAddrMain with hmcAddrSecondary where appropriate
	 * to create a single connectionLocation string.
	 *
	 * @param hmcAddressMain
	 *            one of the configurable ip addresses of an HMC node.
	 * @param hmcAddressSecondary
	 *            another of the configurable ip addresses of an HMC node.
	 */
	public static final String buildConnectionLocation(String hmcAddressMain,
			String hmcAddressSecondary) {
		// Joins main and secondary with ":" and treats a null secondary as empty. A null main
		// makes the StringBuffer constructor throw NullPointerException.
		return (new StringBuffer(hmcAddressMain)).append(":") //$NON-N$
				.append(hmcAddressSecondary == null ? "" //$NON-N$
						: hmcAddressSecondary).toString();
	}

	public static final String buildServerLocation(
			String connectionLocation, ESSConfig essInfo) {
		// Gives "ESSNI:<connectionLocation>:<essName>", e.g. "ESSNI:hmc1:hmc2:box" when
		// connectionLocation is "hmc1:hmc2". The connection location has a colon of its own, so
		// splitting on ":" is not reliable.
		return (new StringBuffer()).append(ESSNI_SERVER_LOCATION_HEADER)
				.append(":").append(connectionLocation).append(":") //$NON-N$
				.append(essInfo.getEssName()).toString();
	}

	public static final String buildServerLocation(
			String connectionLocation, String essName) {
		return (new StringBuffer()).append(ESSNI_SERVER_LOCATION_HEADER)
				.append(":").append(connectionLocation).append(":") //$NON-N$
				.append(essName).toString();
	}

	public static final void processEvent(Event e) {
		Logger.info("ESSNIClient", "processEvent()", e.toString());

		// The size is read once before the loop, so a listener added during delivery is not
		// notified of this event.
		int num = essniListenerList.size();
		for (int i = 0; i < num; i++) {
			IEventListener l = (IEventListener) essniListenerList.get(i);
			l.eventOccured(e);
		}
	}

	public static final void addListener(IEventListener listener) {
		final String METHOD = "addListener()"; //$NON-N$
		Logger.info("ESSNIClient", METHOD,
				"IEventListener registering for events");

		// Only the latest registration is kept. Any earlier listener is dropped without notice.
		if (!essniListenerList.isEmpty()) {
			Logger.info("ESSNIClient", METHOD,
					"The essniListener should only contain 1 object. Clearing "
							+ essniListenerList.size() + " items.");
			essniListenerList.clear();
		}
		essniListenerList.add(listener);
	}

	public static final void removeListener(IEventListener listener) {
		Logger.info("ESSNIClient", "removeListener()",
				"IEventListener de-register events");
		essniListenerList.remove(listener);
	}

	public static VolumeConfig[] querySingleLSS(String connectionLocation,
			String sequence, LSSConfig lss, int[] volumes) {
		final String METHOD = "querySingleLSS()"; //$NON-N$
		// Reads the map directly, and a null location gives null from the map, so both cases
		// return null after logging.
		ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap
				.get(connectionLocation);
		if (essniConnection == null) {
			Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: "
					+ connectionLocation + ", " + essniClientMap.keySet().toString());
			return null;
		}
		return essniConnection.queryForSingleLSS(sequence, lss, volumes);
	}

	public static NICopyServicesQueryResultWrapper queryFlashCopyRelationship(
			String connectionLocation, String sourceBoxName, int lss,
			int startVolume, int endVolume) throws NIExceptionWrapper {
		final String METHOD = "queryFlashCopyRelationship"; //$NON-N$
		ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap
				.get(connectionLocation);
		if (essniConnection == null) {
			Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: "
					+ connectionLocation + ", " + essniClientMap.keySet().toString());
			// The null return for an unknown location is separate from the exceptions, which are
			// kept only for server-side failures.
			return null;
		}
		// Each NI exception is rethrown as its matching wrapper. The more specific catches come
		// before NIServerException so they are not swallowed by it.
		try {
			return new NICopyServicesQueryResultWrapper(
					essniConnection.queryFlashCopy(sourceBoxName, lss,
							startVolume, endVolume));
		} catch (NIUnavailableServerException e) {
			throw new NIUnavailableServerExceptionWrapper(e);
		} catch (NIUnsupportedException e) {
			throw new NIUnsupportedExceptionWrapper(e);
		} catch (NIUnauthorizedServerException e) {
			throw new NIUnauthorizedServerExceptionWrapper(e);
		} catch (NIServerException e) {
			throw new NIServerExceptionWrapper(e);
		}
	}

	public static NICopyServicesQueryResultWrapper queryPPRCRelationship(
			boolean issueToSource, String connectionLocation,
			String issueToBoxName, int lss, int startVolume, int endVolume)
			throws NIExceptionWrapper {
		final String METHOD = "queryPPRCRelationship"; //$NON-N$
		ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap
				.get(connectionLocation);
		if (essniConnection == null) {
			Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: "
					+ connectionLocation + ", " + essniClientMap.keySet().toString());
			return null;
		}
		try {
			return new NICopyServicesQueryResultWrapper(
					essniConnection.queryPPRC(issueToSource, issueToBoxName,
							lss, startVolume, endVolume));
		} catch (NIUnavailableServerException e) {
			throw new NIUnavailableServerExceptionWrapper(e);
		} catch (NIUnsupportedException e) {
			throw new NIUnsupportedExceptionWrapper(e);
		} catch (NIUnauthorizedServerException e) {
			throw new NIUnauthorizedServerExceptionWrapper(e);
		} catch (NIServerException e) {
			throw new NIServerExceptionWrapper(e);
		}
	}

	public static Map<String, File> exportConfigurationDataFiles(
			String connectionLocation, String type, String sequence,
			File targetDirectory, boolean forceOverwrite)
			throws UnsupportedOperationException {
		final String METHOD = "exportConfigurationDataFiles"; //$NON-N$
		Map<String, File> filesMap = new HashMap<String, File>();
		// Prefix of the timestamp file names, e.g. type "t" and sequence "7" give
		// "t.7.pokeable.timestamp".
		String basename = type + "." + sequence; //$NON-N$
		ESSNIConnection connection = getESSNIConnection(connectionLocation);
		// An unknown location gives an empty map, while null results from the export give null, so
		// callers must handle both.
		if (connection == null)
			return filesMap;
		NIExportFileResult[] results = null;
		try {
			results = connection.exportConfigurationDataFiles(type, sequence,
					targetDirectory, forceOverwrite);
		} catch (NIUnsupportedException e) {
			// The NIUnsupportedException is not attached as a cause.
			throw new UnsupportedOperationException();
		}
		if (results == null) {
			Logger.error(ESSNIClient.class, METHOD, "Export results are null"); //$NON-N$
			return null;
		}

		for (NIExportFileResult result : results) {
			if (result.isSuccessful()) {
				String resultKey;
				String timestampKey;
				String timestampFileName;
				if (result.getResultType().equals("pokable")) { //$NON-N$
					resultKey = ESSNIClient.POKEABLE_FILE_KEY;
					timestampKey = ESSNIClient.POKEABLE_TIMESTAMP_KEY;
					timestampFileName = basename
							+ ESSNIClient.POKEABLE_TIMESTAMP_EXTENSION;
				} else if (result.getResultType().equals("ics")) { //$NON-N$
					timestampFileName = basename
							+ ESSNIClient.ICS_TIMESTAMP_EXTENSION;
					resultKey = ESSNIClient.ICS_FILE_KEY;
					timestampKey = ESSNIClient.ICS_TIMESTAMP_KEY;
				} else {
					Logger.debug(ESSNIClient.class, METHOD,
							"Unexpected result type " + result.getResultType());
					// Only the pokeable and ics file types are kept.
					continue;
				}

				// Falls back to the local clock when the server gives no timestamp.
				String timestamp = result.getTimeStamp();
				if (timestamp == null)
					timestamp = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT)
							.format(new Date());

				File resultFile = new File(targetDirectory,
						result.getRelativeFileName());
				// A later successful result of the same type replaces the earlier file in the map.
				filesMap.put(resultKey, resultFile);

				File timestampFile = new File(targetDirectory,
						timestampFileName);
				try {
					// Writes with the platform default charset and replaces any existing file.
					Files.write(timestampFile.toPath(), timestamp.getBytes());
					// The timestamp key is added only if the write succeeded. The file key stays
					// even when it fails.
					filesMap.put(timestampKey, timestampFile);
				} catch (IOException e) {
					Logger.exception(ESSNIClient.class, METHOD, e);
				}
			} else
				Logger.error(ESSNIClient.class, METHOD,
						"An exported file result was unsuccessful: "
								+ result.toString());
		}

		return filesMap;
	}
}
