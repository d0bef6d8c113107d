package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.events.IZOSEventHelper;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * API Client for communication with a storage system through z/OS.
 * @see ESSAPIClient
 */
public class ZOSAPIClient extends ESSAPIClient {

	/**
	 * This class has a port identifier hard-coded to -1058161986 
	 */
	public static final int ZOS_CLIENT_SERVER_PORT_IDENTIFIER = -1058161986;

	/** 
	 * The hardcoded ServerGUID value for z/OS clients (this is the GUID of the server )    
	 */
	public static final String zosGUID = "ZOS"; 

  /** ESS name of the client. */
	private String essname = null;

	/** Reference to the IZOSEventHelper that handles z/OS event information */
	private final IZOSEventHelper eventHelper;

	/** Identifier of the z/OS system for this client */
	private final ZOSID id;
	
	/**
	 * Constructor
	 * Instantiates a new ZOSAPIClient which connects to an ESS box.
	 */
	public ZOSAPIClient(
		String essname,
		String uniqueName,
 		IZOSEventHelper eventHelper,
 		ZOSID id)
		throws ClientCreationException {
		
		// Both cluster slots get the same ESS name and the fixed port identifier, so cluster 0 and
		// cluster 1 describe the same box. There are no credentials because the z/OS path does not
		// log in.
		super(
			essname, //hostname
			ZOS_CLIENT_SERVER_PORT_IDENTIFIER, //port
			null, //username (not used on z/OS)
			null, //password (not used on z/OS)
			essname, //cluster 1 hostname
			ZOS_CLIENT_SERVER_PORT_IDENTIFIER, //cluster 1 port
			null, //cluster 1 username (not used on z/OS)
			null, //cluster 1 password (not used on z/OS)
			zosGUID,
			uniqueName,
			id);
			
		// These fields are assigned only after super() returns. Any override the superclass
		// constructor calls sees essname as null, which is why the trace and location builders
		// fall back to hostnameCluster0.
		this.essname = essname;
		this.eventHelper = eventHelper;
		this.id = id;
		
		// Every client starts its own helper thread here. The thread is stopped only from finalize
		// in this class.
		startEventHelper();
	}
	
	/**
	 * Each call starts another thread running the same helper, so call this only once per helper.
	 */
	public void startEventHelper() {
		new Thread(getEventHelper()).start();
	}
	
	protected void finalize () throws java.lang.Throwable
	{
		 // The helper thread is stopped before the superclass finalizer runs. This happens only if
		 // the client is garbage collected.
		 eventHelper.stopThread();
		 super.finalize();
	}
	
	/**
	 * @see ESSAPIClient#buildServerLocation(String, String)
	 */
	protected String buildServerLocation(String hostnameCluster0, String hostnameCluster1) {
		// While essname is null (during superclass construction), the cluster 0 hostname is used.
		// Afterwards the ESS name is used, e.g. essname "BOX1" gives "ZOS:BOX1".
		if (essname == null) {
			return new StringBuffer(zosGUID).append(":").append(hostnameCluster0).toString(); //$NON-NLS-1$
		}
		return new StringBuffer(zosGUID).append(":").append(essname).toString(); //$NON-NLS-1$
	}

	/**
	 * @see ESSAPIClient#buildSpecificTraceString(String, int, String, String)
	 */
	protected String buildSpecificTraceString(
		String hostnameCluster0, int postCluster0, String usernameCluster0,
		String hostnameCluster1) {
		if (essname == null) {
			return new StringBuffer(zosGUID).append(":").append(hostnameCluster0).toString(); //$NON-NLS-1$
		}
		return new StringBuffer(zosGUID).append(":").append(essname).toString(); //$NON-NLS-1$
	}
	/**
	 * @see ESSAPIClient#createSocketCommunicationHandler
	 */
	protected SocketCommunicationHandler createSocketCommunicationHandler(
		String essName,
		int portCluster,
		String usernameCluster,
		String passwordCluster,
		boolean testConnectionMode,
		String uniqueName,
		ZOSID zosid)
		throws ClientCreationException {
		return new ZOSSocketCommunicationHandler(essName,
												 portCluster,
												 usernameCluster,
												 passwordCluster,
												 getEncryption(),
												 getUseAuthentication(),
												 getEventHandler(),
												 this,
												 COMMAND_TIMEOUT_SECS,
												 COMMAND_CONNECTION_TIMEOUT_SECS,
												 testConnectionMode,
												 true,
												 uniqueName,
												 getEssniQueueSize(),
												 zosid);
	}
	

