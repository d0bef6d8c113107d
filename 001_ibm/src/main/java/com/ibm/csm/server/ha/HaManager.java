package com.ibm.csm.server.ha;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.CommControl;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.msg.HaConnEstablishedMessage;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMAccessController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.dgc.VMID;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HaManager extends Thread implements HAConstants, CSMComponent,
		HAMgrInterface {
	/**
	 * The default port that the HA Manager uses to communicate with remote HA
	 * managers. This port is used if the HA port is not specified in the
	 * configuration file.
	 */
	public static final int DEFAULT_HA_PORT = 9561;

	/**
	 * The default port that the GUI uses to communicate with remote HA managers
	 * for https interactions during HA. This port is used if it cannot be
	 * determined.
	 */
	public static final int DEFAULT_GUI_HTTPS_PORT = 9559;

	private static final String DEFAULT_TRUST_STORE = "etc/csmTrust.jks";

	private static SSLSocketFactory sslClientSocketFactory = null;

	/**
	 * A globally unique identifier for this server
	 */
	private static final String SERVER_GUID = createGUID();

	/**
	 * A flag to indicate if buffering is to be used when reading/writing to
	 * sockets.
	 */
	private static final boolean useBuffer = CSMConfiguration.get(
			"com.ibm.csm.server.ha.HaManager.useBuffer", true);

	/**
	 * What a remote HA manager sends before its connection is established:
	 * its connection parcel and its role request.
	 */
	private static final ObjectInputFilter HANDSHAKE_FILTER = ObjectInputFilter.Config
			.createFilter("com.ibm.csm.server.ha.HaConnEstParcel;com.ibm.csm.server.ha.msg.HaMessage;!*");

	/**
	 * The HA version number we use in CSM license files to verify capabilities
	 */
	private static final int LICENSE_VERSION = 3;

	private final HaServerMgr serverMgr;

	/**
	 * The host name of the HA Manager
	 */
	private final String localHostName;
	/**
	 * The host IP of the HA Manager used for failing over if the host name is
	 * not resolvable
	 */
	private final String localIpAddress;

	/**
	 * The number of the port HA provides as a service to other servers.
	 */
	private final int localPort;

	/**
	 * Creates a unique identifier from a VM id, with ':' replaced by 'S'.
	 * 
	 * @return the unique identifier
	 */
	public static final String createGUID() {
		return new VMID().toString().replace(':', 'S');
	}

	/** Whether a sync is in progress, and a waiter for its completion */
	private volatile boolean isSyncing = false;
	private final SyncChangeWaiter syncChangeWaiter;

	/**
	 * The Server socket for remote HA servers to communicate through.
	 */
	private ServerSocket servSock = null;

	private boolean isManagerRunning = false;

	/**
	 * Create a new CSM HA Manager object.
	 */
	public HaManager() {
		super("HAManager");

		this.isManagerRunning = false;

		this.syncChangeWaiter = new SyncChangeWaiter();

		InetAddress netAddr = null;
		try {
			netAddr = HardwareLayer.getLocalHost(InetAddress.getLocalHost()
					.getCanonicalHostName());
		} catch (UnknownHostException ex) {
			RMLog.log
					.fatal(
							this,
							"HaManager()",
							"Error looking up host address for localhost; will not know "
									+ "localhost net address: " + ex.getMessage());
			RMLog.log.exception(this, "HaManager()", ex);
		}

		if (netAddr != null) {
			this.localHostName = netAddr.getCanonicalHostName();
			this.localIpAddress = netAddr.getHostAddress();
		} else {
			this.localHostName = "localhost";
			this.localIpAddress = "127.0.0.1";
		}

		this.localPort = getLocalHAPort();
		RMLog.log.debug(this, "HaManager()", "Local HA standby port = "
				+ this.localPort);

		this.serverMgr = new HaServerMgr(this, this.localHostName,
				this.localIpAddress);
	}

	/**
	 * Starts up the HA Manager. The HA manager will listen for remote HA
	 * managers.
	 */
	public final synchronized void startup() {
		if (isManagerRunning == false) {
			isManagerRunning = true;

			// Open server socket and wait for connections from standby
			// manager...
			final ServerSocketFactory ssFactory = CommControl
					.getSSLServerSocketFactory(
							"communications.haKeyStore",
							"communications.haKeyStorePwd");
			try {

				this.servSock = ssFactory.createServerSocket(this.localPort);
			} catch (IOException ioe) {
				RMLog.log.fatal(this, "startup()",
						"Error creating server socket; will not be able to "
								+ "start HA manager: " + ioe.getMessage());
				RMLog.log.exception(this, "startup()", ioe);

				isManagerRunning = false;
				RMLog.log.message(this, "startup()", "IWNR3082E",
						new String[] { this.localHostName });
				return;
			}

			start();
			RMLog.log.message(this, "startup()", "IWNR3080I",
					new String[] { this.localHostName });
			RMLog.log.info(this, "startup()", "CSM HA has been started on port "
					+ this.localPort);
		}
	}

	/**
	 * Stops the HA manager; its connection is closed outside its lock, which a first sync that is
	 * running waits for.
	 */
	public final void shutdown() {
		stopListening();
		closeHaConnections();
	}

	/** Stops the HA manager from listening for remote HA managers. */
	private synchronized void stopListening() {
		if (isManagerRunning) {
			isManagerRunning = false;

			if (this.servSock != null) {
				try {

					this.servSock.close();
				} catch (IOException se) {
					RMLog.log.exception(this, "shutdown()", se);
				}
				this.servSock = null;
			}

			notifyAll();
			RMLog.log.message(this, "startup()", "IWNR3081I",
					new String[] { this.localHostName });
			RMLog.log.info(this, "shutdown()", "CSM HA has been shutdown");
		}
	}

	/**
	 * Returns the Server Mgr
	 * 
	 * @return the Server Mgr object
	 */
	protected HaServerMgr getServerMgr() {
		return this.serverMgr;
	}

	private void closeHaConnections() {
		this.serverMgr.shutdown();
	}

	/**
	 * This method encapsulates the <i>readObject</i> invocation. This method
	 * reads the object from an object input stream and handles any exceptions
	 * that may occur.
	 * 
	 * @param input
	 *            - the object input stream
	 * @param serverInfo
	 *            - the HA Server information
	 * @return the HaObject read from the object input stream
	 */
	private final HaObject readHaObject(final ObjectInputStream input,
			final HAServerInfo serverInfo) throws HaConnectionException {
		try {
			return (HaObject) input.readObject();

		} catch (IOException ex) {

			RMLog.log.exception(this, "readHaObject()", ex);

			throw new HaConnectionException("Unable to read messages from "
					+ serverInfo + ": " + ex.getMessage(), new HaMessage(
					114), ex);
		} catch (ClassCastException ex) {

			RMLog.log.exception(this, "readHaObject()", ex);

			throw new HaConnectionException("ClassCastException from "
					+ serverInfo + ": " + ex.getMessage(), new HaMessage(
					116), ex);
		} catch (ClassNotFoundException ex) {

			RMLog.log.exception(this, "readHaObject()", ex);

			throw new HaConnectionException("ClassNotFoundException from "
					+ serverInfo + ": " + ex.getMessage(), new HaMessage(
					116), ex);
		} catch (final Exception ex) {

			RMLog.log.exception(this, "readHaObject()", ex);

			throw new HaConnectionException("Unexpected exception from "
					+ serverInfo + ": " + ex.getMessage(), new HaMessage(
					999), ex);
		}
	}

	/**
	 * This method creates and returns a new HA Connection manager
	 * 
	 * @param altServerInfo
	 *            - the alternate HA Server information
	 * @param isLocalActive
	 *            - true if the local server is the active server; false if the
	 *            local server is the standby server
	 * @param socket
	 *            - the socket used for communications with the alternate HA
	 *            server
	 * @param input
	 *            - the input stream used to communicate with the alternate HA
	 *            manager
	 * @param output
	 *            - the output stream used to communicate with the alternate HA
	 *            manager
	 * @param syncMgr
	 *            - the sync manager to use on the local server
	 * @return the HaConnectionManager object
	 */
	protected final HaConnectionMgr connMgrFactory(
			final HAServerInfo altServerInfo, final boolean isLocalActive,
			final Socket socket, final ObjectInputStream input,
			final ObjectOutputStream output, final HaSyncManager syncMgr) {
		if (isLocalActive) {
			return new HaActiveConnMgr(this, this.serverMgr, socket, input,
					output, new HAServerInfo(altServerInfo.getServerHostName(),
							altServerInfo.getServerIpAddress(), "STANDBY",
							Integer.valueOf(altServerInfo.getServerPort()),
							Integer.valueOf(altServerInfo.getGuiHTTPSPort())),
					(HaActiveSyncManager) syncMgr);
		} else {
			return new HaStandbyConnMgr(this, this.serverMgr, socket, input,
					output, new HAServerInfo(altServerInfo.getServerHostName(),
							altServerInfo.getServerIpAddress(), "ACTIVE",
							Integer.valueOf(altServerInfo.getServerPort()),
							Integer.valueOf(altServerInfo.getGuiHTTPSPort())),
					(HaStandbySyncManager) syncMgr);
		}
	}

	/**
	 * This method creates a new HA connection with the alternate HA manager
	 * specified in the input parameter. If a connection is successfully made
	 * with the new HA manager, a new HaConnectionManager object is returned.
	 * Else a Java exception is thrown.
	 * 
	 * @param serverInfo
	 *            - the alternate HA server information
	 * @param isLocalActive
	 *            - true if the local server is the active server; false if the
	 *            local server is the standby server
	 * @return the HaConnectionManager object
	 * @throws HaConnectionException
	 */
	protected final HaConnectionMgr createConnection(
			final HAServerInfo serverInfo, final boolean isLocalActive,
			final HaSyncManager syncMgr) throws HaConnectionException {
		final String METHOD = "createConnection()";

		RMLog.log.trace(this, METHOD, "Creating a connection with "
				+ serverInfo + " with the target port "
				+ serverInfo.getServerPort() + "; isLocalActive="
				+ isLocalActive);

		// Create the socket and the input and output streams
		Socket socket;
		ObjectOutputStream output;
		ObjectInputStream input;
		try {
			socket = getClientSSLSocketFactory()
					.createSocket(serverInfo.getServerHostName(),

					serverInfo.getServerPort());

			if (useBuffer == true) {

				output = new ObjectOutputStream(new BufferedOutputStream(socket
						.getOutputStream()));

				output.flush();

				input = new ObjectInputStream(new BufferedInputStream(socket
						.getInputStream()));
			} else {

				output = new ObjectOutputStream(socket.getOutputStream());

				input = new ObjectInputStream(socket.getInputStream());
			}
		} catch (final IOException ex) {

			RMLog.log.exception(this, METHOD, ex);

			throw new HaConnectionException("Unable to connect to "
					+ serverInfo + ": " + ex.getMessage(), new HaMessage(
					144), ex);
		}

		// Send this server's UID and protocol version to the remote server...
		try {
			RMLog.log.trace(this, METHOD,
					"Sending HaConnEstParcel with local port = "
							+ getLocalHAPort() + " and version = 0x"
							+ Integer.toHexString(268435456)
									.toUpperCase());

			int guiHttpsPort = getGUIHttpsPort();

			output.writeObject(new HaConnEstParcel(SERVER_GUID,
					268435456, CSM.getLocalServerGUID(),
					getLocalHAPort(), guiHttpsPort));

			output.flush();
			output.reset();
		} catch (final IOException ex) {
			RMLog.log.exception(this, METHOD, ex);

			throw new HaConnectionException(
					"Unable to send server UID to " + serverInfo + ": "
							+ ex.getMessage(), new HaMessage(
							115), ex);
		}

		RMLog
				.log
				.trace(
						this,
						METHOD,
						"read the response of sedding the HaConnEstParcel to the active server");

		// Read the response to the connection parcel
		final HaMessage estResponse = (HaMessage) readHaObject(input,
				serverInfo);

		if (estResponse.getMessage() != 112) {

			RMLog.log.error(this, METHOD, "HA server connection failure due to: " +
								estResponse.toString());

			throw new HaConnectionException(
					"Server connection failure due to incompatibility: "
							+ estResponse.getMessage(), estResponse);
		} else if (estResponse instanceof HaConnEstablishedMessage) {
			HaConnEstablishedMessage haConnEstMsg =
				(HaConnEstablishedMessage) estResponse;

			RMLog.log.info(this, METHOD,
					"Remote GUI HTTPS Port = " + haConnEstMsg.getGuiHttpsPort());

			serverInfo.setGuiHttpsPort(haConnEstMsg.getGuiHttpsPort());

			serverInfo.setHaState(8);
		}

		// The next phase is to exchange the initial role messages
		int initialMsg, expRespMsg;
		if (isLocalActive) {
			initialMsg = 0;
			expRespMsg = 17;
		} else {
			initialMsg = 16;
			expRespMsg = 1;
		}

		// Write our initial message...
		try {
			output.writeObject(new HaMessage(initialMsg));
			output.flush();
		} catch (final IOException ex) {
			RMLog.log.exception(this, METHOD, ex);

			throw new HaConnectionException(
					"Unable to send messages to " + serverInfo + ": "
							+ ex.getMessage(), new HaMessage(
							115), ex);
		}

		// Now read the other server's response
		HaMessage response = (HaMessage) readHaObject(input, serverInfo);
		if (response.getMessage() != expRespMsg) {
			throw new HaConnectionException("Unexpected message from "
					+ serverInfo, new HaMessage(response.getMessage()));
		}

		// If we didn't get an exception, we now have a successful connection...
		return connMgrFactory(serverInfo, isLocalActive, socket, input, output,
				syncMgr);
	}

	/**
	 * Return the GUI https port to report to the remote server.
	 * 
	 * @return the GUI https port to report to the remote server.
	 */
	public int getGUIHttpsPort() {
		int guiHttpsPort =
			HAGUIPortLocator.getGUIHTTPSPort();
		if (guiHttpsPort < 0) {
			guiHttpsPort = DEFAULT_GUI_HTTPS_PORT;
		}
		return guiHttpsPort;
	}

	/**
	 * This method creates the HaServerInfo object from the server name and port
	 * number given as an input parameter.
	 * 
	 * @param serverName
	 *            - the name of the remote HA server
	 * @param haServerRole
	 *            - the role of the server
	 * @param port
	 *            - the HA port of the server
	 * @param guiHttpsPort
	 *            - the GUI https port of the server
	 * @return the HaServerInfo object
	 * @throws UnknownHostException
	 */
	private static final HAServerInfo createServerInfo(
			final String serverName, String haServerRole,
			final int port, int guiHttpsPort) throws UnknownHostException {
		final InetAddress netAddr = InetAddress.getByName(serverName);
		final String canonicalHostName = netAddr.getCanonicalHostName();
		final String hostAddress = netAddr.getHostAddress();

		return new HAServerInfo(canonicalHostName, hostAddress,
				haServerRole, Integer.valueOf(port),
				Integer.valueOf(guiHttpsPort));
	}

	/**
	 * This implements the CSM HA Command Line Interface, setServerAsStandby. It
	 * will make the local server become the standby server of the given
	 * active server.
	 * 
	 * @param activeServer
	 *            - the name of the new active HA server
	 * @return
	 */
	public final CmdResult setServerAsStandby(String activeServer,
											  String activeHAPort) {
		final String METHOD = "setServerAsStandby()";

        String traceStr = "activeServer=" + activeServer
    			+ ", haPort=" + activeHAPort;

		RMLog.log.entry(this, METHOD, traceStr);

		if (!HaManager.isHaLicenseEnabled()) {
			final CmdResult result = new CmdResult("IWNR3070E",
					new String[] { this.localHostName });
			
			RMLog.log.exit(this, METHOD,
					"Exiting method for " + activeServer + ": " + result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;
		}

		CSMAccessController.checkPermission(AdministratorPermission.permission);

		if (activeServer == null || activeServer.trim().length() == 0) {
			final CmdResult result = new CmdResult(
					"IWNR3010E", new String[] { });
			
			RMLog.log.exit(this, METHOD,
					"Exiting method for " + activeServer + ": " + result.toString());
			RMLog.log.message(this, METHOD, result);
			return result;

		} else {
	    	int	activeHAPortInt = getPortFromString(activeHAPort, getRemoteHAPort());
			if (activeHAPortInt < 1) {
				final CmdResult result = new CmdResult(
						"IWNR3022E", new String[0]);
				
				RMLog.log.exit(this, "setStandbyServer()",
						"Exiting method for " + traceStr + ": "
								+ result.toString());
				
				RMLog.log.message(this, "setStandbyServer()", result);
				
				return result;
			}

			final HAServerInfo activeServerInfo;
			try {
				activeServerInfo = createServerInfo(activeServer, "ACTIVE",
						Integer.valueOf(activeHAPortInt),
						DEFAULT_GUI_HTTPS_PORT);
			} catch (UnknownHostException ex) {
				RMLog.log.error(this, METHOD,
						"Unknown active server host " + activeServer);
				RMLog.log.exception(this, METHOD, ex);

				final CmdResult result = new CmdResult(
						"IWNR3011E",
						new String[] { activeServer, this.localHostName});
				
				RMLog.log.exit(this, METHOD,
						"Exiting method for " + activeServer + ": " + result.toString());
				
				RMLog.log.message(this, METHOD, result);
				
				return result;
			}

			RMLog
					.log
					.trace(
							this,
							METHOD,
							"activehost: "
									+ activeServerInfo.getServerHostName()
									+ " activeIP: "
									+ activeServerInfo.getServerIpAddress()
									+ " active HA port: "
									+ activeHAPort
									+ " standbyhost: " + this.localHostName
									+ " standbyIP: " + this.localIpAddress
									+ " standby HA port: " + getLocalHAPort());

			if ((this.localHostName
							.equals(activeServerInfo
									.getServerHostName()) || this.localIpAddress
					.equals(activeServerInfo.getServerIpAddress()))
							&& activeHAPortInt == getLocalHAPort()) {
				final CmdResult result = new CmdResult(
						"IWNR3012E", new String[] {
								activeServer, this.localHostName });
				
				RMLog.log.exit(this, METHOD,
						"Exiting method with " + activeServer + ": " + result.toString());
				
				RMLog.log.message(this, METHOD, result);
				
				return result;
			}

			final CmdResult result = this.serverMgr
					.makeLocalStandby(activeServerInfo);
			
			RMLog.log.exit(this, METHOD, "Exiting method with "
					+ activeServer + ": " + result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;
		}
	}

	/**
	 * This implement the CSM HA command line interface, setStandbyServer. It
	 * will contact the ha standby server and make it become the standby of
	 * this server.
	 * 
	 * @param standbyServer
	 * @param standbyUsername
	 * @param standbyPassword
	 * @return
	 */
	public final CmdResult setStandbyServer(String standbyServer,
											String standbyUsername, String standbyPassword,
											String standByPort) {
        String traceStr = "standbyServer=" + standbyServer
        		+ ", standbyUsername=" + standbyUsername
        		+ ", standbyPort=" + standByPort;
		RMLog.log.entry(this, "setStandbyServer()",
				"Entering method with parms: " + traceStr);

		if (!HaManager.isHaLicenseEnabled()) {
			final CmdResult result = new CmdResult(
					"IWNR3070E", new String[] {this.localHostName });
			
			RMLog.log.exit(this, "setStandbyServer()",
					"Exiting method for " + traceStr + ": "
							+ result.toString());
			
			RMLog.log.message(this, "setStandbyServer()", result);
			
			return result;
		}

		CSMAccessController.checkPermission(AdministratorPermission.permission);

		if (standbyServer == null || standbyServer.trim().length() == 0) {
			final CmdResult result = new CmdResult(
					"IWNR3030E", new String[0]);
			
			RMLog.log.exit(this, "setStandbyServer()",
							"Exiting method for " + traceStr + ": "
									+ result.toString());
			
			RMLog.log.message(this, "setStandbyServer()", result);
			
			return result;

		} else if (standbyUsername == null
				|| standbyUsername.trim().length() == 0) {
			final CmdResult result = new CmdResult(
					"IWNR3031E", new String[0]);
			
			RMLog.log.exit(this, "setStandbyServer()",
							"Exiting method for " + traceStr + ": "
									+ result.toString());
			
			RMLog.log.message(this, "setStandbyServer()", result);
			
			return result;

		} else if (standbyPassword == null
				|| standbyPassword.trim().length() == 0) {
			final CmdResult result = new CmdResult(
					"IWNR3032E", new String[0]);
			
			RMLog.log.exit(this, "setStandbyServer()",
							"Exiting method for " + traceStr + ": "
									+ result.toString());
			
			RMLog.log.message(this, "setStandbyServer()", result);
			
			return result;

		} else {
	    	int	standByHAPortInt = getPortFromString(standByPort,
	    			getRemoteHAPort());
			if (standByHAPortInt < 1) {
				final CmdResult result = new CmdResult(
						"IWNR3037E", new String[0]);
				
				RMLog.log.exit(this, "setStandbyServer()", "Exiting method for "
						+ traceStr + ": " + result.toString());
				
				RMLog.log.message(this, "setStandbyServer()", result);
				
				return result;
			}
			else {
				RMLog.log.trace(this, "setStandbyServer",
						"Validated port: " + standByHAPortInt);
			}

			try {
				createServerInfo(standbyServer, "STANDBY",
						standByHAPortInt, DEFAULT_GUI_HTTPS_PORT);
			} catch (UnknownHostException ex) {
				RMLog.log.error(this, "setStandbyServer()",
						"Unknown standby server host " + standbyServer);
				RMLog.log.exception(this, "setStandbyServer()", ex);

				final CmdResult result = new CmdResult(
						"IWNR3033E", new String[] { standbyServer,
								this.localHostName });
				RMLog.log.message(this, "setStandbyServer()", result);
				return result;
			}

			// Create the java connection with the standby
			final CSMClient csm;
			try {
				final int standByPortInt = getRemotePort();
				RMLog.log.trace(this, "setStandbyServer",
						"Create Java connection with the standby server "
								+ standbyServer
								+ " to authenticate using port "
								+ getRemotePort());

				csm = new CSMClient(standbyServer, standByPortInt,
						standbyUsername, standbyPassword);

				RMLog.log.trace(this, "setStandbyServer",
						"Connect with the standby server success.");
			} catch (final CSMClientException ex) {
				RMLog.log.exception(this, "setStandbyServer( )", ex);

				final CmdResult result = new CmdResult(
						"IWNR3034E", new String[] { this.localHostName,
								standbyServer,
								Integer.toString(ex.getType()) });
				
				RMLog.log.exit(this, "setStandbyServer()", "Exiting method for "
						+ traceStr + ": " + result.toString());
				RMLog.log.message(this, "setStandbyServer()", result);
				
				return result;
			}

			CmdResult theResult;

			try {
				RMLog.log.trace(this, "setStandbyServer",
						"Issue the setServerAsStandby command to the CSM client");

				if (this.localHostName.indexOf('.') == -1) {
					RMLog.log.trace(this, "setStandbyServer",
							"For setServerAsStandby(): Do not have FQDN: "
								+ this.localHostName
								+ " using IP instead " + this.localIpAddress
								+ " and port " + getLocalHAPort());
					theResult = csm
							.getHAMgr().setServerAsStandby(this.localIpAddress,
									Integer
											.valueOf(getLocalHAPort())
											.toString());
				}
				else {
					RMLog.log.trace(this, "setStandbyServer",
							"For setServerAsStandby(): Have FQDN so using "
								+ this.localHostName + " with port "
								+ getLocalHAPort());
					theResult = csm
							.getHAMgr().setServerAsStandby(this.localHostName,
									Integer
											.valueOf(getLocalHAPort())
											.toString());
				}

				// Retry once if the remote side reported IWNR2999E
				if (theResult.getMsgKey().equalsIgnoreCase("IWNR2999E") ) {
					if (this.localHostName.indexOf('.') == -1) {
						RMLog.log.trace(this, "setStandbyServer",
								"For setServerAsStandby(): Do not have FQDN: "
									+ this.localHostName
									+ " using IP instead " + this.localIpAddress
									+ " and port " + getLocalHAPort());
						theResult = csm
								.getHAMgr().
									setServerAsStandby(this.localIpAddress,
										Integer.valueOf(getLocalHAPort()).toString());
					}
					else {
						RMLog.log.trace(this, "setStandbyServer",
								"For setServerAsStandby(): Have FQDN so using "
									+ this.localHostName + " with port "
									+ getLocalHAPort());
						theResult = csm
								.getHAMgr().
									setServerAsStandby(this.localHostName,
										Integer.valueOf(getLocalHAPort()).toString());
					}
				}
			} catch (final CSMClientException ex) {
	
				RMLog.log.exception(this, "setStandbyServer()", ex);

				final CmdResult result = new CmdResult(
						"IWNR3035E", new String[] { this.localHostName,
								standbyServer,
								Integer.toString(ex.getType()) });
				
				RMLog.log.exit(this, "setStandbyServer()", "Exiting method for "
						+ traceStr + ": " + result.toString());
				
				RMLog.log.message(this, "setStandbyServer()", result);
				
				return result;
			} catch (final Exception ex) {
				// Catch generic exception
				RMLog.log.error(this, "setStandbyServer()",
						"Unknown exception occured for " + traceStr
								+ ": " + ex.getMessage());
				RMLog.log.exception(this, "setStandbyServer()", ex);

				final CmdResult result = new CmdResult(
						"IWNR3036E", new String[] { this.localHostName,
								standbyServer });
				
				RMLog.log.exit(this, "setStandbyServer()", "Exiting method for "
						+ traceStr + ": " + result.toString());
				
				RMLog.log.message(this, "setStandbyServer()", result);
				
				return result;
			}
			
			if (theResult.getResultType() != 0) {
				// There was a problem -- see if we used the fully
				// qualified domain name and failed
				if (this.localHostName.indexOf('.') >= 0) {
					RMLog.log.info(this, "setStandbyServer()",
							"Failed to use the FQDN of " + this.localHostName
							+ " for " + traceStr + "; will try the IP address ("
							+ this.localIpAddress + ") and port: " + getLocalHAPort()
							+ ": " + theResult.toString());
					
					CmdResult theResultIP = null;
					try {
						theResultIP = csm.getHAMgr().setServerAsStandby( this.localIpAddress,
											Integer.valueOf(getLocalHAPort()).toString());
					} catch (final CSMClientException ex) {
						RMLog.log.exception(this, "setStandbyServer()", ex);

						theResultIP = new CmdResult(
								"IWNR3035E", new String[] { this.localHostName,
										standbyServer,
										Integer.toString(ex.getType()) });
						
						RMLog.log.warning(this, "setStandbyServer()",
								"Error setting with IP address for " + traceStr
								+ ": " + theResultIP.toString());
					} catch (final Exception ex) {
						// Catch generic exception
						RMLog.log.error(this, "setStandbyServer()",
								"Unknown exception occured for " + traceStr
								+ ": " + ex.getMessage());
						RMLog.log.exception(this, "setStandbyServer()", ex);

						theResultIP = new CmdResult(
								"IWNR3036E", new String[] { this.localHostName,
										standbyServer });
						
						RMLog.log.exit(this, "setStandbyServer()",
								"Error setting with IP address for " + traceStr
								+ ": " + theResultIP.toString());
					}

					if (theResultIP.getResultType() == 0) {
						RMLog.log.exit(this, "setStandbyServer()",
								"Exiting method as successful for the IP address for " + traceStr
							+ ": " + theResultIP.toString());
						
						RMLog.log.message(this, "setStandbyServer()", theResultIP);
						
						return theResultIP;
					}
					
					RMLog.log.warning(this, "setStandbyServer()",
							"Call to setServerAsStandby failed for the IP address for " + traceStr
							+ ": " + theResultIP.toString());
				}
				
			}

			RMLog.log.exit(this, "setStandbyServer()", "Exiting method for "
					+ traceStr + ": " + theResult.toString());
			
			RMLog.log.message(this, "setStandbyServer()", theResult);
			
			return theResult;
		}
	}

	/**
	 * This implements the CSM HA Command Line Interface, setServerAsStandby,
	 * for legacy clients that do not pass the HA port. The remote HA port
	 * from the configuration is used.
	 * 
	 * @param activeServer
	 *            - the name of the new active HA server
	 * @return
	 */
	public final CmdResult setServerAsStandby(final String activeServer) {
		RMLog.log.entry(this, "setServerAsStandby()", "Legacy client call. Looking up HA port.");
    	int	port = 0;
		String	ipAddr = null;
		
		try
		{
			InetAddress netAddr = InetAddress.getByName(activeServer);
			ipAddr = netAddr.getHostAddress();
		}
		catch (UnknownHostException e)
		{
			RMLog.log.message(this, "setStandbyServer()", "Unable to get port for server " + activeServer);
		}

		port = getRemoteHAPort();
		return setServerAsStandby(activeServer, Integer.valueOf(port).toString());
	}

	/**
	 * This implement the CSM HA command line interface, setStandbyServer,
	 * without a standby port; the remote HA port from the configuration is
	 * used.
	 * 
	 * @param standbyServer
	 * @param standbyUsername
	 * @param standbyPassword
	 * @return
	 */
	public final CmdResult setStandbyServer(final String standbyServer,
			final String standbyUsername, final String standbyPassword) {
		return setStandbyServer(standbyServer, standbyUsername, standbyPassword, null);
	}

	/**
	 * This implements the CSM HA Command Line Interface, removeHaServer. It
	 * will remove the given HA server.
	 * 
	 * @param haServer
	 *            - the HA server to remove
	 * @return
	 */
	public final CmdResult removeHaServer(final HAServerInfo haServer) {
		final String METHOD = "removeHaServer()";

		RMLog.log.entry(this, METHOD, "Entering method with server "
				+ haServer);

		if (!HaManager.isHaLicenseEnabled()) {
			final CmdResult result = new CmdResult(
					"IWNR3070E", new String[] { this.localHostName });
			
			RMLog.log.exit(this, METHOD,
					"Exiting method for " + haServer + ": " + result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;
		}

		final CmdResult result;
		if (haServer == null) {
			result = new CmdResult(
					"IWNR3040E", new String[0]);
			
			RMLog.log.exit(this, METHOD,
					"Exiting method for " + haServer + ": " + result.toString());
			RMLog.log.message(this, METHOD, result);
			return result;

		} else {
			result = this.serverMgr.removeHaServer(haServer);

			RMLog.log.exit(this, METHOD,
					"Exiting method for " + haServer + ": " + result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;

		}
	}

	/**
	 * This implements the CSM HA Command Line Interface, reconnect. It will
	 * reconnect the HA servers.
	 * 
	 * @return
	 */
	public final RMCmdResult reconnect() {
		final String METHOD = "reconnect()";

		RMLog.log.entry(this, METHOD, "Entering method...");

		if (!HaManager.isHaLicenseEnabled()) {
			final RMCmdResult result = new RMCmdResult(
					"IWNR3070E", new String[] { this.localHostName });
			RMLog.log.exit(this, METHOD, "Exiting method with result: "
					+ result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;
		}

		final RMCmdResult result = this.serverMgr.reconnect();

		RMLog.log.exit(this, METHOD, "Exiting method with result: "
				+ result.toString());
		
		RMLog.log.message(this, METHOD, result);
		
		return result;

	}

	/**
	 * This implements the CSM HA Command Line Interface, haTakeover.
	 * 
	 * @return
	 */
	public final CmdResult haTakeover() {
		final String METHOD = "haTakeover()";

		RMLog.log.entry(this, METHOD, "Entering method...");

		if (!HaManager.isHaLicenseEnabled()) {
			final CmdResult result = new CmdResult(
					"IWNR3070E", new String[] { this.localHostName });
			RMLog.log.exit(this, METHOD, "Exiting method with result: "
					+ result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;
		}

		final CmdResult result = this.serverMgr.haTakeover();
		RMLog.log.exit(this, METHOD, "Exiting method with result: "
				+ result.toString());
		
		RMLog.log.message(this, METHOD, result);
		
		return result;

	}

	/**
	 * This implements the CSM HA Command Line Interface, getHAStatus. It will
	 * return the HA status of the servers.
	 * 
	 * @return
	 */
	public final HAStatusResult getHAStatus() {
		final String METHOD = "getHAStatus()";

		RMLog.log.entry(this, METHOD, "Entering method");

		if (!HaManager.isHaLicenseEnabled()) {
			final HAStatusResult result = new HAStatusResult(
					"IWNR3070E", new String[] { this.localHostName },
					true, new HAServerInfo[0], 0);
			RMLog.log.exit(this, METHOD, "Exiting method with result: "
					+ result.toString());
			return result;

		}
		final HAStatusResult result = this.serverMgr.getHAStatus();
		RMLog.log.exit(this, METHOD, "Exiting method with result: "
				+ result.toString());
		
		RMLog.log.message(this, METHOD, result);
		
		return result;
	}

	public CheckCmdResult checkCommand(final String haCommand) {
		final String METHOD = "checkCommand(String)";

		RMLog.log.entry(this, METHOD, "haCommand=" + haCommand);

		if (!HaManager.isHaLicenseEnabled()) {
			final CheckCmdResult result = new CheckCmdResult(
					"IWNR3070E", new String[] { this.localHostName });
			result.setCmdPrompts(new CmdPrompt[0]);
			RMLog.log.exit(this, METHOD, "Exiting method with result: "
					+ result.toString());
			
			RMLog.log.message(this, METHOD, result);
			
			return result;
		}

		CheckCmdResult result = new CheckCmdResult(
				"IWNR3100I", new String[] { haCommand });
		
		CmdPrompt[] prompts = new CmdPrompt[1];
		if ("Define Standby".equalsIgnoreCase(haCommand)) {
			prompts[0] = new CmdPrompt("IWNR3111W",
					new String[0], new Date(), 0);
		} else if ("Reconnect".equalsIgnoreCase(haCommand)) {
			prompts[0] = new CmdPrompt("IWNR3110W",
					new String[0], new Date(), 0);
		} else if ("Remove Standby".equalsIgnoreCase(haCommand)) {
			prompts[0] = new CmdPrompt("IWNR3112W",
					new String[0], new Date(), 0);
		} else if ("Set this Server as Standby".equalsIgnoreCase(haCommand)) {
			prompts[0] = new CmdPrompt("IWNR3113W",
					new String[0], new Date(), 0);
		} else if ("Takeover".equalsIgnoreCase(haCommand)) {
			prompts[0] = new CmdPrompt("IWNR3114W",
					new String[0], new Date(), 0);
		} else if ("Remove Active".equalsIgnoreCase(haCommand)) {
			prompts[0] = new CmdPrompt("IWNR3115W",
					new String[0], new Date(), 0);
		} else {
			result.setMsgKey("IWNR3101E");
			prompts = new CmdPrompt[0];
		}
		result.setCmdPrompts(prompts);
		RMLog.log.exit(this, METHOD, "haCommand=" + haCommand
				+ "; Exiting method with result: " + result.toString());
		
		RMLog.log.message(this, METHOD, result);
		
		return result;
	}

	public void addHaOverviewListener(HAOverviewListener listener) {
	}

	public void removeHaOverviewListener(HAOverviewListener listener) {
	}

	public final void sendHwMappingCmd(final HaHwMapping mappingCmd) {
		this.serverMgr.sendUpdateCmd(mappingCmd);
	}

	public final void sendHostConnectionCmd(
			final HaHostConnection hostConnectionCmd) {
		this.serverMgr.sendUpdateCmd(hostConnectionCmd);
	}

	public final void sendUpdateDbCmd(final HaDb updateCmd) {
		this.serverMgr.sendUpdateCmd(updateCmd);
	}

	public final void sendConnectionStatus(final HaObject status) {
		RMLog.log.entry(this, "sendConnectionStatus");
		this.serverMgr.sendConnectionStatus(status);
		RMLog.log.exit(this, "sendConnectionStatus");
	}

	protected final void sendSyncDbCmd(final DbSyncMsg syncDbCmd) {
		if (!isSyncing()) {
			return;
		}
		this.serverMgr.sendSyncDbCmd(syncDbCmd);

	}

	protected final synchronized void haSyncPending() {
		this.isSyncing = true;
		this.serverMgr.goSyncPending();
	}

	protected final synchronized void haSyncStart() {
		this.isSyncing = true;
		this.serverMgr.goSyncReady();
	}

	protected final synchronized void haSyncComplete() {
		this.isSyncing = false;
		this.syncChangeWaiter.notifyOfSyncCompletion();
		this.serverMgr.goSyncComplete();
	}

	protected final synchronized void haSyncFailed(final HaSyncFailureMsg failureMsg) {
		this.isSyncing = false;
		this.syncChangeWaiter.notifyOfSyncCompletion();
		if (this.serverMgr != null) {
			this.serverMgr.goSyncFailure(failureMsg);
		}
	}

	protected final boolean haSyncTableStart(String tableName) {
		return this.serverMgr.haSyncTableStart(tableName);
	}

	protected final boolean haSyncTableComplete(String tableName) {
		return this.serverMgr.haSyncTableComplete(tableName);
	}

	/**
	 * Blocks the caller until a sync completion has occurred.
	 */
	public final void waitForSyncComplete() {
		this.syncChangeWaiter.waitForSyncCompletion();
	}

	public boolean isActive() {
		return this.serverMgr.isActive();
	}

	public final synchronized boolean isSyncing() {
		return this.isSyncing;
	}

	public boolean canLocalProcessUpdates() {
		return this.serverMgr.canLocalProcessUpdates();
	}

	public final void waitForCanLocalProcessUpdates() {
		this.serverMgr.waitForCanLocalProcessUpdates();
	}

	protected final void enableLocalProcessUpdates() {
		this.serverMgr.enableLocalProcessUpdates();
	}

	public synchronized boolean isManagerRunning() {
		return this.isManagerRunning;
	}

	public final void run() {
		String METHOD = "run()";

		while (isManagerRunning()) {
			// Now just hang out, listening for remote connections...
			RMLog.log.trace(this, METHOD,
					"Waiting for new HA connection...");

			Socket newConn = null;
			ObjectInputStream ois = null;
			ObjectOutputStream oos = null;

			try {
				// Wait for connection...
				while (this.isManagerRunning && newConn == null) {
					try {
						newConn = this.servSock.accept();

					} catch (final IOException ioe) {
						if ( isManagerRunning() ) {
							loopToRestart();
						}
					}
				}

				// If we were shutdown while waiting for accept, just exit...
				if (!isManagerRunning()) {
					break;
				}

				RMLog.log.trace(this, METHOD,
									"HA connection has been established to remote host "
									+ newConn.getInetAddress().getHostName() + " on port "
									+ newConn.getPort() + " from local host "
									+ newConn.getLocalAddress().getHostName() + " and port "
									+ newConn.getLocalPort());

				if (useBuffer == true) {

					ois = new ObjectInputStream(new BufferedInputStream(newConn
							.getInputStream()));

					oos = new ObjectOutputStream(new BufferedOutputStream(newConn
							.getOutputStream()));

					oos.flush();
				} else {

					ois = new ObjectInputStream(newConn.getInputStream());

					oos = new ObjectOutputStream(newConn.getOutputStream());
				}
				final AtomicBoolean established = new AtomicBoolean(false);
				ois.setObjectInputFilter(info -> established.get() ? ObjectInputFilter.Status.UNDECIDED
						: HANDSHAKE_FILTER.checkInput(info));

				HAServerInfo serverInfo = new HAServerInfo(
						newConn.getInetAddress().getCanonicalHostName(),
						newConn.getInetAddress().getHostAddress(),
						"UNKNOWN", Integer.valueOf(this.localPort),
						Integer.valueOf(DEFAULT_GUI_HTTPS_PORT));
				serverInfo.setHaState(8);

				// Read the initial connection request...
				HaMessage request;
				HaConnEstParcel estParcel;

				try {
					estParcel = (HaConnEstParcel) readHaObject(ois, serverInfo);

					// Get the HA port from the HaConnEstParcel
					int port = estParcel.getHaPort();
					if (port != this.localPort) {
						RMLog.log.error(this, METHOD,
								"Active and standby ports do not match. HaConnEstParcel port = "
										+ port);
					} else {
						RMLog.log.trace(this, METHOD,
								"HaConnEstParcel port = " + port);
					}

					serverInfo.setHaPort(port);

					RMLog.log.info(this, METHOD,
										"Remote GUI HTTPS Port = " +
										estParcel.getGuiHttpsPort());

					serverInfo.setGuiHttpsPort(estParcel.getGuiHttpsPort());

				} catch (HaConnectionException haex) {
					try {

						oos.writeObject(haex.getHaMsg());

						oos.flush();
						oos.reset();
					} catch (IOException ioex) {

						RMLog.log.exception(this, METHOD + ":oos.writeObject",
								ioex);
					}
					throw haex.fillInStackTrace();
				}

				// Make sure we aren't trying to connect to ourselves
				if (SERVER_GUID.equals(estParcel.getServerUID())) {
					HaMessage msg = new HaMessage(118);
					oos.writeObject(msg);

					oos.flush();
					oos.reset();
					throw new HaConnectionException(
							"The local server is the same as the one trying to connect with it", msg);
				}

				// Make sure we have the correct version
				if (estParcel.getServerVersion() != 268435456) {
					HaMessage msg = new HaMessage(116);
					oos.writeObject(msg);

					oos.flush();
					oos.reset();
					throw new HaConnectionException(
							"The local server version (0x"
									+ Integer
											.toHexString(268435456)
											.toUpperCase()
									+ ") is not the same version as the remote server version (0x"
									+ Integer.toHexString(
											estParcel.getServerVersion())
											.toUpperCase() + ")", msg);
				}

				if (!HaManager.isHaLicenseEnabled()) {
					HaMessage msg = new HaMessage(700);
					oos.writeObject(msg);

					oos.flush();
					oos.reset();
					throw new HaConnectionException(
							"The local server doesn't have a valid license to support HA", msg);
				}

				CSM.setLocalServerGUID(estParcel.getHAHeartbeatGUID());

				// The connection is established...			
				final HaConnEstablishedMessage haMsg =
					new HaConnEstablishedMessage(
						112,
						this.getGUIHttpsPort());

				oos.writeObject(haMsg);

				oos.flush();
				oos.reset();

				// Read a request from the other server: We need to know if
				// we're the new active or standby server in the relationship
				try {
					request = (HaMessage) readHaObject(ois, serverInfo);
					established.set(true);
				} catch (HaConnectionException haex) {

					// Attempt to send the error message to the remote server
					try {
						oos.writeObject(haex.getHaMsg());

						oos.flush();
						oos.reset();
					} catch (IOException ioex) {
						RMLog.log.exception(this, METHOD + ":oos.writeObject",
								ioex);
					}

					throw haex.fillInStackTrace();
				}

				try {
					HaMessage msg;

					synchronized (this) {
						switch (request.getMessage()) {
							case 0:
								this.serverMgr.connectServerAsActive(
										buildServerInfo(serverInfo,
												"ACTIVE"), newConn, ois,
										oos);
								break;

							case 16:
								this.serverMgr.connectServerAsStandby(
										buildServerInfo(serverInfo,
												"STANDBY"), newConn,
										ois, oos);
								break;

							default:
								msg = new HaMessage(888);
								throw new HaConnectionException(
										"The message request is invalid: "
												+ msg.toString(), msg);
						}
					}
				} catch (HaConnectionException haex) {
					RMLog.log.info(this, METHOD,
							"Error starting HA connection for " + serverInfo
									+ ": " + haex.getMessage());

					try {

						oos.writeObject(haex.getHaMsg());

						oos.flush();
						oos.reset();
					} catch (IOException ioex) {

						RMLog.log.exception(this, METHOD + ":oos.writeObject",
								ioex);
					}

					throw haex.fillInStackTrace();
				}
			} catch (Throwable ex) {
				if (isManagerRunning()) {
					RMLog.log.exception(this, METHOD + ":Throwable", ex);
				}
				
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception e) {
						if (isManagerRunning()) {
							RMLog.log.exception(this, METHOD + ":ois.close", e);
						}
					}
				}
				if (oos != null) {
					try {
						oos.close();
					} catch (Exception e) {
						if (isManagerRunning()) {
							RMLog.log.exception(this, METHOD + ":oos.close", e);
						}
					}
				}
				if (newConn != null) {
					try {
						newConn.close();
					} catch (Exception e) {
						if (isManagerRunning()) {
							RMLog.log.exception(this, METHOD + ":newConn.close", e);
						}
					}
				}
			}
			
			if ( isManagerRunning() ) {
				try {
					sleep(3000);
				} catch (InterruptedException ex) {
					RMLog.log.exception(this, METHOD, ex);
				}
			}
		}

		RMLog.log.trace(this, METHOD,
				"HA manager is no longer listening for connections");
	}

	private void loopToRestart() {
		String METHOD = "loopToRestart";
		
    	boolean	startupSuceeded = false;
    	
    	while ( !startupSuceeded ) {
    		try {
    			Thread.sleep(15000);
    	    } catch (InterruptedException ie) {
    	        Thread.currentThread().interrupt(); // re-interrupt
    	    }
    		
    		RMLog.log.info(this, METHOD, "Attempting to restart");
    		
    		if ( servSock != null && servSock.isClosed() == false ) {
    			try {
    				servSock.close();
    			} catch ( IOException ioe ) {
    				RMLog.log.exception(this, METHOD, ioe);
    			}
    		}
    		
    		// Open server socket and wait for connections from standby
			// manager...
			final ServerSocketFactory ssFactory = CommControl
					.getSSLServerSocketFactory(
							"communications.haKeyStore",
							"communications.haKeyStorePwd");
			try {

				servSock = ssFactory.createServerSocket(this.localPort);
				startupSuceeded = true;
			} catch (IOException ioe) {
				RMLog.log.exception(this, METHOD, ioe);
			}
    	}
	}

	/**
	 * This method creates the HaServerInfo object, based on the serverInfo
	 * passed and the newRole value specified.
	 * 
	 * @param serverInfo
	 *            - the existing server information
	 * @param newRole
	 *            - the new role for the returned HaServerInfo object
	 * @return the HaServerInfo object
	 */
	private static final HAServerInfo buildServerInfo(
			final HAServerInfo serverInfo, final String newRole) {
		HAServerInfo newServerInfo = new HAServerInfo(
				serverInfo.getServerHostName(), serverInfo.getServerIpAddress(),
				newRole, Integer.valueOf(serverInfo.getServerPort()),
				Integer.valueOf(serverInfo.getGuiHTTPSPort()));
		newServerInfo.setHaState(serverInfo.getHaState());
		return newServerInfo;
	}

	private static SSLSocketFactory getClientSSLSocketFactory() {
		if (sslClientSocketFactory != null) {
			return sslClientSocketFactory;
		}
		try {
			// Trust managers backed by the HA trust store
			TrustManager[] tms = getTrustManagers();

			String ssl_protocol = CSMClientConfig.get(
					"csmclient.ssl_protocol", "TLSv1.2");

			SSLContext context = SSLContext.getInstance(ssl_protocol);
			context.init(null, tms, null);

			sslClientSocketFactory = context.getSocketFactory();
		} catch (final Exception e) {
			RMLog.log.exception("HaManager", "getClientSSLSocketFactory()", e);
			sslClientSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		return sslClientSocketFactory;
	}

	private static TrustManager[] getTrustManagers() throws IOException,
			GeneralSecurityException {
		final String truststore = CSMConfiguration.get(
				"communications.haTrustStore", DEFAULT_TRUST_STORE);
		RMLog.log.trace("HaManager", "getTrustManagers()",
				"Using trust store at location " + truststore);

		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(algorithm);

		InputStream inStream = null;

		try {
			inStream = new FileInputStream(truststore);

			KeyStore kstore = KeyStore.getInstance("jks");
			kstore.load(inStream, null);

			factory.init(kstore);
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}

		return factory.getTrustManagers();
	}

	/**
	 * Checks to see if we have a valid license to support HA.
	 * 
	 * @return true if HA is enabled; false otherwise
	 */
	public static final boolean isHaLicenseEnabled() {
		final boolean twoSiteEnabled = LicenseChecker.licenseCheck(
				FeatureLicense.FEATURE_ADVANCED, LICENSE_VERSION);

		final boolean threeSiteEnabled = LicenseChecker.licenseCheck(
				FeatureLicense.FEATURE_MGM, LICENSE_VERSION);

		return twoSiteEnabled || threeSiteEnabled;
	}

	public static int getLocalHAPort() {
		return CSMConfiguration.get("communications.haPort", DEFAULT_HA_PORT);
	}

	public static int getLocalPort() {
		return CSMConfiguration.get("communications.port", 9560);
	}
	
	public static int getRemotePort() {
		return CSMConfiguration.get("communications.remote.port",
				 getLocalPort());
	}

	public static int getRemoteHAPort() {
		return CSMConfiguration.get("communications.remote.haPort",
								getLocalHAPort());
	}

	public static int getPortFromString(String portStr, int portToUseIfNull) {
		int	port = 0;
		if (portStr == null || portStr.equals("")) {
			port = portToUseIfNull;
		}
		else {
			try {
				port = Integer.parseInt(portStr);
			}
			catch (NumberFormatException ex) {
				return 0;
			}
			if ((port < 1) || (port > 65535)) {
				return 0;
			}
		}
		return port;
	}

	private final class SyncChangeWaiter {
		SyncChangeWaiter() {
		}

		public final synchronized void waitForSyncCompletion() {
			while (HaManager.this.isSyncing) {
				try {
					wait();
				} catch (InterruptedException e) {
					RMLog.log
							.exception(this, "waitForChange()", e);
				}
			}
		}

		public final synchronized void notifyOfSyncCompletion() {
			if (!isSyncing()) {
				notifyAll();
			}
		}
	}
}
