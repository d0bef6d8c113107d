/*
 * Serves server settings from the rmserver property file through static typed getters, and rereads
 * the file once a refresh interval has passed. Every lookup checks the in-memory override table
 * first. Otherwise it calls refresh, which rebuilds the PropertyReader under update_lock when the
 * time since lastTimeRead exceeds refreshRate. The check is repeated inside the lock so threads
 * that waited do not reload again. The int, long and boolean getters trim the raw text and return
 * their default when the key is absent or does not parse. persist writes one value to the reader,
 * the override table and the file.
 */
package com.ibm.csm.server;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.util.PropertiesUtility;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * This class retrieves the updated values from the rmserver config file.
 *
 *
 */
public final class CSMConfiguration {

	/**
	 * Passed as the logging class name when persist fails to write the file.
	 */
	public static final String className = CSMConfiguration.class.getName();

	/**
	 * Property keys for callers to pass to the getters. Of the keys in this class, only
	 * REFRESH_RATE_KEY is read by the class itself.
	 */
	public static final String COMMUNICATIONS_HOSTNAME = "communications.hostname";
	public static final String COMMUNICATIONS_PORT = "communications.port";
	public static final String COMMUNICATIONS_REMOTE_PORT = "communications.remote.port";
	public static final String COMMUNICATIONS_HA_PORT = "communications.haPort";
	public static final String COMMUNICATIONS_REMOTE_HA_PORT = "communications.remote.haPort";
	public static final String COMMUNICATIONS_AUTH_PORT = "communications.auth.port";
	public static final String COMMUNICATIONS_AUTH_HOST = "communications.auth.host";

	public static final String SERVER_LDAP_ENABLED = "csm.server.ldap.enabled";
	public static final String SNMP_TRAP_PORT = "SnmpTrapPort";
	public static final String SNMP_FORWARD_PORT = "SnmpForwardingPort";
	public static final String SNMP_ATTEMPT_BIND = "SnmpBindToTrapPort";
	public static final String XIV_GM_RPO_MONITOR_INTERVAL = "com.ibm.csm.server.session.polling.XIVGMRPOMonitor.interval_secs";
	public static final String DB_BACKUP_LOCATION = "db.backup.location";
	public static final String DB_AUTO_BACKUP_LOCATION = "db.autobackup.location";
	public static final String AUTO_BACKUP_MONITOR_INTERVAL = "server.autobackup.interval_secs";
	public static final String AUTO_BACKUP_MONITOR_ENABLED = "server.autobackup.enabled";
	public static final String AUTO_BACKUP_MAX_BACKUPS = "server.autobackup.maxbackups";
	public static final String BACKUP_MAX_BACKUPS = "server.backup.maxbackups";
	public static final String LOG_MAX_PACKAGES = "server.logpackages.maxpackages";
	public static final String FAIL_IF_TGT_ONLINE_PROP = "csm.server.fail_if_tgt_online";

	public static final String SUS_GC_PAIRS_ON_GM_PAUSE = "csm.server.sus_gc_pairs_on_gm_pause";

	public static final String TIMEOUT_PAUSE_WITH_CONSISTENCY_ON_FLASH = "csm.server.timeout_pause_with_consistency_on_flash";
	public static final String TIMEOUT_PAUSE_WITH_CONSISTENCY_ON_SUSPEND = "csm.server.timeout_pause_with_consistency_on_suspend";

	public static final String CONFIG_ESS_REFRESH_INTERVAL = "config.ess.refresh";
	public static final String CONFIG_SVC_REFRESH_INTERVAL = "config.svc.refresh";
	public static final String CONFIG_XIV_REFRESH_INTERVAL = "config.xiv.refresh";
	public static final String REFRESH_STATES_INTERVAL = "csm.server.refresh_states_min_interval";
	public static final String SNMP_COMMUNITY_STRING = "csm.server.snmp_community_string";

	public static final String TPC_DATA_SERVER_ADDR = "csm.server.tpc_data_server.address";
	public static final String TPC_DATA_SERVER_PORT = "csm.server.tpc_data_server.port";

	public static final String RM_LOG_HANDLER_NAME = "loghandler.name";
	public static final String RM_LOG_HANDLER_LEVEL = "loghandler.file.level";
	public static final String PROGRESS_INITIAL_PERIOD = "csm.server.progress.query.interval.initial";
	public static final String FIRST_DISCOVERY_RUN_WAIT_SECS = "csm.server.progress.first_discovery_run_wait_secs";

