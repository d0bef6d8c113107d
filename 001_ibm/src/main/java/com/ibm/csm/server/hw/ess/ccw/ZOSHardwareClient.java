package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.DeviceNotFoundException;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.LSSDeviceServerMapping;
import com.ibm.csm.server.hw.ess.ZOSLSSConnection;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.ess.api.client.ZOSAPIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;

import java.util.Map;

/**
 * Heartbeats are never sent from this client; both heartbeat calls return a warning result
 * carrying this code instead.
 */
public class ZOSHardwareClient extends ESSHardwareClient {
	// Error presented when trying to start or stop heartbeat on a box
	public static final int HEARTBEAT_DISABLED_FOR_ZOS = 202;

	// Our own object for zOS Hyperswapping.
	private ZOSHyperswapManager zosHSM = ZOSHyperswapManager.getInstance();
		
	private final ZOSID zosid;
	
	private int state = -1;
	
	ZOSHyperswapManager zManager = CSM.getZoshm();
	private Map<ZOSID, ZOSLSSConnection> zosLssConnections = zManager
	.getZosLSSConnections();
	
	private ZOSLSSConnection thisConnection;	
	
	private boolean stopped = false;
	
	public ZOSHardwareClient(ESSHardwareLayer hardwareLayer,
			HardwareClientManager hwClientManager, String essBoxName,
			String uniqueName, int siteLocationID, String boxName,
			ZOSID zosid) throws ClientStartupException {
		// Passes the box name as both the primary and secondary name, with no addresses, because
		// this client connects by z/OS ID rather than by IP address.
		super(hardwareLayer,hwClientManager, essBoxName, -1058161986, null, null,
		        essBoxName, -1058161986, null, null,
				uniqueName, siteLocationID, null, boxName, zosid);
		this.zosid = zosid;
		// Looks up the shared z/OS LSS connection for this ID in the hyperswap manager's map; it
		// is null if no entry was registered for this ID.
		thisConnection = zosLssConnections.get(zosid);
		HWLog.log.info(this, "Constructor",  //$NON-NLS-1$	
				"Starting ZOSHardwareClient with uniqueName = " +  //$NON-NLS-1$
					uniqueName + ", and essName = " + boxName);  //$NON-NLS-1$
	}

	/**
	 * Starts the path pinger thread of the zOS Hyperswap manager unless it
	 * is disabled by configuration.
	 */
	public void startupPathPinger() {
		String METHOD = "startupPathPinger()"; //$NON-NLS-1$
		
		ZOSHyperswapManager.PeriodicPathPinger pathPinger = zosHSM.getPathPinger();
		boolean disablePathPinger = CSMConfiguration.get(
				"com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.disabled", //$NON-NLS-1$
				false);
		Log.entry(this, METHOD,  "disabled=" + disablePathPinger); //$NON-NLS-1$
		// The pinger thread can be started only once, so a pinger that is missing, already running
		// or disabled by configuration is only logged.
		if (pathPinger == null || pathPinger.isAlive() || disablePathPinger) {
			Log.error(this, METHOD, "Unable to start path pinger. PathPinger is " +  //$NON-NLS-1$
					(pathPinger != null? "already" + pathPinger.isAlive() : "null"));  //$NON-NLS-1$//$NON-NLS-2$
		} else {
			try {
				pathPinger.start();
				// Marked running only after start returns; if start throws, the running flag is
				// left unchanged.
				pathPinger.setRunning(true);
			} catch (IllegalThreadStateException e) {
				Log.exception(this, METHOD, e);
			}
		}
		Log.exit(this, METHOD);
	}
	
	public void shutdownPathPinger() {
		String METHOD = "shutdownPathPinger()"; //$NON-NLS-1$
		Log.entry(this, METHOD);
		// The pinger belongs to the hyperswap manager, not to this client, so this stops it for
		// every user of that manager.
		zosHSM.shutdownPathPinger();
		Log.exit(this, METHOD);
	}