	/**
	 * Getter for the IZOSEventHelper associated with this client
	 * @return IZOSEventHelper - who will retrieve and process z/OS Event information
	 */
	public IZOSEventHelper getEventHelper() { 
		return eventHelper;
	}
	

	/**
	 * Get the ESS Configuration from the connected cluster without pinging
	 * and without using the discovery cache.
	 * 
	 * @return ConfigQueryResult contains the ESSConfig and the return code details.
	 */
	public ConfigQueryResult getEssConfigurationNoPing() {
		// No cache is used and ping is avoided, so discovery is always run fresh.
		return getEssConfiguration(false, true);
	}
	
	/**
	 * @see ESSAPIClient#getEssConfiguration()
	 */
	public ConfigQueryResult getEssConfiguration() {
		// The cache may be used and ping is not avoided.
		return getEssConfiguration(true, false);
	}

	/**
	 * @see ESSAPIClient#getEssConfiguration()
	 */
	public ConfigQueryResult getEssConfiguration(boolean allowCacheUse, boolean avoidPing) {
		return getEssConfiguration(allowCacheUse, avoidPing, false);
	}

	/**
	 * @see ESSAPIClient#getEssConfiguration()
	 */
	public ConfigQueryResult getEssConfiguration(boolean allowCacheUse, boolean avoidPing, boolean revalidate) {
		final String METHOD_NAME = "getEssConfiguration"; //$NON-NLS-1$
		// Discovery is not attempted without a z/OS connection. The result carries return code 1
		// and connection code 16. setConnection runs before the result is built in every branch,
		// so the codes read back reflect the new state.
		if (!ZOSUtility.isConnectedTozOS(id)) {
			setConnection(16);
			Logger.info(this,
						METHOD_NAME,
						"Not Running on z/OS.  Unable to obtain ESSConfig."); //$NON-NLS-1$
			return new ConfigQueryResult(null,
										 1,
										 getClientCluster0().checkConnectionCode(),
										 getClientCluster1().checkConnectionCode());
		}
		ZOSDiscoveryHelper helper = createZOSDiscoveryHelper();
		ZOSDiscoveryResult res;
		// The two-argument discover is used only when revalidation is requested.
		if (revalidate) {
			res = helper.discover(allowCacheUse, revalidate);
		} else {
		    res = helper.discover(allowCacheUse);
		}
		// A failed discovery and an empty header list are treated alike: connection code 7, return
		// code 1.
		if (!res.isSuccessful()) {
			setConnection(7);
			Logger.info(this,
						METHOD_NAME,
						"Discovery not successful.  Unable to obtain ESSConfig."); //$NON-NLS-1$
			return new ConfigQueryResult(null,
										 1,
										 getClientCluster0().checkConnectionCode(),
										 getClientCluster1().checkConnectionCode());
		}
		ZOSFDSDHeader headers[] = res.getHeaders();
		if (headers.length == 0) {
			setConnection(7);
			Logger.info(this,
						METHOD_NAME,
						"Discovery returned no headers.  Unable to obtain ESSConfig."); //$NON-NLS-1$
			return new ConfigQueryResult(null,
										 1,
										 getClientCluster0().checkConnectionCode(),
										 getClientCluster1().checkConnectionCode());
		}
		// Every element of every header is searched, and the first non-null element whose ESS name
		// matches wins. Later headers are not examined after a match.
		for (int i = 0; i < headers.length; i++) {
			ZOSStorageSystemElement elements[] = headers[i].getStorageSystemElements();
			for (int j = 0; j < elements.length; j++) {
				try {
					ZOSStorageSystemElement element = elements[j];
					if (element != null && essname.equals(element.getESSName())) {
						ESSConfig config = headers[i].getESSConfig(elements[j]);
						Logger.info(this, METHOD_NAME, "avoidPing = " + avoidPing); //$NON-NLS-1$
						// The clients are marked connected before the result is built, so the
						// codes returned are the connected ones.
						setConnection(0);
						Logger.info(this, METHOD_NAME, "Connection Codes for box " + essname + " updated to: " + //$NON-NLS-1$ //$NON-NLS-2$
							this.getClientCluster0().getSocketConnectionMonitor().checkConnectionCode() + "|" + //$NON-NLS-1$
							this.getClientCluster1().getSocketConnectionMonitor().checkConnectionCode());
						return new ConfigQueryResult(config,
													 0,
													 getClientCluster0().checkConnectionCode(),
													 getClientCluster1().checkConnectionCode());
					}
				} catch (UnsupportedEncodingException e) {
					// An encoding failure on one element is only logged, and the scan goes on to
					// the next element. A ConfigBuildException instead stops the scan with return
					// code 91.
					Logger.exception(this, METHOD_NAME, e);
				} catch (ConfigBuildException e) {
					Logger.exception(this, METHOD_NAME, e);
					setConnection(7);
					return new ConfigQueryResult(null,
												 91,
												 getClientCluster0().checkConnectionCode(),
												 getClientCluster1().checkConnectionCode());
				}
			}
		}
		// If we got this far, the box was not found
		setConnection(2);
		// Discovery succeeded but no element matched this box, so connection code 2 is set.
		Logger.info(this, METHOD_NAME, "Box " + essname + " was not found during discovery"); //$NON-NLS-1$ //$NON-NLS-2$
		return new ConfigQueryResult(null,
									 1,
									 getClientCluster0().checkConnectionCode(),
									 getClientCluster1().checkConnectionCode());
	}