	public static final String PROGRESS_PERIOD_MAX = "csm.server.progress.query.interval.max";
	public static final String PROGRESS_PERIOD_MIN = "csm.server.progress.query.interval.min";
	public static final String PROGRESS_PERIOD_STEP = "csm.server.progress.query.interval.step";
	public static final String PROGRESS_SIZE_STEP = "csm.server.progress.query.size.step";

	// Tivoli Flags
	public static final String TIP_USER_REGISTRY_SYNC = "tip.security.synchronizeUserRegistries";
	public static final String TIP_LTPA_KEY_SYNC = "tip.security.synchronizeLTPAKeys";

	public static final String RETRY_DELAY_SHORT = "csm.server.retry.delay.short";
	public static final String RETRY_DELAY_LONG = "csm.server.retry.delay.long";
	public static final String RETRY_DELAY_NONE = "csm.server.retry.delay.none";
	public static final String MAX_CONCURRENT_REFRESH_STATES = "csm.server.refresh_states_max_concurrent";
	public static final String SUPPORT_DESTROYSESSION_DELETE_ACTIVE_SESSION = "csm.server.support.allow_active_session_deletion";
	public static final String BYPASS_HW_ON_PPRC_TERMINATE = "csm.server.terminate.bypass";

	public static final String ALLOW_EXTENT_SPACE_EFFICIENT_VOLUMES = "csm.server.support.allow_ese_volumes";
	public static final String CONNECTION_MONITOR_WAIT = "csm.server.connection.monitor.wait";
	public static final String CONNECTION_TIMEOUT = "csm.server.connection.timeout";
	public static final String CONNECTION_WRITE_TIMEOUT = "csm.server.connection.write.timeout";
	public static final String CONNECTION_SESSION_REQUERY = "csm.server.connection.session.requery";
	public static final String DELAY_STARTUP_STATECHECKS_KEY = "csm.server.startup.statechecks.DelayInSeconds";
	public static final String DISABLE_FLASHCOPY_CONSISTENCY = "csm.server.session.options.ESSFCDriver.disableFCConsistecy";
	public static final String DISABLE_MULTI_INCREMENTAL_FC = "csm.server.session.options.ESSFCDriver.disableMultiIncremental.";
	public static final String CHECK_OOS_ON_FIRST_PASS_COMPLETE_CHECK = "csm.server.check_oos_on_first_pass_complete_polling";

	public static final String ENABLE_ALIAS_WARNING = "com.ibm.csm.server.hw.ess.ccw.ESSElementCatalogPopulator.WarnAlias";

	/** Prefix for the various global enable options. */
	public static final String ENABLE_OPTION = "csm.server.enable.option.";
	public static final String SET_SVC_GRAIN_SIZE_OPTION = "com.server.svc.fc.grain_size";

	public static final String SET_HA_MAX_QUEUE_SIZE = "com.ibm.csm.server.ha.queueSize";
	public static final String SET_HA_QUEUE_TIMEOUT = "com.ibm.csm.server.ha.queueTimeout";
	public static final String SET_HA_ENQUE_RETRY_WAIT = "com.ibm.csm.server.ha.enqueueRetryWait";

	/**
	 * Ends with a dot and, unlike most keys above, is not final, so it can be reassigned at run
	 * time.
	 */
	public static String GM_USER_DEFINED_MASTER_LSS = "gm.master.lss.";

	// SVC auto restart
	public static String SVC_AUTO_RESTART_CONSISTGRP = "svc.auto.restart.consistgrp.";
	public static String SVC_AUTO_RESTART_RETRY_LIMIT = "svc.auto.restart.consistgrp.retrynum.";
	public static String SVC_AUTO_RESTART_TIME_LIMIT = "svc.auto.restart.consistgrp.retrytime.";
	public static String SVC_MAX_AUTO_RESTART_TIME_DELAY = "svc.auto.restart.max.delay";
	public static String SVC_AUTO_RESTART_TIME_ADJUST = "svc.auto.restart.adjust.filter.time";
	public static String SVC_AUTO_RESTART_CHECK_FOR_ONLINE_VOLS = "svc.auto.restart.onlinevolcheck";

	public static String GM_SESSIONMEMBER_MT_FORMAT = "gm.sessionmember.multitarget.format";

	/**
	 * Path pinger properties
	 */
	public static final String PATH_PING_WAIT_TIME_STR = "com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.interval";
	public static final int DEFAULT_PATH_PING_WAIT_TIME = 300000;

	public static final String PATH_PINGER_DISABLED_STR = "com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.disabled";
	public static final String PATH_PING_USE_BULK_FLAG = "com.ibm.csm.server.session.ZOSHyperswapManager.path.forceUseBulk";
	public static final boolean DEFAULT_USE_BULK_FLAG = true;

