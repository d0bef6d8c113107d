/*
 * Starts and stops the server process through one eagerly built instance, and hands out its
 * managers through static getters. startup runs initialize on a separate thread and waits for it.
 * initialize waits for the database, then starts named thread pools and the event service. It
 * reconciles the stored version, build level, GUID and encryption properties, and creates the
 * hardware, session, copier, communication, alert and user managers. It takes the active role only
 * when the HA manager lets this server process updates. shutdown tears these down and clears the
 * running flag, and the ha* methods move the server between standby sync and active takeover
 * through the instance monitor and two running flags.
 */
package com.ibm.csm.server;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.iface.SystemStatusInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.common.version.ComponentVersion;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.CommControl;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMSecurityWrapper;
import com.ibm.csm.server.security.tpc.TPCUtils;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.notification.AlertNotification;
import com.ibm.csm.server.session.polling.PollerPool;
import com.ibm.csm.server.system.SystemMgr;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.server.util.FileUtils;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.replication.tpc.proxy.Environment;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.dgc.VMID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Handoff point from Service to Server code. Holds reference to EcMgr
 *
 */

public final class CSM
{

	static final String COPYRIGHT =
		"Licensed Materials - Property of Examplesoft\n" +
		"5725-F92, 5725-F93, 5698-Z11, 5698-Z12, 5725-P45, 5725-P92\n" +
		"(C)Copyright Examplesoft 2000, 2014 All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication "
			+ "\nor disclosure restricted by GSA ADP Schedule " +
		"Contract with Examplesoft.";

	public static void main(String[] args)
	{
		// Only fetches the singleton, so class loading builds the instance and runs the static
		// initializers; nothing here calls startup.
		getCSM();
	}

	private static final String CLASS_NAME = "CSM";
	private static final String CSM_VERSION = "1.0";
  public static final String CSM_VERSION_TXT = "CSM_SERVER_VERSION";
  public static final String CSM_BUILD_LEVEL_TXT = "CSM_SERVER_BUILD_LEVEL";
	public static final String CSM_LOCAL_SERVER_GUID = "CSM_LOCAL_SERVER_GUID";

	public static final String CSM_SERVER_THREAD_POOL_NAME = "CSMSRV";
  public static final String CSM_SERVER_STARTUP_THREAD_POOL_NAME = "CSMSRT";
  public static final String CSM_SERVER_SECONDARY_THREAD_POOL_NAME = "CSMSEC";
  public static final String CSM_SVC_THREAD_POOL_NAME = "SVCTHR";
  public static final String CSM_COMM_POOL = "CSMCOMM";
  public static final String CSM_CMD_POOL = "CSMCMD";
  public static final String CSM_POLLER_POOL = "CSMPOLL";

  public static final String CSM_SERVER_EVENT_THREAD_POOL_NAME = "CSMEVT";
  public static final String CSM_SRT_POOL = CSM_SERVER_STARTUP_THREAD_POOL_NAME;
  /**
   * Captured once when the class loads, so it marks when this JVM first touched the class, not
   * when initialize finished.
   */
  public static final long CSM_SERVER_STARTUP_TIMESTAMP   = System.currentTimeMillis();

  public static final String ESSNI_LOG_TRIMMING_FLAG = "SwapTrimming";
  public static final String ESSNI_LOG_TRIMMING_VALUE = "true";

  private static final int CSM_CMD_CORE_THREAD_COUNT = 0;
  private static final int CORE_COUNT = 0;
  /**
   * With CORE_COUNT at 0, 1 + 0 = 1 is below 4, so the factor becomes 4 and the command pool's
   * maximum is 4 * 5 = 20 threads.
   */
  private static final int CSM_CMD_MAX_THREAD_COUNT =  (((1 + CORE_COUNT) < 4) ? 4 : (1 + CORE_COUNT)) * 5;
  /**
   * The same factor of 4 gives the startup pool a maximum of 4 * 10 = 40 threads.
   */
  private static final int CSM_SRT_MAX_THREAD_COUNT =  (((1 + CORE_COUNT) < 4) ? 4 : (1 + CORE_COUNT)) * 10;

  private static final int CSM_POLL_THREAD_COUNT = 4;
  /**
   * Keep-alive in milliseconds for idle poller threads, read from configuration with a default of
   * 90 * 1000 = 90000 ms.
   */
  private static final long CSM_POLL_THREAD_KEEP_ALIVE = CSMConfiguration.get("csm.poll.pool.keep.alive", 90 * 1000L);

  /**
   * Read once at class load; when false, every iniateJVMDump call is a no-op.
   */
  private static final boolean DUMP_ENABLED = CSMConfiguration.get(CSM.class.getName() + ".dumpEnabled", false);

	/**
	 * Built eagerly at class load; every static getter reads its fields from this one object.
	 */
	private static CSM csmInstance = new CSM();

	// Restricts the server to a single running instance
	private AtomicBoolean isRepMgrRunning = new AtomicBoolean(false);

	/**
	 * Exposed through getSystemStatusManager as a SystemStatusInterface.
	 */
	private SystemStatusMgr systemStatusMgr = new SystemStatusMgr();