	/**
	 * Updates socket monitors with the appropriate connection code
	 * 
	 * @param connection the connection code to set; 0 means connected
	 */
	private void setConnection(int connection) {
		// The old codes are read before they are overwritten, so a connection event is sent only
		// for a cluster whose code actually changes. Example: cluster 0 at 0 set to 7 sends a
		// disconnect event; cluster 0 already at 7 sends nothing.
		int[] codes = super.checkConnection();
		this.getClientCluster0().getSocketConnectionMonitor().setConnectionCode(connection);
		if (connection == 0){
			this.getClientCluster0().getSocketConnectionMonitor().setConnectedToServer(true);
		} else {
			this.getClientCluster0().getSocketConnectionMonitor().setConnectedToServer(false);
		}
		this.getClientCluster1().getSocketConnectionMonitor().setConnectionCode(connection);
		if (connection == 0){
			this.getClientCluster1().getSocketConnectionMonitor().setConnectedToServer(true);
		} else {
			this.getClientCluster1().getSocketConnectionMonitor().setConnectedToServer(false);
		}
		if (codes[0] != connection) {
			this.getClientCluster0().sendConnectionEvent(connection == 0);
		}
		if (codes[1] != connection) {
			this.getClientCluster1().sendConnectionEvent(connection == 0);
		}
	}

	/**
	 * Create a new ZOSDiscoveryHelper for the current z/OS system
	 *  
	 * @return - ZOSDiscoveryHelper
	 */
	public ZOSDiscoveryHelper createZOSDiscoveryHelper() {
		// Returns null when no connection monitor is registered for this z/OS id.
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(this.id);
		if (conn == null){
			Logger.error(this, "createZOSDiscoveryHelper", "conn is null: " + this.id); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return conn.getZOSDiscoveryHelper();
	}

	public String toString() {
		return essname;
	}

	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}
	
	/**
	 * Heartbeat reconnection needs no action here.
	 */
	protected void heartbeatReconnectEvent() {
		return; // nothing to do
	}
	
	public boolean isDeviceLssConnected(int lssNumber) {
		// Uses the cache and avoids ping. A nonzero return code or a missing configuration counts
		// as not connected.
		ConfigQueryResult res = getEssConfiguration(true,true);
		if (res.getReturnCode() != 0) {
			return false;
		}
		ESSConfig essConfig = res.getEssConfig();
		if (essConfig == null)
			return false;
		return essConfig.containsLss(lssNumber);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.ESSAPIClient#isZOS()
	 */
	protected boolean isZOS() {
		return true;
	}
}