	public static final String ENCRYPTION_LEVEL_PROP = "encryptionLevel";
	public static final String CURRENT_ENCRYPTION_LEVEL = "1.0";

	/**
	 * Read by updatedRefreshRate after each reload. The value is in milliseconds, because isTimeUp
	 * compares it with differences of System.currentTimeMillis.
	 */
	private static final String REFRESH_RATE_KEY = "CSMConfiguration.refresh.rate";

	/**
	 * Base name handed to PropertyReader. persist later writes to whatever file the loaded reader
	 * reports.
	 */
	private static final String PROPERTY_FILE_NAME = "rmserver";

	public static final int DEFAULT_GUI_PORT = 9559;
	public static final int DEFAULT_JAVA_PORT = 9560;
	public static final int DEFAULT_HA_PORT = 9561;
	public static final int DEFAULT_AUTH_PORT = 9562;
	public static final String DEFAULT_AUTH_HOST = "localhost";
	
	/**
	 * Volatile so that _get, which reads it without the lock, sees the reader most recently
	 * installed by update. It stays null if no load has succeeded, and then _get returns the
	 * caller's default.
	 */
	private static volatile PropertyReader pReader = null;

	/**
	 * Guards reader construction, reloading and persist, so a reload and a write-back never
	 * interleave.
	 */
	private static Object update_lock = new Object();

	/**
	 * Stays 0 if the load in the static initializer fails, so the next lookup finds the time
	 * already up and tries again.
	 */
	private static long lastTimeRead = 0;

	/**
	 * The refresh rate. It can't be less than a minute which is why it can
	 * default to 2 minutes
	 **/
	private static long refreshRate = 120000;

	/**
	 * Minimun refresh
	 */
	private static final long MIN_REFRESH_RATE = 60 * 1000;

	/**
	 * holds any override values
	 */
	private static Hashtable<String, String> overrides = new Hashtable<String, String>();

	static {
		// This block must stay after the field initializers. Static initializers run in text
		// order, so a later refreshRate or overrides initializer would overwrite what update set
		// or leave overrides null.
		try {
			update();
		} catch (Exception e) {
			// A failed first load is swallowed so the class still initializes. Boolean.getBoolean
			// reads a JVM system property, so the stack trace is printed only when
			// -DCSMConfiguration.errorToConsole=true.
			if (Boolean.getBoolean("CSMConfiguration.errorToConsole"))
				e.printStackTrace();
		}
	}

	/**
	 * Builds a new reader each call and does not install it in pReader; only update does that. If
	 * the first constructor throws anything, the error is logged and a second constructor with
	 * "properties" is tried. A PropertyException from that second attempt goes to the caller.
	 */
	public static PropertyReader getUpdatedCSMProperties() throws PropertyException {
		PropertyReader propReader = null;
		try {
			synchronized (CSMConfiguration.update_lock) {
				propReader = new PropertyReader(CSMConfiguration.PROPERTY_FILE_NAME);
			}
		} catch (Exception e) {
			Log.exception("CSMConfiguration", "getUpdatedCSMProperties()", e);
			// This retry runs outside update_lock.
			propReader = new PropertyReader(CSMConfiguration.PROPERTY_FILE_NAME, "properties");
		}
		return propReader;
	}

	private static void refresh() {
		if (isTimeUp()) {
			try {
				synchronized (update_lock) {
					// Checked again after taking the lock, so a thread that waited while another
					// thread reloaded sees the fresh lastTimeRead and skips the reload.
					if (isTimeUp()) {
						update();
					}
				}
			} catch (PropertyException pe) {
				// On failure pReader keeps the previous reader and lastTimeRead is not advanced,
				// so every following lookup retries the load until one succeeds.
				Log.exception("CSMConfiguration", "update", pe);
			}
		}
	}

	private static void update() throws PropertyException {


			// lastTimeRead is stamped only after a reader is obtained, and the refresh rate is
			// read from that new reader.
			pReader = getUpdatedCSMProperties();
            lastTimeRead = System.currentTimeMillis();
            updatedRefreshRate();

	}

	// Refresh rate should have a minimum of at least 1 minute
	private static void updatedRefreshRate() {
		if (pReader == null) {
			return;
		}

		// A missing key or an unparsable value keeps the current rate, whether that is the 120000
		// default or an earlier setting.
		String value = pReader.getPropertyValue(REFRESH_RATE_KEY);
		if (value == null) {
			return;
		}
		value = value.trim();
		try {
			long newValue = Long.parseLong(value);
			// Only values strictly above 60000 are taken. For example "300000" sets five minutes,
			// while "60000" and "30000" are ignored.
			if (newValue > MIN_REFRESH_RATE) {
				refreshRate = newValue;
			}
		} catch (NumberFormatException e) {
			// not a valid value, so keep the current refreshRate
		}
	}

