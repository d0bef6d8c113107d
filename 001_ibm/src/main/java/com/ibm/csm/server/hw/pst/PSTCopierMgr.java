/*
 * Runs a background heat map transfer daemon for storage boxes and keeps a cached status snapshot
 * for clients. Enabling builds one device per flagged location from its HMC addresses and
 * decrypted credentials and registers them with the daemon's device manager. It then creates,
 * configures and starts the daemon and schedules work() on a fixed period. Each run rebuilds
 * per-box connection state and transfer results in updatePSTCopierStatus, and postEvent replaces
 * lastStatusResult and posts an event only when the snapshot changed. The persisted pst_copier
 * setting decides at startup whether enabling runs.
 */
package com.ibm.csm.server.hw.pst;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.ESSManagerImpl;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionCreateException;
import com.ibm.schryption.SchryptionException;
import com.ibm.storage.ess.et.sldt.DS8KDataXferException;
import com.ibm.storage.ess.et.sldt.SLDTDaemonDeviceManager;
import com.ibm.storage.ess.et.sldt.SLDTDaemonManagerFactory;
import com.ibm.storage.ess.et.sldt.SLDTDaemonService;
import com.ibm.storage.ess.et.sldt.SLDTDaemonXferResultManager;
import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;
import com.ibm.storage.ess.et.sldt.entity.DS8KXferResult;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PSTCopierMgr implements PSTCopierMgrInterface, Work, CSMComponent {

	/**
	 * Non-null once enableService has created the daemon. enablePSTCopier treats a non-null value
	 * as already enabled, and disableService sets it back to null.
	 */
	private SLDTDaemonService		service			 						= null;
	/**
	 * True from a successful startService until a successful stopService. Both methods check it,
	 * so a repeated call does nothing.
	 */
	private boolean					serviceStarted							= false;

	private static final String		PST_SERVICE_ENABLED_SUCCESSFUL	 		= "Easy Tier Heat Map Transfer service was enabled successfully.";
	private static final String		PST_SERVICE_DISABLED_SUCCESSFUL	 		= "Easy Tier Heat Map Transfer service was disabled successfully.";
	private static final String		PST_SERVICE_STARTED_SUCCESSFUL			= "Easy Tier Heat Map Transfer service was started successfully.";
	private static final String		PST_SERVICE_STOPPED_SUCCESSFUL			= "Easy Tier Heat Map Transfer service was stopped successfully.";	
	private static final String		CONNECTED      							= "Connected";
	private static final String		CONNECTING      						= "Connecting";
	private static final String		DISCONNECTED      						= "Disconnected";
	private static final String		INACTIVE       							= "Inactive";
	private static final String		UNKNOWN_ERROR							= "UNKNOWN_ERROR";
	/**
	 * These three keys are configuration property names read by setConfigParameters. The first two
	 * are pushed to the daemon only when they are explicitly set.
	 */
	private static final String     SLDT_MAX_STORAGE						= "com.ibm.csm.server.hw.pst.PSTCopierMgr.maxStorageNumuber";
	private static final String     SLDT_XFER_WINDOW						= "com.ibm.csm.server.hw.pst.PSTCopierMgr.xferWin";
	private static final String     SLDT_SUPPORT_CHECK						= "com.ibm.csm.server.hw.pst.PSTCopierMgr.bypassSupportCheck"; 
	/**
	 * Property holding the minimum number of minutes between live connection rounds, read by
	 * checkConnectionInterval.
	 */
	private static final String		ETHMT_CONNECTION_CHECK 					= "com.ibm.csm.server.hw.pst.PSTCopierMgr.connectionCheck";
	
	private static final String		TPCR_DS8K_HEADER						= "DS8000:BOX:2107.";	
	/**
	 * This is the length of a device ID from buildDSCLIDeviceId for the usual field sizes.
	 * dscliFormatToTpcrFormat converts only IDs of exactly this length.
	 */
	private static final int		DSCLI_ID_LENGTH							= 16;

	private static final int		TRANSFER_SUCCESS				 		= 0;
	/**
	 * These last-result codes have their own message keys in buildLastXferMessageResult; any other
	 * code is looked up by field name.
	 */
	private static final int		DATA_TRANSFER_TIME_OUT			 		= 300;	

	private static final int		DEFAULT_CONNECTION_INTERVAL				= 60;

	/**
	 * Property giving the scheduler period in minutes, with DEFAULT_CHECKSTATUS as the fallback.
	 */
	private static final String		RM_SERVER_PROPERTY						= "checkPSTCopierStatus";

	private static final int		DEFAULT_CHECKSTATUS						= 1;

	/**
	 * Time in milliseconds of the last live connection round. 0 means none has run yet, so the
	 * next checkConnectionInterval call returns true; the disable paths reset it to 0.
	 */
	private long						lastConnectionCheckTime					= 0;

	private static final String		ETHMT_FILE_LOC							= "/../ethmt/";

	/**
	 * Keys are primary HMC addresses whose last connect reported IWNH1772E, and values are empty.
	 * While a key is present, getConnectionInfo skips connecting to that location; only
	 * removeFromAuthFailureList drops it.
	 */
	private Map<String, String>   authFailureConnections					= new HashMap<>();
	
	/**
	 * Cached snapshot that is returned to clients and compared in postEvent, read and replaced
	 * under updateLock. The constructor sets it, so getPSTCopierStatus reads it without a null
	 * check.
	 */
	private PSTCopierStatusResult lastStatusResult							= null;
	
	/**
	 * Set while one thread rebuilds per-box status in updatePSTCopierStatus, so a concurrent
	 * caller gets the cached snapshot instead of starting another connection round.
	 */
	private AtomicBoolean			isConnectionCheckInProgress				= new AtomicBoolean(false);
		
	private PSTCopierAPI			pstAPI									= new PSTCopierAPI();
	
	/**
	 * Static, so it guards lastStatusResult across every instance of this class, not only this
	 * one.
	 */
	private static Object			updateLock								= new Object();
	
	/**
	 * The daemon work directory is set first. Then an INACTIVE snapshot is built so a cached
	 * result exists before startup runs.
	 */
	public PSTCopierMgr() throws CSMException, ThreadServiceNotFoundException {
		Log.entry(this, "init");
		setupETHMTCopierDataLocation();
		lastStatusResult = createLastResult(INACTIVE);
		Log.exit(this, "init", lastStatusResult);
	}

	/**
	 * Checks if the pstCopier is enabled. If this is true, it enables the service.
	 */
	public void startup() {
		final String METHOD = "startup";
		if (isPSTCopierEnabled()) {
			try {
				// A failure here is only logged, so server startup continues with the copier not
				// running.
				enablePSTCopier(0);
			} catch (CSMException e) {
				Log.exception(this, METHOD, e);
				Log.trace(this, METHOD, "Error starting");
			}
		} else {
			// When the setting is disabled, the cache is reset so that every flagged location
			// shows INACTIVE.
			lastStatusResult = createLastResult(INACTIVE);
		}
	}

	private void setupPSTCopierStatusCheck() throws ThreadServiceNotFoundException {

		// The property is in minutes. With the default of 1, the first run is 60,000 ms from now
		// and then repeats every 60,000 ms with this object's work() as the task.
		int checkPSTCopierStatus = CSMConfiguration.get(RM_SERVER_PROPERTY, DEFAULT_CHECKSTATUS);
		long checkTimeInMillis = checkPSTCopierStatus * 60L * 1000;
		SchedulerService schedulerService = SchedulerService.getScheduler("CSMSEC");
		schedulerService.schedule(this, System.currentTimeMillis() + checkTimeInMillis, checkTimeInMillis);

	}

	private void disablePSTCopierStatusCheck() throws ThreadServiceNotFoundException {
		SchedulerService schedulerService = SchedulerService.getScheduler("CSMSEC");
		// Cancels by this object's reference, the same one scheduled in setupPSTCopierStatusCheck.
		schedulerService.cancel(this);
	}

	private void setupETHMTCopierDataLocation() {
		final String METHOD = "setupETHMTCopierDataLocation";
		// The copier directory sits beside the log directory: with the default logs/CSM it becomes
		// logs/CSM/../ethmt/. mkdir creates only the last level; if it fails, the daemon works in
		// the log directory itself.
		String fileDir = CSMConfiguration.get("log.fileDir", "logs/CSM");
		String fileDirForETHMT = fileDir + ETHMT_FILE_LOC;
		File file = new File(fileDirForETHMT);
		if (!file.exists() && !file.mkdir()){
			Log.error(this, "setupETHMTCopierDataLocation", "Couldn't create ETHMT directory - setting ETHMT working dir to: "+ fileDir);
			SLDTDaemonManagerFactory.setWorkDir(fileDir);
		} else {
			SLDTDaemonManagerFactory.setWorkDir(file.getAbsolutePath());
			// The logging directory system property is cleared only on the path where the
			// dedicated directory exists or was created.
			System.clearProperty("com.ibm.storage.ess.ni.logging.LogDir");
		}
	}

	

	/**
	 * Returns whether or not a server is enabled for pstCopier.
	 * 
	 * @param essName
	 * @return
	 *
	 */
	public static boolean isEssPSTEnabled(String essName) {
		// Only the first mapping for the name is consulted, and a name with no mapping counts as
		// not enabled.
		List<ESSServerMapping> essMappingList = ServerMappingHelper.getLocationFromESSName(essName);
		if (essMappingList.size() > 0) {
			return essMappingList.get(0).isAddedToPST();
		}
		return false;
	}

	/**
	 * Updates the last PST Copier Status
	 * 
	 * @return {@link PSTCopierStatusResult}
	 * @throws CSMException
	 */
	private PSTCopierStatusResult updatePSTCopierStatus() throws CSMException {
		final String METHOD = "updatePSTCopierStatus";

		boolean pstCopierEnabled = isPSTCopierEnabled();
		
		PSTCopierStatusResult cmdResult = new PSTCopierStatusResult();

		cmdResult.setPSTCopierEnabled(pstCopierEnabled);

		SLDTDaemonXferResultManager xferResultMgr;
		try {
			// If the factory or the transfer-result manager cannot be obtained, a new result
			// holding only the enabled flag and IWNH1782E is returned. In that case no connection
			// round runs.
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			xferResultMgr = pstAPI.getXferResultMgr(factory);
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}

		boolean updateConnectionStatus = false;
		
		// When checkConnectionInterval returns true it also stamps lastConnectionCheckTime. The
		// interval therefore restarts here even if this call later loses the race for
		// isConnectionCheckInProgress.
		if (isPSTCopierEnabled()) {
			updateConnectionStatus = checkConnectionInterval();
		}
		
		Map<String,PSTCopierSource> currentSources = null;
		
		synchronized(updateLock) {
			
			// With no cache, every box needs a live connect. When the setting is disabled, no
			// connect is done. Otherwise the cached per-box sources are kept, so boxes can skip
			// reconnecting between intervals.
			if(lastStatusResult == null && isPSTCopierEnabled()) {
				updateConnectionStatus = true;
			}
			
			else if(isPSTCopierEnabled() == false) {
				updateConnectionStatus = false;
			}
			
			else
				currentSources = lastStatusResult.getPSTSources();
			
		}

		Log.trace(this, "updatePSTCopierStatus", "Connection interval check: " + updateConnectionStatus);

		// Read outside the lock, so boxes flagged since the last round show up in this rebuild.
		List<ESSServerMapping> essServers = ServerMappingHelper.getPSTEnabledLocations();

		// Only one thread rebuilds the status at a time. A caller that loses this race gets the
		// cached result instead of running a second round of device
		// connections.
		if(isConnectionCheckInProgress.compareAndSet(false, true)){
		
			for (ESSServerMapping essServer : essServers) {		
				
				PSTCopierSource currentSource = null;
				
				// A box missing from the cache, such as one flagged since the last round, is
				// always connected to. Known boxes reuse their cached status unless the interval
				// has elapsed.
				if(currentSources != null)
					currentSource = currentSources.get(essServer.getEssName());
				
				if(currentSource == null)
					cmdResult.addPSTSource(essServer.getEssName(), buildPSTCopierSourceObject(xferResultMgr, essServer, true, null));
				else 
					cmdResult.addPSTSource(essServer.getEssName(), buildPSTCopierSourceObject(xferResultMgr, essServer, updateConnectionStatus, currentSource));
								
			}
					
			// The flag is cleared before returning. The new result is not cached here; callers
			// hand it to postEvent or assign it themselves.
			isConnectionCheckInProgress.set(false);
				
			return cmdResult;
			
		} else {
			
			synchronized(updateLock) {
				// The losing caller gets the cached object itself, so a following postEvent sees
				// equal snapshots and posts nothing.
				return lastStatusResult;
			}
			
		}

	}
	
	/**
	 * Creates a status result with every PST enabled location set to the given connection status
	 * @return the new status result for the manager
	 */
	private PSTCopierStatusResult createLastResult(String connectionStatus) {
		
		// No connection is attempted; each flagged location gets the given status and an empty
		// CmdResult. Used for the INACTIVE and CONNECTING snapshots.
		PSTCopierStatusResult result = new PSTCopierStatusResult();
		
		result.setPSTCopierEnabled(isPSTCopierEnabled());
		
		List<ESSServerMapping> essServers = ServerMappingHelper.getPSTEnabledLocations();
		
		for(ESSServerMapping server : essServers) {
			
			result.addPSTSource(server.getEssName(), buildCopierSource(server, connectionStatus));
			
		}
		
		return result;
		
	}

	
	/**
	 * Checks whether the connection interval has passed AND updates the lastConnectionCheckTime if it has.
	 * @return true if the connection status should be checked, false if not
	 */
	private boolean checkConnectionInterval(){
		// set interval to default 60 minutes
		int connectionInterval = CSMConfiguration.forceGet(ETHMT_CONNECTION_CHECK, DEFAULT_CONNECTION_INTERVAL);
		long currentSysTime = System.currentTimeMillis();
		long connectionIntervalLong = connectionInterval * 60L * 1000;
		// Example with the default 60 minutes: the interval is 3,600,000 ms. After a check at time
		// T, calls return false until T + 3,600,000. At that point the difference is no longer
		// smaller, so the method returns true and stamps the new time.
		if (lastConnectionCheckTime != 0 && ((currentSysTime - connectionIntervalLong) < lastConnectionCheckTime)) {
			return false;
		} else {
			lastConnectionCheckTime = currentSysTime;
			return true;
		}
	}

	private void postEvent(PSTCopierStatusResult cmdResult) {
		final String METHOD = "postEvent";
		
		synchronized(updateLock){
		
			// Equality of the whole snapshot decides. An unchanged snapshot leaves the cache and
			// listeners alone, while a changed one replaces the cache and posts one
			// PSTCopierStatusChangeEvent.
			if (lastStatusResult == null || lastStatusResult.equals(cmdResult) == false) {
				lastStatusResult = cmdResult;
				Log.debug(this, "postEvent", "Posting new ETHMT event: " + cmdResult);
				EventService.postEvent(new PSTCopierStatusChangeEvent(cmdResult));
			}
			//else nothing to report
			
		}		
	}

	/**
	 * Disables the PSTCopier Service.
	 * 
	 * @return {@link PSTCopierCmdResult}
	 * @throws CSMException
	 *
	 */
	public PSTCopierCmdResult disablePSTCopier() throws CSMException {
		final String METHOD = "disablePSTCopier";
		Log.entry(this, "disablePSTCopier");
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();
		CSMAccessController.checkPermission(new HardwareMappingPermission());

		// The persisted setting, not the service field, decides whether there is anything to
		// disable.
		if (!isPSTCopierEnabled()) {
			cmdResult.setMsgKey("IWNH1761I");
			return cmdResult;
		}

		// If stopping the daemon fails, the setting stays enabled and the stop error is returned
		// to the caller.
		if (!disableService(cmdResult)) {
			return cmdResult;
		}
		lastConnectionCheckTime = 0;
		
		// The setting is persisted as disabled only after the daemon was stopped and the status
		// check cancelled, so the next startup does not enable it again.
		setPSTCopierDisabled();

		cmdResult.setMsgKey("IWNH1764I");

		Log.exit(this, "disablePSTCopier");
		return cmdResult;
	}

	/**
	 * Called at shutdown of the system, to disable the service.
	 */
	public void shutdown() {
		final String METHOD = "shutdown";
		// Stops the daemon and drops it without changing the persisted setting, so startup enables
		// it again next time if it was enabled.
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

		try {
			disableService(cmdResult);
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
			Log.trace(this, METHOD, "Error shutting down service");
		}
	}

	/**
	 * Enables the PSTCopier Service. Also, gathers DS8k Devices, and adds them to the ETMH library
	 * 
	 * @return {@link PSTCopierCmdResult}
	 * @throws CSMException
	 *
	 */
	public PSTCopierCmdResult enablePSTCopier(long delayTime) throws CSMException {
		final String METHOD = "enablePSTCopier";
		Log.entry(this, "enablePSTCopier");
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

		CSMAccessController.checkPermission(new HardwareMappingPermission());

		// A non-null service means enabling already ran, so devices are not registered a second
		// time.
		if (this.service != null) {
			cmdResult.setMsgKey("IWNH1760I");
			return cmdResult;
		}

		List<ESSServerMapping> essServers = ServerMappingHelper.getPSTEnabledLocations();

		List<DS8KDevice> ds8kDevices = new ArrayList<DS8KDevice>();

		// addDevice also flags each added mapping in the database. Each box it adds gets an
		// IWNH1765I message.
		for (ESSServerMapping essServerMapping : essServers) {
			if (addDevice(cmdResult, ds8kDevices, essServerMapping)) {
				cmdResult.appendMsg("IWNH1765I", new String[] { essServerMapping.getEssName() });
			}
		}
		
		try{
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			// All built devices go to the device manager in one call. If the API fails, IWNH1782E
			// becomes the message key and the daemon is neither created nor started.
			pstAPI.addDevices(devmgr, ds8kDevices);
		} catch(PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}

		cmdResult.setMsgKey("IWNH1770I");

		// enableService creates and configures the daemon and persists the enabled setting.
		if (!enableService(cmdResult)) {
			return cmdResult;
		}
					
		// With no flagged locations, the daemon is created but not started and an INACTIVE
		// snapshot is posted. addStorageSystems calls startService once boxes are added while the
		// setting is enabled.
		if (essServers.isEmpty()) {
			cmdResult.appendMsg("IWNH1762I", null);
			postEvent(createLastResult(INACTIVE));
		} else {
			if (!startService(cmdResult)) {
				return cmdResult;
			}
		}

		Log.exit(this, "enablePSTCopier");
		return cmdResult;
	}

	/**
	 * Adds ESS devices to the DSCLI library to be managed by the Easy Tier (Heat Map Transfer) service.
	 * 
	 * @param elementIDs
	 *            {@link Collection} of element IDs
	 * @return {@link PSTCopierCmdResult}
	 * @throws CSMException
	 *
	 */
	public PSTCopierCmdResult addStorageSystems(Collection<String> elementIDs) throws CSMException {
		final String METHOD = "addStorageSystems";
		Log.entry(this, "addStorageSystems");
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();
		List<DS8KDevice> ds8kDevices = new ArrayList<DS8KDevice>();
		
		CSMAccessController.checkPermission(new HardwareMappingPermission());

		// Each element ID is resolved to a box name and its first mapping. A missing mapping gets
		// IWNH1630E, and a box already flagged gets IWNH1783W and is not added again. The rest go
		// through addDevice.
		for (String elementID : elementIDs) {
			Log.debug(this, "addStorageSystems", "ESS from element id: " + elementID);

			String essName = ESSElementHelper.getESSName(elementID);
			List<ESSServerMapping> essServerMapping = ServerMappingHelper.getLocationFromESSName(essName);
			if (essServerMapping.isEmpty()) {
				cmdResult.appendMsg("IWNH1630E", new String[] { elementID });
			} else if (essServerMapping.get(0).isAddedToPST()) {
				cmdResult.appendMsg("IWNH1783W", new String[] { elementID });
			} else {
				if (addDevice(cmdResult, ds8kDevices, essServerMapping.get(0))) {
					cmdResult.appendMsg("IWNH1765I", new String[] { elementID });
				}
			}

		}
		
		try{
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			// Only devices built in this call are passed; the list is handed over even when it is
			// empty.
			pstAPI.addDevices(devmgr, ds8kDevices);
		} catch(PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}

		cmdResult.setMsgKey("IWNH1770I");

		//if the service is enabled restart the service
		String PSTEnabled = SessionDBCmdHandler.findPropertySetting("pst_copier");
		// enableService does nothing when the daemon already exists, and startService does nothing
		// when it is already started. Here they only create or start whatever is not yet created
		// or started.
		if (PSTEnabled.equals("enabled")) {
			if (!enableService(cmdResult)) {
				return cmdResult;
			}
			if (!startService(cmdResult)) {
				return cmdResult;
			}
		}
		
		Log.message(this, "addStorageSystems", cmdResult);
		Log.exit(this, "addStorageSystems");
		return cmdResult;
	}

	/**
	 * Removes ESS devices from the DSCLI library managed by the Easy Tier (Heat Map Transfer) service.
	 * 
	 * @param elementIDs
	 *            {@link Collection} of element IDs
	 * @return {@link PSTCopierCmdResult}
	 * @throws CSMException
	 *
	 */
	public PSTCopierCmdResult removeStorageSystems(Collection<String> elementIDs) throws CSMException {
		final String METHOD = "removeStorageSystems";
		Log.entry(this, "removeStorageSystems");
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();
		
		CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		try{
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);

			// A failing removeDevice leaves the loop: boxes handled earlier stay removed and
			// unflagged, and the message key becomes IWNH1782E.
			for (String elementID : elementIDs) {
				Log.trace(this, "removeStorageSystems", "handle: " + elementID);
	
				String essName = ESSElementHelper.getESSName(elementID);
				List<ESSServerMapping> essServerMapping = ServerMappingHelper.getLocationFromESSName(essName);
	
				if (essServerMapping.isEmpty()) {
					cmdResult.appendMsg("IWNH1630E", new String[] { elementID });
					continue;
				} else if (!essServerMapping.get(0).isAddedToPST()) {
					cmdResult.appendMsg("IWNH1766I", new String[] { elementID });
				} else{
					pstAPI.removeDevice(devmgr, buildDSCLIDeviceId(essServerMapping.get(0)));
				}
	
				ServerMappingHelper.disablePSTCopier(essServerMapping.get(0).getServerLocation());
				cmdResult.appendMsg("IWNH1767I", new String[] { elementID });
	
			}
			
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}

		cmdResult.setMsgKey("IWNH1771I");
		Log.message(this, "removeStorageSystems", cmdResult);
		Log.exit(this, "removeStorageSystems");
		return cmdResult;
	}

	/**
	 * Removes ESS devices from the DSCLI library managed by the Easy Tier (Heat Map Transfer) service.
	 * 
	 * @param essServerMappings
	 *            {@link List} of server mappings
	 * @return {@link PSTCopierCmdResult}
	 * @throws CSMException
	 *
	 */
	public PSTCopierCmdResult removeStorageSystems(List<ESSServerMapping> essServerMappings) throws CSMException {
		final String METHOD = "removeStorageSystems";
		Log.entry(this, "removeStorageSystems");
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();
		CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		try{
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			
			// Unlike the element-ID overload, a mapping that is not flagged is skipped entirely
			// and its database flag is left untouched.
			for (ESSServerMapping essServerMapping : essServerMappings) {
				Log.trace(this, "removeStorageSystems", "handle: " + essServerMapping.getEssName());
	
				if (!essServerMapping.isAddedToPST()) {
					cmdResult.appendMsg("IWNH1766I", new String[] { essServerMapping.getEssName() });
					continue;
				} else{
					pstAPI.removeDevice(devmgr, buildDSCLIDeviceId(essServerMapping));
				}
	
				ServerMappingHelper.disablePSTCopier(essServerMapping.getServerLocation());
				cmdResult.appendMsg("IWNH1767I", new String[] { essServerMapping.getEssName() });
	
			}
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}

		cmdResult.setMsgKey("IWNH1771I");
		Log.message(this, "removeStorageSystems", cmdResult);
		Log.exit(this, "removeStorageSystems");
		return cmdResult;
	}

	/**
	 * Changes the pstCopier status to enabled Note: does not change the actual status of the copier/service, just whether or not it should be enabled the next time the system is started.
	 * 
	 * @throws CSMException
	 *
	 */
	private void setPSTCopierEnabled() throws CSMException {
		SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
		try {
			sessionDBCmdHandler.enablePSTCopier();
		} catch (CSMDBException e) {
			throw new CSMException(e);
		} finally {
			// The handler is closed in every case, and a close failure is only logged so it does
			// not replace the outcome of the update.
			try {
				sessionDBCmdHandler.close();
			} catch (CSMDBException e1) {
				Log.exception(this, "setPSTCopierEnabled", e1);
			}
		}
	}

	/**
	 * Changes the pstCopier status to disabled Note: does not change the actual status of the copier/service, just whether or not it should be enabled the next time the system is started.
	 * 
	 * 
	 * @throws CSMException
	 *
	 */
	private void setPSTCopierDisabled() throws CSMException {
		SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
		try {
			sessionDBCmdHandler.disablePSTCopier();
		} catch (CSMDBException e) {
			throw new CSMException(e);
		} finally {
			try {
				sessionDBCmdHandler.close();
			} catch (CSMDBException e1) {
				Log.exception(this, "setPSTCopierDisabled", e1);
			}
		}
	}

	private boolean enableService(PSTCopierCmdResult cmdResult) throws CSMException {

		// Only the first call creates the daemon; later calls return true without touching
		// cmdResult.
		if (service == null) {
			
			//create the service
			try {
				service = pstAPI.getService();
			} catch (PSTCopierAPIException e) {
				cmdResult.setMsgKey("IWNH1782E");
				cmdResult.setInserts(new String[] { "new SLDTDaemonService()" });
				Log.message(this, "enableService", cmdResult);
				return false;
			}
			
			//set various service configuration parameters
			setConfigParameters(service);

			// The setting is persisted as enabled only after the daemon object was obtained and
			// configured.
			setPSTCopierEnabled();

			cmdResult.setMsgKey("IWNH1763I");
			Log.trace(PSTCopierMgr.class, "enableService", PST_SERVICE_ENABLED_SUCCESSFUL);
			Log.message(this, "enableService", cmdResult);

		}

		return true;
	}
	
	private void setConfigParameters(SLDTDaemonService service) {
		if(service == null)
			return;
		
		// The maximum and window values are passed only when their property is set; otherwise the
		// daemon keeps its own defaults. The support-check flag is always passed and is false
		// unless configured.
		boolean isMaxSet = CSMConfiguration.isSet(SLDT_MAX_STORAGE);
		if(isMaxSet) {
			int maxNumber = CSMConfiguration.get(SLDT_MAX_STORAGE, 30);
			service.setMaxNumber(maxNumber);
		}
		
		boolean isXferWinSet = CSMConfiguration.isSet(SLDT_XFER_WINDOW);
		if(isXferWinSet) {
			int xferWin = CSMConfiguration.get(SLDT_XFER_WINDOW, 720);
			service.setDataXferWin(xferWin);
		}
		
		boolean ignoreSupportLevel = CSMConfiguration.get(SLDT_SUPPORT_CHECK, false);
		service.setIgnorePstSupport(ignoreSupportLevel);				
		
	}

	private boolean disableService(PSTCopierCmdResult cmdResult) throws CSMException {
		final String METHOD = "disableService";

		// A failed stop leaves service and the schedule in place and returns false with the stop
		// error.
		if (!stopService(cmdResult)) {
			return false;
		}

		// The reference is dropped even if the daemon was never started, so the next
		// enablePSTCopier creates a new one.
		this.service = null;

		try {
			// remove the status check from the schedule
			disablePSTCopierStatusCheck();
			Log.trace(this, "disableService", PST_SERVICE_DISABLED_SUCCESSFUL);
			cmdResult.setMsgKey("IWNH1764I");
		} catch (ThreadServiceNotFoundException e) {
			Log.exception(this, "disableService", e);
			cmdResult.setMsgKey("IWNH1782E");
		}

		// A new status is built and posted so listeners see the change. A scheduler lookup failure
		// still reaches this point, with IWNH1782E as the key.
		postEvent(updatePSTCopierStatus());

		lastConnectionCheckTime = 0;

		Log.message(this, "disableService", cmdResult);
		return true;
	}

	private boolean startService(PSTCopierCmdResult cmdResult) throws CSMException {
		final String METHOD = "startService";

		// Both callers run enableService first, so service is set here. A repeated call returns
		// true without changing cmdResult.
		if (!serviceStarted) {


			try {
				pstAPI.startService(service);
				
			} catch (PSTCopierAPIException e) {
				cmdResult.setMsgKey("IWNH1782E");
				cmdResult.setInserts(new String[] { "SLDTDaemon.run(service)" });
				Log.message(this, "startService", cmdResult);
				return false;
			}

			// Listeners first see every flagged box as CONNECTING, then the result of a full
			// connection round.
			postEvent(createLastResult(CONNECTING));
			
			// Set before the status round, so if that round throws, the daemon is still recorded
			// as started and stopService will stop it.
			serviceStarted = true;
			postEvent(updatePSTCopierStatus());
			
			try {
				// A scheduling failure still returns true. The daemon runs, but the key is
				// IWNH1782E and no periodic status check is scheduled.
				setupPSTCopierStatusCheck();
				cmdResult.setMsgKey("IWNH1768I");
				Log.trace(this, "startService", PST_SERVICE_STARTED_SUCCESSFUL);
			} catch (ThreadServiceNotFoundException tsnf) {
				Log.exception(this, "startService", tsnf);
				cmdResult.setMsgKey("IWNH1782E");
			}

			Log.message(this, "startService", cmdResult);
			
		}

		return true;
	}

	private boolean stopService(PSTCopierCmdResult cmdResult) throws CSMException {
		final String METHOD = "stopService";

		if (serviceStarted) {

			try {
				pstAPI.stopService(service);
			} catch (PSTCopierAPIException e) {
				cmdResult.setMsgKey("IWNH1782E");
				cmdResult.setInserts(new String[] { "SLDTDaemon.stop(service)" });
				Log.message(this, "stopService", cmdResult);
				return false;
			}
			
			serviceStarted = false;
			
			Log.trace(this, "stopService", PST_SERVICE_STOPPED_SUCCESSFUL);
			cmdResult.setMsgKey("IWNH1769I");
			Log.message(this, "stopService", cmdResult);
		}

		return true;
	}

	private ServerLocationMapping getServerLocation(ESSServerMapping essServerMapping) {
		// Server locations are colon-separated, with the primary HMC at index 1 and the secondary
		// at index 2. Credentials come from the mapping of the HMC location built from these two.
		String[] serverLocationParts = essServerMapping.getServerLocation().split(":");
		String mainHMC = serverLocationParts[1];
		String secondaryHMC = serverLocationParts[2];
		return ServerMappingHelper.getServerLocation(ESSManagerImpl.buildHmcServerLocationString(mainHMC, secondaryHMC));
	}

	/**
	 * Converts a DSCLI ID into the TPCR box name format; other names are returned unchanged.
	 *
	 * @return the box name in TPCR format
	 */
	private String dscliFormatToTpcrFormat(String systemName) {
		// Example: the 16-character ID XYZ.1234-75ABCDE keeps its characters from index 11 on,
		// ABCDE, and becomes TPCR_DS8K_HEADER followed by ABCDE.
		if (systemName.length() == DSCLI_ID_LENGTH) {
			return TPCR_DS8K_HEADER + systemName.substring(11);
		} else {
			return systemName;
		}
	}

	/**
	 * Returns the serial number of ESS name
	 * 
	 * @param essName
	 * @return
	 *
	 */
	private String getSerialNumber(String essName) {
		// The name is split on dots: for 1234.ABCDE the serial is ABCDE. A name without a dot
		// throws ArrayIndexOutOfBoundsException.
		return essName.split("\\.")[1];
	}
	
	/**
	 * Returns the device type from an essName
	 * 
	 * @param essName
	 * @return
	 *
	 */

	private String getDeviceType(String essName) {
		// For 1234.ABCDE the device type is 1234, the part before the first dot.
		return essName.split("\\.")[0];
	}

	
	/**
	 * Adds a device to be managed by PST Copier
	 * 
	 * @param cmdResult
	 * @param ds8kDevices
	 * @param essServerMapping
	 * @return
	 *
	 */
	private boolean addDevice(PSTCopierCmdResult cmdResult, List<DS8KDevice> ds8kDevices, ESSServerMapping essServerMapping) {
		final String METHOD = "addDevice";
		ServerLocationMapping serverLocationMapping = getServerLocation(essServerMapping);

		// Locations that are not ESSNI are skipped silently: the method returns false and adds no
		// message.
		if (!essServerMapping.isESSNIlocation()) {
			return false;
		}

		String serverLocation = essServerMapping.getServerLocation();
		String[] serverLocationPieces = serverLocation.split(":");
		
		// If not a valid location format, return false
		if (serverLocationPieces.length != 4) {
			cmdResult.appendMsg("IWNH1782E", new String[] {});
			return false;
		}

		String primaryHmcIP = serverLocationPieces[1];
		String secondaryHmcIP = serverLocationPieces[2];

		DS8KDevice ds8kDevice = null; 
		try {
			// The device uses the cluster 0 username and decrypted password, both HMC addresses
			// and the ID from buildDSCLIDeviceId.
			ds8kDevice = pstAPI.buildDS8KDevice(serverLocationMapping.getUsernameCluster0(), decryptPassword(serverLocationMapping.getPasswordCluster0()), primaryHmcIP, secondaryHmcIP, buildDSCLIDeviceId(essServerMapping));
		} catch (PSTCopierAPIException e) {
			cmdResult.appendMsg("IWNH1782E", new String[] {});
			Log.message(this, "addDevice", cmdResult);
			return false;
		}

		Log.debug(this, "addDevice", "Device added: " + ds8kDevice.getDeviceId());

		ds8kDevices.add(ds8kDevice);
		// The mapping is flagged in the database here, before the caller passes the list to the
		// device manager.
		ServerMappingHelper.enablePSTCopier(essServerMapping.getServerLocation());

		return true;
	}
	
	private String buildDSCLIDeviceId(ESSServerMapping essServerMapping) {
		// Example: manufacturer XYZ with trailing spaces, plant 75 and box name 1234.ABCDE give
		// XYZ.1234-75ABCDE. The trims keep padding out of the ID.
		String devId = essServerMapping.getManufacturer().trim()+ "." + getDeviceType(essServerMapping.getEssName()) + "-"+ essServerMapping.getManufacturePlant().trim() + getSerialNumber(essServerMapping.getEssName());
		Log.debug(this, "buildDSCLIDeviceId()", "Dev id: " + devId);
		return devId;
	}

	/**
	 * Checks if the pstCopier property setting is enabled
	 * 
	 * @return
	 *
	 */
	
	private boolean isPSTCopierEnabled() {
		// Any value other than exactly enabled counts as disabled.
		String PSTEnabled = SessionDBCmdHandler.findPropertySetting("pst_copier");
		if (PSTEnabled.equals("enabled")) {
			return true;
		}
		return false;
	}

	/**
	 * gets the connection information from TPC-R for the specified ESS and location
	 * 
	 * @param essServerMapping
	 * @param pstCopierSource
	 * @return
	 *
	 */
	
	private boolean getConnectionInfo(ESSServerMapping essServerMapping, PSTCopierSource pstCopierSource) {

		final String METHOD = "getConnectionInfo";

		boolean connected = false;
		CmdResult cmdResult = new CmdResult();
		DS8KDevice ds8kDevice = null;

		ServerLocationMapping serverLocationMapping = getServerLocation(essServerMapping);

		String serverLocation = essServerMapping.getServerLocation();
		String[] serverLocationPieces = serverLocation.split(":");

		// If not a valid location format, return false
		if (serverLocationPieces.length != 4) {
			cmdResult.setMsgKey("IWNH1782E");
			return false;
		}

		String primaryHmcIP = serverLocationPieces[1];
		String secondaryHmcIP = serverLocationPieces[2];

		try {
			ds8kDevice = pstAPI.buildDS8KDevice(serverLocationMapping.getUsernameCluster0(), decryptPassword(serverLocationMapping.getPasswordCluster0()), primaryHmcIP, secondaryHmcIP, buildDSCLIDeviceId(essServerMapping));
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return false;
		}
		
		// the failure list is keyed by the primary HMC part of the location
		if (!authFailureConnections.containsKey(serverLocationPieces[1])) {

			// connect reports through cmdResult. An IWNH1772E key puts the primary HMC on the
			// failure list, so later rounds stop trying with the same credentials until the entry
			// is removed.
			connected = pstAPI.connect(ds8kDevice, cmdResult, essServerMapping.getEssName());
			if("IWNH1772E".equals(cmdResult.getMsgKey())){
				authFailureConnections.put(essServerMapping.getServerLocation().split(":")[1], "");
				Log.error(this, "getConnectionInfo", "Location " + essServerMapping.getServerLocation().split(":")[1] + " was added to the PST Authentication Failure list");
			}


		} else {
			// While the location is listed, the box is reported with IWNH1772E and its element ID
			// without any connect attempt, and connected stays false.
			cmdResult.setMsgKey("IWNH1772E");
			cmdResult.setInserts(new String[] { ESSElementCreator.getEssElementID(essServerMapping.getEssName()) });
			Log.trace(this, "getConnectionInfo", "Authentication step skipped for location " + essServerMapping.getServerLocation().split(":")[1] + ", waiting on password reset in TPCR");
		}

		pstCopierSource.setCmdResult(cmdResult);
		return connected;
	}

	private String decryptPassword(String encyptedPassword) {

		final String METHOD = "decryptPassword";
		String password = null;
		Schryption sch = null;

		try {
			// The key object is built from RBPK.rbpkStr. If ESSHardwareLayer.decryptPassword
			// throws a SchryptionException, the exception is logged and null is returned.
			sch = new Schryption(RBPK.rbpkStr);
		} catch (SchryptionCreateException e1) {
			Log.exception(this, "decryptPassword", e1);
		}

		try {
			password = ESSHardwareLayer.decryptPassword(sch, encyptedPassword);
		} catch (SchryptionException e2) {
			Log.exception(this, "decryptPassword", e2);
		}

		return password;
	}

	private PSTCopierSource buildCopierSource(ESSServerMapping essServer, String state){
		
		PSTCopierSource pstCopierSource = new PSTCopierSource();

		pstCopierSource.setBoxName(essServer.getEssName());
		pstCopierSource.setStatus(state);
		pstCopierSource.setCmdResult(new CmdResult());
		
		return pstCopierSource;
		
	}

	/**
	 * Gathers all relevant information for a single ESS server (identified by essServerMapping) with information given in {@link PSTCopierSource} and {@link SLDTDaemonXferResultManager}
	 * 
	 * @param xferResultMgr
	 * @param essServer
	 * @return
	 *
	 */
	private PSTCopierSource buildPSTCopierSourceObject(SLDTDaemonXferResultManager xferResultMgr, ESSServerMapping essServer, boolean checkConnection, PSTCopierSource existingStatus) {

		PSTCopierSource pstCopierSource = new PSTCopierSource();

		pstCopierSource.setBoxName(essServer.getEssName());

		if (isPSTCopierEnabled()) {
		
			if (checkConnection) {
				// A live connect sets CONNECTED or DISCONNECTED. Otherwise the cached status and
				// message are copied, which needs a non-null existingStatus; updatePSTCopierStatus
				// passes true whenever it has no cached source.
				if (getConnectionInfo(essServer, pstCopierSource))
					pstCopierSource.setStatus(CONNECTED);

				else
					pstCopierSource.setStatus(DISCONNECTED);
			} else {
				pstCopierSource.setStatus(existingStatus.getStatus());
				pstCopierSource.setCmdResult(existingStatus.getCmdResult());
			}
	
			// Counts and results are looked up by the same device ID the box was registered under
			// with the device manager.
			String deviceID = buildDSCLIDeviceId(essServer);
			pstCopierSource.setTargetSystems(xferResultMgr.getTargetCount(deviceID));
			pstCopierSource.setSystemsLastFailed(xferResultMgr.getFailureCountBySrc(deviceID));
			
			try {
				// An API failure here leaves the result list empty while status and counts stay
				// set.
				List<SLDTDaemonXferResult> xferResults = pstAPI.getResultBySrc(xferResultMgr, deviceID);
				
				for (SLDTDaemonXferResult result : xferResults) {
					// Each result is cast to DS8KXferResult to read its per-target counts and
					// times.
					pstCopierSource.addResult(buildPSTCopierXferResultObject((DS8KXferResult) result));
				}
			} catch (PSTCopierAPIException e) {
			}
			
		} else {
			pstCopierSource.setStatus(INACTIVE);
			pstCopierSource.setCmdResult(new CmdResult());
		}

		return pstCopierSource;
		
	}

	/**
	 * Builds the {@link PSTCopierXferResult} object, converting values where necessary.
	 * 
	 * @param dsk8result
	 * @return
	 *
	 */
	private PSTCopierXferResult buildPSTCopierXferResultObject(DS8KXferResult dsk8result) {

		PSTCopierXferResult pstCopierXferResult = new PSTCopierXferResult();

		// Target IDs of device-ID length become box names; IDs of other lengths pass through
		// unchanged.
		pstCopierXferResult.setTgtBoxName(dscliFormatToTpcrFormat(dsk8result.getTarId()));
		pstCopierXferResult.setAttempts(dsk8result.getXferCount());
		pstCopierXferResult.setSuccessfulXfers(dsk8result.getXferSucCont());
		pstCopierXferResult.setFailedXfers(dsk8result.getXferFailCont());
		pstCopierXferResult.setLastXferStartTime(dsk8result.getLastStartTime());
		pstCopierXferResult.setLastXferStopTime(dsk8result.getLastEndTime());
		pstCopierXferResult.setNextXferTime(dsk8result.getNextStartTime());

		// The message depends on the three times set just above, so it must be built after them.
		pstCopierXferResult.setCmdResult(buildLastXferMessageResult(pstCopierXferResult, dsk8result.getLastResult()));

		return pstCopierXferResult;
	}

	/**
	 * Returns the variable name from {@link DS8KDataXferException} from int. If an exception is not found, UNKNOWN_ERROR is returned.
	 * 
	 * @param code
	 * @return
	 *
	 */
	private String getErrorStringFromCode(int code) {
		// Reflection maps a code to the name of the first declared field of DS8KDataXferException
		// whose int value equals it. Fields that raise either caught exception are skipped, and no
		// match gives UNKNOWN_ERROR.
		Field[] fields = DS8KDataXferException.class.getDeclaredFields();
		String errorString = UNKNOWN_ERROR;

		for (Field field : fields) {
			try {
				if (field.getInt(null) == code) {
					errorString = field.getName();
					break;
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {

			}
		}
		return errorString;
	}

	/**
	 * Gets the {@link CmdResult} based on information from {@link PSTCopierXferResult}
	 * 
	 * @param pstCopierXferResult
	 * @param lastResult
	 * @return
	 *
	 */
	private CmdResult buildLastXferMessageResult(PSTCopierXferResult pstCopierXferResult, int lastResult) {
		String insert = null;
		CmdResult cmdResult = new CmdResult();

		// If any of the three times is missing, IWNH1781I is used and no base date is set.
		if (pstCopierXferResult.getLastXferStartTime() == null || pstCopierXferResult.getLastXferStopTime() == null || pstCopierXferResult.getNextXferTime() == null) {

			cmdResult.setMsgKey("IWNH1781I");

		} else {

			// Example: code 0 gives IWNH1779I and code 300 gives IWNH1778E. A code matching a
			// field of DS8KDataXferException gives IWNH1776E with the field name as insert, and
			// any other code gives IWNH1780E.
			if (lastResult == TRANSFER_SUCCESS)
				cmdResult.setMsgKey("IWNH1779I");

			else if (lastResult == DATA_TRANSFER_TIME_OUT) {
				cmdResult.setMsgKey("IWNH1778E");
			} else {
				insert = getErrorStringFromCode(lastResult);

				if (insert.equals(UNKNOWN_ERROR)) {
					cmdResult.setMsgKey("IWNH1780E");
				} else {
					cmdResult.setMsgKey("IWNH1776E");
					cmdResult.setInserts(new String[] { insert });
				}
			}
		}

		// This branch runs only when all three times were present, so the last stop time always
		// becomes the base for relative times in the message.
		if (!"IWNH1781I".equals(cmdResult.getMsgKey())) {
			/* Use the datetime as the basis for the relative time calculations, if it is available */
			Date lastXferStopDate = pstCopierXferResult.getLastXferStopTime();
			
			if (lastXferStopDate != null) {
				cmdResult.setBaseDate(lastXferStopDate);
			}
		}
		
		return cmdResult;
	}

	public void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException {

	}

	public void removePSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException {

	}

	/**
	 * Work class - called whenever the scheduler is run.
	 */
	public void work() {
		final String METHOD = "work";
		Log.entry(this, METHOD);
		PSTCopierStatusResult cmdResult;
		try {
			// Runs every checkPSTCopierStatus minutes. A failed rebuild is logged and no event is
			// posted.
			cmdResult = updatePSTCopierStatus();
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
			return;						
		}
		
		postEvent(cmdResult);
		Log.exit(this, METHOD);
	}
	
	public void removeFromAuthFailureList(String serverLocation) {
		final String METHOD = "removeFromAuthFailureList";
		try {
			// Only the primary HMC part at index 1 is used as key, matching getConnectionInfo.
			// Input without a colon throws and is logged instead of propagated.
			String[] locationSplit = serverLocation.split(":");
			this.authFailureConnections.remove(locationSplit[1]);
			Log.trace(this, "removeFromAuthFailureList", "Location " + locationSplit[1] + " was removed from the PST Authentication Failure list");
		} catch (Exception e) {
			Log.error(this, "removeFromAuthFailureList", "An invalid input was given for serverLocation. " + serverLocation + " " + e.getMessage());
		}
	}

	/**
	 * Gets the last status of the pst Copier, refreshing it if the enabled state has changed.
	 * 
	 * @throws CSMException
	 * 
	 * @return {@link PSTCopierStatusResult}
	 * 
	 *
	 */
	public PSTCopierStatusResult getPSTCopierStatus() throws CSMException {
		final String METHOD = "getPSTCopierStatus";
		Log.entry(this, "getPSTCopierStatus");
		
	
		// Only a change in the persisted enabled setting forces a rebuild; otherwise the cached
		// snapshot is returned as is. updatePSTCopierStatus takes updateLock again, which is fine
		// because Java monitors are reentrant. The rebuilt snapshot is cached here without posting
		// an event.
		synchronized(updateLock) {
			if (lastStatusResult.isPSTCopierEnabled() != isPSTCopierEnabled()) {
				lastStatusResult = updatePSTCopierStatus();
			}
			Log.exit(this, "getPSTCopierStatus");
			
			return lastStatusResult;
		}
		
	}

}