	@Override
	public int getSortOrder() {
		return 10;
	}
		
	/**
	 * Gets the hardware location alias for this Hardware location.
	 */
	@Override
	public String getHardwareLocationAlias() {	
		// Falls back to the raw hardware location when no alias can be derived.
		String hardwareLocAlias = getHardwareLocationAliasFromServerLocation(getHardwareLocation());
		if (hardwareLocAlias == null) {
			return getHardwareLocation();
		} else {
			return hardwareLocAlias;
		}
	}
	
	/**
	 * Simple method to generate the displayed hardware location alias
	 * @param serverLocation
	 * @return A string representing the ESS display name
	 */
	public static String getHardwareLocationAliasFromServerLocation(String serverLocation) {
		// Only native z/OS locations and locations that begin with the z/OS IP header get an
		// alias; every other location, and null, yields null.
		if ((serverLocation==null) || (!serverLocation.startsWith(ZOSID.ZOS_IP_HEADER) && !serverLocation.startsWith("ZOS:NATIVE"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		
		if (serverLocation.startsWith("ZOS:NATIVE")) { //$NON-NLS-1$
			return "ZOS:NATIVE"; //$NON-NLS-1$
		}
		
		int connectionID = -1;
		
		// The third colon-separated field is the connection ID; for example, a third field of "7"
		// looks up connection 7. With two or fewer fields the lookup still runs with ID -1.
		String[] serverLocationSplit = serverLocation.split(":"); //$NON-NLS-1$
		
		if (serverLocationSplit.length>2) {
			try {
				connectionID = Integer.valueOf(serverLocationSplit[2]);
			}
			catch (NumberFormatException nfe) {
				// A non-numeric connection ID yields null rather than an exception, so the caller
				// falls back to the raw location.
				return null;
			}
		}
		
		GenericConnectionDescriptor gcd = new GenericConnectionDescriptor();
		gcd.setID(connectionID);
		
		ConnectionResult cr;
		try {
			// Any failure of the connection service, or an unsuccessful result, also yields null.
			cr = CSM.getConnectionService().get(gcd);
		}
		catch (CSMException e) {
			return null;
		}
		
		if (cr.isSuccessful()) {
			return cr.getConnection().getNameAsStorageConnection();
		}
		else {
			return null;
		}
	}

	/**
	 * @return CommandResult from not being able to stop Heartbeats
	 */
	@Override
	public CommandResult stopFreezeHeartbeat(String heartbeatName,
			String sourceBoxName, int sourceLogicalSubsystem,
			String targetBoxName, int targetLogicalSubsystem) {
		return heartbeatNotSupportedOnZOS(sourceBoxName, sourceLogicalSubsystem,
				targetBoxName, targetLogicalSubsystem);
	}

	/**
	 * @return CommandResult from not being able to start Heartbeats
	 */
	@Override
	public CommandResult startFreezeHeartbeat(FreezeThawFlags flags, String heartbeatName, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, 
			int targetLogicalSubsystem, int targetSSID) {
		return heartbeatNotSupportedOnZOS(sourceBoxName, sourceLogicalSubsystem,
				targetBoxName, targetLogicalSubsystem);
	}

	/**
	 * @param sourceBoxName
	 * @param sourceLogicalSubsystem
	 * @param targetBoxName
	 * @param targetLogicalSubsystem
	 * @return CommandResult for the operation
	 */
	private CommandResult heartbeatNotSupportedOnZOS(String sourceBoxName, int sourceLogicalSubsystem,
			String targetBoxName, int targetLogicalSubsystem) {
		StringBuffer traceBuffer = new StringBuffer("(").append(
				getHardwareLocation()).append(", sourceBoxName=").append(
				sourceBoxName).append(", sourceLogicalSubsystem=").append(
				sourceLogicalSubsystem).append(", targetBoxName=").append(
				targetBoxName).append(", targetLogicalSubsystem=").append(
				targetLogicalSubsystem);
		Log.entry(this, "heartbeatNotSupportedOnZOS", traceBuffer // $NON-NLS-1$
				.toString());
		
		String location = getHardwareLocation();
		String sourceIdentifier = ESSElementCreator.getLssElementID(
				sourceBoxName, sourceLogicalSubsystem);
		String targetIdentifier = ESSElementCreator.getLssElementID(
				targetBoxName, targetLogicalSubsystem);
		// No command is sent to the hardware; the result only reports the location and the source
		// and target LSS identifiers.
		CommandResult theResult = new CommandResult(HEARTBEAT_DISABLED_FOR_ZOS,
				"IWNH1577W", new String[]{ //$NON-NLS-1$
						location,
						sourceIdentifier,
						targetIdentifier
						});
		
		Log.exit(this, "heartbeatNotSupportedOnZOS", theResult); //$NON-NLS-1$
		return theResult;
	}
	
	/**
	 * Checks if managing the device described by the mapping
	 * @param mapping - DeviceServerMapping for a device
	 * @return boolean indicating whether this object is managing the device
	 */
	@Override
	public boolean isManagingDevice(DeviceServerMapping mapping) {
		String deviceName = mapping.getDeviceName();
		if (mapping instanceof LSSDeviceServerMapping) {
			int lss = ((LSSDeviceServerMapping)mapping).getLSS();
			// it is LSS device server mapping so candidate device is LSS
			StateMonitor stateMon = getStateMonitor();
			// The cheap in-memory checks run first, so the storage server is queried only for a
			// known, live LSS.
			if (stateMon==null) {
				return false;
			}
			DeviceMemoryMap memMap = stateMon.getMemoryMap(this);
			if (memMap==null) {
				return false;
			}
			// do not even do other checks if device is not here or not visible
			if (!memMap.containsDevice(deviceName)) {
				return false;
			}
			try {
				boolean result = memMap.isDeviceAlive(deviceName);
				if (!result) {
					return false;
				}
			} catch (DeviceNotFoundException e) {
				return false;
			}
			// At this point we know the candidate LSS is known and alive.
			// Now check the cached configuration bitmap
			if (!(memMap instanceof ESSMemoryMap)) {
				return false;
			} 
			ESSMemoryMap essMemMap = (ESSMemoryMap)memMap;
			ESSConfig essConfig = essMemMap.getEssBitmap();
			if (essConfig==null) {
				// We don't have the bitmap.  Try to get it from the storage server
				ConfigQueryResult res = getEssConfiguration();
				if (res.getReturnCode()==0) {
					essConfig = res.getEssConfig();
					essMemMap.setEssBitmap(essConfig);
				}
			}
			if (essConfig==null) {
				return false;
			}
			// The LSS must also appear in the storage server configuration.
			if (essConfig.getLss(lss)==null) {
				return false;
			}
			return true;
		}
		// Mappings that are not LSS mappings are decided by the superclass.
		return super.isManagingDevice(mapping);
	}
	
	/**
	 * Gets the ESS configuration for this client without using the configuration
	 * cache.
	 * @return ConfigQueryResult with the current configuration
	 */
	public ConfigQueryResult getESSConfigurationNoCache() {
		return getESSConfigurationNoCache(false);
	}
		
	public ConfigQueryResult getESSConfigurationNoCache(boolean revalidate) {
		// Expects the API client to be a ZOSAPIClient; any other type throws ClassCastException.
		return ((ZOSAPIClient)getESSAPIClient()).getEssConfiguration(false, false, revalidate);
	}
	
	@Override
	public void stopClient(boolean destroyClientInformation) {
		// The superclass stops first, then the shared path pinger is shut down, and only then is
		// the client marked stopped.
		super.stopClient(destroyClientInformation);
		shutdownPathPinger();
		stopped = true;
	}
	
}