	private ECMgr ecMgr;
	private ESSManager essHwMgr;
	private SvcManager svcHwMgr;
	private XIVManager xivHwMgr;
	private SessionMgr sessionMgr;
	/**
	 * One-permit semaphore guarding the lazy creation in getSessionManager.
	 */
	private ResourceLock sessionManagerLock = new ResourceLock();
	private AlertNotification snmpAgent;
	private HaManager haManager;
	private UserMgr userManager;
	private ZOSHyperswapManager zoshm;
	private PSTCopierMgr pstCopierMgr;
	private SystemMgr systemManager;
	private CommControl commControl = null;
	private Connections connectionService = new Connections();

	public static CSM getCSM()
	{
		return csmInstance;
	}

	private CSM()
	{
	}

	public void startup()
	{
		// Only a fast path; the binding guard is the compareAndSet at the top of initialize, which
		// rejects a second concurrent start.
		if( !csmInstance.isRepMgrRunning.get()) {
			csmInstance.performInit();
		}
	}

	private void performInit() {
	  Log.entry(this, "performInit");

    // Initialization runs on a named thread in the caller's thread group, and the join below makes
    // startup block until it ends. If the join is interrupted, the exception is logged and startup
    // returns while initialization may still be running.
    Thread t = new Thread(Thread.currentThread().getThreadGroup(), 
        new CSMInitialize(), "CSM.Init");
    t.start();
    try { 
      t.join(); 
    } catch (InterruptedException e) { 
      Log.exception(this, "performInit", e); 
    }

		Log.exit(this, "performInit");
	}
	
	/**
	 * Body of the CSM.Init thread; initialize runs inside the security wrapper's doWork, and any
	 * Exception reaching this method is logged and printed rather than rethrown.
	 */
	private class CSMInitialize implements Runnable {
    public void run() {
      try { 
        new CSMSecurityWrapper() { 
          public Object doWork() { 
            initialize();
            return Boolean.TRUE;
          }
        }.run();
      } catch (Exception e) {
        Log.exception(this, "performInit", e);
        e.printStackTrace();
      }
    }
	}
	