	private static boolean isTimeUp() {
		// With lastTimeRead = 1000 and refreshRate = 120000, the difference at time 121000 is
		// 120000, which gives false; at 121001 the result is true.
		if (System.currentTimeMillis() - lastTimeRead > refreshRate) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the key is neither overridden nor present in the file.
	 */
	public static String get(String name) {
		return _get(name, null);
	}

	private static String _get(String key, String defaultValue) {
		// An override wins and skips refresh entirely, so an overridden key never triggers a
		// reload.
		String override = overrides.get(key);
		if (override != null)
			return override;


		refresh();
		if (pReader == null)
			return defaultValue;

		// The default is handed to the reader, which applies it when the key is absent.
		return pReader.getPropertyValue(key, defaultValue);

	}

	public static String get(String name, String valueDefault) {
		return _get(name, valueDefault);
	}

	/**
	 * For example " 42 " gives 42, and "4x" gives the default. Text above Integer.MAX_VALUE, such
	 * as "3000000000", also throws NumberFormatException and gives the default.
	 */
	public static int get(String name, int defaultIntValue) {
		String value;
		try {
			value = _get(name, null);
			if (value == null)
				return defaultIntValue;
			value = value.trim();
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return defaultIntValue;
		}
	}

	/* return the defaultIntValue if value > maxValue */
	public static int get(String key, int defaultIntValue, int maxValue) {
		// Only an upper bound is applied, with no lower bound. With default 5 and max 10, a stored
		// 12 gives 5, a stored -3 gives -3, and an absent key gives 5.
		int value = get(key, defaultIntValue);
		if (value <= maxValue) {
			return value;
		} else {
			return defaultIntValue;
		}
	}

	/**
	 * Same rules as the int version but parsed as a long, so "3000000000" is accepted here.
	 */
	public static long get(String name, long defaultLongValue) {
		String value = _get(name, null); // if(value == null) lookup failed
		// return default
		try {
			if (value == null)
				return defaultLongValue;
			value = value.trim();
			return Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			return defaultLongValue;
		}
	}

	/** This function just indicates if a property has been set. */
	public static boolean isSet(String name) {
		String value;
		// An empty string or an override counts as set; only a missing key gives false.
		value = _get(name, null); // if(value == null) lookup failed
		if (value == null) {
			return false;
		} else {
			return true;
		}
	}

    public static int forceGet (String name, int defaultIntValue)
    {
    	// Takes the same path as get, including overrides and refresh.
    	return get(name,defaultIntValue);
    }

	public static boolean get(String name, boolean defaultBooleanValue) {
		String value;
		value = _get(name, null);
		if (value == null)
			return defaultBooleanValue;
		// Boolean.valueOf gives true only for "true" in any letter case. So "yes" or "1" give
		// false, not the default; the default applies only when the key is absent.
		return Boolean.valueOf(value.trim());
	}

	public static boolean forceGet(String name, boolean defaultBoolValue) {
		return get(name, defaultBoolValue);
	}

	/**
	 * Override the value for the defined key
	 * 
	 * @param key
	 * @param value
	 */
	public static void set(String key, String value) {
		// Overrides live only in memory and outlive every file reload, and this class offers no
		// way to remove one. Hashtable rejects null keys and values with NullPointerException.
		overrides.put(key, value);
	}

	/**
	 * Override the value for the defined key
	 * 
	 * @param key
	 * @param value
	 */
	public static void set(String key, boolean value) {

		set(key, Boolean.toString(value));
	}

	/**
	 * The file is written in the z/OS charset when running on z/OS, and in the default charset
	 * otherwise.
	 */
	public static void persist(String name, String value) {
		Charset charset;

		if (SystemUtils.isZOS()) {
			charset = PropertiesUtility.ZOS_CHARSET;
		} else {
			charset = PropertiesUtility.DEFAULT_CHARSET;
		}

		synchronized (update_lock) {

			// Requires that a reader has been loaded. The value goes to the current reader and the
			// override table before the file, so lookups see it even if writing the file fails.
			pReader.setPropertyValue(name, value);
			set(name, value);

			try {
				PropertiesUtility.setProperty(name, value, pReader.getPropertyFile(), charset);
			} catch (Exception e) {
				// A failed file write is only logged; the in-memory value stays in effect until
				// the process ends.
				Log.exception(className, "set", e);
			}
		}
	}

}