	/**
	 * Runs on the ZOS.Init thread started by haStandbyTakeover, which does not wait for it to
	 * finish.
	 */
	private class ZOSInitialize implements Runnable {
	  public void run() {
	    zoshm.determineWhetherIOSISRunning(true);
	  }
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			// shutdown returns at once when the running flag is already false, so finalizing an
			// instance that was shut down does nothing more.
			shutdown();
		}
		finally
		{
			super.finalize();
		}
	}

	private void databaseReady()
	{
		String methodName = "databaseReady";
		Log.trace(this, methodName,
			"Checking to see if the database is ready for connections.");
		// The sleep doubles before each wait: 10, 20, 40 and 80 seconds, 150 seconds in all. On
		// the fifth failed check it would be 160000 ms, above MAX_WAIT, so the Error is thrown.
		long sleepTime = 5*1000;

		final long MAX_WAIT = 150*1000;	// 150 seconds max wait

		try
		{
			while( !DBService.isDatabaseReady())
			{
				sleepTime *= 2;
				if( sleepTime > MAX_WAIT )
				{
					String msg = "Replication Manager cannot connect to the database after more than 150 minutes.";
					Log.fatal(this, methodName, msg);
					Error t = new Error( msg);
					Log.exception( this, methodName, t);
					throw t;
				}

				Log.trace(this, methodName, 
					"The database is not ready for connections. " + 
					"Will retry in " + (sleepTime/1000) +
					" seconds.\n\n");
				try
				{
					// An interrupt is only logged; the loop keeps polling, so an interrupt does
					// not end the wait.
					Thread.sleep( sleepTime);
				}
				catch (InterruptedException e)
				{
					Log.exception( this, methodName, e);
				}
			}
		}
		catch( CSMDBException e)
		{
			// A database exception while polling is turned into an Error, which propagates out of
			// initialize and halts startup.
			Log.fatal(this, methodName, "Unexpected exception caught intializing the database.");
			Error t = new Error( "Unexpected exception caught intializing the database.");
			Log.exception( this, methodName, t);
			throw t;
		}

		String dbType = DBService.getDataSourceType();
		Log.trace(this, methodName, 
			"The database is ready to go. " +
			"Type: " + dbType);
	}

	private synchronized boolean initialize()
	{
	  // Besides the monitor, this flag makes any second call return false without repeating
	  // startup. The flag is cleared only by shutdown's finally block.
	  if( ! isRepMgrRunning.compareAndSet( false, true)) return false;

		final String METHOD = "initialize";

    Log.keyEvent(this, METHOD, "+*************************************************************+",  null);
    Log.keyEvent(this, METHOD, "Starting the Replication Manager...",  null );

    // Clean up the temporary directory
    FileUtils.cleanTemp();

    // Make sure the database is ready for connection before we access it.
    databaseReady();
    
    // Warm up all thread pools
    startupThreadPools();

    // Must follow the database check and the pool startup above, since later steps read properties
    // from the database.
    EventService.startup();

			haManager = new HaManager();
			haManager.startup();
      // Runs before initializeGUID because a changed build level stores a fresh GUID, which
      // initializeGUID then finds and keeps.
      checkVersions();
			initializeGUID();

			SessionDBCmdHandler dbh = null;
			String heartbeat = SessionDBCmdHandler.findPropertySetting("heartbeat");
			String encryptionLevel = SessionDBCmdHandler.findPropertySetting("encryptionLevel");
			// "1.0" is the current level. A missing value is inserted and a different value is
			// updated, and both then run migrateEncryptionLevel. When the level is "1.0" and
			// heartbeat exists, the whole block is skipped.
			boolean encryptionLevelCurrent = "1.0".equals(encryptionLevel);
			if ((heartbeat == null) || (encryptionLevel == null) || !encryptionLevelCurrent)
			{
				try
				{
					// Any database error is logged and startup continues. The handler is closed in
					// finally whenever it was created.
					dbh = new SessionDBCmdHandler();			
					if (heartbeat == null)
						dbh.insertPropertySetting("heartbeat", "off");
					
					if (encryptionLevel == null) {
						dbh.insertPropertySetting("encryptionLevel", "1.0");
						migrateEncryptionLevel(dbh);
					}
					else if (!encryptionLevelCurrent)
					{
						dbh.updatePropertySetting("encryptionLevel", "1.0");
						migrateEncryptionLevel(dbh);
					}
				}
				catch(CSMDBException e)
				{
					Log.exception(this, "initialize: exception setting heartbeat or encryptionLevel property", e);
				}
				finally
				{
				  if (dbh != null)
				  {
				    try
            {
              dbh.close();
            }
            catch (CSMDBException e)
            {
              Log.exception(this, "initialize: exception closing connection", e);
            }
				  }
				}
			}

			// Obtained only after the database, pools, HA manager and properties are in place.
			ecMgr = ECMgr.getInstance();
			
			connectionService.startup();
			// Marks the connection service as up so that shutdown and restartHWConnectionServices
			// can tell whether to stop or restart it.
			isConnectionServiceRunning.set(true);

			essHwMgr = new ESSManager();
			svcHwMgr = new SvcManager();
			xivHwMgr = new XIVManager();			
			// Only the XIV manager is started here; the ESS and SVC managers are started later by
			// startHwServices when this server takes the active role.
			xivHwMgr.startup();						

			// The session manager is always created, but it is only started when this server can
			// process updates. The same holds for the PST copier below. A standby loads only the
			// repositories, which its hardware services and its stop read whatever the role.
			SessionMgr sessionManager = getSessionManager();
			zoshm = ZOSHyperswapManager.getInstance();
			if (haManager.canLocalProcessUpdates()) sessionManager.startup();
			else { Repository.pair.initialize(); Repository.driver.initialize(); }
			// Runs on every role, but the copier is started only on a server that can process
			// updates.
			setupPSTCopier();
			if (haManager.canLocalProcessUpdates()) pstCopierMgr.startup();
			commControl = new CommControl();
			commControl.startup();
			
			setupAlertNotification();

			userManager = UserMgr.getUserMgr();

			try
			{
				// A failure to read the LDAP configuration is logged and does not stop
				// initialization.
				userManager.getLDAPConfiguration();
			}
			catch (CSMException e)
			{
				Log.exception(this, "initialize: exception getting the ldap configuration", e);
			}
			
			systemManager = SystemMgr.getSystemMgr();

			// zoshm must be started before haStandbyTakeover, whose ZOS.Init thread calls into it.
			zoshm.startup();
			if (haManager.canLocalProcessUpdates()) haStandbyTakeover();

			Log.keyEvent(this, METHOD,
				"Replication Manager has completed initialization successfully", null );

			Log.keyEvent(this, METHOD, "+*************************************************************+",  null);

			// Logs the completion message with the running server version as its single argument.
			Log.message(this, "initialize()", new CmdResult( "IWNR1900I", new String[] {CSMVersionFinder.getComponentVersion("csmserver").getVersion()}));

		return true;
	}

	private void migrateEncryptionLevel(SessionDBCmdHandler db)
	{
		final String METHOD = "migrateEncyrptionLevel";

		boolean errFlag = false;
		Schryption schOld = null;
		Schryption schNew = null;

		Log.entry(this, METHOD);

		try
		{
			// Two cipher objects are built, one from the old key string and one from the current
			// one. If either fails, the failure is logged and the method returns before any data
			// is migrated.
			schOld = new Schryption(RBPK.rbpkOldStr);
			schNew = new Schryption(RBPK.rbpkStr);
		}
		catch (SchryptionException ex)
		{
			Log.exception(this, METHOD+ " (" + "IWNH1300E" + ") Error setting up encryption mechanism for the ESS migration", ex);
			Log.message(this, METHOD, "IWNH1300E");
			Log.message(this, METHOD, "IWNR1910E");
			return;
		}
		
		// Every migration runs, even if an earlier one failed
		errFlag |= !MigrateEssDb.initiate(db, schOld, schNew);	
		// The non-short-circuit |= makes each migration run even when an earlier one returned
		// false; any false leads to a single IWNR1910E message.
		errFlag |= !MigrateSvcDb.initiate(db, schOld, schNew);
		errFlag |= !MigrateConnectionsDb.initiate(db, schOld, schNew);
		
		if (errFlag) Log.message(this, METHOD, "IWNR1910E");
		Log.exit(this, METHOD);
	}

	/**
	 * This method sets up the SNMP Alert Notification Agent
	 */
 	private void setupAlertNotification()
	{
		final String METHOD = "setupAlertNotification";
		try
		{
			String tpcDataServerAddr = null;
			// This default is used only when no alert address is configured, in which case the
			// host stays null.
			int tpcDataServerPort = 9549;	// Default

			InetSocketAddress dataServerAddress = TPCUtils.getUnresolvedSocketAddressForAlerts();
			if (dataServerAddress != null)
			{
				tpcDataServerAddr = dataServerAddress.getHostName();
				tpcDataServerPort = dataServerAddress.getPort();
			}

			// The environment property is set before the alert agent is constructed.
			System.setProperty(Environment.getEnvProperty(), Environment.getEnvReplicationServer());
			Log.trace(this, METHOD, Environment.getEnvProperty()  + " is now set to " + System.getProperty( Environment.getEnvProperty() ) );

			Log.trace(this, METHOD, "*************** About to instantiate SNMP agent with " + tpcDataServerAddr + ":" + tpcDataServerPort);
			snmpAgent = new AlertNotification(tpcDataServerAddr, tpcDataServerPort);
			snmpAgent.startup();

			Log.trace(this, METHOD, "*************** Instantiated SNMP agent");
		}
		catch( Throwable t )
		{
			System.err.println("Failed to setup SNMP & AlertNotification");
			t.printStackTrace();

			Log.exception(this, METHOD, t);
		}
	}

	/**
	 * Makes sure the pst_copier property exists and instantiates the PSTCopierMgr.
	 */

	private void setupPSTCopier()
	{
		String PSTEnabled = SessionDBCmdHandler.findPropertySetting("pst_copier");

		// On a first run the property is stored as "disabled", and insert or close errors are only
		// logged.
		if (PSTEnabled == null) {
			PSTEnabled = "disabled";
			// Default to disabled.
			SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
			try
			{
				sessionDBCmdHandler.insertPropertySetting("pst_copier",
					"disabled");
			}
			catch (CSMDBException e1)
			{
				Log.exception( this, "setupPSTCopier", e1);
			}
			finally
			{
				try
				{
					sessionDBCmdHandler.close();
				}
				catch (CSMDBException e)
				{
					Log.exception( this, "setupPSTCopier", e);
				}
			}
		}

			try
			{
				// If construction fails, the exception is logged and pstCopierMgr keeps its
				// previous value, which is null on a first start.
				pstCopierMgr = new PSTCopierMgr();
			}
      catch( ThreadServiceNotFoundException e)
      {
        Log.exception( this, "setupPSTCopier", e);
      }
			catch( CSMException e)
			{
				Log.exception( this, "setupPSTCopier", e);
			}
	}

  /**
   * Starts up all threadpools used by the server. The order of preference is to pre-
   * fill, but we do not want to eat up resources. The first load will inherently run with
   * minimal workers and will scale accordingly.
   */
  private void startupThreadPools()
  {
    String[] defaultThreadServices = new String[]
                    {
                      CSM_SERVER_THREAD_POOL_NAME,
                      CSM_SVC_THREAD_POOL_NAME,
                      CSM_COMM_POOL,
                      CSM_SERVER_EVENT_THREAD_POOL_NAME
                    };

    // These four pools use the thread service's default sizing. Each ThreadService is paired with
    // a SchedulerService of the same name, which is started at once.
    for( String threadServiceName : defaultThreadServices)
    {
      ThreadService threadService = ThreadService.createThreadService(threadServiceName, RMLog.log);
      SchedulerService schedulerService = SchedulerService.createScheduler(threadServiceName, threadService, RMLog.log);
      schedulerService.startScheduler();
    }

    // Startup pool used for daily tasks and non-essential tasks of short-duration.
    ThreadService startupThreadService = ThreadService.createThreadService(CSM_SRT_POOL, 0, CSM_SRT_MAX_THREAD_COUNT,
                    ThreadService.DEFAULT_KEEP_ALIVE_TIME_MS, RMLog.log);
    SchedulerService startupSchedulerService = SchedulerService.createScheduler(CSM_SRT_POOL, startupThreadService, RMLog.log);
    startupSchedulerService.startScheduler();

    // The thread pool for interactive commands
    ThreadService cmdThreadService = ThreadService.createThreadService(CSM_CMD_POOL, CSM_CMD_CORE_THREAD_COUNT, CSM_CMD_MAX_THREAD_COUNT,
                    ThreadService.DEFAULT_KEEP_ALIVE_TIME_MS, RMLog.log);
    SchedulerService cmdSchedulerService = SchedulerService.createScheduler(CSM_CMD_POOL, cmdThreadService, RMLog.log);
    cmdSchedulerService.startScheduler();

    // Dedicated thread pool for pollers
    ThreadService pollingThreadService = ThreadService.createThreadService(
                    CSM_POLLER_POOL, 0,
                    CSM_POLL_THREAD_COUNT, CSM_POLL_THREAD_KEEP_ALIVE, RMLog.log);
    SchedulerService pollingSchedulerService = SchedulerService.createScheduler(
                    CSM_POLLER_POOL, pollingThreadService, RMLog.log);
    pollingSchedulerService.startScheduler();

    // Dedicated thread pool for execution of secondary background tasks
    ThreadService secondaryThreadService = ThreadService.createThreadService(CSM_SERVER_SECONDARY_THREAD_POOL_NAME,
            ThreadService.DEFAULT_CORE_THREAD_COUNT, ThreadService.DEFAULT_MAX_THREAD_COUNT * 2,
            ThreadService.DEFAULT_KEEP_ALIVE_TIME_MS, RMLog.log);
    SchedulerService secondarySchedulerService = SchedulerService.createScheduler(CSM_SERVER_SECONDARY_THREAD_POOL_NAME, secondaryThreadService,
            RMLog.log);
    secondarySchedulerService.startScheduler();
  }
	
	/**
	 * Static synchronized, so reads and writes of the GUID are serialized on the CSM class object.
	 */
	public static synchronized String getLocalServerGUID()
	{
		return getPropertyFromDB(CSM_LOCAL_SERVER_GUID);
	}
	
	public static synchronized void setLocalServerGUID(String guid)
	{
		setPropertyInDB(CSM_LOCAL_SERVER_GUID, guid);
	}

	private static void initializeGUID()
	{
		String guid = getLocalServerGUID();
		// A null or empty stored GUID is replaced by a newly created one; an existing GUID is left
		// untouched.
		if (null == guid || guid.length() == 0)
		{
			guid = createGUID();
			setLocalServerGUID(guid);
		}
	}         

	/**
	 * Checks the server version and build level stored in the database against
	 * the running server and records the current values.
   */
	private static void checkVersions() 
	{
	  checkServerVersion();
	  checkServerBuildLevel();
	}
	
	private static String getPropertyFromDB(String versionType)
	{
	  String version = SessionDBCmdHandler.findPropertySetting(versionType);
	  return version;
	}
	
	private static void setPropertyInDB(String propertyName, String propertyValue)
	{
    SessionDBCmdHandler dbh = null;
    try
    {
      dbh = new SessionDBCmdHandler();
      // The choice between insert and update is made through the static lookup, not through dbh.
      // Errors are logged, not thrown, so callers cannot tell if the write failed.
      if (getPropertyFromDB(propertyName) == null) 
      {
        dbh.insertPropertySetting(propertyName, propertyValue);
      }
      else 
      {
        dbh.updatePropertySetting(propertyName, propertyValue);
      }
    }
    catch(CSMDBException e)
    {
      Log.exception("CSM", "initialize: exception setting property", e);
    }
    finally
    {
      if (dbh != null)
      {
        try
        {
          dbh.close();
        }
        catch (CSMDBException e)
        {
          Log.exception("CSM", "initialize: exception closing connection", e);
        }
      }
    }
	}
	
	/**
	 * Checks whether the server version differs from the one stored in the
	 * database, then stores the current version.
	 */
	private static void checkServerVersion() 
	{
	  //Get version from database
	  String csm_server_version = getPropertyFromDB(CSM_VERSION_TXT);
	  //Get current version 
	  ComponentVersion version = CSMVersionFinder.getComponentVersion("csmserver");
	  String new_csm_server_version = version.getVersion();
	  
	  // A missing stored version counts as "1.0". For example, a stored null and a current version
	  // other than "1.0" trigger serverVersionUpgraded. The current version is stored either way.
	  if (csm_server_version == null) csm_server_version = CSM_VERSION;
	  if (!csm_server_version.equalsIgnoreCase(new_csm_server_version))
	  {
	    serverVersionUpgraded();
	  }

	  //Update the property with the latest version
	  setPropertyInDB(CSM_VERSION_TXT, new_csm_server_version);
	}
	
  /**
   * Checks whether the server build level differs from the one stored in the
   * database, then stores the current build level.
   */
  private static void checkServerBuildLevel() 
  {
    String csm_server_build_level = getPropertyFromDB(CSM_BUILD_LEVEL_TXT);
    ComponentVersion version = CSMVersionFinder.getComponentVersion("csmserver");
    String new_csm_server_build_level = version.getBuildLevel();
    
    // A missing build level also counts as "1.0". A difference calls serverBuildLevelUpgraded,
    // which replaces the local GUID before the current level is stored.
    if (csm_server_build_level == null) csm_server_build_level = CSM_VERSION;
    if (!csm_server_build_level.equalsIgnoreCase(new_csm_server_build_level))
    {
      serverBuildLevelUpgraded();
    }
    
    //Update the property with the latest build level
    setPropertyInDB(CSM_BUILD_LEVEL_TXT, new_csm_server_build_level);
  }
  
  /**
   * Called when the server version has changed. Nothing is done for now.
   */
  private static void serverVersionUpgraded()
  {
  }

  /**
   * Called when the server build level has changed; generates a new local server GUID.
   */
  private static void serverBuildLevelUpgraded()
  {
   String guid = createGUID();
   setPropertyInDB(CSM_LOCAL_SERVER_GUID, guid);
  }

	private static final String createGUID()
	{
		// Kept when the local host lookup throws, so a GUID is always produced.
		String hostName = "localhost"; //$NON-NLS-1$
		try
		{
			InetAddress thisMachine = NetworkHelper.getLocalHost();
      hostName = thisMachine.getHostAddress();
		}
		catch( Exception e)
		{
			// fall back to localhost
		}

		return new StringBuffer(hostName)
			.append(':')
			.append(new VMID()
				.toString()
				.replace(':','S'))
			.toString();
	}


	public synchronized void shutdown()
	{
		final String METHOD = "shutdown";
    // This guard makes repeated shutdown calls, including the one from finalize, return after a
    // trace.
    if( ! isRepMgrRunning.get()) 
	    {
    	Log.trace(this, METHOD, "Replication Manager already shutdown." );
      return;
	    }

		try {

        Log.keyEvent(this, METHOD, "+*************************************************************+",  null);
        Log.keyEvent(this, METHOD, "Shutting down the Replication Manager...",  null );

			  // When enabled, thread dumps are taken at three points: before teardown, after the
			  // hardware managers stop, and at the end.
			  iniateJVMDump();
			  // Communication is stopped first, then the session manager, which also shuts down
			  // its pair repository.
			  shutdownCommunication();

			  shutdownSessionManager();

			  EventService.shutdown();

			  essHwMgr.shutdown();
			  essHwMgr = null;

			  svcHwMgr.shutdown();
			  svcHwMgr = null;

			  xivHwMgr.shutdown();
			  xivHwMgr = null;
			     
			  iniateJVMDump();
			  ecMgr = null;
				haManager.shutdown();
			  haManager = null;

			  if (zoshm != null)
			  {
			  	zoshm.shutdown();
			  	zoshm = null;
			  }

			  // The connection service is stopped only if the flag was true, and the flag is
			  // flipped to false atomically so the stop runs once.
			  if (isConnectionServiceRunning.compareAndSet(true, false))
			  {
			    connectionService.shutdown();
			  }
			  
			  // Kept in its own catch so an agent failure, including a null agent, does not skip
			  // the thread-pool and database shutdown below.
			  try {
			    snmpAgent.shutdown();
			  } catch( Throwable ex) {
		      Log.exception(this, METHOD, ex);
			  }
        snmpAgent = null;

			  shutdownThreadPools();

        // Stopped after the thread pools, since pool tasks may still touch the database until
        // then.
        DBService.shutdown();

        iniateJVMDump();
        Log.keyEvent(this, METHOD, "Replication Manager has shutdown", null);
			  Log.keyEvent(this, METHOD, "+*************************************************************+",  null);

			  Log.message(this, METHOD,
			          new CmdResult( "IWNR1901I", new String[0]));

		    }
		catch( Throwable t)
		{
			Log.exception(this, METHOD, t);
		}
		finally
		{
			// Cleared even when a step threw, so a later startup can run initialize again.
			isRepMgrRunning.set( false);
		}
	}
	
	private void iniateJVMDump()
	{
	  final String METHOD = "iniateJVMDump";
	  boolean dumpEnabled = DUMP_ENABLED;
	  
	  if (dumpEnabled)
    {
      try
      {
        Log.trace(this, METHOD, "Taking a dump of the Java threads..");
        // The dump class is looked up reflectively, so a JVM without it only logs the resulting
        // Throwable.
        Class<?> dumpClazz = Class.forName("com.ibm.jvm.Dump"); 
        Method javaDump = dumpClazz.getDeclaredMethod("JavaDump");
        javaDump.setAccessible(true);
        javaDump.invoke(null); 
      }
      catch (Throwable t)
      {
        Log.exception(this, METHOD, t); 
      }
    }
	}
	
	private void shutdownThreadPools()
	{
		// Thread services are stopped first, then all schedulers, then the poller pool.
		ThreadService.shutdownAll();
	  SchedulerService.stopAllSchedulers();
	  
	  PollerPool.shutdown();
	}

	public static ECMgr getECMgr()
	{
		return csmInstance.ecMgr;
	}

	public static ESSManager getEssHwMgr()
	{
		return csmInstance.essHwMgr;
	}

	public static SvcManager getSvcHwMgr()
	{
		return csmInstance.svcHwMgr;
	}
	
	public static XIVManager getXivHwMgr()
  {
    return csmInstance.xivHwMgr;
  }

	@Deprecated
	public static SessionMgr getSessionMgr()
	{
	  // Delegates to getSessionManager, so it may create the manager and is bounded by the same
	  // lock timeout.
	  return csmInstance.getSessionManager();
	}

	/**
	 * Access to CSM Session manager. In an HA configuration, the active server
	 * may shutdown the session manager. The inactive server can not startup
	 * the session manager. Race conditions notwithstanding
	 * @return the session manager. If the lock could not be acquired before the 
	 * timeout and no session manager exists yet, this is null.
	 */
  public SessionMgr getSessionManager()
  {
    try
    {
      // Waits up to 600 seconds for the permit. An interrupt surfaces as a RuntimeException, which
      // is not caught here.
      sessionManagerLock.acquireWithTimeout();
      try
      {
        if (sessionMgr == null)
        {
          Log.keyEvent(CLASS_NAME, "getSessionMgr",
              "Creating new SessionManager", null);
          sessionMgr = new SessionMgr();          
        }
      }
      finally
      {
        sessionManagerLock.release();
      }
    }
    catch (java.util.concurrent.TimeoutException timeEx)
    {
      // This is caught to allow the server to continue to try and start.
      Log.exception(this, "getSessionManager",timeEx);
    }
    // Read after the lock is released; on a timeout this is whatever the field holds, which is
    // null if no manager was ever created.
    return sessionMgr;
  }

  /**
	 * @return PSTCopierMgr
	 */
	public static PSTCopierMgr getPSTCopierManager()
	{
		return csmInstance.pstCopierMgr;
	}

	/**
	 * @param sessionManager The sessionManger to set.
	 */
	public void setSessionManager(SessionMgr sessionManager)
	{
		// Writes the field without taking sessionManagerLock.
		sessionMgr = sessionManager;
	}

	 private void shutdownSessionManager()
	 {
		 shutdownSessionManager(true);
	 }

	 /**
	  * The flag is passed to SessionMgr.shutdown: shutdown passes true, and standby sync passes
	  * false to keep the pair repository. Any Throwable is logged so the caller continues.
	  */
	 private void shutdownSessionManager(boolean shutDownPairRepository)
	 {
	 	try
		{
      SessionMgr sessionManager = getSessionManager();
		 	sessionManager.shutdown(shutDownPairRepository);
		}
		catch( Throwable t)
		{
			Log.exception(this, "shutdownSessionManager", t);
		}
	 }

	 private void shutdownCommunication() 
	 {
	   try
	   {	     
	     // Any failure, including commControl never having been created, is logged so shutdown
	     // proceeds.
	     commControl.shutdown();	     
	   }
	   catch (Throwable t)
	   {
	     Log.exception(this, "shutdownCommunication", t);
	   }
	 }

	 public static AlertNotification getSnmpAgent()
	 {
	 	return csmInstance.snmpAgent;
	 }

	 /**
	  * Returns the same field as getSnmpAgent.
	  */
	 public static AlertNotification getAlertAgent()
	 {
	 	return csmInstance.snmpAgent;
	 }

	 public static SystemMgr getSystemManager()
	 {
	 	return csmInstance.systemManager;
	 }

	 public static HaManager getHaManager()
	 {
		 return csmInstance.haManager;
	 }

	 public static UserMgr getUserManager()
	 {
	 	return csmInstance.userManager;
	 }
	 
	 public static SystemStatusInterface getSystemStatusManager()
	 {
	   return csmInstance.systemStatusMgr;
	 }

	 public static ZOSHyperswapManager getZoshm() 
	 {
	 	return csmInstance.zoshm;
	 }

	 public static Connections getConnectionService()
	 {
	 	return csmInstance.connectionService;
	 }
	 
	 /**
	  * A single-permit semaphore used as a timed mutex; unlike a monitor, it does not block
	  * forever.
	  */
	 private static class ResourceLock extends Semaphore {
	   /**
	    * Semaphore is Serializable, hence the version id.
	    */
	   private static final long serialVersionUID = 1L;    
	    
	   public ResourceLock() {
	     super(1);
	   }

     public void acquireWithTimeout() throws java.util.concurrent.TimeoutException {
       // Default wait of 600 seconds.
       this.acquireWithTimeout(600, TimeUnit.SECONDS);
     }

	   public void acquireWithTimeout(long timeout, TimeUnit units) throws java.util.concurrent.TimeoutException {
	     boolean acquired = false;
	     try
	     {
	       acquired = this.tryAcquire( timeout, units);
	     }
	     catch (java.lang.InterruptedException ie)
	     {
	       // Interruption is converted to an unchecked exception instead of the checked
	       // TimeoutException.
	       throw new RuntimeException("Unable to acquire permit - interrupted when acquiring",ie);
	     }
	     // A false result from tryAcquire becomes a TimeoutException, so callers never hold the
	     // permit after this throws.
	     if (!acquired) throw new java.util.concurrent.TimeoutException("Timed out attempting to acquire a permit to the semaphore before the timeout.");
	   }
	 }

	 /**
	  * <p>This is used to put the standby server into a state of syncing up.</p>
	  */
   public void haStartStandbySync()
   {
     // Leave the pair repository running
     shutdownSessionManager(false);
     
     //Stop all the hardware managers.
     Log.trace(CLASS_NAME, "haStartStandbySync", "Shutdown for HWL managers");
     // csmInstance is this object, so this block excludes all synchronized instance methods, such
     // as startHwServices and restartHWConnectionServices. The session manager stop above runs
     // outside the block.
     synchronized(csmInstance)	// Cannot allow execution of a mutating manager
     {
       if (null != pstCopierMgr) 
       {
         pstCopierMgr.shutdown();
       }
       if (null != essHwMgr) 
       {
         essHwMgr.shutdown();
         // The managers are stopped but not nulled. The flag tells haStandbySyncCompleted and
         // restartHWConnectionServices to replace them with new instances.
         isHardwareManagerRunning = false;         
       }
       if (null != svcHwMgr) 
       {
         svcHwMgr.shutdown();
         isHardwareManagerRunning = false;         
       }
       if (null != xivHwMgr) 
       {
         xivHwMgr.shutdown();
         isHardwareManagerRunning = false;                       
       }
     }
     Log.trace(CLASS_NAME, "haStartStandbySync", "Standby setup completed");    
   }
   
   /**
    * Restarts the connection service and recreates the hardware managers
    * if they were stopped for the standby sync.
    */
   public synchronized void haStandbySyncCompleted()
   {
     // Restart the connections against the just synced database.
     connectionService.shutdown();
     // The connection service is always restarted against the just-synced database, and then
     // marked running.
     connectionService.startup();
     isConnectionServiceRunning.set(true);     
     
     if (!isHardwareManagerRunning) 
     {
       // New instances replace the stopped managers. Only the XIV one is started here; the ESS and
       // SVC ones start when startHwServices next runs.
       essHwMgr = new ESSManager();
       svcHwMgr = new SvcManager();
       xivHwMgr = new XIVManager();
       xivHwMgr.startup();
       isHardwareManagerRunning = true;        
     }          
   }
   
   /**
    * <p>Restarts the HW connection service if it is not running, otherwise checks
    * for a native z/OS connection. Recreates the hardware managers if they were
    * stopped.</p>
    */
   public synchronized void restartHWConnectionServices()
   {
     // When the service is marked stopped, the flag is set and the service is restarted. When it
     // is already running, only the native z/OS connection check runs.
     if (isConnectionServiceRunning.compareAndSet(false, true)) 
     {
       connectionService.shutdown();
       connectionService.startup();
     } 
     else
     {
       connectionService.checkForNativeZOSConnection();
     }      
     
     if (!isHardwareManagerRunning) 
     {
       essHwMgr = new ESSManager();
       svcHwMgr = new SvcManager();
       xivHwMgr = new XIVManager();
       xivHwMgr.startup();
       isHardwareManagerRunning = true;        
     }          
   }   

   
   /**
    * Starts true. Cleared by haStartStandbySync and set again when the managers are recreated. It
    * gates startHwServices and checkForDisconnectedHw.
    */
   private boolean isHardwareManagerRunning = true;
   /**
    * Starts false, turns true in initialize, and goes back to false only through shutdown.
    */
   private AtomicBoolean isConnectionServiceRunning = new AtomicBoolean(false);

   
  /**
   * Restarts the HW connection services and hardware managers, then restarts
   * the session manager and the PST copier.
   */
  public void haStandbyTakeoverInitialize() 
  {
    final String METHOD = "haStandbyTakeoverInitialize";
    Log.entry( this, METHOD);
    
    // Both steps run under one monitor hold, so a standby sync cannot stop the managers between
    // their recreation and their startup.
    synchronized(csmInstance)
    {
      restartHWConnectionServices();

      startHwServices();
    }
    
    try
    {
      Log.keyEvent("CSM", "haStandbyTakeoverInitialize", "Restarting SessionMgr", null);
      SessionMgr sessionManager = getSessionManager();
      sessionManager.startup();
      // In the same try as the session manager startup, so if that startup throws, the copier is
      // not started and the error is only logged.
      pstCopierMgr.startup();
    }
    catch (Throwable e)
    {
      Log.exception("CSM", "haStandbyTakeoverInitialize: exception", e);
    }
    
    Log.exit( this, METHOD);
  }
  
   
  /**
   * Takes over as the active server: starts the hardware services, initializes
   * the session manager drivers, checks for disconnected hardware and starts
   * the z/OS initialization in a separate thread.
   */
  public void haStandbyTakeover() 
  {
    final String METHOD = "haStandbyTakeover";
    Log.entry( this, METHOD);

    // Called from initialize on the active server. It starts the hardware managers before the
    // session manager drivers, which are initialized next.
    startHwServices();
		try
		{
      SessionMgr sessionManager = getSessionManager();
      Log.keyEvent("CSM", "haStandbyTakeover", "Initializing SessionMgr drivers", null);
  		sessionManager.initializeDrivers();

  		// Runs after the drivers are initialized; it does nothing when the hardware managers are
  		// marked stopped.
  		checkForDisconnectedHw();
  		
      // zoshm's check runs on its own thread, so takeover returns without waiting for it.
      Thread t = new Thread(Thread.currentThread().getThreadGroup(), 
          new ZOSInitialize(), "ZOS.Init");
      t.start();
		}
		catch( Throwable e)
		{		 
		  Log.exception("CSM", "haStandbyTakeover: exception", e);
		}
		
    Log.exit( this, METHOD);
  }

  private synchronized void startHwServices()
  {
    
    // When the managers were stopped for standby sync, nothing is started until they are
    // recreated.
    if (isHardwareManagerRunning) {
      essHwMgr.startup();
      svcHwMgr.startup();
      xivHwMgr.startup();

      // After the managers start, a bulk event carrying zero device events is posted.
      EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[0]));
    }
    
  }

  /**
   * This function calls the ess/svc/xiv managers to make sure the hw
   * managers know which ones are disconnected.
   */
  private void checkForDisconnectedHw()
  {
        // Read here without the instance monitor, unlike its writers.
        if(isHardwareManagerRunning)
        {
	        essHwMgr.checkForDisconnectedHw(true);
	        svcHwMgr.checkForDisconnectedHw(true);
	        xivHwMgr.checkForDisconnectedHw(true);
        }
  }
}
