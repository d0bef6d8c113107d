package com.ibm.csm.server.session;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ZOSLSSConnection;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.log.RMLog;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.util.Collection;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.ess.api.client.zos.ZOSUtility;
import java.util.Date;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.HSRPPathElement;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import java.util.concurrent.atomic.AtomicBoolean;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRAHeader;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.ess.api.client.hyperswap.HSRPSSIDElement;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.ha.HaManager;

/**
 * Bridges z/OS HyperSwap (IOS) traffic and sessions. It keeps one hyperswap handler and one LSS
 * connection per z/OS system, keyed by ZOSID, plus two pinger threads: one probes whether IOS is
 * running, the other sends FICON channel path queries.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager,
		InternalEventListener, CSMComponent, IZOSEventManager {
	/**
	 * Keep this declared above SESSION_NAME_BYTES. Static fields initialize in textual order, and
	 * the fallback path in getSessionBlankAsEBCDIC logs with CLASS.
	 */
	private final static String CLASS = ZOSHyperswapManager.class.getName();

	/* Configuration options: */
	private static final String ALLOW_NON_MULI_TARGET_SYSTEM = "com.ibm.csm.server.session.ZOSHyperswapManager.allowNonMultiTargetSystem";
	private static final String ENABLE_OTHER_HS_SEQ_RELOAD_PROP = "com.ibm.csm.server.session.ZOSHyperswapManager.reloadOtherHSSequence";
	private static final String UPDATED_Z_CONFIG = "CompletedConfigNameMigration";
	private static final String USE_MOCK_VALUES = "com.ibm.csm.server.session.ZOSHyperswapManager.useMockValues";
	private static final String HYPERSWAP_SSID_ARRAY_HEADER = "HyperSwap SSID Array    ";
	private static final String HYPERSWAP_SWAP_ARRAY_HEADER = "HyperSwap Swap Array    ";

	private static final String EBCDIC_ENCODING = "Cp1047";

	/* blank session name in EBCDIC for use in API call */
	public static final byte[] SESSION_NAME_BYTES = getSessionBlankAsEBCDIC();
	protected static final int SSID_ARRAY_HEADER_SIZE = 92;
	private static final int SWAP_ARRAY_HEADER_SIZE = 48;
	protected static final int SSID_ARRAY_ELEMENT_SIZE = 84;
	private static final int TOKEN_NED_ARRAY_SIZE = 32;
	private static final int SWAP_ARRAY_ELEMENT_SIZE = 92;

	private static final byte LOAD_CONFIGURATION_FUNCTION_CODE = 1;
	private static final byte PERFORM_SWAP_FUNCTION_CODE = 3;
	private static final byte PURGE_CONFIGURATION_FUNCTION_CODE = 4;
	private static final byte DISABLE_HYPERSWAP_FUNCTION_CODE = 20;
	private static final byte ENABLE_HYPERSWAP_FUNCTION_CODE = 21;
	private static final byte PING_HSIB_FUNCTION_CODE = 33;
	private static final byte GET_DIRECTION_FUNCTION_CODE = 34;
	private static final byte SUSPEND_HS_FUNCTION_CODE = 35;
	protected static final byte ZOS_FICON_HDS_DISCOVER_QUERY = 44;

	/**
	 * Single-bit values, so they can be ORed together into the one policy byte at offset 26.
	 */
	public static final byte HSID_PURGE_ALL = (byte) 0x80;
	public static final byte HSID_SECONDARY_FREEZE = (byte) 0x40;
	public static final byte HSID_SELECT_HIGHEST_PRIORITY = (byte) 0x20;
	public static final byte HSID_DISALLOW_NONMULTITARGETSYSTEM = (byte) 0x10;

	/**
	 * Shared across all instances for request tokens; starts at 1.
	 */
	private static long requestCount = 1;

	private static final String FILLER_CONSTANT = "_";

	private static final Object asyncLoadHelperLock = new Object();

	private static final Set<AsyncLoadHelper>	runningHelpers			= new HashSet<AsyncLoadHelper>();
	private static final AtomicInteger			asyncLoadHelperId		= new AtomicInteger(0);

	private static final int SESSION_SHORT_NAME_INDEX = 48;

	private static final int SESSION_SHORT_NAME_FULL_LENGTH = 16;

	private static final int SESSION_SHORT_NAME_LENGTH = 12;

	private static final int SEQUENCE_SHORT_NAME_LENGTH = 4;

	private static final int SSID_COUNT_INDEX = 36;

	private static final int SWAP_ARRAY_COUNT_INDEX = 36;

	private static final int SOURCE_NED_INDEX = 24;

	private static final int TARGET_NED_INDEX = 56;

	private static final int NED_RETURN_CODE_INDEX = 16;

	private static final int NED_REASON_CODE_INDEX = 20;

	private static final int DFSMSNED_BYTES_INDEX = 8;

	private static final String DFSMSNED_VALUE = "dfsmsned";

	public static final int MAXIMUM_HS_SESSIONS = 1;

	private static final byte ZOS_VERSION_HARDENED_FREEZE = 0x02;
	private static final byte ZOS_VERSION__HS = 0x01;

	private static final int HS_MM_TYPE_INDEX = 86;

	// hold our single instance
	private static final ZOSHyperswapManager instance = new ZOSHyperswapManager();

	private static final int RETURN_CODE_SUCCESSFUL = 0;

	private static final int RETURN_CODE_NO_CONFIG = 12;

	private static final int REASON_CODE_HS_CONFIG = 0;

	private static final int REASON_CODE_MM_CONFIG = 30;

	public static final String HS_DEGRADED_SUFFIX = "HS_DEGRADED";

	public static final String NOONE_HAS_LOCK = "";

	public static final String NOT_USER_DEFINED = "NOT_USER_DEFINED";

    /** Periodic pinger thread. */
    private PeriodicPinger     pinger           = null;
    /**
     * Created eagerly but not started here. After shutdown() this field is null, so
     * getPathPinger() can return null.
     */
    private PeriodicPathPinger pathPinger       = new PeriodicPathPinger();

    /**
     * The name of the user-defined consistency group currently being loaded.
     * sendSessionConfigurationSync overwrites it on entry and resets it on every exit path.
     */
    private String loadLock = new String("");

    /** The monitor that serialises configuration loads. */
    private final Object loadMonitor = new Object();

	private final ConcurrentHashMap<String, ZOSHyperswapContext> zosHSContextes = new ConcurrentHashMap<String, ZOSHyperswapContext>();

    /** Map of short name to full HSIB names. */
    private final ZOSShortNameMap       shortNameMap     = new ZOSShortNameMap();

	/**
	 * HyperSwap handlers keyed by z/OS id.
	 */
	private Map<ZOSID,ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID,ZOSHyperswapHandler>();

    /**
     * Filled lazily by link change events, with one entry per z/OS system that has reported paths.
     */
    private Map<ZOSID, ZOSLSSConnection> zosLSSConnections = new Hashtable<>();

	protected ZOSHyperswapManager() {
		Log.info(this, CLASS, "Constructor has been run successfully");
	}

	/** Return the Singleton instance. */
	public static ZOSHyperswapManager getInstance() {
		return instance;
	}

	/**
	 * Sets the retry load flag in the context of the given session and
	 * sequence.
	 * 
	 * @param session
	 *            the session name
	 * @param sequence
	 *            the sequence name
	 */
	public void updateRetryLoad(String session, String sequence) {
		Log.info(this, "updateRetryLoad", session + " : " + sequence);
		ZOSHyperswapContext context = this.getZOSHSContext(session, sequence);
		context.setRetryLoad(true);
	}

	/**
	 * We need to perform an actual test of the load prior to performing an
	 * update of the configuration token.
	 * 
	 * @return true if the loaded configuration uses the current naming or was
	 *         reloaded successfully
	 */
	@SuppressWarnings("unused")
	private boolean updateLoadedConfigOnce(String sessionName, String sequenceName) {
		final String METHOD = "updateLoadedConfigOnce";
		// This is never changed below, so every purge in this method targets the old configuration
		// name.
		boolean useOldHSConfigName = true;
		boolean updated = false;
		// Migration runs only while the CompletedConfigNameMigration setting is false. This method
		// does not set it.
		boolean doProcess = !CSMConfiguration
				.get(UPDATED_Z_CONFIG, false);
		Log.entry(
				this,
				METHOD,
				"CompletedConfigNameMigration for session " + sessionName
						+ " and sequence " + sequenceName + " process? "
						+ doProcess);
		ZOSHyperswapHandler hyperswapHandler = this.getHyperswapHandler(
				sessionName, sequenceName);
		SequenceInfo sequenceInfo = CSM.getCSM().getSessionManager()
				.getSequenceInfo(sessionName, sequenceName);
		StateMgr stateMgr = CSM.getCSM().getSessionManager()
				.getSessionStateMgr(sessionName);
		ZOSHardenedFreezeOption opt = this.getHardenedFreezeOptions(stateMgr,
				sequenceName);

		if (doProcess) {
			/*
			 * If HyperSwap is not enabled, the Hardened Freeze option is set
			 * and the sequence is shadowing, purge and reload the
			 * configuration.
			 */
			Log.debug(this, METHOD, "option "
					+ (null != opt ? opt : "opt==NULL") + " isHSEnabled "
					+ hyperswapHandler.isHsibEnabled() + " isShadowing "
					+ sequenceInfo.isShadowing());
			// Purge, then reload; the reload is attempted even when the purge failed.
			if (null != opt && "Hardened Freeze".equals(opt.getOptionsName())
					&& !hyperswapHandler.isHsibEnabled()
					&& sequenceInfo.isShadowing()) {
				CmdResult hsResult = this.purgeConfiguration(sessionName,
						sequenceName, useOldHSConfigName);
				if (!hsResult.isSuccessful()) {
					Log.debug(this, METHOD, "purge failed." + hsResult);
				}
				this.updateRetryLoad(sessionName, sequenceName);
				hsResult = this
						.loadOnStart(sessionName, true, sequenceName);
				Log.debug(this, METHOD, "Hardened Freeze load result."
						+ hsResult);
				if (hsResult.isSuccessful()) {
					updated = true;
				}
			}

			boolean direction = true;
			// Test the load in both directions with the new and the old
			// configuration name.
			HSIBCommandResult resultForwardNewName = hyperswapHandler
					.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(),
							direction, sequenceName, false);
			HSIBCommandResult resultReverseNewName = hyperswapHandler
					.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(),
							!direction, sequenceName, false);
			HSIBCommandResult resultForwardOldName = hyperswapHandler
					.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(),
							direction, sequenceName, true);
			HSIBCommandResult resultReverseOldName = hyperswapHandler
					.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(),
							!direction, sequenceName, true);
			// A load in either direction under the new name means nothing to migrate. Otherwise an
			// old-name load is purged and reloaded through loadOnStart, and only a successful
			// reload counts as updated.
			if (resultForwardNewName.isSuccessfulLoad()
					|| resultReverseNewName.isSuccessfulLoad()) {
				Log.debug(this, METHOD, "Already using the current methodology for naming of HS sessions.");
				updated = true;
			} else if (resultForwardOldName.isSuccessfulLoad() || resultReverseOldName
					.isSuccessfulLoad()) {
					CmdResult hsResult = this.purgeConfiguration(sessionName,
							sequenceName, useOldHSConfigName);
					if (hsResult.isSuccessful()) {
						this.updateRetryLoad(sessionName, sequenceName);
						hsResult = this.loadOnStart(sessionName, true,
								sequenceName);
						if (hsResult.isSuccessful()) {
							updated = true;
						}
					}
				
			}
		}
		Log.exit(this, METHOD);
		return updated;
	}

	/**
	 * Same as getSsidMap, but built only from sequences already loaded.
	 */
	protected Map<SSIDPair, List<Pair>> getSsidMapFromLoadedSeqs(
			String sessionName, boolean preparedOnly, boolean ignoreNew,
			String sequenceName) {
		return this.getSsidMap(sessionName, preparedOnly, ignoreNew,
				sequenceName, findAllLoadedSequences(sessionName, sequenceName));
	}

	protected Map<SSIDPair, List<Pair>> getSsidMap(String sessionName,
			boolean preparedOnly, boolean ignoreNew, String sequenceName) {
		return this.getSsidMap(sessionName, preparedOnly, ignoreNew,
				sequenceName,
				this.findSequencesToLoad(sessionName, sequenceName));
	}

	protected Map<SSIDPair, List<Pair>> getSsidMap(String sessionName,
			boolean preparedOnly, boolean ignoreNew, String sequenceName,
			ArrayList<SequenceInfo> seqsToLoad) {
		final String METHOD = "getSsidMap";
		Log.entry(this, METHOD, "preparedOnly = " + preparedOnly
				+ ", ignoreNew = " + ignoreNew);

		// attempting to follow insertion order, try LinkedHashMap
		Map<SSIDPair, List<Pair>> ssids = new LinkedHashMap<SSIDPair, List<Pair>>();

		// With no sequences to load, fall back to the single named sequence from the session's
		// state manager.
		if (seqsToLoad == null || seqsToLoad.isEmpty()) {
			ArrayList<SequenceInfo> newSeqArray = new ArrayList<SequenceInfo>();
			newSeqArray.add(StateMgr.getStateMgr(sessionName).getSequenceInfo(
					sequenceName));
			seqsToLoad = newSeqArray;
		}
		for (SequenceInfo seq : seqsToLoad) {

			// Retrieve pair data, which gets held on the Server

			Log.info(this, METHOD,
					"retrieving pair configuration for session "
							+ seq.getSessionName() + " and sequence "
							+ seq.getSequenceName());
			PairInfo allPairInfo = this.getSessionMgr().getPairInfo(
					seq.getSessionName(), seq.getSequenceName());

			// Identify pairs for given seq and load into the map.
			Pair[] pairs = allPairInfo.getPairs();

			if (pairs == null) {
				Log.warning(this, METHOD, "pairs are null");
				continue;
			} else
				Log.info(this, METHOD,
						"number pairs: " + pairs.length + " Pairs: "
								+ pairs.toString());

			boolean isInHWCG = setIsHWCG(seq.getSessionName(),
					seq.getSequenceName());

			int len = pairs.length;
			for (int i = 0; i < len; i++) {
				try {

					// build a volume ID for the source and the target of each
					// pair
					ESSVolumeIdentification srcId = new ESSVolumeIdentification(
							pairs[i].getSourceID());
					ESSVolumeIdentification tgtId = new ESSVolumeIdentification(
							pairs[i].getTargetID());

					// Derive a missing SSID from the box name and the LSS.
					if (srcId.getSsid() == -1) {
						// An SSID of -1 means the ID carried none, so it is derived from the box
						// name and LSS.
						srcId.setSsid(ESSElementCreator
								.getSSIDFromBoxNameAndLSS(srcId.getBoxName(),
										srcId.getLss()));
					}
					if (tgtId.getSsid() == -1) {
						tgtId.setSsid(ESSElementCreator
								.getSSIDFromBoxNameAndLSS(tgtId.getBoxName(),
										tgtId.getLss()));
					}

					// Create the 'key' --> use expected hashCode().
					SSIDPair pair = new SSIDPair(srcId, tgtId);

					// Look in if the given key already exists
					List<Pair> pairList;
					// The key is put back even when no pair was kept, so every SSID pair seen gets
					// an entry. Empty entries are removed after the loop.
					if (ssids.get(pair) != null) {
						pairList = ssids.get(pair);
					} else {
						// we must create and Instantiate the value.
						pairList = new LinkedList<Pair>();
					}

					boolean addPair = true;

					// preparedOnly keeps only pairs whose state is "Prepared", in any case.
					// Outside a hardware CG, ignoreNew drops new pairs. Inside one, it drops any
					// pair whose repository record is missing or not flagged as in the CG, whether
					// new or not.
					if (preparedOnly || ignoreNew) {
						if (preparedOnly
								&& pairs[i].getState().equalsIgnoreCase(
										"Prepared")) {
							addPair = true;
						} else if (preparedOnly) {
							addPair = false;
						}
						if (!isInHWCG && ignoreNew && pairs[i].isNew()) {
							addPair = false;
						} else if (isInHWCG && ignoreNew) {
							// if this pair is not part of the CG for this
							// session, don't count it.
							PairLocal pl = Repository.pair.findPair(
									pairs[i].getSourceID(),
									pairs[i].getTargetID(), sessionName);
							// This repository lookup uses the method's sessionName argument, not
							// the session name of the sequence being walked.
							if (null == pl || !pl.getIsInHWConsistencyGroup()) {
								addPair = false;
							}
						}
					}

					if (addPair) {
						Log.info(
								this,
								METHOD,
								"adding pair with source "
										+ pairs[i].getSourceID()
										+ " and target "
										+ pairs[i].getTargetID()
										+ " to ssid map");
						pairList.add(pairs[i]);
					}

					// Add (or replace) the entry; equal keys share the same
					// hashcode.
					ssids.put(pair, pairList);

				} catch (VolumeBuildException e1) {
					// A pair whose volume IDs can't be built is logged and skipped; the remaining
					// pairs are still mapped.
					Log.exception(this, METHOD, e1);
				}
			}
		}

		// we do not want empty entries in our SSIDMap
		Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet()
				.iterator();
		while (itr.hasNext()) {

			/*
			 * Can not use an 'Enhanced For Loop' because we want to modify the
			 * underlying Map.
			 */

			Map.Entry<SSIDPair, List<Pair>> entry = itr.next();

			List<Pair> l = entry.getValue();

			// Only keys with at least one kept pair survive, so the header's array count and
			// length cover real pairs only.
			if (l.isEmpty()) {
				itr.remove();
			}
		}
		Log.exit(this, METHOD);
		return ssids;
	}

	/**
	 * Iterate the SSIDMap and compile the list of pairs.
	 * 
	 * @param ssids
	 *            the SSIDMap
	 * @return list of pairs
	 */
	protected List<Pair> getPairs(Map<SSIDPair, List<Pair>> ssids) {
		List<Pair> pairs = new LinkedList<Pair>();
		Iterator<SSIDPair> itr = ssids.keySet().iterator();
		while (itr.hasNext()) {
			// Pairs come out grouped by key, in the map's iteration order. For a map from
			// getSsidMap, that is the order keys were first seen.
			pairs.addAll(ssids.get(itr.next()));
		}

		return pairs;
	}

	/**
	 * Essentially this loads the contents of the SSID Array Header.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	protected byte[] getSsidArrayHeader(Map<SSIDPair, List<Pair>> ssids,
			List<Pair> pairs, String sessionName, byte functionCode,
			byte policy, int size, String sequenceName,
			boolean useOldHSConfigName) throws UnsupportedEncodingException {

		boolean sessionDirection = true;

		// An empty session name skips the database lookup and uses the forward direction.
		if (sessionName.equals("")) {
			// assume that we are querying for hyperswap's zosquery
			sessionDirection = true;
		} else {
			// Use the persisted session direction.
			sessionDirection = this.getHyperswapDirectionFromDB(sessionName,
					sequenceName);
		}

		return this.getSsidArrayHeader(ssids, pairs, sessionName, functionCode,
				policy, size, sessionDirection, sequenceName, useOldHSConfigName, 
				findSequencesToLoad(sessionName, sequenceName));
	}

	/**
	 * Builds the SSID Array Header.
	 * 
	 * @param seqsToLoad
	 *            : if the seqsToLoad is not empty then it contains the list of
	 *            sequences used to build the pairMap, that will limit the
	 *            context in which we decide the configToken.
	 * @return the header bytes
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getSsidArrayHeader(Map<SSIDPair, List<Pair>> ssids,
			List<Pair> pairs, String sessionName, byte functionCode,
			byte policy, int size, boolean sessionDirection,
			String sequenceName, boolean useOldHSConfigName, ArrayList<SequenceInfo> seqsToLoad)
			throws UnsupportedEncodingException {
		final String METHOD = "getSsidArrayHeader";
		Log.entry(this, METHOD);
		// Fixed 92-byte layout, filled in order. Header 24 bytes; then version, function code,
		// policy and flag at 1 byte each (offset 28); load length 4 (32); SSID array length 4
		// (36); array count 4 (40); config token 8 (48); short name 16 (64); request token 8 (72);
		// source system 8 (80); parm list 4 (84); subchannel 2 (86); bit switch 1 (87); priority 1
		// (88); reserved 4 (92). The count lands at SSID_COUNT_INDEX 36 and the short name at
		// SESSION_SHORT_NAME_INDEX 48.
		byte[] loadStruct = new byte[SSID_ARRAY_HEADER_SIZE];
		int arrayOffset = 0;
		
		boolean isUserDefinedCGName = false;
		// A non-empty user-defined CG name replaces the session name for the short name. The
		// config token is also told so through isUserDefinedCGName.
		String iosSessionName = sessionName;
		if (sessionName != null && !sessionName.equals("")) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(
					sessionName);
			SequenceInfo sq = sm.getSequenceInfo(sequenceName);
			String userDefinedCG = sq.getUserDefinedCGName();
			if (userDefinedCG != null && !userDefinedCG.equals("")) {
				iosSessionName = userDefinedCG;
				isUserDefinedCGName = true;
			}
		}

		// Header
		byte[] header = HYPERSWAP_SSID_ARRAY_HEADER.getBytes(EBCDIC_ENCODING);
		// These asserts are checked only when assertions are enabled. Otherwise each field is
		// copied at its actual length, and every later offset depends on these fixed widths. The
		// header text is 24 characters, and Cp1047 gives one byte per character.
		assert (header.length == 24);

		System.arraycopy(header, 0, loadStruct, arrayOffset, header.length);
		arrayOffset += header.length;

		// version
		loadStruct[arrayOffset] = this.getVersion(sessionName, sequenceName);
		arrayOffset++;

		// Functioncode defined. See Constants.
		loadStruct[arrayOffset] = functionCode;
		arrayOffset++;

		// Policy, e.g. 0x80 for purge all
		loadStruct[arrayOffset] = policy;
		arrayOffset++;

		// Flag: Bit: 0x40: AVOID_FULL_COPY.
		loadStruct[arrayOffset] = 0x00;
		// The flag byte starts at zero, and 0x40 is its only bit set here, only when
		// isAvoidFullCopyBitNeeded agrees.
		if (isAvoidFullCopyBitNeeded(sessionName, functionCode,
				sequenceName, seqsToLoad))
			loadStruct[arrayOffset] |= (byte) 0x40;
		arrayOffset++;

		// Load length
		byte[] loadLength = ByteArrayConverter.buildByteArrayFromInteger(size);
		assert (loadLength.length == 4);
		System.arraycopy(loadLength, 0, loadStruct, arrayOffset,
				loadLength.length);
		arrayOffset += loadLength.length;

		// SSIDArrayLength
		byte[] ssidSize = ByteArrayConverter
				.buildByteArrayFromInteger(ssids.values().size()
						* SSID_ARRAY_ELEMENT_SIZE);
		assert (ssidSize.length == 4);
		System.arraycopy(ssidSize, 0, loadStruct, arrayOffset, ssidSize.length);
		arrayOffset += ssidSize.length;

		// ArrayCount
		byte[] ssidCount = ByteArrayConverter.buildByteArrayFromInteger(ssids
				.values().size());
		assert (ssidCount.length == 4);
		System.arraycopy(ssidCount, 0, loadStruct, arrayOffset, ssidCount.length);
		arrayOffset += ssidCount.length;

		// ConfigToken
		byte[] configToken = this.buildConfigurationToken(pairs, sessionName,
				sessionDirection, sequenceName, isUserDefinedCGName);
		assert (configToken.length == 8);
		System.arraycopy(configToken, 0, loadStruct, arrayOffset,
				configToken.length);
		arrayOffset += configToken.length;

		// The testOldSessionName setting overrides the caller and forces the old naming for the
		// short name.
		if (CSMConfiguration.get("testOldSessionName", false)) {
			Log.debug(this, METHOD, "Testing old config name. ");
			useOldHSConfigName = true;
		}
		// DFSMS Session Identification
		byte[] sessionShortName = this.getSessionShortName(sessionName,
				sequenceName, useOldHSConfigName, iosSessionName, isUserDefinedCGName)
				.getBytes(EBCDIC_ENCODING);
		assert (sessionShortName.length == 16);
		System.arraycopy(sessionShortName, 0, loadStruct, arrayOffset,
				sessionShortName.length);
		arrayOffset += sessionShortName.length;

		// Request Token (unique)
		long requestToken = this.getAndIncRequestCount();
		byte[] requestTokenBytes = ByteArrayConverter
				.buildByteArrayFromLong(requestToken);
		assert (requestTokenBytes.length == 8);
		System.arraycopy(requestTokenBytes, 0, loadStruct, arrayOffset,
				requestTokenBytes.length);
		arrayOffset += requestTokenBytes.length;

		// Source system number: always zero.
		long sourceSystemNumber = 0;

		byte[] sourceSystemNumberBytes = ByteArrayConverter
				.buildByteArrayFromLong(sourceSystemNumber);
		assert (sourceSystemNumberBytes.length == 8);
		System.arraycopy(sourceSystemNumberBytes, 0, loadStruct, arrayOffset,
				sourceSystemNumberBytes.length);
		arrayOffset += sourceSystemNumberBytes.length;

		// ParmList: zero.
		int inputParmList = 0;
		byte[] inputParmListBytes = ByteArrayConverter
				.buildByteArrayFromInteger(inputParmList);
		assert (inputParmListBytes.length == 4);
		System.arraycopy(inputParmListBytes, 0, loadStruct, arrayOffset,
				inputParmListBytes.length);
		arrayOffset += inputParmListBytes.length;

		// Subchannel: left as zeros.
		byte[] subchannelBytes = new byte[2];
		System.arraycopy(subchannelBytes, 0, loadStruct, arrayOffset,
				subchannelBytes.length);
		arrayOffset += subchannelBytes.length;

		// The bit switch sits at offset 86, the same value as HS_MM_TYPE_INDEX.
		byte[] hsOrFreezeByte = new byte[1];
		hsOrFreezeByte[0] = this.getHardenedFreezeOption(sessionName,
				sequenceName);
		// BitSwitch
		System.arraycopy(hsOrFreezeByte, 0, loadStruct, arrayOffset,
				hsOrFreezeByte.length);
		arrayOffset += hsOrFreezeByte.length;

		// Multi-target priority
		byte priority = this.getMultiTargetPriority(sessionName,
				sequenceName, sessionDirection);
		loadStruct[arrayOffset] = priority;
		arrayOffset++;

		// Reserved
		byte[] reserved = new byte[4];
		System.arraycopy(reserved, 0, loadStruct, arrayOffset, reserved.length);
		arrayOffset += reserved.length;

		Log.exit(this, METHOD, loadStruct.length);

		return loadStruct;
	}
	
	/*
	 *  This method builds the array header for the device SSID array that contains information for every
	 *  volume that is passed into the Hyperswap API call.
	 *  
	 *  @param essVolIDs It is used to count the number of entries in the array.  It is not used as input to the array.
	 *  @param functionCode The function code for the request
	 *  @param policy The policy bits for this HS request
	 *  @param size The total size of the array contents
	 */
	protected byte[] getDeviceSsidArrayHeader(String[] essVolIDs, byte functionCode, byte policy, int size) throws UnsupportedEncodingException {
		final String METHOD = "getDeviceSsidArrayHeader";
		
		int arrayOffset = 0;
		// The fields below fill the first 72 bytes (24 + 4 + 12 + 8 + 16 + 8), and the last 20
		// stay zero. getSSIDArray also assumes this 92-byte length when it computes swap entry
		// offsets.
		byte[] loadStruct = new byte[92];
		byte[] header;

	    // Cp1047 is a single-byte EBCDIC code page, so the 24-character eye-catcher becomes
	    // exactly 24 bytes. The length asserts on box names below rely on the same property.
	    header = "HyperSwap SSID Array    ".getBytes("Cp1047");
	    assert(header.length == 24);
	    System.arraycopy(header, 0, loadStruct, arrayOffset, header.length);
	    arrayOffset +=  header.length;
	    
	    loadStruct[arrayOffset] = 1; // version
	    arrayOffset++;
	    
	    loadStruct[arrayOffset] = functionCode; // function code
	    arrayOffset++;

	    loadStruct[arrayOffset] = policy; // policy bits
	    arrayOffset++;

		loadStruct[arrayOffset] = 0; // must be zero
		arrayOffset++;

		byte[] loadLength = ByteArrayConverter.buildByteArrayFromInteger(size);
		assert(loadLength.length == 4);
		System.arraycopy(loadLength, 0, loadStruct, arrayOffset, loadLength.length);
		arrayOffset += loadLength.length;
		
		// Size of the SSID section at 84 bytes per element. Only the count of essVolIDs is used.
		byte[] ssidSize = ByteArrayConverter.buildByteArrayFromInteger(essVolIDs.length * 84);
		assert(ssidSize.length == 4);
		System.arraycopy(ssidSize, 0, loadStruct, arrayOffset, ssidSize.length);
		arrayOffset += ssidSize.length;
		
		byte[] ssidCount = ByteArrayConverter.buildByteArrayFromInteger(essVolIDs.length);
		assert(ssidCount.length == 4);
		System.arraycopy(ssidCount, 0, loadStruct, arrayOffset, ssidCount.length);
		arrayOffset += ssidCount.length;
		
		byte[] configToken = buildEmptyConfigurationToken();
		assert(configToken.length == 8);
		System.arraycopy(configToken, 0, loadStruct, arrayOffset, configToken.length);
		arrayOffset += configToken.length;
		
		byte[] sessionShortName = SESSION_NAME_BYTES;
		assert(sessionShortName.length == 16);
		System.arraycopy(sessionShortName, 0, loadStruct, arrayOffset, sessionShortName.length);
		arrayOffset += sessionShortName.length;
	
		// Every header built takes a new request token from the counter, so building a header
		// always has a side effect.
		long requestToken = getAndIncRequestCount();
		byte[] requestTokenBytes = ByteArrayConverter.buildByteArrayFromLong(requestToken);
		assert(requestTokenBytes.length == 8);
	    System.arraycopy(requestTokenBytes,0, loadStruct, arrayOffset, requestTokenBytes.length);
	    arrayOffset += requestTokenBytes.length;
	    
		Log.exit(this, METHOD, loadStruct.length);
		return loadStruct;
	}
	
	/**
	 * Builds the 16-byte blank short session name once, at class load. If Cp1047 is unavailable,
	 * the fixed fallback keeps the length at 16 so the header layout still holds.
	 */
	private static byte[] getSessionBlankAsEBCDIC() {
		final String METHOD = "getSessionBlankAsEBCDIC()";
		
		byte[] bytes = null;
		try {
			bytes = "                ".getBytes("Cp1047");
		} catch (UnsupportedEncodingException e) {
			Log.exception(CLASS, METHOD, e);
			
			bytes = new byte[] {
					0x28, 0x28, 0x28, 0x28,
					0x28, 0x28, 0x28, 0x28,
					0x28, 0x28, 0x28, 0x28,
					0x28, 0x28, 0x28, 0x28 };
		}
		
		return bytes;
	}
	
	/**
	 * True only when the session exists, uses multi-target rules and its configuration flag is not
	 * set to true. The flag key is this class's name + ".allowNonMultiTargetSystem." + the session
	 * name.
	 */
	protected boolean isDisallowNonMultiTargetSystem(String sessionName) {
		StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
		if(stateMgr == null) { return false; }
		
		if(!stateMgr.isMultiTargetMMRules()) { return false; }
		
		return !CSMConfiguration.get(
				ZOSHyperswapManager.class.getName() + ".allowNonMultiTargetSystem." + sessionName, 
				false);
	}
	
	/**
	 * True only when the session has a HyperSwapPriorityOption that does not leave the target site
	 * choice to IOS. No session or no option gives false.
	 */
	protected boolean isMultiTargetPriorityBitNeeded(String sessionName) {
		StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
		if(stateMgr == null) { return false; }
		
		CopyRules cr = stateMgr.getCopyRules();
		Hashtable<String, Options> optsTable = cr.getOptions();
		
		HyperSwapPriorityOption hsOpt = (HyperSwapPriorityOption)optsTable.get("HyperSwapPriorityOption");
		if(null == hsOpt) { return false; }

		return !(hsOpt.isAllowIOSToDetermineTargetSite());
	}
	
	/*
	 * Returns a priority based on the target site's position in the priority list (1 if not found)
	 */
	private byte getMultiTargetPriority(String sessionName, String sequenceName, boolean direction) {
		final String METHOD = "getMultiTargetPriority";
		byte bytePriority = 0x01;
		
		StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
		if(stateMgr == null) { return bytePriority; }
		
		CopyRules cr = stateMgr.getCopyRules();
		HyperSwapPriorityOption opt = (HyperSwapPriorityOption)cr.getOptions().get("HyperSwapPriorityOption");
		if(opt == null) { return bytePriority; }
		
		// sequenceName is read as two site names joined by a dash. A true direction takes the part
		// after the dash, a false one the part before. If direction is true and the name has no
		// dash, index 1 throws.
		String targetSite;
		if(direction) {
			targetSite = sequenceName.split("-")[1];
		} else {
			targetSite = sequenceName.split("-")[0];
		}

		// Priority is the 1-based position in the site list. Example: sites [H1, H3, H2] with
		// target H2 give 3. A missing session or option also yields 1, the same value as the top
		// site.
		byte i = 1;
		for(String site : opt.getSitesInPriorityOrder()) {
			if(targetSite.equals(site)) {
				return i;
			} else {
				i++;
			}
		}
		
		Log.error(this, METHOD, "Site not found:" + targetSite);
		return bytePriority;
	}
	
	/**
	 * Returns 1 when the applicable Hyperswap option is missing or not set, and 0 when it is set.
	 * MMHyperswapRules sessions, a missing session manager and a missing session always get 0.
	 */
	private byte getHardenedFreezeOption( String sessionName, String sequenceName) {
		byte policyBits = 0;
		SessionMgr sessionMgr = getSessionMgr();
		if (null == sessionMgr) { return policyBits; }
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		if (null == stateMgr) { return policyBits; }
		CopyRules rules = stateMgr.getCopyRules();
		Hashtable<String, Options> opts = rules.getOptions();
		HyperswapOptions hsOpt = (HyperswapOptions) opts
				.get("HYPERSWAP");
		// Multi-target rules use the per-sequence option stored under "HYPERSWAP" + sequenceName.
		// It replaces the plain option even when that key is absent.
		if (stateMgr.isMultiTargetMMRules()) {
			hsOpt = (HyperswapOptions) opts.get("HYPERSWAP"
					+ sequenceName);
		}

		if (rules instanceof MMHyperswapRules) {
			return policyBits;
		}

		if (null != hsOpt && hsOpt.isSet()) {
			policyBits = 0;
		} else {
			policyBits = 1;
		}
		return policyBits;
	}
	
	/**
	 * Builds one 84-byte entry per SSID pair: source and target token NEDs (32 each), the two
	 * 2-byte SSIDs, the 4-byte offset of the pair's first swap entry, 4 flag bytes and 8 reserved
	 * bytes. When sessionDirection is false, the pair's target is written as the source.
	 */
	private byte[] getSSIDArray(Map<SSIDPair, List<Pair>> ssids, boolean sessionDirection) 
			throws UnsupportedEncodingException {
		int arrayOffset = 0;
		byte [] array = new byte[84 * ssids.values().size()];
		
		// Offset of the first swap entry. It follows the 92-byte device header, one 84-byte SSID
		// entry per map key and the 48-byte swap header. With 2 SSID pairs this is 92 + 168 + 48 =
		// 308.
		int offset = 92 + (84 * ssids.size()) + 48; // device header 92, SSID entries 84 each, swap header 48
		
		Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
			SSIDPair pair = entry.getKey();
			
			ESSVolumeIdentification source = null; 
			ESSVolumeIdentification target = null;
			
			byte[] tokenNEDBytes = null;
			
			if (sessionDirection) {// sessionDirection: true = forward, false = reverse
				source = pair.source;
				target = pair.target;
			} else {
				source = pair.target;
				target = pair.source;				
			}
			
			tokenNEDBytes = buildTokenNED(source);
			assert(tokenNEDBytes.length == 32);
			System.arraycopy(tokenNEDBytes,0, array, arrayOffset, tokenNEDBytes.length);
			arrayOffset += tokenNEDBytes.length;

			tokenNEDBytes = buildTokenNED(target);
			assert(tokenNEDBytes.length == 32);
			System.arraycopy(tokenNEDBytes,0, array, arrayOffset, tokenNEDBytes.length);
			arrayOffset += tokenNEDBytes.length;

			// SSIDs are taken from the SSIDPair as they stand. Unlike getSwapArray, an SSID of -1
			// is not filled in here.
			byte[] srcSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(source.getSsid());
			byte[] tgtSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(target.getSsid());
		    assert(srcSsidName.length == 2);
		    assert(tgtSsidName.length == 2);
	        System.arraycopy(srcSsidName,0, array, arrayOffset, srcSsidName.length);
	        arrayOffset += srcSsidName.length;
	        System.arraycopy(tgtSsidName,0, array, arrayOffset, tgtSsidName.length);
	        arrayOffset += tgtSsidName.length;
	        
	        byte[] offsetBytes = ByteArrayConverter.buildByteArrayFromInteger(offset);
	        assert(offsetBytes.length == 4);
	        System.arraycopy(offsetBytes, 0, array, arrayOffset, offsetBytes.length);
			arrayOffset +=  offsetBytes.length;
			
			// The next SSID entry points past this entry's swap entries, at 92 bytes per pair. The
			// swap array must therefore be written in the same map iteration order and with the
			// same lists. Example: 3 pairs at 308 move the next offset to 308 + 276 = 584.
			offset += entry.getValue().size() * 92;
			
	        byte[] flags = ByteArrayConverter.buildByteArrayFromInteger(0);
	        assert(flags.length == 4);
	        System.arraycopy(flags, 0, array, arrayOffset, flags.length);
			arrayOffset +=  flags.length;
			
			long reserved = 0;
			byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromLong(reserved);
	        assert(reservedBytes.length == 8);
	        System.arraycopy(reservedBytes, 0, array, arrayOffset, reservedBytes.length);
			arrayOffset +=  reservedBytes.length;
		}
				
		return array;
	}

	private byte[] getSwapArrayHeader(List<Pair> pairs) throws UnsupportedEncodingException {
		int arrayOffset = 0;
		byte[] loadStruct;
		loadStruct = new byte[48];

		byte[] swapHeader = "HyperSwap Swap Array    ".getBytes("Cp1047");
	    assert(swapHeader.length == 24);
	    System.arraycopy(swapHeader, 0, loadStruct, arrayOffset, swapHeader.length);
	    arrayOffset +=  swapHeader.length;
	    
	    loadStruct[arrayOffset++] = 1; // version
	    
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[3])
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[3])
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[3])
	    
		// 92 bytes per pair, matching the entry size written by getSwapArray.
		byte[] swapSize = ByteArrayConverter.buildByteArrayFromInteger(pairs.size() * 92);
		assert(swapSize.length == 4);
		System.arraycopy(swapSize, 0, loadStruct, arrayOffset, swapSize.length);
		arrayOffset += swapSize.length;
		
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[4])
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[4])
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[4])
	    loadStruct[arrayOffset++] = 0; // RESERVED (uint8[4])
	    
		byte[] swapCount = ByteArrayConverter.buildByteArrayFromInteger(pairs.size());
		assert(swapCount.length == 4);
		System.arraycopy(swapCount, 0, loadStruct, arrayOffset, swapCount.length);
		arrayOffset += swapCount.length;
		
		long reserved = 0L;
		byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromLong(reserved);
		assert(reservedBytes.length == 8);
	    System.arraycopy(reservedBytes,0, loadStruct, arrayOffset, reservedBytes.length);
	    arrayOffset += reservedBytes.length;
	    
		return loadStruct;
	}


	/**
	 * Builds one 92-byte entry per pair: four zeroed 4-byte step fields, two 2-byte SSIDs, a zero
	 * offset, source and target NEDs (32 each) and 4 reserved bytes. A false direction swaps the
	 * roles of source and target.
	 */
	private byte[] getSwapArray(List<Pair> pairs, boolean direction) throws UnsupportedEncodingException, VolumeBuildException {
		byte[] array = new byte[92 * pairs.size()]; // 92 bytes per swap array entry
		int arrayOffset = 0;
		
		Iterator<Pair> itr = pairs.iterator();
		while(itr.hasNext()) {
			ESSVolumeIdentification source = null; 
			ESSVolumeIdentification target = null;
			Pair pair = itr.next();
			
			if(direction) {
				source = new ESSVolumeIdentification(pair.getSourceID());
				target = new ESSVolumeIdentification(pair.getTargetID());
			} else {
				source = new ESSVolumeIdentification(pair.getTargetID());
				target = new ESSVolumeIdentification(pair.getSourceID());
			}
			
			// fill in the SSID when it is not known
			if(source.getSsid() == -1){
				source.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(source.getBoxName(), source.getLss()));
			}
			if(target.getSsid() == -1){
				target.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(target.getBoxName(), target.getLss()));
			}

			// step number
			byte[] stepNum = ByteArrayConverter.buildByteArrayFromInteger(0);
		    assert(stepNum.length == 4);
			System.arraycopy(stepNum, 0, array, arrayOffset, stepNum.length);
			arrayOffset += stepNum.length;

			// step return code
			byte[] stepReturnCode = ByteArrayConverter.buildByteArrayFromInteger(0);
			assert(stepReturnCode.length == 4);
			System.arraycopy(stepReturnCode, 0, array, arrayOffset, stepReturnCode.length);
			arrayOffset += stepReturnCode.length;
			
			// step reason code
			byte[] stepReasonCode = ByteArrayConverter.buildByteArrayFromInteger(0);
			assert(stepReasonCode.length == 4);
			System.arraycopy(stepReasonCode, 0, array, arrayOffset, stepReasonCode.length);
			arrayOffset += stepReasonCode.length;
			
			// flags
			byte[] flags = ByteArrayConverter.buildByteArrayFromInteger(0);
			assert(flags.length == 4);
			System.arraycopy(flags, 0, array, arrayOffset, flags.length);
			arrayOffset += flags.length;			
				        
	        byte[] srcSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(source.getSsid());
	        byte[] tgtSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(target.getSsid());
	        assert(srcSsidName.length == 2);
	        assert(tgtSsidName.length == 2);
	        System.arraycopy(srcSsidName,0, array, arrayOffset, srcSsidName.length);
	        arrayOffset += srcSsidName.length;
	        System.arraycopy(tgtSsidName,0, array, arrayOffset, tgtSsidName.length);
	        arrayOffset += tgtSsidName.length;
	        
	        byte[] offsetBytes = ByteArrayConverter.buildByteArrayFromInteger(0);
	        assert(offsetBytes.length == 4);
	        System.arraycopy(offsetBytes, 0, array, arrayOffset, offsetBytes.length);
			arrayOffset +=  offsetBytes.length;
	        
			// source NED
	        byte[] fromNED = buildNED(source);
	        assert(fromNED.length == 32);
	        System.arraycopy(fromNED, 0, array, arrayOffset, fromNED.length);
	        arrayOffset += fromNED.length;

	        // target NED
	        byte[] toNED = buildNED(target);
	        assert(toNED.length == 32);
	        System.arraycopy(toNED, 0, array, arrayOffset, toNED.length);
	        arrayOffset += toNED.length;

	        int reserved = 0;
			byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromInteger(reserved);
	        assert(reservedBytes.length == 4);
	        System.arraycopy(reservedBytes, 0, array, arrayOffset, reservedBytes.length);
			arrayOffset +=  reservedBytes.length;
			
		}
			
		return array;
	}
	
	/**
	 * Orders pairs by source ID string only, whatever the session direction.
	 */
	private class TokenCreatorPairComparator implements Comparator<Pair>, Serializable {
		private static final long serialVersionUID = 1L;

	    @Override
	    public int compare(Pair pair1, Pair pair2) {
	      return pair1.getSourceID().compareTo(pair2.getSourceID());
	    }
	}
	
	private byte[] buildConfigurationToken(List<Pair> copysets, 
			String sessionName, boolean sessionDirection, 
			String sequenceName, boolean isUserDefinedCGName) {
		final String METHOD = "buildConfigurationToken";
		Log.info(this, METHOD, "entry");
		int hashCode = 1;
		int prime = 31;
		
		// For a user defined CG name the copysets are sorted before hashing so that
		// the configuration token does not depend on their order.
		if(isUserDefinedCGName) {
			// The sort happens in place, so the caller's list is reordered as well.
			Collections.sort(copysets, new TokenCreatorPairComparator());
		}
		
		Iterator<Pair> itr = copysets.iterator();
		while(itr.hasNext()) {
			Pair pair = itr.next();
			
			String sourceVol = null;
			String targetVol = null;
	
			if(sessionDirection) {
				sourceVol = pair.getSourceID();
				targetVol = pair.getTargetID();
			} else {
				sourceVol = pair.getTargetID();
				targetVol = pair.getSourceID();
			}
			
			// Direction decides which ID comes first, so forward and reverse sessions get
			// different tokens for the same copysets. Without the sort, the hash also depends on
			// list order.
			String thePair = sourceVol + ":" + targetVol;
			
			hashCode = prime * hashCode + thePair.hashCode();
		}
		
		byte policyBits = 0;
		// An empty session name skips the policy lookup and hashes policy bits 0.
		if(!sessionName.equals("")) {
			policyBits = getPolicyBits(sessionName, sequenceName);
		}
		
		hashCode = prime * hashCode + policyBits;

		// The token is two ints: the copyset count first, then the hash. Example: 3 copysets give
		// a first int of 3.
		int[] arr = new int[2];
		arr[0] = copysets.size();
		arr[1] = hashCode;
		
		Log.exit(this, METHOD, "hashCode: " + hashCode);
		
		return ByteArrayConverter.buildByteArrayFromIntArray(arr);
	}

	private byte[] buildEmptyConfigurationToken() {
		Log.info(this, "buildEmptyConfigurationToken", "entry");
		int hashCode = 1;
		int prime = 31;
		
		byte policyBits = 0;
		
		// Random first half of the token, seeded with the current system time.
		int random = new Random(System.currentTimeMillis()).nextInt();
		
		// The second int of an empty token is always 31 (31 * 1 + 0). Only the first int varies
		// between calls.
		hashCode = prime * hashCode + policyBits;
		
		int[] arr = new int[2];
		arr[0] = random;
		arr[1] = hashCode;
		
		Log.info(this, "buildEmptyConfigurationToken", "exit");
		
		return ByteArrayConverter.buildByteArrayFromIntArray(arr);
	}
	
	/**
	 * Builds a 32-byte NED without the volume number. A box name that splits into exactly two
	 * parts at dots takes the short layout: the part after the dot at offset 3 (5 bytes), 16 bytes
	 * skipped, SSID at 24 and LSS at 28. Any other name is padded to 24 bytes and followed by SSID
	 * and LSS at the same positions. Bytes 30-31 stay zero in both layouts.
	 */
	private byte[] buildTokenNED(ESSVolumeIdentification id) 
			throws UnsupportedEncodingException {
		byte[] retArray = new byte[32];
		int arrayOffset = 0;

		// Clear the array before setting the content
		for (int i = 0; i < retArray.length; i++) {
			retArray[i] = 0;
		}

		// box name is truncated to 24 characters
		String box = id.getBoxName().substring(0, Math.min(24, id.getBoxName().length()));

		String[] splitResult = box.split("[.]");
		if (splitResult.length != 2) {
			Log.info(this, "buildTokenNED", "Unexpected Box Name" + box);

			// Left-pad the box name with spaces to 24 characters.
			while(box.length() < 24) { 
				box = " " + box; 
			}
			
			byte[] bbox = box.getBytes("Cp1047");
			assert(box.length() == 24);
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset += bbox.length;

			// ssid is 4 bytes
			byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
			assert(ssid.length == 4);
			System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
			arrayOffset += ssid.length;

			// lss is two bytes, integer version of LCU / cua Section ID
			byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id
					.getLss());
			assert(lss.length == 2);
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset += lss.length;

		} else {
			arrayOffset += 3;
			
			// box is 5 bytes
			box = splitResult[1];
			byte[] bbox = box.getBytes("Cp1047");
			assert(box.length() == 5);
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset += 5;

			arrayOffset += 16;

			// ssid is 4 bytes
			byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
			assert(ssid.length == 4);
			System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
			arrayOffset += ssid.length;

			// lss is two bytes, integer version of LCU / cua Section ID
			byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id
					.getLss());
			assert(lss.length == 2);
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset += lss.length;
		}
		return retArray;
	}

	/**
	 * Same layout as buildTokenNED, plus the 2-byte volume ID in bytes 30-31, so both branches
	 * fill all 32 bytes.
	 */
	private byte[] buildNED(ESSVolumeIdentification id)
			throws UnsupportedEncodingException {
		byte[] retArray = new byte[32];
		int arrayOffset = 0;

		// Clear the array before setting the content
		for (int i = 0; i < retArray.length; i++) {
			retArray[i] = 0;
		}

		// box name is truncated to 24 characters
		String box = id.getBoxName().substring(0, Math.min(24, id.getBoxName().length()));

		String[] splitResult = box.split("[.]");
		if (splitResult.length != 2) {
			Log.info(this, "buildNED", "Unexpected Box Name" + box);

			// Left-pad the box name with spaces to 24 characters.
			while(box.length() < 24) { 
				box = " " + box; 
			}

			byte[] bbox = box.getBytes("Cp1047");
			assert(box.length() == 24);
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset += bbox.length;

			// ssid is 4 bytes
			byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
			assert(ssid.length == 4);
			System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
			arrayOffset += ssid.length;

			// lss is two bytes, integer version of LCU / cua Section ID
			byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id
					.getLss());
			assert(lss.length == 2);
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset += lss.length;

			// cca is two bytes
			byte[] cca = ByteArrayConverter.buildTwoByteArrayFromInteger(id
					.getVolumeID());
			assert(cca.length == 2);
	        System.arraycopy(cca, 0, retArray, arrayOffset, cca.length);
			arrayOffset += cca.length;

		} else {
			arrayOffset += 3;
			// box is 5 bytes
			box = splitResult[1];
			byte[] bbox = box.getBytes("Cp1047");
			assert(box.length() == 5);
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset += 5;

			arrayOffset += 16;

			// ssid is 4 bytes
			byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
			assert(ssid.length == 4);
			System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
			arrayOffset += ssid.length;

			// lss is two bytes, integer version of LCU / cua Section ID
			byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id
					.getLss());
			assert(lss.length == 2);
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset += lss.length;

			// cca is two bytes
			byte[] cca = ByteArrayConverter.buildTwoByteArrayFromInteger(id
					.getVolumeID());
			assert(cca.length == 2);
	        System.arraycopy(cca, 0, retArray, arrayOffset, cca.length);
			arrayOffset += cca.length;
		}
		return retArray;
	}
	
	protected String getSessionShortName(String sessionName, String sequenceName, boolean useOldHSConfigName) {
		return getSessionShortName(sessionName, sequenceName, useOldHSConfigName, null, false);
	}

	protected String getSessionShortName(String sessionName, String sequenceName, boolean useOldHSConfigName,
			String iosSessionName, boolean isUserDefinedCGName) {
		final String METHOD = "getSessionShortName";
		Log.entry(this, METHOD, "sessionName " + sessionName + " use old config load name? " + useOldHSConfigName + " iosSessionName " + iosSessionName + " isUserDefinedCGName: " + isUserDefinedCGName);

		// A null iosSessionName falls back to the session name.
		if(iosSessionName == null) {
			iosSessionName = sessionName;
		}
		// The older format is 16 characters and ignores the sequence name.
		if(useOldHSConfigName || isUserDefinedCGName) {
			return getSessionShortNamePre522(sessionName, iosSessionName, isUserDefinedCGName);
		}
		synchronized (shortNameMap) {

			// Lookup, uniqueness search and put all happen under the shortNameMap lock, so two
			// sessions cannot claim the same short name.
			if(shortNameMap.containsSessionName(sessionName, sequenceName)) {
				return shortNameMap.getShortName(sessionName, sequenceName);
			}


			String abbreviatedSessionName = iosSessionName.toUpperCase();
			String abbreviatedSequenceName = sequenceName;
			// The session part is always 12 characters. Shorter names are padded with '_'. Longer
			// ones become the first 6 characters, "..", then the last 4, so PRODUCTIONSESSION1
			// becomes PRODUC..ION1. A sequence name longer than 4 keeps its first and last 2
			// characters (H1-H2 becomes H1H2). A shorter sequence name is kept whole, so the total
			// length can vary.
			while (abbreviatedSessionName.length() < 12) {
				abbreviatedSessionName += "_";
			}

			if (iosSessionName.length() > 12) {
				abbreviatedSessionName = iosSessionName.toUpperCase().substring(0, 6) + ".." + iosSessionName.toUpperCase().substring(iosSessionName.length() - 4);
				Log.info(this, METHOD, "Session name too long...abbreviated session name to: " + abbreviatedSessionName);
			}

			if (sequenceName.length() > 4) {
				abbreviatedSequenceName = sequenceName.substring(0, 2) + sequenceName.substring(sequenceName.length() - 2);
			}

			// Spaces are replaced after padding, so a name with spaces keeps its 12-character
			// session part.
			String sessionShortName = abbreviatedSessionName.replaceAll(" ", "_") + abbreviatedSequenceName;
			Log.info(this, METHOD, "short name after replacing spaces " + sessionShortName);

			int uniqueMax = 256;
			String helper;
			// The first pass tests the unmodified name. Each later pass overwrites the tail of the
			// 12-character session part with uppercase hex of i ("0" to "FF"), so the total length
			// is kept. For example, SESS________H1H2 becomes SESS_______0H1H2, then
			// SESS_______1H1H2. After 256 tries the name is given up on.
			for (int i = 0; shortNameMap.containsSessionShortName(sessionShortName) && i < uniqueMax; i++) {
				helper = Integer.toHexString(i).toUpperCase();
				sessionShortName = abbreviatedSessionName.substring(0, abbreviatedSessionName.length() - helper.length()) + helper + abbreviatedSequenceName;
			}

			if (shortNameMap.containsSessionShortName(sessionShortName)) {
				throw new RuntimeException("Unable to uniquely resolve a short name for session:" + iosSessionName);
			}

			shortNameMap.put(sessionName, sequenceName, sessionShortName);
			Log.exit(this, METHOD, "sessionShortName " + sessionShortName);
			return sessionShortName;

		}
	}

	private String getSessionShortNamePre522(String sessionName, String iosSessionName, boolean isUserDefinedCGName)
	{
		final String METHOD = "getSessionShortNamePre522";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " iosSessionName: " + iosSessionName + " isUserDefinedCGName: " + isUserDefinedCGName);

		final String local_filler = " ";
		final int SESSION_SHORT_NAME_LENGTH_LOCAL = 16;
		synchronized (shortNameMap) {

			// first check if the shortname already exists
			if (shortNameMap.containsSessionName(sessionName)) {
				// A cached older-format name is stored again under the empty sequence name, the
				// key used for older-format entries.
				String sessSortname = shortNameMap.getShortName(sessionName);
				if(sessSortname != null) {
					shortNameMap.put(sessionName, "", sessSortname.toString());
					Log.exit(this, METHOD, "shortName: " + sessSortname);
					return sessSortname;
				}
			}

			StringBuilder shortName = new StringBuilder();
			shortName.append(iosSessionName);
			while(shortName.length() < SESSION_SHORT_NAME_LENGTH_LOCAL){
				shortName.append(local_filler);
			}

			Log.trace(this, METHOD, "shortName length before abbrev code: " + shortName.length() + " shortName: |" + shortName.toString() + "|");
			// The abbreviated form is exactly 16 characters: 10, then "..", then 4.
			if (shortName.length() > SESSION_SHORT_NAME_LENGTH_LOCAL) {
				shortName = new StringBuilder();
				// the first 10 characters, then "..", then the characters at positions 12 to 15
				shortName.append(iosSessionName.substring(0, SESSION_SHORT_NAME_LENGTH_LOCAL-6));
				shortName.append("..");
				shortName.append(iosSessionName.substring(SESSION_SHORT_NAME_LENGTH_LOCAL-4, SESSION_SHORT_NAME_LENGTH_LOCAL));
			}
			Log.trace(this, METHOD, "shortName length after abbrev code: " + shortName.length() + " shortName: |" + shortName.toString() + "|");

			// User-defined names skip the uniqueness search, so two sessions may map to the same
			// short name.
			if (!isUserDefinedCGName) {
				assert(shortName.length() == SESSION_SHORT_NAME_LENGTH_LOCAL);
				boolean containsKey = shortNameMap.containsSessionShortName(shortName.toString());
				if (containsKey) {
					Log.trace(this, METHOD, "shortNametoSessionNameMap already has a key for shortName...make it unique");
					int numAppendChars = 1; // we will start by appending 1 character at the end...
					// At most 5 rounds of 16 candidates. Round n writes the values (n-1)*16 to
					// (n-1)*16+15 as lowercase hex, zero-padded to n characters, over the last n
					// characters. Round 1 gives "0" to "f", round 2 gives "10" to "1f", and round
					// 3 gives "020" to "02f". Setting 999 ends the outer loop once a free name is
					// found.
					while (numAppendChars < 6) {
						for (int val = 0; val < SESSION_SHORT_NAME_LENGTH_LOCAL; val++) {
							// start with 0...which is fine when appending 1 character
							int validatedVal = ((numAppendChars - 1) * SESSION_SHORT_NAME_LENGTH_LOCAL) + val;
							String appendStr = Long.toHexString(validatedVal);
							// make sure the append string is of the length that we expect
							while (appendStr.length() < numAppendChars) {
								appendStr = "0" + appendStr;
							}

							Log.trace(this, METHOD, "add " + appendStr + " to the end of the short name");
							// replace the last numAppendChars characters
							shortName.replace(SESSION_SHORT_NAME_LENGTH_LOCAL - numAppendChars, SESSION_SHORT_NAME_LENGTH_LOCAL, appendStr);
							containsKey = shortNameMap.containsSessionShortName(shortName.toString());
							if (!containsKey) {
								numAppendChars = 999; // so we get out of the while loop...
								break; // get out of the innermost for loop
							}
						}
						numAppendChars++;
					}

					// if it still exists, we couldn't make this session unique...
					containsKey = shortNameMap.containsSessionShortName(shortName.toString());
					if (containsKey) {
						RMLog.log.error(this, METHOD, "Unable to uniquely resolve a short name for session:" + iosSessionName);
						throw new RuntimeException("Unable to uniquely resolve a short name for session:" + iosSessionName);
					}
				}
			}
			shortNameMap.put(sessionName, "", shortName.toString());
			Log.exit(this, METHOD, shortName.toString());
			return shortName.toString();
		}
	}

	/**
	 * Values handed out run from 1 to 0xFFFFFFFF, so they fit an unsigned 32-bit field and 0 is
	 * never returned. When the counter passes 0xFFFFFFFF it restarts at 2, so the call that wraps
	 * returns 1. The lock is on this instance, while requestCount is static and shared by all
	 * instances.
	 */
	protected synchronized long getAndIncRequestCount() {
		requestCount++;
		if(requestCount > 0xFFFFFFFFL) {
			requestCount = 2L;
		}
		return requestCount - 1L;
	}

	

	protected static class SSIDPair
	{
		private ESSVolumeIdentification source;

		private ESSVolumeIdentification target;

		private SSIDPair(ESSVolumeIdentification source, ESSVolumeIdentification target)
		{
			this.source = source;
			this.target = target;
		}

		protected ESSVolumeIdentification getSource( )
		{
			return source;
		}

		protected ESSVolumeIdentification getTarget( )
		{
			return target;
		}

		/**
		 * Equality uses only the box name and SSID of source and target. hashCode concatenates the
		 * same four fields, so equal pairs always hash alike.
		 */
		@Override
		public boolean equals(Object o)
		{

			if (o instanceof SSIDPair) {
				SSIDPair pair = (SSIDPair) o;

				return pair.getSource().getBoxName().equals(source.getBoxName())
						&& pair.getSource().getSsid() == source.getSsid()
						&& pair.getTarget().getBoxName().equals(target.getBoxName())
						&& pair.getTarget().getSsid() == target.getSsid();
			}
			else {
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			StringBuffer code = new StringBuffer( "" );
			code.append(source.getBoxName());
			code.append(source.getSsid());
			code.append(target.getBoxName());
			code.append(target.getSsid());
			return code.toString().hashCode();
		}
	}

	
	@Override
	public void event(CSMEvent event)
	{
		Log.entry(this, "event", "event received");

		// A standby server drops every event, including deletions, so its short name map is not
		// pruned here.
		if (!getHaMgr().canLocalProcessUpdates()) {
			Log.trace(this, "event", "server is a standby...drop the event");
			return;
		}

		try {
			if (event == null) {
				Log.trace(this, "event", "msg was null");
			}

			else if (event instanceof SessionOverviewEvent) {
				SessionOverviewEvent soevent = (SessionOverviewEvent) event;

				SessionOverview overview = soevent.getSessionOverview();

				if (isManageableByHyperswap(overview, "H1-H2")) {

					// Only act when the copyset count did not shrink, the copy rules are "Basic
					// HyperSwap" and the session is "Prepared".
					if ((!overview.didNumCopysetsChange()
							|| overview.get_prev_numCopysets() <= overview.getNumCopysets())
							&& overview.getCopyRules().getName().equals("Basic HyperSwap")
							&& overview.getState().equals("Prepared")) {
						handlePreparedStateEvent(overview, "H1-H2");

					}
				}

				// Cached short names are dropped for any deleted session, whether or not it is
				// managed by HyperSwap.
				if(soevent.isDeleted()) {
					shortNameMap.removeSessionName(overview.getSessionName());
				}
			}
		}
		catch (Exception e) {
			Log.exception(this, "UNKNOWN error occurred processing message", e);
		}
		Log.exit(this, "event");

	}

	protected void handleTerminateEvent(SessionOverview overview, String sequenceName)
	{
		Log.info(this, "handleTerminateEvent", "SessionName = " + overview.getSessionName());
		sendPurgeConfiguration(overview.getSessionName(), sequenceName);
	}

	private void setIsNew(Pair[] pairs, String sessionName, String sequenceName) {

		if(pairs == null) {
			Log.warning(this, "setIsNew", "pairs is null");
			return;
		}

		boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

		for (int i = 0; i < pairs.length; i++) {

			PairLocal pairLocal = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(),
					sessionName);

			if (pairLocal == null) {
				Log.warning(this, "setIsNew", "Pair not found with source = " + pairs[i].getSourceID()
				+ ", and target = " + pairs[i].getTargetID());
			} else {

				// Outside a hardware consistency group, the pair is marked new. Inside one, isNew
				// is kept and the in-group flag is cleared. Pairs missing from the repository are
				// only warned about.
				if (setIsHWCG == false) {
					Repository.pair.updatePairConsistency(pairLocal, true, pairLocal.getIsConsistent(),
							pairLocal.getIsInHWConsistencyGroup());
				} else {
					Repository.pair.updatePairConsistency(pairLocal, pairLocal.getIsNew(), pairLocal.getIsConsistent(), false);
				}
			}
		}
	}

	

	private void handlePreparedStateEvent(SessionOverview overview, String sequenceName)
	{
		Log.info(this, "handlePreparedStateEvent", "Prepared State");
		String sessionName = overview.getSessionName();
		StateMgr statemgr  =   getSessionMgr().getSessionStateMgr(sessionName);
		
		statemgr.getSessionLock().lockSession();
		
		ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
		try{
			// The state is checked again under the session lock, because it may have moved on
			// after the event was raised.
			if(!statemgr.getState().equals(overview.getState())){
				Log.info(this, "handlePreparedStateEvent", "State changed since we got the event");
				return;
			}
			ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
			boolean isRetryLoad = context.isRetryLoad() ;
			
			// A pending retry forces a reload even when neither the state nor the copyset count
			// changed. The flag is cleared before sending, so a failed send does not retry by
			// itself.
			if(!isRetryLoad && !overview.didStateChange() && !overview.didNumCopysetsChange()) {
				return;
			}
			
			context.setRetryLoad(false);
			Log.info(this, "handlePreparedStateEvent", "State transition occurred");
			ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
	
			if (hyperswapHandler == null) {
				Log.info(this, "handlePreparedStateEvent", "Hyperswap handler not found for session:" + sessionName);
				return;
			}
		
			
			sendSessionConfigurationSync(overview.getSessionName(), sequenceName, hyperswapHandler.getDefaultTimeout(),false, false,seqsToLoad);
		
		}
		finally{
			getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
		}

	}

	
	public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy,
			boolean preparedOnly, boolean externalLoadRequest, String sequenceName)
	{
		return getSessionConfiguration(sessionName, policy, preparedOnly, sequenceName, externalLoadRequest);
	}

	public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy,
			boolean preparedOnly, String sequenceName, boolean externalLoadRequest)
	{
		boolean sessionDirection = true;

		ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

		// For an external request, null means there is no existing configuration to reload. Null
		// is also returned when no prepared pairs exist.
		if (externalLoadRequest && shouldLoadConfig(seqsToLoad) == false) {
			Log.info(this, "getSessionConfiguration", "No existing config.  Skipping reload for session: "
					+ sessionName);
			return null;
		}

		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, preparedOnly, false, sequenceName, seqsToLoad);
		List<Pair> pairs = getPairs(ssids);
		if (pairs.size() == 0) {
			Log.info(this, "getSessionConfiguration", "No prepared pairs exist");
			return null;
		}
		else {
			sessionDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
			Log.info(this, "getSessionConfiguration", "direction = " + sessionDirection);
			byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, LOAD_CONFIGURATION_FUNCTION_CODE, sequenceName, false, seqsToLoad);
			return new ZOSHyperswapSessionConfiguration(buffer, pairs, ssids);
		}
	}

	public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, String sequenceName)
	{
		return getSessionConfiguration(sessionName, policy, false, false, sequenceName);
	}

	/**
	 * Build the configuration buffer: header, SSID array, swap array header and the swap arrays.
	 *
	 * @param ssids   current ssids for the Hyperswap Manager
	 * @param functionCode the function code value
	 * @return configuration, or null if it could not be built
	 */

	private byte[] getSessionConfiguration(String sessionName, byte policy, Map<SSIDPair, List<Pair>> ssids,
			List<Pair> pairs, boolean sessionDirection, byte functionCode, String sequenceName, boolean useOldHSSessionName, ArrayList<SequenceInfo> seqsToLoad)
	{

		// establish the size of the byte array ...
		// size of header, ssid array, swap array header and mirror pair array...

		int totalSize = 92 + (ssids.size() * 84)
				+ 48
				+ (pairs.size() * 92);

		// Layout is a 92-byte header, 84 bytes per SSID pair entry, a 48-byte swap array header,
		// then 92 bytes per volume pair. For example, 2 SSID entries and 5 pairs give
		// 92+168+48+460 = 768 bytes. The final offset only matches when pairs holds as many
		// entries as all the map lists together.
		byte[] loadStruct = new byte[totalSize];

		int arrayOffset = 0; // point to the beginning of the byteArray

		try {

			// build the header
			byte[] h = getSsidArrayHeader(ssids, pairs, sessionName, functionCode, policy, loadStruct.length, sessionDirection, sequenceName, useOldHSSessionName, seqsToLoad);
			assert (h.length == 92);
			System.arraycopy(h, 0, loadStruct, arrayOffset, h.length);
			arrayOffset += h.length;

			byte[] e = getSSIDArray(ssids,sessionDirection);
			assert (e.length == (ssids.values().size() * 84));
			System.arraycopy(e, 0, loadStruct, arrayOffset, e.length);
			arrayOffset += e.length;

			byte[] sh = getSwapArrayHeader(pairs);
			assert (sh.length == 48);
			System.arraycopy(sh, 0, loadStruct, arrayOffset, sh.length);
			arrayOffset += sh.length;

			// Swap arrays are appended in map iteration order. Each entry's pairs stay grouped
			// under their SSID pair.
			Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
				List<Pair> pairList = entry.getValue();
				byte[] pgp = getSwapArray(pairList,sessionDirection);
				assert (pgp.length == (pairList.size() * 92));
				System.arraycopy(pgp, 0, loadStruct, arrayOffset, pgp.length);
				arrayOffset += pgp.length;
			}

			assert (arrayOffset == loadStruct.length);
			return loadStruct;
		}
		catch (UnsupportedEncodingException e) {
			Log.exception(this, "getSessionConfiguration", e);
		}
		catch (VolumeBuildException e) {
			Log.exception(this, "getSessionConfiguration", e);
		}
		return null;
	}

	public ZOSHyperswapSessionConfiguration getDeviceConfiguration(String[] essVolIDs, byte policy)
	{
		Map<SSIDPair, List<Pair>> ssidMap = new LinkedHashMap<SSIDPair, List<Pair>>();
		// The device buffer has no swap arrays, so the SSID map stays empty and pairs is null.
		byte[] buffer = getDeviceConfigurationBytes(essVolIDs, policy, ZOS_FICON_HDS_DISCOVER_QUERY);
		if (null != buffer) {
			return new ZOSHyperswapSessionConfiguration(buffer, null, ssidMap);
		}
		return null;
	}

	public byte[] getDeviceConfigurationBytes(String[] essVolIDs, byte policy, byte functionCode)
	{
		int totalSize = 92 + (essVolIDs.length * 84);
		byte[] loadStruct = new byte[totalSize];
		int arrayOffset = 0; // point to the beginning of the byteArray

		final String METHOD = "getDeviceConfigurationBytes";
		Log.entry(this, METHOD, essVolIDs.length);

		try {
			byte[] h = getDeviceSsidArrayHeader(essVolIDs, functionCode, policy, loadStruct.length);
			Log.debug(this, METHOD, "ssidArrayHeader: " + h.length + " total size " + totalSize + " loadStruct.length " + loadStruct.length);
			assert (h.length == 92);
			System.arraycopy(h, 0, loadStruct, arrayOffset, h.length);
			arrayOffset += h.length;

			// Only the first 32 bytes of each 84-byte slot are written. The remaining 52 stay
			// zero. For example, 3 volume IDs give 92 + 3*84 = 344 bytes.
			for (String lssid : essVolIDs) {
				byte[] e = buildTokenNED(new ESSVolumeIdentification(lssid));
				assert (e.length == 32);
				System.arraycopy(e, 0, loadStruct, arrayOffset, e.length);

				// each entry occupies a full 84-byte slot
				arrayOffset += 84;
				assert(loadStruct.length >= arrayOffset);
			}

			assert (arrayOffset == loadStruct.length);
			return loadStruct;
		}
		catch (UnsupportedEncodingException e) {
			Log.exception(this, "getDeviceConfigurationBytes", e);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			Log.exception(this, "getDeviceConfigurationBytes", e);
		}
		catch (VolumeBuildException e) {
			Log.exception(this, "getDeviceConfigurationBytes", e);
		}
		return null;
	}

	/**
	 * Return the hyperswap enable buffer for the session configuration.
	 *
	 * @return sessionConfig
	 */
	public byte[] getEnableHyperswapBuffer(String sessionName, byte policy, String sequenceName)
	{

		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, findSequencesToLoad(sessionName, sequenceName));
		List<Pair> pairs = getPairs(ssids);

		// the buffer holds only the header

		int totalSize = 92;

		// Enable (code 21), disable (code 20) and purge (code 4) buffers are only the 92-byte
		// header.
		byte[] loadStruct = new byte[totalSize];

		int arrayOffset = 0; // point to the beginning of the byteArray

		try {

			// build the header
			byte[] h = getSsidArrayHeader(ssids, pairs, sessionName, ENABLE_HYPERSWAP_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
			assert (h.length == 92);
			System.arraycopy(h, 0, loadStruct, arrayOffset, h.length);
			arrayOffset += h.length;

			assert (arrayOffset == loadStruct.length);
			return loadStruct;

		}
		catch (UnsupportedEncodingException e) {
			Log.exception(this, "getEnableHyperswapBuffer", e);

		}
		return null;
	}

	/**
	 * Return the hyperswap disable buffer for the current
	 * configuration.
	 *
	 * @return sessionConfig
	 */
	public byte[] getDisableHyperswapBuffer(String sessionName, byte policy, String sequenceName)
	{

		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName);
		List<Pair> pairs = getPairs(ssids);

		// the buffer holds only the header

		int totalSize = 92;

		byte[] loadStruct = new byte[totalSize];

		int arrayOffset = 0; // point to the beginning of the byteArray

		try {

			// build the header
			byte[] h = getSsidArrayHeader(ssids, pairs, sessionName, DISABLE_HYPERSWAP_FUNCTION_CODE, policy,
					loadStruct.length, sequenceName, false);
			assert (h.length == 92);
			System.arraycopy(h, 0, loadStruct, arrayOffset, h.length);
			arrayOffset += h.length;

			assert (arrayOffset == loadStruct.length);
			return loadStruct;

		}
		catch (UnsupportedEncodingException e) {
			Log.exception(this, "getDisableHyperswapBuffer", e);

		}
		return null;
	}

	/**
	 * Return the hyperswap PurgeConfigurationBuffer buffer from the current
	 * configuration.
	 *
	 * @return sessionConfig
	 */
	public byte[] getPurgeConfigurationBuffer(String sessionName, byte policy, IZOSHyperswapManager.PurgeType pt, String sequenceName, boolean useOldHSConfigName) {
		return getPurgeConfigurationBuffer(sessionName, policy, sequenceName, pt, useOldHSConfigName);
	}

	/**
	 * Return the hyperswap PurgeConfigurationBuffer buffer from the current
	 * configuration.
	 *
	 * @return sessionConfig
	 */
	public byte[] getPurgeConfigurationBuffer(String sessionName, byte policy, String sequenceName,
			IZOSHyperswapManager.PurgeType pt, boolean useOldHSConfigName) {

		// Purge builds its SSID map from the sequences already loaded, not from those still to be
		// loaded.
		Map<SSIDPair, List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
		List<Pair> pairs = getPairs(ssids);

		// the buffer holds only the header

		int totalSize = 92;

		byte[] loadStruct = new byte[totalSize];

		int arrayOffset = 0; // point to the beginning of the byteArray

		try {
			byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, PURGE_CONFIGURATION_FUNCTION_CODE,
					policy, loadStruct.length, sequenceName, useOldHSConfigName);
			assert (ssidArrayHeader.length == 92);
			System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
			arrayOffset += ssidArrayHeader.length;

			// offset of the purge option byte within the header
			int poffset = 86;

			Log.info(this, "getPurgeConfigurationBuffer", pt.toString());

			// Byte 86 is set after the header is copied, so it overrides the header's value. HS
			// writes 0 and MM writes 1. Any other type leaves the header's byte as built.
			switch (pt) {
				case HS:
					safeSetByte(loadStruct, poffset, (byte) 0);
					break;
				case MM:
					safeSetByte(loadStruct, poffset, (byte) 1);
					break;
				default:
					break;
			}
			assert (arrayOffset == loadStruct.length);
			return loadStruct;

		}
		catch (UnsupportedEncodingException e) {
			Log.exception(this, "getPurgeConfigurationBuffer", e);

		}
		return null;
	}

		/**
		 * This is a safe version of a setting a byte in an array.
		 * 
		 * <p>This method will safely set 1 byte in an array. If the
		 * array is null or not large enough the array will not be modified.
		 * This is used while constructing the buffers for use by
		 * storage.</p>
		 * 
		 * @param array the array to set the byte on
		 * @param index the index (in the array) to set the byte at
		 * @param value the value to set the byte to
		 */
		private void safeSetByte(byte[] array, int index, byte value) {
			if (array != null && array.length > index) {
				array[index] = value;
			}
		}

		/**
		 * Creates a buffer for a perform swap call.
		 * 
		 * <p>The buffer consists of the 92 byte SSID array header only.</p>
		 * 
		 * @param sessionName the sessionName to build this buffer for (pairs are derived from the session)
		 * @param policy the policy bits (byte)
		 * @param sequenceName the sequence name to build this buffer for
		 * @return a byte[] representation of the buffer, or null on an encoding error
		 */
		public byte[] getPerformSwapBuffer(String sessionName, byte policy, String sequenceName) {
			Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName);
			List<Pair> pairs = getPairs(ssids);

			int totalSize = 92;
			byte[] loadStruct = new byte[totalSize];

			//set up Swap Set List Header
			int arrayOffset = 0;
			try {
				byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, PERFORM_SWAP_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
				assert ssidArrayHeader.length == 92;

				System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
				arrayOffset += ssidArrayHeader.length;
				assert arrayOffset == loadStruct.length;
			} catch (UnsupportedEncodingException e) {
				Log.exception(this, "getPerformSwapBuffer", e);
				return null;
			}
			return loadStruct;
		}
  
		/**
		 * Finds the sequence name belonging to a short session name.
		 * 
		 * <p>The sequence name is first taken from the end of the short session name;
		 * if that is not possible the sessions are searched with the filter operations.</p>
		 * 
		 * @param sessionName the name of the session
		 * @param shortSessionName the short session name
		 * @param zosid the ID of the z/OS system
		 * @return the sequence name, or null if none was found
		 */
		public String getSequenceNameFromShortSessionName(String sessionName, String shortSessionName, ZOSID zosid) {
			String sequenceName = inflateSequenceName(shortSessionName.substring(12));
			if (sequenceName != null) {
				return sequenceName;
			}

			CurrentSessionInfo[] overviews = getSessionMgr().getBaseInfoForAllSessions();
			if (overviews != null) {
				FilterOperation[] filterOperations = {new FilterByNotDefined(false), 
													  new FilterByShortName(shortSessionName, false),
													  new FilterByHSType(false)};
				for (FilterOperation filterOperation : filterOperations) {
					String seqName = null;
					seqName = checkAllSessions(overviews, zosid, filterOperation);
					if (seqName != null) {
						return seqName;
					}
				}
			}

			return null;
		}

		public String getSessionNameFromShortSessionName(String shortSessionName, ZOSID zosid) {
			final String METHOD = "getSessionNameFromShortSessionName";
			Log.entry(this, METHOD, "sessionShortName " + shortSessionName.replaceAll("\u0000", " "));
			SessionMgr sessionMgr = getSessionMgr();
			if (sessionMgr == null) {
				Log.warning(this, METHOD, "SessionMgr is null");
				return null;
			}

			String sessionName = shortNameMap.getSessionName(shortSessionName);
			if (sessionName != null) {
				return sessionName;
			}

			String sequenceName = inflateSequenceName(shortSessionName.substring(12));
			Log.info(this, METHOD, "sequenceName " + sequenceName);

			CurrentSessionInfo[] overviews = getSessionMgr().getBaseInfoForAllSessions();
			if (overviews != null) {
				FilterOperation[] filterOperations = {new FilterByNotDefined(),
													  new FilterByShortName(shortSessionName),
													  new FilterByHSType()};
				for (FilterOperation filterOperation : filterOperations) {
					String sessName = null;
					if (sequenceName == null) {
						sessName = checkAllSessions(overviews, zosid, filterOperation);
					} else {
						sessName = checkAllSessions(overviews, zosid, sequenceName, filterOperation);
					}
					if (sessName != null) {
						Log.exit(this, METHOD, "real sessionName " + sessName);
						return sessName;
					}
				}
			}
			Log.exit(this, METHOD, "could not find a session off the session Short name");
			
			return null;
		}
		

	/**
	 * Abstract class that should be extended by any filter operations.
	 *
	 */
	private abstract class FilterOperation {
		protected boolean returnSessionName = true;
		
		public FilterOperation(boolean returnSessionName) {
			this.returnSessionName = returnSessionName;
		}
		
		/**
		 * This method should check one sequence/session to see if it matches the filter.
		 * If it does then return either the sessionName, or the sequenceName depending on the
		 * value of returnSessionName.  If it does not then return null.
		 * 
		 * On a null return checkAllSessions will continue to iterate, on a
		 * non-null return it will exit with the session name or sequence name returned.
		 */
		protected abstract String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName);
	}
	
	/**
	 * Filter operation ensures that the sesison name (or sequence name) belong to a hyperswap
	 * session, and the sessionName matches the short session name.
	 *
	 */
	private class FilterByShortName extends FilterOperation {
		private final String shortSessionName;
		
		
		private FilterByShortName(String shortSessionName) {
			this(shortSessionName, true);
		}

		private FilterByShortName(String shortSessionName, boolean returnSessionName) {
			super(returnSessionName);
			this.shortSessionName = shortSessionName;
		}


		@Override
		protected String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName) {
			if (!isManageableByHyperswap(overview.getSessionName(), sequenceName)) {
				return null;
			}
			SessionMgr sessionMgr = getSessionMgr();
			if (overview.getSessionName() != null && 
				shortSessionName.equals(getSessionShortName(overview.getSessionName(), sequenceName, false))) {
				String sessName = overview.getSessionName();
				Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, sessionMgr.getSessionStateMgr(sessName));
				Iterator<IZOSConnectionMonitor> iter = monitors.iterator();
				while (iter.hasNext()) {
					IZOSConnectionMonitor monitor = iter.next();
					if (monitor != null) {
						if (zosid.equals(monitor.getID())) {
							if (returnSessionName) {
								return overview.getSessionName();
							}
							return sequenceName;
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Filter operation ensures that the sesison name (or sequence name) belong to a hyperswap
	 * session.
	 *
	 */
	private class FilterByHSType extends FilterOperation {
		
		public FilterByHSType() {
			super(true);
		}
				
		public FilterByHSType(boolean returnSessionName) {
			super(returnSessionName);
		}

		@Override
		protected String checkOneSequence(CurrentSessionInfo overview,
				ZOSID zosid, String sequenceName) {
			String sessName = overview.getSessionName();
			if (!isManageableByHyperswap(sessName, sequenceName)) {
				return null;
			}
			SessionMgr sessionMgr = getSessionMgr();
			Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, sessionMgr.getSessionStateMgr(sessName));
			Iterator<IZOSConnectionMonitor> iter = monitors.iterator();
			while (iter.hasNext()) {
				IZOSConnectionMonitor monitor = iter.next();
				if (monitor != null) {
					ZOSID idForOverview = monitor.getID();
					if (zosid.equals(idForOverview)) {
						if (returnSessionName) {
							return sessName;
						} else {
							return sequenceName;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Filter operation ensures that the session is not in a Defined state,
	 * and then ensures that the session (or sequence) are hyperswap sessions.
	 *
	 */
	private class FilterByNotDefined extends FilterOperation {
		
		
		public FilterByNotDefined() {
			super(true);
		}
		
		public FilterByNotDefined(boolean returnSessionName) {
			super(returnSessionName);
		}
		


		@Override
		protected String checkOneSequence(CurrentSessionInfo overview,
				ZOSID zosid, String sequenceName) {
			SessionMgr sessionMgr = getSessionMgr();
			if (!isManageableByHyperswap(overview.getSessionName(), sequenceName)) {
				return null;
			}
			if (!overview.getState().equals("Defined")) {
				String sessName = overview.getSessionName();
				Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, sessionMgr.getSessionStateMgr(sessName));
				
				for (IZOSConnectionMonitor monitor : monitors) {
					if (monitor != null) {
						if (zosid.equals(monitor.getID())) {
							if (returnSessionName) {
								return overview.getSessionName();
							}
							return sequenceName;
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Runs over all hyperswap sequences of all sessions and checks them against the specific filter operation.
	 */
	private String checkAllSessions(CurrentSessionInfo[] overviews,
								  ZOSID zosid,
								  FilterOperation filterOperation) {
		SessionMgr sessionMgr = getSessionMgr();
		for (CurrentSessionInfo overview : overviews) {
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(overview.getSessionName());
			List<String> hsSequences = findHSSequences(stateMgr);
			for (String sequenceName : stateMgr.getParticipatingSequences()) {
				if (!hsSequences.contains(sequenceName) || !stateMgr.isRolePairInMMMode(sequenceName)) {
					continue;
				}
				String thisSession = filterOperation.checkOneSequence(overview, zosid, sequenceName);
				if (thisSession != null) {
					return thisSession;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as
	 * {@link ZOSHyperswapManager#checkAllSessions(CurrentSessionInfo[], ZOSID, FilterOperation)}, but checks
	 * on a specific sequence name and does not iterate over those otherwise.
	 */
	private String checkAllSessions(CurrentSessionInfo[] overviews,
			  ZOSID zosid,
			  String sequenceName,
			  FilterOperation filterOperation) {

		for (CurrentSessionInfo overview : overviews) {	
			String thisSession = filterOperation.checkOneSequence(overview, zosid, sequenceName);
			if (thisSession != null) {
				return thisSession;
			}
		}
		return null;
	}
	
	/** 
	 * Returns the full sequence name when a truncated name string is passed in.
	 * 
	 * A 4 character name is expanded by putting a '-' between the 2nd and 3rd
	 * character. A null byte string or an unexpected 4 character name gives null;
	 * names of any other length are returned unchanged.
	 * 
	 * @param sequenceName the original sequence name 
	 * @return the full sequence name, or null
	 */
	private String inflateSequenceName(String sequenceName) {
		final String nullSequence = "\u0000\u0000\u0000\u0000";
		if (nullSequence.equals(sequenceName)) {
			return null;
		}
		if (sequenceName.length() == 4) {
			// only allow expected values (H1-H3 and I1-I3)
			if (!sequenceName.matches("[HI][123][HI][123]")) {
				return null;
			}
			return sequenceName.substring(0, 2) + "-" + sequenceName.substring(2);
		}
		return sequenceName;
	}
	
  	/**
	 * Breaks the session option bits, if set, into byte form. 
	 * @param sessionName - required session name 
	 * @param sequenceName - the sequence whose options are used with multi-target rules
	 */
	public byte getPolicyBits(String sessionName, String sequenceName) {
		SessionMgr sessionMgr = getSessionMgr();
		Options opts[] = null;
		if (sessionMgr != null) {
			OptionsInfo optionInfo = sessionMgr.getOptions(sessionName);
			opts = optionInfo.getOptions();
		}
		byte policy = 0;
		
		boolean optsFound = false;
		
		if ( opts != null) {
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
			for (int i = 0; i < opts.length; i++) {
				if (null != opts[i] && null != stateMgr) {
					if (opts[i] instanceof MMHyperswapOptions) {
						if (!stateMgr.isMultiTargetMMRules() || sequenceName.equals(opts[i].getSequenceName())) {
							MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) opts[i];
							Log.info(this, "getPolicyBits", "options found.");
							policy |= hyperswapOptions.getOptionsInByteForm();
							optsFound = true;
						}
					} else if (opts[i] instanceof HyperswapOptions) {
							if (!stateMgr.isMultiTargetMMRules() || sequenceName.equals(opts[i].getSequenceName())) {
								policy |= 0x10;
							}
					} else if (opts[i] instanceof ZOSHardenedFreezeOption) {
							if (!stateMgr.isMultiTargetMMRules() || sequenceName.equals(opts[i].getSequenceName())) {
								policy |= 0x10;
							}
					} else if (opts[i] instanceof FreezePolicyOption) {
						if (!stateMgr.isMultiTargetMMRules() || sequenceName.equals(opts[i].getSequenceName())) {
							FreezePolicyOption freezePolicyOption = (FreezePolicyOption) opts[i];
							if ( freezePolicyOption.isSet() ) {
								policy |= 8;
								policy |= 1;
							} else {
								policy |= 2;
							}
							optsFound = true;
						}
					} 
				} 
			}
		}
		if (!optsFound) {
			Log.info(this, "getPolicyBits", "No options found, using defaults.");
			return getPolicyBitDefaults();
		} else {
			return policy;
		}
	}
	
	/**
	 * Returns the policy bit defaults.
	 * 
	 * @return the defaults policy bits (byte)
	 */
	public byte  getPolicyBitDefaults() {
		return 0;
	}
  
	/**
	 * Process the return of a Hyperswap load. 
	 * <p>
	 * If the return information is not in the correct format the
	 * {@link IllegalArgumentException} will be thrown. If the return code
	 * from the session is 0 (Successful) then the method just returns.
	 * <p>
	 * Exceptions are thrown only if the format of the
	 * return buffer is incorrect or the session cannot be found. Pair/volume
	 * errors are stored as the last result of the pairs (messages IWNR5400E-IWNR5403I
	 * and IWNR5425E), and the session is marked with a load error.
	 * 
	 * @param config the config used (with SDMRet filled in)
	 * @param zosid the ID of the z/OS system calling this
	 * @param result the result of the command
	 * @param sequenceName the sequence name used to find the hyperswap direction
	 * @throws UnsupportedEncodingException if there is an error decoding EBCDIC strings
	 * @throws IllegalArgumentException if there is an error that makes it impossible to continue decoding the buffer
	 */
	public void processLoadError(ZOSHyperswapSessionConfiguration config, 
			ZOSID zosid,
			HSIBCommandResult result,
			String sequenceName) 
		throws UnsupportedEncodingException, IllegalArgumentException {
		
		Log.entry(this, "processLoadError");
		
		
		//get the map and the buffer
		Map ssids = config.getSsids();
		byte[] buffer = config.getOutputBuffer();
		
		//verify buffer is correct size
		if (buffer == null || buffer.length < 92) {

			throw new IllegalArgumentException("The buffer is null or too short");
		}
		
	
		int rc = config.getReturnCode();
	
		// a zero return code means there is no error to process
		if (rc == 0) {
			return;
		}

		//gather names
		
		byte[] sessionShortNameBytes = new byte[16];
		System.arraycopy(buffer, 48, sessionShortNameBytes, 0, 16);
		String sessionShortName = new String(sessionShortNameBytes, "Cp1047");
		String sessionName = getSessionNameFromShortSessionName(sessionShortName, zosid);
		if (sessionName == null) {
			throw new IllegalArgumentException("The Session Name could not be found");

		}
		
		int ssidCount = getIntegerFromPortionOfByteArray(buffer, 36);

		//build the SSID List
		Iterator<Map.Entry<SSIDPair, List<Pair>>> mapItr = ssids.entrySet().iterator();
		int arrayOffset = 92;
		List<SDMSSIDReturnBuffer> ssidArray = new LinkedList<SDMSSIDReturnBuffer>();
		for (int i = 0; i < ssidCount; i++) {
			if (buffer.length - arrayOffset < 84) {
				throw new IllegalArgumentException("The buffer is too short for the SSID count");
			}
			byte[] ssidArrayElement = new byte[84];
			System.arraycopy(buffer, arrayOffset, ssidArrayElement, 0, 84);
			SDMSSIDReturnBuffer ssidElement = new SDMSSIDReturnBuffer(ssidArrayElement);
			ssidArray.add(ssidElement);
			arrayOffset += 84;
		}
		assert ssidArray.size() == ssids.size();
		Iterator<SDMSSIDReturnBuffer> ssidItr = ssidArray.iterator();		

		//get the hyperswap direction to determine source/volume
		boolean sessionDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);

		boolean pairLevelErrors = false;
		List<PairLocal> successfulPairs = new LinkedList<PairLocal>();
		
		//process the swap set list
		if (buffer.length - arrayOffset < 48) {
			throw new IllegalArgumentException("The buffer is too short for the swap set list header");
		}
		int swapArrayCount = getIntegerFromPortionOfByteArray(buffer, arrayOffset + 36);
		arrayOffset += 48;
		int i = 0;
		while (mapItr.hasNext() && ssidItr.hasNext()) {
			Map.Entry<SSIDPair, List<Pair>> entry = mapItr.next();
			SDMSSIDReturnBuffer ssidRetElement = ssidItr.next();
			List<Pair> pairList = entry.getValue();
	
			boolean updateLastResults = false;
			List<PairLocal> pairsToSetLastResult = new LinkedList<PairLocal>();
			Iterator<Pair> itr = pairList.iterator();
			for (; i < swapArrayCount && itr.hasNext(); i++) {
				Pair copyset = itr.next();

				if (buffer.length - arrayOffset < 92) {
					throw new IllegalArgumentException("The buffer is too short for the swap set count");
				}
			
				//get data
				int sourceReturnCode = getIntegerFromPortionOfByteArray(buffer, arrayOffset + 24 + 16);
				int sourceReasonCode = getIntegerFromPortionOfByteArray(buffer, arrayOffset + 24 + 20);
				int targetReturnCode = getIntegerFromPortionOfByteArray(buffer, arrayOffset + 56 + 16);
				int targetReasonCode = getIntegerFromPortionOfByteArray(buffer, arrayOffset + 56 + 20);
				byte[] sourceTestBytes = new byte[8];
				System.arraycopy(buffer, arrayOffset + 24 + 8, sourceTestBytes, 0, "dfsmsned".length());
				String sourceTestString = new String(sourceTestBytes, "Cp1047");
				byte[] targetTestBytes = new byte[8];
				System.arraycopy(buffer, arrayOffset + 56 + 8, targetTestBytes, 0, "dfsmsned".length());
				String targetTestString = new String(targetTestBytes, "Cp1047");
				boolean sourceFailed = sourceReturnCode >= 900 && sourceReturnCode < 1000 && "dfsmsned".equals(sourceTestString);
				boolean targetFailed = targetReturnCode >= 900 && targetReturnCode < 1000 && "dfsmsned".equals(targetTestString);
				
				StringBuffer logBuf = new StringBuffer("");
				boolean ssidError = false;
				//now let's do the ssid stuff
				if (!sourceFailed && !ssidRetElement.isSourceTokenNEDFound()) {
					sourceFailed = true;
					ssidError = true;
					sourceReturnCode = ssidRetElement.getSourceTokenNedSDMReturnCode();
					sourceReasonCode = ssidRetElement.getSourceTokenNedSDMReasonCode();
				}
				if (!targetFailed && !ssidRetElement.isTargetTokenNEDFound()) {
					targetFailed = true;
					ssidError = true;
					targetReturnCode = ssidRetElement.getTargetTokenNedSDMReturnCode();
					targetReasonCode = ssidRetElement.getTargetTokenNedSDMReasonCode();
				}
				logBuf.append("sourceReturnCode = ").append(sourceReturnCode);
				logBuf.append(", sourceReasonCode = ").append(sourceReasonCode);
				logBuf.append(", sourceTestString = ").append(sourceTestString);
				logBuf.append(", targetReturnCode = ").append(targetReturnCode);
				logBuf.append(", targetReasonCode = ").append(targetReasonCode);
				logBuf.append(", targetTestString = ").append(targetTestString);
				logBuf.append(", ssidError = " + ssidError);
				Log.info(this, "processLoadError", logBuf.toString());
				
				//get the pair and process the results
				try {
					ESSVolumeIdentification source = new ESSVolumeIdentification(copyset.getSourceID());
					ESSVolumeIdentification target = new ESSVolumeIdentification(copyset.getTargetID());
					PairLocal pair = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessionName);
					if (pair == null) {
						Log.info(this, "processLoadError", "Pair is null with source = " + copyset.getSourceID() + " and target = " + copyset.getTargetID());
					} else {
						if (!sessionDirection) {
							ESSVolumeIdentification temp = source;
							source = target;
							target = temp;
						}
				
						// do not process the last good results here, just save it, prune it later
						if (sourceFailed && !targetFailed) {
							pairLevelErrors = true;
							pair.setLastResult(new HSIBCmdResult("IWNR5400E", new String[]{source.getElementID(), Integer.toString(sourceReturnCode), Integer.toString(sourceReasonCode, 16)}));

						} else if (!sourceFailed && targetFailed) {
							pairLevelErrors = true;
							pair.setLastResult(new HSIBCmdResult("IWNR5401E", new String[]{target.getElementID(), Integer.toString(targetReturnCode), Integer.toString(targetReasonCode, 16)}));
	
						} else if (sourceFailed && targetFailed) {
							pairLevelErrors = true;
							pair.setLastResult(new HSIBCmdResult("IWNR5402E", new String[]{source.getElementID(), target.getElementID(), Integer.toString(sourceReturnCode), Integer.toString(targetReturnCode), Integer.toString(sourceReasonCode, 16), Integer.toString(targetReasonCode, 16)}));
						} else { //success
							successfulPairs.add(pair);
						}
						if (pair.getState().equals("Prepared") && (sourceFailed || targetFailed)) {
							pairsToSetLastResult.add(pair);
							updateLastResults = true;
						}
							
					}
				} catch (VolumeBuildException e) {		
					Log.exception(this, "processLoadError", e);
				}
			
			
				//update the arrayOffset to the next buffer spot
				arrayOffset += 92;
			} //end swap set list
			if (updateLastResults) {
				Iterator<PairLocal> listItr = pairsToSetLastResult.iterator();
				while (listItr.hasNext()) {
					PairLocal pl = listItr.next();
					Repository.pair.updatePairLastResult(pl);
				}
				updateLastResults = false;
			}
		} //end ssid loop
		if (pairLevelErrors) {
			Iterator<PairLocal> itr = successfulPairs.iterator();
			while (itr.hasNext()) {
				PairLocal pair = itr.next();
				String sourceId = pair.getSourceID();
				String targetId = pair.getTargetID();
				if (!sessionDirection) {
					String temp = sourceId;
					sourceId = targetId;
					targetId = temp;
				}
				pair.setLastResult(new HSIBCmdResult("IWNR5403I", new String[]{sourceId, targetId}));
				Repository.pair.updatePairLastResult(pair);
			}
		} else {
			Iterator<PairLocal> itr = successfulPairs.iterator();
			while (itr.hasNext()) {
				PairLocal pair = itr.next();
				pair.setLastResult(new HSIBCmdResult("IWNR5425E", new String[]{sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr()}));
				Repository.pair.updatePairLastResult(pair);
			}
		}


		SessionMgr sessionMgr = getSessionMgr();
		sessionMgr.getSessionStateMgr(sessionName).changeSessionStateAndUpdateInfo(sessionMgr.getSessionStateMgr(sessionName).getState(), "Hyperswap Load Error");
		Log.exit(this, "processLoadError");
	}


    /**
     * Wraps the 84-byte SDM SSID reply. Bytes 0-31 are the source NED and bytes 32-63 the target
     * NED. The last 20 bytes are never read here.
     */
    private class SDMSSIDReturnBuffer
    {
        private byte[] array;

        SDMSSIDReturnBuffer(byte[] array)
        {
            if (array != null && array.length == 84)
            {
                this.array = array;
            }
            else
            {
                throw new IllegalArgumentException("Array must be 84 bytes");
            }
        }

        /**
         * Returns a fresh copy, so callers cannot alter the wrapped buffer.
         */
        private byte[] getSourceTokenNED()
        {
            byte[] retVal = new byte[32];
            System.arraycopy(this.array, 0, retVal, 0, retVal.length);
            return retVal;
        }

        /**
         * gets the source ned sdm return code. if the source ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getSourceTokenNedSDMReturnCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getSourceTokenNED();
            // The return code is read from offset 16 of the NED only when the not-found marker is
            // present; a found NED always yields 0 rather than whatever those bytes hold.
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 16) : 0;
        }
        
        private boolean isSourceTokenNEDFound() throws UnsupportedEncodingException
        {
            byte[] ned = this.getSourceTokenNED();
            return isNedFound(ned);
        }

        /**
         * gets the source ned sdm reason code. if the source ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getSourceTokenNedSDMReasonCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getSourceTokenNED();
            // Same rule as the return code, but the reason code sits at offset 20, right after the
            // 4-byte return code at offset 16.
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 20) : 0;
        }

        private byte[] getTargetTokenNED()
        {
            byte[] retVal = new byte[32];
            // The target NED starts right after the 32-byte source NED.
            System.arraycopy(this.array, 32, retVal, 0, retVal.length);
            return retVal;
        }


        private boolean isTargetTokenNEDFound() throws UnsupportedEncodingException
        {
            byte[] ned = this.getTargetTokenNED();
            return isNedFound(ned);
        }

        /**
         * gets the target ned sdm return code. if the target ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getTargetTokenNedSDMReturnCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getTargetTokenNED();
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 16) : 0;
        }

        /**
         * gets the target ned sdm reason code. if the target ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getTargetTokenNedSDMReasonCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getTargetTokenNED();
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 20) : 0;
        }

    }

    /**
     * determines if this {@link SDMSSIDReturnBuffer} reflects a found or not found NED
     * 
     * @param ned
     * @throws UnsupportedEncodingException
     */
    private static boolean isNedFound(byte[] ned) throws UnsupportedEncodingException
    {
        // The marker is 8 bytes long, so this compares bytes 8 through 15 of the 32-byte NED; the
        // NED must hold at least 16 bytes or the copy throws.
        byte[] tester = new byte["dfsmsned".length()];
        System.arraycopy(ned, 8, tester, 0, tester.length);
        // The marker test is inverted: finding "dfsmsned" in the EBCDIC (Cp1047) bytes means the
        // NED was not found, so this returns false on a match and true otherwise.
        return new String(tester, "Cp1047").equals("dfsmsned") ? false : true;
    }
    
    
    private int getIntegerFromPortionOfByteArray(byte[] buffer, int start) throws IllegalArgumentException
    {
        // At least 4 bytes must remain from start. For a 32-byte NED, start 20 leaves 12 and
        // passes, while start 29 leaves 3 and throws.
        if (buffer.length - start < 4 || start < 0)
        {
            throw new IllegalArgumentException("Index into buffer is invalid.");
        }

        byte[] intBytes = new byte[4];
        System.arraycopy(buffer, start, intBytes, 0, intBytes.length);
        return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
    }
    
    
    /**
     * Returns null, not a CmdResult, when no z/OS connection, instance or handler is found, so
     * callers must allow for null.
     */
    public static CmdResult changeHyperswapOptions(String sessionName, Map<String, Options> origOptionsTable,
                                                   Hashtable<String, Options> newOptionsTable, boolean callerHasLock,
                                                   String sequenceName)
    {
        final String METHOD = "changeHyperswapOptions";

        Log.info(CLASS, METHOD, "sessionName = " + sessionName);

        SessionMgr sessionMgr = CSM.getCSM().getSessionManager();

        if (sessionMgr == null)
        {
            Log.exit(CLASS, METHOD, "sessionMgr is null, doing nothing.");
            return new CmdResult("IWNR1502E", new String[] { sessionName });
        }

        IZOSConnectionMonitor conn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName,
                                                                                              sessionMgr.getSessionStateMgr(sessionName));

        ZOSID zosid = null;

        if (conn != null)
        {
            zosid = conn.getID();
        }

        if (zosid == null)
        {
            Log.trace(CLASS, METHOD, "ZOSID not found");
            return null;
        }

        if (instance == null)
        {
            Log.trace(CLASS, METHOD, "instance was null, this could be expected in some cases");
            return null;
        }

        ZOSHyperswapHandler hyperswapHandler = instance.getHyperswapHandler(zosid);

        if (hyperswapHandler == null)
        {
            Log.trace(CLASS, METHOD, "hyperswapHandler was null, this could be expected in some cases");
            return null;
        }

        //sleep for 30 seconds if we are in the middle of a operation
        if (hyperswapHandler.isLoading() || hyperswapHandler.isPurging() || hyperswapHandler.isSwapping())
        {
            Log.warning(CLASS, METHOD, "HyperSwap Operation in Progress - wait 30 seconds");

            try
            {
                Thread.sleep(30 * 1000);
            }
            catch (InterruptedException ie)
            {
                Log.exception(CLASS, METHOD, ie);
                // The interrupt flag is restored and the busy checks still run, so an interrupted
                // wait just ends early.
                Thread.currentThread().interrupt();
            }
        }

        if (hyperswapHandler.isLoading())
        {
            Log.info(CLASS, METHOD, "In process of load - aborting change options");
            return new CmdResult("IWNR5434E", new String[] { sessionName });
        }
        if (hyperswapHandler.isPurging())
        {
            Log.info(CLASS, METHOD, "In process of purge - aborting change options");
            return new CmdResult("IWNR5436E", new String[] { sessionName });
        }
        if (hyperswapHandler.isSwapping())
        {
            Log.info(CLASS, METHOD, "In process of swap - aborting change options");
            return new CmdResult("IWNR5435E", new String[] { sessionName });
        }

        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);

        // Get original value to check if hyperswap enabled has changed
        Object origOpt = stateMgr.isMultiTargetMMRules() ? origOptionsTable.get("HYPERSWAP" + sequenceName)
                                                         : origOptionsTable.get("HYPERSWAP");

        // Then get the new value
        Object newOpt = stateMgr.isMultiTargetMMRules() ? newOptionsTable.get("HYPERSWAP" + sequenceName)
                                                        : newOptionsTable.get("HYPERSWAP");

        // Pushes this session's current MMHYPER options to other sessions whose sequences share
        // the user-defined name. Any failure is only logged, so the option change for this session
        // still goes ahead.
        try
        {
            Options newHSOptions = (stateMgr.getCopyRules().getOptions()).get("MMHYPER");
            MMHyperswapOptions newMMHSOptions;
            if (newHSOptions != null)
            {
                newMMHSOptions = (MMHyperswapOptions) newHSOptions;

                // get list of Sequences that have the same user defined configuration
                // name as the sequence name passed in
                ArrayList<SequenceInfo> seqsToLoad = getInstance().findSequencesToLoad(sessionName, sequenceName);

                // copy the MMHYPER options to every sequence in this list
                // that does not belong to the original sessionName supplied
                for (SequenceInfo seq : seqsToLoad)
                {
                    // This session is skipped because its own options are handled by the rest of
                    // this method.
                    if (!sessionName.equals(seq.getSessionName()))
                    {
                        StateMgr seqSM = sessionMgr.getSessionStateMgr(seq.getSessionName());
                        CopyRules seqRules = seqSM.getCopyRules();
                        Hashtable<String, Options> allSeqOptions = seqRules.getOptions();
                        allSeqOptions.put("MMHYPER", newMMHSOptions);
                        seqRules.setOptions(allSeqOptions);

                        Log.trace(ZOSHyperswapManager.class, "changeHyperswapOptions",
                                  "update the MMHyperswapOptions for session " + seq.getSessionName() + " which shares the same user defined cg name");

                        seqSM.changeSessionCopyRules(seqRules);

                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(ZOSHyperswapManager.class, "changeHyperswapOptions", e);
        }

        boolean allowSetMMHyperOptions = false;

        // MMHyperswapRules marks the older technique. It always allows setting MMHYPER options and
        // skips the load and Prepared checks below.
        boolean oldHSTechnique = false;

        if (stateMgr.getCopyRules() instanceof MMHyperswapRules)
        {
            oldHSTechnique = true;
        }

        boolean checkForHSLoadInCopyRules = false;

        if (newOpt != null && newOpt instanceof HyperswapOptions)
        {
            HyperswapOptions hNewOpt = (HyperswapOptions) newOpt;
            allowSetMMHyperOptions = hNewOpt.isSet();
            if (origOpt != null && origOpt instanceof HyperswapOptions)
            {
                HyperswapOptions hOrigOpt = (HyperswapOptions) origOpt;
                // Work here happens only when the HyperSwap set flag flips; an unchanged flag goes
                // straight to the checks further down.
                if (hOrigOpt.isSet() != hNewOpt.isSet())
                {
                    CmdResult res = new CmdResult("IWNH1000I", new String[] {});
                    // if new value is false, then must run purge
                    if (!hNewOpt.isSet())
                    {
                        // must clear last cmd res since we've acted on command
                        Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
                        Iterator<String> itr = drivers.iterator();
                        while (itr.hasNext())
                        {
                            String driverName = itr.next();
                            Repository.pair.updatePairLastResultsByDriver(driverName, sessionName, res, sequenceName);
                        }

                        // A Defined session gets no purge. Only the IOS load state is set, based
                        // on whether the freeze option is still on.
                        if (!stateMgr.getState().equals("Defined"))
                        {
                            if (instance != null)
                            {
                                //purge HS config
                                instance.sendPurgeHSConfiguration(sessionName, sequenceName);

                                // reload freeze policy config only if freeze policy is still on
                                if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable))
                                {
                                    // The state is set to HF_Not_Loaded and retry is flagged
                                    // before loadOnStart, so the freeze config load starts from a
                                    // not-loaded state.
                                    stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                                    instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
                                    instance.loadOnStart(sessionName, callerHasLock, sequenceName);
                                }
                                else
                                {
                                    stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
                                }
                            }
                        }
                        else
                        {
                            // claiming Defined state has HF NOT loaded
                            if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable))
                            {
                                stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                            }
                            else
                            {
                                stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
                            }
                        }
                        //set state in stateMgr to HyperSwap Disabled for that sequence
                        StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP");
                        sce.setSequenceName(sequenceName);
                        stateMgr.processEvent(sce);
                    }
                    else
                    {

                        // if freeze policy was set and its config has
                        // been successfully loaded before
                        // then make the purge call
                        if (instance.isZOSHFOptionSet(sessionName, sequenceName, origOptionsTable))
                        {
                            boolean hasHFBeenLoaded = stateMgr.hasHardenedFreezeConfigBeenLoaded(sequenceName);

                            Log.trace(ZOSHyperswapManager.class, "changeHyperswapOptions", "hasHFBeenLoaded: " + hasHFBeenLoaded);

                            if (hasHFBeenLoaded)
                            {
                                instance.purgeMMConfiguration(sessionName, sequenceName);
                            }
                        }

                        //change the state to NOT_LOADED when hyperswap is ON on driver.
                        stateMgr.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded, SequenceInfo.NOT_HS_STATES);

                        // Flags a retry so the HyperSwap config is loaded again after being turned
                        // on.
                        instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
                        //update the session state mgr information
                        stateMgr.updateStateMgrInformation(false, false);

                        //mark mode as activated
                        StateChangeEvent sce = new StateChangeEvent("MODE_ACTIVATED");
                        sce.setSequenceName(sequenceName);
                        stateMgr.processEvent(sce);

                        // With the newer rules the config load comes from copy rules, so the
                        // option send at the end of this method is suppressed.
                        if (!oldHSTechnique)
                        {
                            checkForHSLoadInCopyRules = true;
                        }

                    }
                }
            }
        }

        boolean doNotUpdateOptionsYet = false;

        // This runs only when HyperSwap was not just turned on. It decides whether sending options
        // must wait for the config load or for the pairs to be Prepared.
        if (!checkForHSLoadInCopyRules && !oldHSTechnique)
        {

            boolean hasConfigBeenLoaded = stateMgr.hasHyperswapConfigBeenLoaded(sequenceName);

            boolean hasDisabledBeenModified = false;

            // Any failure while comparing the enabled flags leaves hasDisabledBeenModified false,
            // so the outcome then rests on hasConfigBeenLoaded alone.
            try
            {
                MMHyperswapOptions oldmmhOptions = (MMHyperswapOptions) origOptionsTable.get("MMHYPER");
                if (stateMgr.isMultiTargetMMRules())
                {
                    oldmmhOptions = (MMHyperswapOptions) origOptionsTable.get("MMHYPER" + sequenceName);
                }

                MMHyperswapOptions newmmhOptions = (MMHyperswapOptions) newOptionsTable.get("MMHYPER");
                if (stateMgr.isMultiTargetMMRules())
                {
                    newmmhOptions = (MMHyperswapOptions) newOptionsTable.get("MMHYPER" + sequenceName);
                }

                if (oldmmhOptions != null && newmmhOptions != null
                    && oldmmhOptions.isHyperswapEnabled() != newmmhOptions.isHyperswapEnabled())
                {
                    hasDisabledBeenModified = true;
                }
            }
            catch (Exception e)
            {

            }

            Log.trace(CLASS, METHOD, "hasConfigBeenLoaded: " + hasConfigBeenLoaded + "  hasDisabledBeenModified: " + hasDisabledBeenModified);

            // With nothing loaded and enablement unchanged, there is nothing on the host to update
            // yet, so the options are left unsent.
            if (!hasConfigBeenLoaded && !hasDisabledBeenModified)
            {
                Log.trace(CLASS, METHOD, "configuration not yet loaded and disabled not modified - don't update options");
                doNotUpdateOptionsYet = true;
            }
            else
            {
                if (hasConfigBeenLoaded)
                {
                    // Once a config is loaded, options are sent only when every pair in the
                    // sequence is Prepared.
                    if (!Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared"))
                    {
                        doNotUpdateOptionsYet = true;
                        Log.trace(CLASS, METHOD, "configuration was loaded but not all the pairs are Prepared - don't update options");
                    }
                }

            }

        }

        //default to true for the old hyperswap technique
        if (!allowSetMMHyperOptions && oldHSTechnique)
        {
            allowSetMMHyperOptions = true;
        }

        Log.info(CLASS, METHOD, "allowSetMMHyperOptions = " + allowSetMMHyperOptions + " loaded by copy rules = " + checkForHSLoadInCopyRules);

        // only change options if not loaded by copy rules
        if (allowSetMMHyperOptions && !checkForHSLoadInCopyRules && !doNotUpdateOptionsYet)
        {
            Object obj = origOptionsTable.get("MMHYPER");
            if (stateMgr.isMultiTargetMMRules())
            {
                obj = origOptionsTable.get("MMHYPER" + sequenceName);
            }

            MMHyperswapOptions origOptions = null;

            if (obj != null && obj instanceof MMHyperswapOptions)
            {
                origOptions = (MMHyperswapOptions) obj;
            }

            Object newObj = newOptionsTable.get("MMHYPER");
            if (stateMgr.isMultiTargetMMRules())
            {
                newObj = newOptionsTable.get("MMHYPER" + sequenceName);
            }

            MMHyperswapOptions newOptions = null;

            if (newObj != null && newObj instanceof MMHyperswapOptions)
            {
                newOptions = (MMHyperswapOptions) newObj;
            }

            // With no MMHYPER options in the new table nothing is sent, yet the caller still gets
            // the IWNR1228I result.
            if (newOptions == null)
            {
                Log.info(CLASS, METHOD, "MMHyperswap Options are null");
                return new CmdResult("IWNR1228I", new String[] { sessionName });
            }

            // diff the freeze policy option
            boolean freezePolicyChanged = false;
            FreezePolicyOption oldFreeze = (FreezePolicyOption) origOptionsTable.get("FREEZE_POLICY");
            FreezePolicyOption newFreeze = (FreezePolicyOption) newOptionsTable.get("FREEZE_POLICY");

            if (stateMgr.isMultiTargetMMRules())
            {
                oldFreeze = (FreezePolicyOption) origOptionsTable.get("FREEZE_POLICY" + sequenceName);
                newFreeze = (FreezePolicyOption) newOptionsTable.get("FREEZE_POLICY" + sequenceName);
            }

            // A freeze policy missing on either side counts as unchanged; only a flip of isSet
            // between two present values counts.
            if (oldFreeze != null && newFreeze != null)
            {
                freezePolicyChanged = oldFreeze.isSet() != newFreeze.isSet();
            }

            return instance.changeHyperswapOptions(sessionName, sequenceName, origOptions, newOptions, callerHasLock, freezePolicyChanged);
        }

        // This is the result when nothing was sent, for any of the reasons above.
        return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });

    }
    /**
     * Sends a Purge of HS Config
     * 
     * @param sessionName
     */
    private void sendPurgeHSConfiguration(String sessionName, String sequenceName)
    {
        Log.info(this, "sendPurgeHSConfiguration", sessionName + ":" + sequenceName);
        this.purgeConfiguration(sessionName, sequenceName, PurgeType.HS, false);
    }
    
    public void purgeMMConfiguration(String sessionName,String sequenceName)
    {
        Log.info(this, "sendPurgeMMConfiguration", sessionName + ":" + sequenceName);
        this.purgeConfiguration(sessionName, sequenceName, PurgeType.MM, false);
    }

    /**
     * Sends changed hyperswap options for this sequence and enables or disables HSIB as needed
     * 
     * @param sessionName
     * @param origOptions
     * @param newOptions
     */
    private CmdResult changeHyperswapOptions(String sessionName, String sequenceName,
                                             MMHyperswapOptions origOptions, MMHyperswapOptions newOptions,
                                             boolean callerHasLock, boolean freezePolicyChanged)
    {
        final String METHOD = "changeHyperswapOptions";
        Log.info(this, METHOD, "sessionName = " + sessionName +
                               "sequenceName" + sequenceName +
                               ", freezePolicyChanged = " + freezePolicyChanged);

        StateMgr statemgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (!statemgr.getState().equals("Defined"))
        {
            ZOSID zosid = getZOSHSContext(sessionName, sequenceName).getZOSID();
            // Options are not pushed until all role pairs are Prepared; until then the change is
            // reported without being sent.
            if (!statemgr.isRolePairAllPrepared(sequenceName))
            {
                return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
            }
            // if HSIB is not enabled, none of the code below needs to be done
            if ((!isHsibEnabled(sessionName, sequenceName)) && (freezePolicyChanged == false))
            {
                return new HSIBCmdResult("IWNR1824E", new String[] { sessionName });
            }

            if (!(isHsibEnabled(sessionName, sequenceName)) && (freezePolicyChanged == true))
            {
                return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
            }

            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);

            if (hyperswapHandler == null)
            {
                return new HSIBCmdResult("IWNR5425E",
                                         new String[] { sessionName, Integer.toString(100), "0" });

            }

            // get list of Sequences that have the same user defined configuration
            // name as the sequence name passed in
            ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

            // The configuration is resent when there are no earlier options, the byte form
            // changed, or the freeze policy flipped.
            if ((origOptions == null) || (origOptions.getOptionsInByteForm() != newOptions.getOptionsInByteForm())
                || (freezePolicyChanged == true))
            {
                // The config sync goes before the HSIB enable or disable below, and it covers
                // every sequence that shares the user-defined name.
                sendSessionConfigurationSync(sessionName, sequenceName, hyperswapHandler.getDefaultTimeout(), false, callerHasLock, seqsToLoad);
            }
            else
            {
                Log.info(this, METHOD,
                         "bytes didn't change: new: " + newOptions.getOptionsInByteForm() + ", orig: "
                                                       + origOptions.getOptionsInByteForm());
            }

            // HSIB is enabled or disabled only when the flag changed or no earlier options exist.
            // A nonzero return code stops here with a failure result.
            if ((origOptions != null) && (origOptions.isHyperswapEnabled() == newOptions.isHyperswapEnabled()))
            {
                Log.info(this, METHOD,
                         "enabled didn't change: new: " + newOptions.isHyperswapEnabled() + ", orig: "
                                                       + origOptions.isHyperswapEnabled());
            }
            else
            {
                if (newOptions.isHyperswapEnabled())
                {
                    HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName,
                                                                                hyperswapHandler.getDefaultTimeout(),
                                                                                callerHasLock,
                                                                                sequenceName);

                    if (res.getReturnCode() != 0)
                    {
                        return buildHSIBCmdFailedResult(sessionName, res);
                    }

                }
                else
                {
                    HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName,
                                                                                 hyperswapHandler.getDefaultTimeout(),
                                                                                 callerHasLock, sequenceName);

                    if (res.getReturnCode() != 0)
                    {
                        return buildHSIBCmdFailedResult(sessionName, res);
                    }
                }
            }

        }
        else
        {
            // A Defined session has nothing loaded on the host, so only the stored options change.
            Log.info(this, METHOD, "Session isn't running");
        }

        return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });

    }


    /**
     * Defaults callerHasLock to false.
     */
    public void processEnablementEvent(String sessionName, boolean enabled, String sequenceName)
    {
        processEnablementEvent(sessionName,
                               enabled,
                               false,
                               sequenceName);
    }

    public void processEnablementEvent(String sessionName, boolean enabled, boolean callerHasLock, String sequenceName)
    {
        final String METHOD = "processEnablementEvent";
        Log.entry(this, METHOD, sessionName + "|" + sequenceName);

        // Check to see if options changed
        OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
        Options[] options = optionInfo.getOptions();

        boolean changed = false;

        // Every MMHyperswapOptions entry in the session is updated, whatever its sequence, not
        // just the one named by sequenceName.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i] instanceof MMHyperswapOptions)
            {
                MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) options[i];

                if (hyperswapOptions.isHyperswapEnabled() != enabled)
                {
                    Log.info(this, METHOD,
                             "Enablement changed to " + enabled + " for session " + sessionName +
                                                    " and sequence "+options[i].getSequenceName());
                    // Only the enabled flag changes. The configuration load, planned swap and
                    // unplanned swap flags keep their current values.
                    hyperswapOptions.setHSIBOptions(enabled, hyperswapOptions.isConfigurationDataLoad(), hyperswapOptions.isPlannedSwap(),
                                                       hyperswapOptions.isUnplannedSwap());
                    changed = true;
                }
            }
        }

        // Options are written back only when at least one entry changed, so a repeated event with
        // the same value stores nothing.
        if (changed)
        {
            getSessionMgr().setOptions(sessionName, options, callerHasLock);
        }

    }

    public void processSwapEvent(String sessionName, String sequenceName)
    {
        processSwapEvent(sessionName,
                         false,
                         sequenceName,
                         true);
    }
	
	public void processSwapEvent(String sessionName, boolean callerHasLock, String sequenceName, boolean expected) {
		String METHOD = "processSwapEvent";

		// used for testing to determine what happens if the hyperswap event is delayed.
		if (CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.sleepOnHSEvent", false)) {
			try {
				Log.info(this, METHOD, "Sleeping to delay HyperSwap");
				Thread.sleep(120*1000);
				Log.info(this, METHOD, "Sleeping done");
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				Log.exception(this, METHOD, ie);
			}
		}
		Log.info(this, METHOD, "entry with sessionName = " + sessionName + ", sequenceName = " + sequenceName + ", expected = " + expected);

		// A standby server ignores swap events.
		if (!getHaMgr().isActive()) {
			Log.info(this, METHOD, "Standby Server");
			return;
		}
		// get the HSContext.
		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);

		ZOSHyperswapHandler hyperswapHandler = hyperswapHandlers.get(context.getZOSID());
		if (hyperswapHandler == null) {
		    Log.info(this, METHOD, "HyperswapHandler is null");
		    return;
		}
		// Only the caller that flips this handler's flag from false to true handles the swap;
		// concurrent or repeated events for the same handler return here without touching any
		// session.
		if (!hyperswapHandler.getSwapStartedProcessing().compareAndSet(false, true)) {
			Log.info(this, METHOD, "Swap already started processing");
			return;
		}

		try {
			hyperswapHandler.setSwapping(true);
			SessionMgr sessionMgr = getSessionMgr();

			Log.trace(this, METHOD, "process swap on all loaded sequences");
			ArrayList<SequenceInfo> seqsToProcess = findAllLoadedSequences(sessionName, sequenceName);
			for (SequenceInfo seqToProcess : seqsToProcess) {
				boolean lockheld = false;
				try {
					// Relock only when the caller does not already hold this session's lock.
					// lockheld records whether the lock was taken here, so the finally block
					// releases only locks this method took.
					if (callerHasLock && sessionName.equals(seqToProcess.getSessionName())) {
						// great we already have the lock
					} else {		
						// obtain a lock
						Log.trace(this, METHOD, "Obtaining lock");
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().lockSession();
						lockheld = true;
					}
					boolean setIsHWCG = setIsHWCG (seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					Log.trace(this, METHOD, "setIsHWCG : " + setIsHWCG);
					// now change the direction in the context.
					synchronized (context.getDirectionLock()) {
						context.setCachedHyperSwapDirectionValid(true);
						// A swap reverses the stored direction, so the cache takes the negation of
						// the database value. Marking it valid under the direction lock keeps
						// getHyperswapDirection from reading a half-updated cache or re-querying
						// the system over it.
						context.setCachedHyperswapDirection(!getHyperswapDirectionFromDB(seqToProcess.getSessionName(), seqToProcess.getSequenceName()));
					}
					String xdSequence = getXdSequence(seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					if (xdSequence != null) {
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).removeStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5446W"));
					}
					// if the copysets involved in the session are preventing Full-Copy when a recovery hyperswap swap is received.
					if (isAvoidFullCopySupportEnabled() && hyperswapHandler.isSupportsAvoidFullCopy() &&
							isMGMType(seqToProcess.getSessionName())) {
						if (!expected) {
							Log.trace(this, METHOD, "Querying GM Pairs");
							// Runs only for unexpected swaps. The negation of the just-flipped
							// cached direction is the direction the database held before the swap.
							queryH2H3Pairs(seqToProcess.getSessionName(), !context.isHyperswapDirection());
						}
					}

					// for each driver
					Log.trace(this, METHOD, "processing drivers for session: " + seqToProcess.getSessionName());
					Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(seqToProcess.getSessionName());
					Iterator<DriverLocal> itr = drivers.iterator();
					Log.trace(this, METHOD, "num drivers to process: " + drivers.size());
					
					//	 If Basic HS session change the production role.
					if (!setIsHWCG) {
						String productionRole;
						// A true direction puts production on H1, a false one on H2.
						if (context.isHyperswapDirection()) {
							productionRole = "H1";
						} else {
							productionRole = "H2";
						}
						Log.trace(this, METHOD, "set production role to " + productionRole);
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeProductionRole(productionRole, "Hyperswap swap event");
					}
					
					/* set the time stamp that we pass down to all the
					 * drivers for this particular HS event for all the drivers so
					 * they will all deliver status at the same time.
					 */		
					Date cmdTime = new Date();
					// One timestamp is shared by every driver for this event, so all of them
					// deliver status stamped with the same time.
					String timestamp = RMUtil.getFormattedDate(cmdTime);
					
					StateMgr stateMgr = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
					// Splits the sequence name on "-". For "H1-H2", a true direction gives "H2"
					// and a false one gives "H1". A name without "-" throws here, and the
					// per-sequence catch logs it, so the rest of that sequence is skipped.
					String oldSourceRole = context.isHyperswapDirection() ? seqToProcess.getSequenceName().split ("-")[1] : seqToProcess.getSequenceName().split ("-")[0];
					while(itr.hasNext()) {
						DriverLocal driver = itr.next();
					// for Basic HS the driver will be an ESSHSIBDriver
						if (driver.getCgInfo() instanceof ESSHSIBDriver) {
							ESSHSIBDriver hsibDriver = (ESSHSIBDriver) driver.getCgInfo(); 
							hsibDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp);
						} else if (driver.getCgInfo() instanceof ESSMMDriver) {
							try {
								// only tell the driver of the hyperswap event if the sequence is the one
								// being processed and is hyperswapable.
								Sequence seq = stateMgr.getCopyRules().getSequence(driver.getSequenceName());
								ESSMMDriver mmDriver = (ESSMMDriver) driver.getCgInfo();
								// Only drivers of the swapped, hyperswapable sequence get the
								// event. With multi-target rules, drivers whose sequence name
								// contains the old source role get their soft fence reset. Other
								// hyperswapable sequences just have their pairs updated.
								if (seq.isHyperswapable() && seq.getName().equals(seqToProcess.getSequenceName())) {
									mmDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp);
								} else {
								    if (stateMgr.isMultiTargetMMRules() && driver.getSequenceName().contains(oldSourceRole)) {
								        mmDriver.setNeedsToResetSoftFence();
								    }
								    
								    if (seq.isHyperswapable()) {
								    	Repository.pair.updateAllPairsInCGByDriver(seqToProcess.getSessionName(), driver.getDriverName(), driver.getSequenceName(), false);
								    }
								}
							} catch (Exception e) {
								// if problem with sequence skip updating or telling driver.
								Log.exception(this, "exception determining if the sequence is hyperswapable", e);
							}
						}
					}
					
					// since the sequence swapped, set it and the other hyperswap sequences of the session to not loaded.
					Log.trace(this, METHOD, "set IOSLoadState to not loaded");
					StateMgr sm = StateMgr.getStateMgr(seqToProcess.getSessionName());
					
					// The swapped sequence is forced to not loaded. The other hyperswap sequences
					// change only through a conditional compare-and-set over the listed states.
					sm.setIOSStateForSequence(seqToProcess.getSequenceName(), SequenceInfo.IOSLoadState.HS_Not_Loaded);
					for (String sequence : findHSSequences(sm)) {
						if (!sequence.equals(seqToProcess.getSequenceName())) {
							sm.compareAndSetIOSStateForSequence(sequence,
									SequenceInfo.IOSLoadState.HS_Not_Loaded,
									SequenceInfo.IOSLoadState.HS_Cmd_Available,
									SequenceInfo.IOSLoadState.HS_Capable,
									SequenceInfo.IOSLoadState.HS_Disabled,
									SequenceInfo.IOSLoadState.HS_Load_Issued); 	
						}
					}
					if (!setIsHWCG) {
						Log.trace(this, METHOD, "Set Basic HS session to Target Available");
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeSessionStateAndUpdateInfo("Target Available", "Hyperswap swap event");
						SequenceAction seqAction = new SequenceAction(seqToProcess.getSequenceName(), 1);
						StateMgr stm = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
						stm.runSequenceAction(seqAction.getSequenceName(), seqAction);
					} else {
						// for a session other than the one the event came in on, process a
						// HyperSwap State Change event for it.
						if (!sessionName.equals(seqToProcess.getSessionName())) {
							Log.trace(this, METHOD, "session " + seqToProcess.getSessionName() + " and sequence " + seqToProcess.getSequenceName() + " is not the sequence we originally were processing the event on so throw a process hyperswap event");
							sm.processEvent(getHyperSwapStateChangeEvent(stateMgr, seqToProcess.getSequenceName()));
						}
					}		
				} catch (Exception e) {
					Log.exception (this, "processSwapEvent: operation received fatal error" , e);
				} finally {
					if (lockheld) {
						lockheld = false;
						// release the lock
						getSessionMgr().getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().unlockSession();
					}
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		} finally {
			// Cleared in finally so an exception cannot leave the handler marked as swapping.
			hyperswapHandler.setSwapping(false);
		}

		Log.message(this, METHOD, new HSIBCmdResult ("IWNR5404I", new String[] { sessionName }));
		Log.exit(this, METHOD, "exit with sessionName = " + sessionName);
	}
	
	private void queryH2H3Pairs(String sessionName, boolean direction) {
		String METHOD = "queryH2H3Pairs";
		
		String h2h3Sequence = findH2H3Sequence(sessionName, direction);
		
		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(h2h3Sequence, sessionName);
		Date cmdResultTimestamp = new Date();

		for (DriverLocal driver : drivers) {
			DriverControl dc = driver.getCgInfo();
			if (!(dc instanceof ESSMMDriver)) {
				Log.warning(this, METHOD, "Not an ESSMMDriver:" + dc.getClass().getName());
				continue;
			}
			ESSMMDriver essMMDriver = (ESSMMDriver)dc;

			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driver.getDriverName(), sessionName, h2h3Sequence);
						
			Hashtable<PairLocal, Relationship> queryResults = essMMDriver.hwQueryPairs(true,  pairs);
			Collection<PairExtended> pExs = new ArrayList<PairExtended>(queryResults.size());			
			for (Map.Entry<PairLocal, Relationship> entry : queryResults.entrySet()) {
				PairExtended pEx = new PairExtended(entry.getKey());
				Relationship rel = entry.getValue();
				if (!(rel instanceof ESSContinuousRelationship)) {
					Log.warning(this, METHOD, "Not an ESSContinuousRelatioonship:" + rel.getClass().getName());
					continue;
				}
				ESSContinuousRelationship essRel = (ESSContinuousRelationship)entry.getValue();
				// Only suspended pairs with this reason code are marked "Suspended" with
				// IWNR5447I. Other pairs are left out of the database update.
				if (essRel.isPairState("SUSPENDED") && essRel.getStateChangeReasonCode() == 0x0A) {
					pEx.setNewMsgID("IWNR5447I", cmdResultTimestamp);
					pEx.setState("Suspended");
					pExs.add(pEx);
				}
			}
			essMMDriver.updatePairsInDB(pExs);
		}
	}
	
	
	/**
	 * Common method to compute H2-H3 sequence given direction
	 * @param sessionName
	 * @param sequenceDirection
	 * @return the sequence name, or null for other copy rules types
	 */
	private String findH2H3Sequence(String sessionName, boolean sequenceDirection) {
		// A true direction gives "H2-H3", or "H2-I3" for practice rules. A false one gives "H1-H3"
		// or "H1-I3". Any other rules type yields null.
		SessionMgr sessionMgr = getSessionMgr();
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		CopyRules rules = stateMgr.getCopyRules();
		if (rules instanceof MGMRules) {
			if (sequenceDirection) {
				return "H2-H3";
			}
			return "H1-H3";
		} else if ((rules instanceof MGMPracticeOneSiteRules)) {
			if (sequenceDirection) {
				return "H2-I3";
			}
			return "H1-I3";
		}
		Log.warning(this, "findH2H3Sequence", "Unexpected copy rules type:" + rules.getClass().getName());
		return null;
	}

	/**
	 * Always builds a candidate, but putIfAbsent keeps the first context stored under the
	 * session+sequence key. Every caller for that key therefore shares one context and one
	 * direction lock.
	 */
	public ZOSHyperswapContext getZOSHSContext(String sessionName, String sequenceName) {
		ZOSHyperswapContext context = new ZOSHyperswapContext (sessionName, sequenceName);
		ZOSHyperswapContext mapContext = zosHSContextes.putIfAbsent(sessionName + sequenceName, context);
		if (mapContext == null) {
			return context;
		} else {
			return mapContext;
		}
	}

	/*
	 * This method is used to get the Hyperswap subsystem enabled and config command buffer for the ping sessions
	 */

	public byte[] getPingHSIBBuffer (String sessionName, String sequenceName) {
		int totalSize = 0;
		byte[] loadStruct;

		int arrayOffset = 0;
		totalSize = 0x5c;
		loadStruct = new byte[totalSize];
		try {
			// get the header, 1 session at time.
			byte[] ssidArrayHeader = getSsidArrayHeader(new Hashtable<SSIDPair, List<Pair>>(), new LinkedList<Pair>(), sessionName, PING_HSIB_FUNCTION_CODE, (byte)0, loadStruct.length, sequenceName, false);
			assert (ssidArrayHeader.length == 0x5c);
			System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length); 
			arrayOffset += ssidArrayHeader.length;
			assert (arrayOffset == loadStruct.length);
			return loadStruct;
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, "getPingHSIBBuffer", e);
			return null;
		}
	}
	
	
	public byte[] getPingHSIBBuffer () {
		// Pings with an empty session name and the "H1-H2" sequence.
		return getPingHSIBBuffer ("", "H1-H2");
	}
	
	/*
	 * This method builds the Hyperswap subsystem config command buffer used to test connectivity
	 */
	
	public byte[] getLoadTestBuffer(String sessionName, byte policy, boolean sessionDirection, String sequenceName, boolean useOldHSConfigName) {
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
		seqsToLoad.add(getSessionMgr().getSequenceInfo(sessionName, sequenceName));
		// Filters to the requested sequence first, and falls back to the full map when that yields
		// nothing.
		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, true, sequenceName, seqsToLoad);
		if (ssids == null || ssids.size() == 0) {
			Log.info(this, "getLoadTestBuffer", "Empty ssid map.  Returning full map.");
			ssids = getSsidMap(sessionName, false, false, sequenceName); 
		}
		List<Pair> pairs = getPairs(ssids);
		byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, (byte)0x22, sequenceName, useOldHSConfigName, seqsToLoad);
		return buffer;
	}
	
	public boolean isHsibEnabled (String sessionName, String sequenceName) {
		// if no copysets related then just see if zOS is connected.
		if (getSessionMgr().getSessionInfo(sessionName).getNumCopysets() == 0) {
			return ZOSUtility.isAnyConnectedTozOS();
		} else {
			ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
			return isHsibEnabled (context.getZOSID());
		}
	}
	
	public boolean isHsibEnabled (ZOSID zosid) {
		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);
		// No handler for this system means HyperSwap is treated as disabled.
		if (hyperswapHandler == null) {
			return false;
		} else {
			return hyperswapHandler.isHsibEnabled();
		}
	}
	
	private boolean getHyperswapDirectionFromPLX(String sessionName, String sequenceName, boolean dbDirection) {
		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
		if (hyperswapHandler != null) {
			// The database direction is passed to the handler. When no handler exists, it is
			// returned unchanged.
			return hyperswapHandler.getHyperswapDirectionSync(sessionName, hyperswapHandler.getDefaultTimeout(), dbDirection, sequenceName);
		} else {
			return dbDirection;
		}
	}
	
	public boolean getHyperswapDirection(String sessionName, String sequenceName) {

		Log.info(this, "getHyperswapDirection", "Entry.  sessionName = " + sessionName);

		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
		synchronized (context.getDirectionLock()) {
			Log.info(this, "getHyperswapDirection", "obtained lock.  sessionName = " + sessionName);
			if (context.isCachedHyperSwapDirectionValid()) {
				Log.info(this, "getHyperswapDirection", "Exit cached direction = " + context.isHyperswapDirection());
				return context.isHyperswapDirection();
			} else {
				// Set valid before querying. Because the fetch happens under the lock, concurrent
				// callers wait for this result instead of querying again.
				context.setCachedHyperSwapDirectionValid(true);
				boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
				context.setCachedHyperswapDirection(getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection));
				Log.info(this, "getHyperswapDirection", "Exit direction = " + context.isHyperswapDirection());
				return context.isHyperswapDirection();
			}
		}
	}
	
	private boolean getHyperswapDirectionFromDB(String sessionName, String sequenceName) {
		try {
			return SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			// default to the direction of the sequence name.
			return true;
		}		
	}

	public void clearCachedHSDirection(String sessionName, String sequenceName) {

		ZOSHyperswapContext context = getZOSHSContext (sessionName, sequenceName);
		synchronized (context.getDirectionLock()) {
			// Only invalidates the cache, so the next getHyperswapDirection rereads the database
			// and the system.
			context.setCachedHyperSwapDirectionValid(false);
		}
		
	}
	
	@Override
	public void startup() {
		String METHOD = "ZOSHyperswapManager startup()";
				
		Log.entry(this, METHOD);

		// Short names are rebuilt on every startup.
		shortNameMap.clear();
		
		for (Connection conn : CSM.getConnectionService().getAllConnections()) {
			String type = conn.getDescriptor().getTypeName();
			ZOSID zosid;
			if ("ZOS_IP".equals(type)) {
				ZOSIPConnectionDescriptor descriptor = (ZOSIPConnectionDescriptor)conn.getDescriptor();
				// IP connections are keyed by their descriptor ID. Native connections use the
				// default ZOSID and are skipped unless this server runs on z/OS. All other
				// connection types are ignored.
				zosid = new ZOSID(Integer.toString(descriptor.getID()));
			} else if ("ZOS_NATIVE".equals(type)) {
				ZOSNativeConnectionDescriptor descriptor = (ZOSNativeConnectionDescriptor)conn.getDescriptor();
				zosid = new ZOSID();
				if (!ZOSUtility.isOperatingSystemzOS()) {
					Log.info(this, METHOD, "Not on z/OS:" + descriptor.getDisplayName());
					continue;
				}
			} else {
				continue;
			}
			
			synchronized (hyperswapHandlers) {
				// Existing handlers are kept, so repeated startups do not replace them.
				if (!hyperswapHandlers.containsKey(zosid)) {
					hyperswapHandlers.put(zosid, createZOSHyperswapHandler(zosid));
				}
			}
		}
		
		EventService.register(SessionOverviewEvent.class, null, this);
		
		synchronized(hyperswapHandlers) {
			for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values()) {
				// Compares the cached enabled flag with a live query, and reconnects or
				// disconnects only when the state changed.
				boolean wasEnabled = hyperswapHandler.isHsibEnabled();
				boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());
				if (hsibEnabled && !wasEnabled) {
					iosReconnect(hyperswapHandler.getZOSID());
				} else if (!hsibEnabled && wasEnabled) {
					iosDisconnect(hyperswapHandler.getZOSID());
				} 
			}
		}
		
		// start the pinger thread.
		pinger = new PeriodicPinger();
		// The pinger starts only after handlers exist and their state has been reconciled.
		pinger.start();

		Log.info(this, METHOD, "Startup Completed Successfully.");
		
		Log.exit(this, METHOD);
	}
	
	private ZOSHyperswapHandler createZOSHyperswapHandler(ZOSID zosid) {
		String METHOD = "createZOSHyperswapHandler";

		ZOSHyperswapHandler hyperswapHandler;
		// allow the time out value to be set in the CSM configuration.
		String timeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout");
		// Without a configured timeout, the handler uses its own default.
		if (timeout == null) {
			hyperswapHandler = new ZOSHyperswapHandler(this, zosid);
		} else {
			// overloads timeout based on what is in the CSM configuration file.
			long lTimeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout", 90000L);
			// A negative configured timeout is raised to 1.
			if (lTimeout < 0) {
				lTimeout = 1;
			}
			Log.info(this, METHOD, "Timeout was overloaded to: " + lTimeout);
			hyperswapHandler = new ZOSHyperswapHandler(this, zosid, lTimeout);				
		}
		return hyperswapHandler;
	}
    /*-------------- inner classes --------------*/
    public class PeriodicPinger extends Thread
    {
        /**
         * The first wait, in milliseconds, while no z/OS system is connected. It doubles on each
         * idle pass and is capped at 300000 (5 minutes): 1000, 2000, 4000 up to 256000, and the
         * next doubling to 512000 is clamped to 300000.
         */
        private int             waitTime         = 1000;
        private volatile boolean isRunning       = true;
        /**
         * The request flags are set under lock and tested before every wait. A request made before
         * the thread reaches wait() therefore skips the wait instead of being lost. While no z/OS
         * system is connected, such a request skips only the backoff wait and is then dropped.
         */
        private AtomicBoolean    forceEvent      = new AtomicBoolean(false);
        private AtomicBoolean    pingOnly        = new AtomicBoolean(false);
        private final Object     lock            = new Object();


        /**
         * Creates a pinger thread with the given thread name.
         */
        public PeriodicPinger(String methodName)
        {
            super(methodName);
        }


        public PeriodicPinger()
        {
            this("PeriodicPinger"); //$NON-NLS-1$
        }


        public void run()
        {
            final String METHOD = "PeriodicPinger.run()"; //$NON-NLS-1$
            Log.info(this, METHOD, "entry"); //$NON-NLS-1$

            // Check for when we first start CSM to initialize the state.
            if (isRunning && ZOSUtility.isAnyConnectedTozOS() && getHaMgr().isActive())
            {
                /* Send a ping to verify the IOS state. */
                pingAllSessions();
            }

            // Initialize the state of each sequence that is manageable by
            // Hyperswap and not in the Defined state.

            SessionList sessionList = getSessionMgr().getSessionOverviews();

            SessionOverview[] overviews = sessionList.getOverviews();
            for (int i = 0; i < overviews.length; i++)
            {
                String sessionName = overviews[i].getSessionName();
                List<String> sequenceNames = findHSSequences(sessionName);

                for (String sequenceName : sequenceNames)
                {
                    // Only sequences HyperSwap can manage get their IOS state initialized.
                    if (!isManageableByHyperswap(overviews[i], sequenceName))
                    {
                        continue;
                    }

                    // Sessions still in the Defined state have nothing loaded, so their sequences
                    // are skipped.
                    if (overviews[i].getState().equals("Defined")) //$NON-NLS-1$
                    {
                        continue;
                    }
                    runHSIBStateCheck(sessionName, false, sequenceName);
                }
            }

            while (isRunning)
            {
                // With no z/OS connection nothing can be probed, so the thread backs off instead
                // of pinging. The 15 second wait below still follows each backoff wait.
                if (!ZOSUtility.isAnyConnectedTozOS())
                {
                    // No IOS so wait for an event to trigger as it's useless
                    // to do anything else.
                    synchronized (lock)
                    {
                        // A request already made cannot be carried out, so it is dropped here
                        // with its ping-only flag; one made during this wait is kept for the
                        // next pass.
                        if (!forceEvent.getAndSet(false))
                        {
                            try
                            {
                                lock.wait(waitTime);
                            }
                            catch (InterruptedException e)
                            {
                                Log.exception(this, "run", e); //$NON-NLS-1$
                                // The interrupt flag is restored before leaving the loop so the
                                // owner of the thread can still see it.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                        else
                        {
                            pingOnly.set(false);
                        }
                    }
                    waitTime *= 2;
                    if (waitTime > 300000)
                    {
                        waitTime = 300000;
                    }
                }
                else
                {
                    // Both flags are read before they are cleared. pingOnly makes the probe skip
                    // reconnect and disconnect handling and only ping sessions.
                    determineWhetherIOSISRunning(forceEvent.get(), pingOnly.get());
                    forceEvent.set(false);
                    pingOnly.set(false);
                }

                synchronized (lock)
                {
                    try
                    {
                        // The forceEvent will trigger the ordering of a ping
                        // to IOS which will then interrupt this loop.
                        if (!forceEvent.get())
                        {
                            // The regular poll interval between IOS probes while connected is 15
                            // seconds.
                            lock.wait(15000);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.exception(this, "PeriodicPinger.run()", e); //$NON-NLS-1$
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            Log.info(this, "PeriodicPinger.run()", "exit"); //$NON-NLS-1$ //$NON-NLS-2$
        }


        /**
         * Request to thread to stop running and just exit.
         */
        public synchronized void stopThread()
        {
            Log.info(this, "stopThread()", "Stopping PeriodicPinger"); //$NON-NLS-1$ //$NON-NLS-2$

            // Clearing the running flag and then waking the thread makes it leave its wait at once
            // rather than at the end of the interval.
            setRunning(false);
            forceEvent();
        }


        /**
         * <br>
         * <b>Description: </b> <br>
         * Forces the PeriodicPing to get executed immediately.
         * <p>
         */
        protected void forceEvent()
        {
            final String METHOD = "forceEvent"; //$NON-NLS-1$
            Log.entry(this, METHOD, "entry"); //$NON-NLS-1$

            synchronized (lock)
            {
                forceEvent.set(true);
                lock.notifyAll();
            }
        }


        /**
         * <br>
         * <b>Description: </b> <br>
         * Forces the PeriodicPing to get executed immediately only send ping
         * and do not compare to state.
         * <p>
         */
        protected void forceEventAndPingOnly()
        {
            final String METHOD = "forceEventAndPingOnly"; //$NON-NLS-1$
            Log.entry(this, METHOD, "entry"); //$NON-NLS-1$

            synchronized (lock)
            {
                forceEvent.set(true);
                pingOnly.set(true);
                lock.notifyAll();
            }
        }


        /**
         * Set the thread to your desired state.
         * 
         * @param running running should be <code>true</code>.
         */
        public void setRunning(boolean running)
        {
            this.isRunning = running;
        }
    }


    public class PeriodicPathPinger extends PeriodicPinger
    {
        /**
         * This shadows the parent's waitTime. Only the first pass uses 7 seconds; after that the
         * value comes from getWaitTime().
         */
        private int              waitTime         = 7000;
        /**
         * When true, one query per z/OS system carries every connected volume. When false, each
         * volume is queried on its own. The default is true.
         */
        private boolean          useBulk          = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.path.forceUseBulk", true);                                                                                                       //$NON-NLS-1$

        /**
         * This pinger uses its own running flag, request flag and lock. The overrides below act on
         * these, so the parent's fields play no part in this loop.
         */
        private volatile boolean isPathPingerRunning     = true;
        private AtomicBoolean    forcePathPingerEvent    = new AtomicBoolean(false);
        private final Object     lockOnPathPinger        = new Object();
        private boolean          useMockValue     = false;

        public PeriodicPathPinger()
        {
            super("PeriodicPathPinger"); //$NON-NLS-1$

        }


        public void run()
        {
            final String METHOD = "PeriodicPathPinger.run()";//$NON-NLS-1$
            Log.entry(this, METHOD);

            setUseMockValue(CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.useMockValues", false)); //$NON-NLS-1$

            int result = 0;
            int addWaitTime = 0;
            while (isPathPingerRunning)
            {
                List<ESSVolumeIdentification> essVolList = ZOSConnectionFinder.getAllConnectedESSVolIDs();
                Set<ZOSID> zosIDs = ZOSConnectionManager.getAllIds();

                // Queries are sent only when the connected volume list is known and at least one
                // z/OS system is registered.
                if ((null != essVolList) && !zosIDs.isEmpty())
                {
                    // If no system is currently connected, the thread waits once for waitTime and
                    // then still sends the queries.
                    if (!ZOSUtility.isAnyConnectedTozOS())
                    {
                        synchronized (lockOnPathPinger)
                        {
                            if (!forcePathPingerEvent.get())
                            {
                                try
                                {
                                    lockOnPathPinger.wait(waitTime);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.exception(this, "run", e); //$NON-NLS-1$
                                    Thread.currentThread().interrupt();
                                    isPathPingerRunning = false;
                                    break;
                                }
                            }
                        }
                    }

                    try
                    {
                        // In bulk mode, result holds only the code of the last system queried.
                        // Otherwise the codes of every single-volume query are added together.
                        for (ZOSID zosID : zosIDs)
                        {
                            if (useBulk)
                            {
                                String[] detectedDevices = new String[essVolList.size()];

                                for (int i = 0; i < essVolList.size(); i++)
                                {
                                    detectedDevices[i] = essVolList.get(i).toString();
                                }

                                result = sendFiconChannelPathQuerySync(detectedDevices, zosID);
                            }
                            else
                            {
                                for (ESSVolumeIdentification lssSSIDs : essVolList)
                                {
                                    result += sendFiconChannelPathQuerySync(new String[] { String.valueOf(lssSSIDs) }, zosID);
                                }
                            }
                        }
                    }
                    catch(ArrayIndexOutOfBoundsException aiobe)
                    {
                        Log.exception(this, "PeriodicPathPinger.run()", aiobe);
                    }

                    // The listed codes lengthen the next wait by 1000 ms for each consecutive
                    // failing pass. For example, three passes in a row returning 100 wait waitTime
                    // + 3000. Success and any other code reset the extra time to 0.
                    if (0 != result)
                    {
                        Log.error(this, "PeriodicPathPinger.run()", (new StringBuilder()).append("there was an error sending the FICON attach query! ").append(result).toString()); //$NON-NLS-1$
                        switch (result)
                        {
                            // Code 998 also reports IWNR7098E and then gets the same extra wait as
                            // the codes below it.
                            case 998:
                                Log.message(this, "PeriodicPathPinger.run()", new CmdResult("IWNR7098E", new String[0]));
                                // falls through
                            case -555:
                            case 100:
                            case 130:
                            case 131:
                            case 222:
                                addWaitTime += 1000;
                                break;
                            default:
                                addWaitTime = 0;
                        }
                    }
                    else
                    {
                        addWaitTime = 0;
                    }

                    synchronized (lockOnPathPinger)
                    {
                        if (!forcePathPingerEvent.get())
                        {
                            try
                            {
                                // The extra time from failures is added on top of the current poll
                                // interval.
                                lockOnPathPinger.wait(waitTime + addWaitTime);
                            }
                            catch (InterruptedException e)
                            {
                                Log.exception(this, "PeriodicPathPinger.run()", e); //$NON-NLS-1$
                                Thread.currentThread().interrupt();
                                isPathPingerRunning = false;
                                break;
                            }
                        }
                    }
                }
                // The interval is recomputed after every pass, so a change in connection or HA
                // state takes effect on the next wait.
                waitTime = getWaitTime();
            }
            Log.exit(this, METHOD, result);
        }


        /**
         * @return the configured poll interval, or a longer default when no
         *         z/OS system is connected or this server is not active
         */
        private int getWaitTime()
        {
            final String METHOD = "getWaitTime"; //$NON-NLS-1$
            // The defaults are 300000 ms (5 minutes) when active and connected, and 3600000 ms (1
            // hour) otherwise. A configured interval overrides both.
            int wait = 300000;
            if (!ZOSUtility.isAnyConnectedTozOS() || !CSM.getHaManager().isActive())
            {
                wait = 3600000;
                Log.trace(this, METHOD, (new StringBuilder()).append("Setting wait time to: ").append(wait).toString()); //$NON-NLS-1$
            }

            return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.interval", wait);
        }


        /**
         * <br>
         * <b>Description: </b> <br>
         * Forces the PeriodicPathPinger to get executed immediately.
         * <p>
         */
        @Override
        protected void forceEvent()
        {
            synchronized (lockOnPathPinger)
            {
                forcePathPingerEvent.set(true);
                lockOnPathPinger.notifyAll();
            }
        }


        /**
         * Request to thread to stop running and just exit.
         */
        @Override
        public synchronized void stopThread()
        {
            Log.info(this, "stopThread()", (new StringBuilder()).append("Stopping ").append("PeriodicPathPinger").toString());//$NON-NLS-1$ //$NON-NLS-2$

            setRunning(false);
            forceEvent();
        }


        /**
         * Set the thread to your desired state.
         * 
         * @param running running should be <code>true</code>.
         */
        @Override
        public void setRunning(boolean running)
        {
            this.isPathPingerRunning = running;
        }


        /**
         * Gets the useMockValue value for this class/subclass.
         * 
         * @return The useMockValue.
         */
        public boolean isUseMockValue()
        {
            Log.debug(this, "isUseMockValue()", (new StringBuilder()).append("returning ").append(useMockValue).toString()); //$NON-NLS-1$ //$NON-NLS-2$

            return useMockValue;
        }


        /**
         * Sets the useMockValue value for this class/subclass.
         * 
         * @param useMockValue The useMockValue to set.
         */
        public void setUseMockValue(boolean useMockValue)
        {
            this.useMockValue = useMockValue;
        }
    }


    public PeriodicPathPinger getPathPinger()
    {
        return pathPinger;
    }


    /**
     * Stops the current path pinger and replaces it with a new, not yet
     * started one.
     */
    public void shutdownPathPinger()
    {
        final String METHOD = "shutdownPathPinger()"; //$NON-NLS-1$
        Log.entry(this, METHOD);

        if (pathPinger != null)
        {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = new PeriodicPathPinger();
        }

        Log.exit(this, METHOD);
    }


    /**
     * Sometimes this needs to be called as the next ping may not be done for a
     * while.
     * 
     * @param pingOnly
     */
    public void wakeUpPinger(boolean pingOnly)
    {
        // Wake-ups are ignored on a standby server and when the pinger is absent or stopping.
        if (pinger != null && pinger.isRunning && getHaMgr().isActive())
        {
            if (pingOnly)
            {
                pinger.forceEventAndPingOnly();
            }
            else
            {
                pinger.forceEvent();
            }
        }
    }


    /**
     * Sometimes this needs to be called as the next ping may not be done for a
     * while.
     */
    public void wakeUpPinger()
    {
        wakeUpPinger(false);
    }


    /**
     * <br>
     * <b>Description: </b>
     * <br>This method determines whether IOS is running on each connected system.
     * When the state changed or an event is forced, IOS is reconnected or
     * disconnected and, if IOS is running, all the sessions are pinged.
     * <p>
     * 
     * @param forceEvent
     */
    public void determineWhetherIOSISRunning(boolean forceEvent)
    {
        determineWhetherIOSISRunning(forceEvent, false);
    }


    /**
     * @param forceEvent
     * @param pingOnly only send the ping and do not compare to state
     */
    public void determineWhetherIOSISRunning(boolean forceEvent, boolean pingOnly)
    {
        final String METHOD = "determineWhetherIOSISRunning"; //$NON-NLS-1$
        Log.entry(this, METHOD, (new StringBuilder()).append("forceEvent: ").append(Boolean.toString(forceEvent)).append(" pingOnly: ").append((Boolean.toString(pingOnly))).toString()); //$NON-nls-1$

        // Each registered z/OS system is probed separately. Systems without a hyperswap handler
        // are skipped.
        Set<ZOSID> allIds = ZOSConnectionManager.getAllIds();

        for (ZOSID id : allIds)
        {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(id);

            if (hyperswapHandler == null)
            {
                continue;
            }

            // send a test command to IOS to check if it is running or not
            boolean oldHSIBEnabled = hyperswapHandler.isHsibEnabled();
            // The cached enabled state is read first and then compared with a live probe bounded
            // by the handler's default timeout.
            boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());

            // Nothing is done unless IOS changed state or the caller forced the event.
            if (oldHSIBEnabled == hsibEnabled && !forceEvent)
            {
                continue;
            }

            // Need to change the connection state for all sequences associated
            // withIOS
            if (!pingOnly)
            {
                if (hsibEnabled)
                {
                    iosReconnect(hyperswapHandler.getZOSID());
                }
                else
                {
                    iosDisconnect(hyperswapHandler.getZOSID());
                }
            }

            if (hsibEnabled && getHaMgr().isActive())
            {
                Log.trace(this, METHOD, "ping all the sessions"); //$NON-NLS-1$
                // This runs once per system where IOS is enabled. With several such systems, all
                // sessions are pinged several times in one call.
                pingAllSessions(pingOnly);
            }
        }

        Log.exit(this, METHOD);
    }


    /**
     * Stops the component and its threads.
     */
    public void shutdown()
    {
        Log.entry(this, "shutdown()"); //$NON-NLS-1$

        if (pinger != null)
        {
            pinger.setRunning(false);
            pinger.stopThread();
            pinger = null;
        }

        if (pathPinger != null)
        {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = null;
        }

        // The loop holds the map's own monitor, so Hashtable operations from other threads wait
        // until the handlers are shut down and the map is cleared.
        synchronized (hyperswapHandlers)
        {
            for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values())
            {
                if (hyperswapHandler != null)
                {
                    hyperswapHandler.shutdown();
                }
            }

            hyperswapHandlers.clear();
        }

        shortNameMap.clear();

        Log.exit(this, "shutdown()"); //$NON-NLS-1$
    }


    /**
     * This is when the volumes or sessions become new.
     * 
     * @param sessionName
     * @param pairs
     * @param hsrp
     * @param sequenceName
     */
    public void configSucessfulEvent(String sessionName, List pairs, ZOSHyperswapResponsePacket hsrp, String sequenceName)
    {
        final String METHOD = "configSucessfulEvent"; //$NON-NLS-1$
        Log.entry(this, METHOD);

        // A standby server only logs here and still performs the updates below.
        if (!getHaMgr().isActive())
        {
            Log.info(this, METHOD, "Standby Server");
        }

        ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
        // propagate lock ownership state
        boolean lockHeld = context.hasLockDuringLoad();
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null)
        {
            Log.error(this, METHOD, "hyperswapHandler is null");
            return;
        }

        // A successful configuration ends any swap still marked as in progress on this handler.
        hyperswapHandler.getSwapStartedProcessing().set(false);

        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

        OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
        Options[] options = optionInfo.getOptions();

        ArrayList<SequenceInfo> seqsLoaded = findSequencesToLoad(sessionName, sequenceName);

        // Update the consistency flags of the given pairs.
        Iterator<Pair> itr = pairs.iterator();
        while (itr.hasNext())
        {
            try
            {
                Pair pair = itr.next();

                ESSVolumeIdentification source = new ESSVolumeIdentification(pair.getSourceID());
                ESSVolumeIdentification target = new ESSVolumeIdentification(pair.getTargetID());

                PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(), pair.getSessionName());

                // Outside a hardware consistency group the pair loses its new flag. Inside one,
                // the new flag is kept and the pair is marked as in the group. The consistent flag
                // is kept in both cases.
                if (!setIsHWCG)
                {
                    Repository.pair.updatePairConsistency(pairLocal, false, pairLocal.getIsConsistent(), pairLocal.getIsInHWConsistencyGroup());
                }
                else
                {
                    Repository.pair.updatePairConsistency(pairLocal, pairLocal.getIsNew(), pairLocal.getIsConsistent(), true);
                }
            }
            catch (VolumeBuildException vbe)
            {
                Log.exception(this, METHOD, vbe);
            }
        }

        // Only the first matching HyperSwap option set decides the outcome. Both branches break
        // after handling it.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i] instanceof MMHyperswapOptions)
            {
                //
                // If we are executing the configSucessfulEvent for a load command sent for a particular sequence,
                // in this case as MMR formation does not support multiple options, we should only run the hyperswap
                // relaod when the options belong to that sequence.
                //
                StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
                // A multi-target session holds option sets for several sequences. Only the set
                // belonging to the loaded sequence applies.
                if ((stateMgr.isMultiTargetMMRules()) && (!options[i].getSequenceName().equals(sequenceName)))
                    continue;

                MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) options[i];

                if (hyperswapOptions.isHyperswapEnabled())
                {
                    if (true == isHSLoadType(sessionName, options, sequenceName))
                    {
                        Log.trace(this, METHOD, "Send enable HS command to IOS");

                        HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);

                        // Return code 0 means IOS accepted the enable command. Each loaded
                        // sequence is then reported and moved to the enabled state.
                        if (res.getReturnCode() == 0)
                        {
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                Log.message(this, METHOD, new HSIBCmdResult("IWNR5410I", new String[] { seq.getSessionName(), seq.getSequenceName() })); // $NON-NLS-1$
                                getSessionMgr().getSessionStateMgr(seq.getSessionName()).processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", seq.getSequenceName())); //$NON-NLS-1$

                                // multi-target sessions also need their global options changed
                                if (stateMgr.isMultiTargetMMRules())
                                {
                                    // A failure here is logged and reported but does not undo the
                                    // enable state just set.
                                    CmdResult globalRes = ZOSChangeGlobalOptionsCommand.issueChangeGlobalOptionsCommand(seq.getSessionName(), lockHeld);

                                    if (!globalRes.isSuccessful())
                                    {
                                        Log.error(this, METHOD, globalRes.toString());
                                        Log.message(this, METHOD, globalRes);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Need to reissue the hyperswap command
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                // The IOS state is set to HS_Cmd_Available so the HyperSwap
                                // command can be issued again.
                                StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(),
                                        SequenceInfo.IOSLoadState.HS_Cmd_Available);
                            }
                        }
                    }
                    else
                    {
                        for (SequenceInfo seq : seqsLoaded)
                        {
                            // When the session is not a HyperSwap load type, the loaded sequences
                            // are marked HF_Managed and no command is sent.
                            StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HF_Managed);
                        }
                    }
                    break;
                }
                else
                {
                    if (isHSLoadType(sessionName, options, sequenceName))
                    {
                        Log.trace(this, METHOD, "Send disable HS command to IOS");

                        HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);

                        if (res.getReturnCode() == 0)
                        {
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                Log.message(this, "configSuccessfulEvent", new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName() })); // $NON-NLS-1$
                                StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled);
                            }
                        }
                        else
                        {
                            // Need to reissue the hyperswap command
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(),
                                        SequenceInfo.IOSLoadState.HS_Cmd_Available);
                            }
                        }
                    }
                    else
                    {
                        for (SequenceInfo seq : seqsLoaded)
                        {
                            StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HF_Managed);
                        }
                    }
                    break;
                }
            }
        }
        Log.exit(this, METHOD);
    }


    /** Processes the link change event */
    public void processLinkChangedEvent(ZOSHyperswapResponsePacket hsrp)
    {
        final String METHOD = "processLinkChangedEvent";

        // Link changes are recorded only on the active server.
        if (!getHaMgr().isActive())
        {
            Log.info(this, METHOD, "Standby Server");
            return;
        }

        List<HSRPGenericElement> ssidPairs = hsrp.getSsidPairs();

        if (null != ssidPairs)
        {

            ZOSLSSConnection zosLSSConnection = zosLSSConnections.get(hsrp.getZOSID());

            // The LSS connection for a system is created on the first link event that reports SSID
            // pairs for it.
            if (null == zosLSSConnection)
            {
                zosLSSConnection = new ZOSLSSConnection(hsrp.getZOSID());
                zosLSSConnections.put(hsrp.getZOSID(), zosLSSConnection);
            }
            for (HSRPGenericElement genElem : ssidPairs)
            {
                // Every element is cast to a path element. Any other element type raises
                // ClassCastException.
                zosLSSConnection.setLSSStatus((HSRPPathElement) genElem);
            }
        }

        Log.exit(this, METHOD, zosLSSConnections.size());

    }


    public Map<ZOSID, ZOSLSSConnection> getZosLSSConnections()
    {
        return zosLSSConnections;
    }


    /**
     * @param zosLSSConnections
     */
    public void setZosLSSConnections(Map<ZOSID, ZOSLSSConnection> zosLSSConnections)
    {
        // This replaces the map reference itself, and later link events update the map passed in.
        this.zosLSSConnections = zosLSSConnections;
    }


    /**
     * Whether the session is loaded as a Hyperswap session: always for
     * Metro Mirror Hyperswap rules, otherwise when the Hyperswap options of
     * the sequence are set.
     * 
     * @param sessionName
     * @return
     */
    private boolean isHSLoadType(String sessionName, Options[] options, String sequenceName)
    {
        // Metro Mirror HyperSwap rules always load as HyperSwap. Otherwise the sequence's
        // HyperSwap options decide, and no options means false.
        if (getSessionMgr().getSessionStateMgr(sessionName).getCopyRules() instanceof MMHyperswapRules)
        {
            return true;
        }

        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);

        if(stateMgr.isMultiTargetMMRules())
        {
            HyperswapOptions hyperOpt = getHyperswapOptions(stateMgr, sequenceName);
            if(hyperOpt != null) return hyperOpt.isSet();
            else return false;
        }

        HyperswapOptions hOpt = getHyperswapOptions(stateMgr, sequenceName);
        if(hOpt != null) return hOpt.isSet();
        else return false;
    }

    public ESSVolumeIdentification parseNED(byte[] NED) throws IllegalArgumentException, UnsupportedEncodingException {

        // A NED must be exactly 32 bytes. A null array fails here with a NullPointerException
        // before any parsing starts. The fields are read at fixed offsets: device type at bytes
        // 4-9, sequence number at bytes 18-29, LSS at byte 30 and CCA at byte 31.
        if (NED.length != 32) {
            throw new IllegalArgumentException("NED parameter is incorrect length");
        }

        String boxName = "";
        int lss = 0;
        int cca = 0;
        byte[] deviceTypeBytes = new byte[6];
        System.arraycopy(NED,  4, deviceTypeBytes, 0, deviceTypeBytes.length);
        // The text fields are EBCDIC, so they are decoded with code page Cp1047. If the JVM does
        // not provide that charset, UnsupportedEncodingException is thrown to the caller.
        String deviceType = removeLeadingZeroes(new String(deviceTypeBytes, "Cp1047"));

        byte[] sequenceNumberBytes = new byte[12];
        System.arraycopy(NED,  18, sequenceNumberBytes, 0, sequenceNumberBytes.length);
        String sequenceNumber = removeLeadingZeroes( new String( sequenceNumberBytes, "Cp1047"));

        // Short serials are padded back to at least five characters. For example, "000000000A12"
        // is stripped to "A12" and padded to "00A12". An all-zero serial is stripped to "" and
        // becomes "00000".
        while( sequenceNumber.length() < 5){
            sequenceNumber = "0" + sequenceNumber;
        }

        // The box name has the form device type, dot, serial. For example, a device type of
        // "002107" and the serial above give "2107.00A12".
        boxName = deviceType + "." + sequenceNumber;
        lss = ByteArrayConverter.convertByteToInt(NED[30]);
        cca = ByteArrayConverter.convertByteToInt(NED[31]);

        return new ESSVolumeIdentification(boxName, lss, cca);
    }

    private String removeLeadingZeroes(String string) {

        //remove all the leading zeros
        while (string.startsWith("0") && string.length() >= 1) {
            string = string.substring(1);
        }

        return string;
    }

    public void sendPurgeConfiguration(String sessionName, String sequenceName) {

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null) {
            Log.error(this, "sendPurgeConfiguration", "hyperswapHandler is null");
            return;
        }

        // The purge type follows the sequence's current load type. HS-loaded sequences purge as HS
        // and all others purge as MM.
        PurgeType pt = isHSLoadType(sessionName, sequenceName) ? ZOSHyperswapManager.PurgeType.HS
                : ZOSHyperswapManager.PurgeType.MM;

        HSIBCommandResult res = hyperswapHandler.sendPurgeConfigurationSync(sessionName,
                hyperswapHandler.getDefaultTimeout(), pt, sequenceName, false);

        // The outer return code reports the exchange itself, and the packet's own code is read
        // only when the exchange succeeded. A missing result packet is logged as a failure and no
        // cleanup is done.
        if (res.getReturnCode() != 0 || res.getResults() == null) {
            Log.error(this, "sendPurgeConfiguration", "res failed: " + res.getReturnCode());
        } else {

            int retCode = res.getResults().getReturnCode();
            // Return code 0 or 12 from the packet counts as purged, whatever the reason code.
            if (retCode == 0 || retCode == 12) {

                // clear any persisted hyperswap degraded messages
                removeAnyDegradedWarningMessages(sessionName, sequenceName);

                this.updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HS_Not_Loaded);
                ArrayList<SequenceInfo> sequencesToRemove = findSequencesToLoad(sessionName, sequenceName);
                removeLoadFailedStatusMessageFromAllSessions(sequencesToRemove);

                // clear cached hyperswap direction
                clearCachedHSDirection(sessionName, sequenceName);

                // set pairs as new
                if (getSessionMgr() != null) {
                    PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
                    Pair[] pairs = pairInfo.getPairs();
                    setIsNew(pairs, sessionName, sequenceName);
                }

            }
        }
    }

    /**
     * Purges the configuration from the z/OS System for preference between HS and HF.
     * @param sessionName Name of session being purged from z/OS system
     * @param sequenceName Name of sequence being purged from z/OS system
     * @param useOldHSConfigName  True is the old HyperSwap configuration name should be used instead of the long one.
     * @return Result of purging the configuration from the system.
     */
    public CmdResult purgeConfiguration(String sessionName, String sequenceName, boolean useOldHSConfigName) {

        // Determine method purge type and call the next version of the method with more parameter.
        PurgeType pt = isHSLoadType(sessionName, sequenceName) ? ZOSHyperswapManager.PurgeType.HS
                : ZOSHyperswapManager.PurgeType.MM;

        return purgeConfiguration(sessionName, sequenceName, pt, useOldHSConfigName);
    }

    private void updateSequenceIOSState(String sessionName, String sequenceName,
            PurgeType pt, SequenceInfo.IOSLoadState state) {
        final String METHOD = "updateSequenceIOSState";
        StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
        if (null == stateMgr) {
            // The lookup is retried with the trimmed session name when the exact name finds no
            // state manager.
            Log.error(this, METHOD, "stateMgr was null - try trim..");
            stateMgr = StateMgr.getStateMgr(sessionName.trim());
        }
        if (null != sequenceName && null != pt) {
            stateMgr.setIOSStateForSequence(sequenceName, pt, state);
        } else {
            Log.error(this, METHOD, "sequenceName or pt were null, not updating IOS State for sequence.");
        }
    }

    private CmdResult attemptReloadOrPurge(String sessionName, String sequenceName) {
        final String METHOD = "attemptReloadOrPurge";
        // If other loaded sequences still share the configuration, reload it instead of purging it.
        Log.entry(this, METHOD, sessionName + "|" + sequenceName);
        // Null means no reload was needed or possible, and the caller then sends a real purge. A
        // non-null result means a reload was attempted, or the purge was refused as a duplicate.
        CmdResult returnResult = null;
        getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(false, true);

        ArrayList<SequenceInfo> seqsToLoad = findAllLoadedSequences(sessionName, sequenceName);

        // Do not allow duplicated purge
        if ( areAnySequencesAlreadyPurging(seqsToLoad) ) {
            // This returns before the load-failed messages are cleared and before any reload is
            // tried.
            return new HyperswapMessage(sequenceName, "IWNR5450E", new String[]{sequenceName, sessionName}, sessionName);
        }

        removeLoadFailedStatusMessageFromAllSessions(sessionName, sequenceName);

        // Reload the config with the remaining loaded sequences.
        if ( !seqsToLoad.isEmpty() && areAnySequencesAlreadyLoaded(seqsToLoad) ) {

            String sessionToLoad = null;
            String sequenceToLoad = null;
            boolean sessionFound = false;

            // The first sequence with both a session name and a sequence name is used to drive the
            // reload. Later entries are ignored.
            for (SequenceInfo seqInfo : seqsToLoad) {
                sessionToLoad = seqInfo.getSessionName();
                sequenceToLoad = seqInfo.getSequenceName();
                if (sessionToLoad != null && sequenceToLoad != null) {
                   sessionFound = true;
                   break;
                }
            }

            if ( sessionFound ) {
                // There is other session in memory use the current sessionToLoad
                Log.keyEvent(this, METHOD , "*****HYPERSWAP************ There are other sessions still in the config, reload instead of purge" , sessionName);

                // Remove the purged session from the short name map
                shortNameMap.removeSessionName(sessionName);

                // Use any loaded sessionToLoad to trigger reload
                returnResult = loadOnStart(sessionToLoad, true, sequenceToLoad);
            }
        }

        getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(true, false);

        return returnResult;
    }

    /**
     * Purges the configuration from the z/OS System.
     * @param sessionName Name of session being purged from z/OS system
     * @param sequenceName Name of sequence being purged from z/OS system
     * @param pt Purge type
     * @param useOldHSConfigName True if the old HyperSwap config name should be used instead of the long name, otherwise false.
     * @return Result of purging the configuration from the system.
     */
    public CmdResult purgeConfiguration(String sessionName, String sequenceName, PurgeType pt, boolean useOldHSConfigName) {
        final String METHOD = "purgeConfiguration";
        Log.keyEntry(this, METHOD, "*****HYPERSWAP***** purging config for session " + sessionName + " and sequence " + sequenceName + ", type is: " + pt.toString() , sessionName);

        /**
         * Synchronize on the shortNameMap so that sessions sharing a
         * HyperSwap configuration do not attempt to purge it at the same time.
         */
        Log.trace(this, METHOD, "synchronize on session shortname map to avoid multiple shared hyperswap sessions attempting to purge at the same time ");
        // Everything from the reload decision to the short name map update is done under this
        // lock. Because of that, two sessions sharing one configuration cannot both decide to
        // purge it.
        synchronized (shortNameMap) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

            if (hyperswapHandler == null) {
                Log.error(this, METHOD, "Hyperswap Handler is null");
                return new CmdResult("IWNH1512E", new String[] {
                        METHOD
                });
            }

            IZOSConnectionMonitor monitor = ZOSConnectionManager
                    .findConnectionByID(hyperswapHandler.getZOSID());
            if (!monitor.isConnected()) {
                Log.error(this, METHOD, "Monitor is not connected");
                return new CmdResult("IWNH1512E", new String[] {
                        METHOD
                });
            }

            HSIBCommandResult result = null;
            // This must run before any purge is sent. If other loaded sequences still use the
            // configuration, they are reloaded and the shared configuration stays in place.
            CmdResult reloadPurgeResult = attemptReloadOrPurge(sessionName, sequenceName);

            if (reloadPurgeResult != null) {
                // A successful reload is turned into a synthetic return code 0. No purge is sent,
                // but the success path below still clears this session's direction, IOS state and
                // short name entry. A failed reload result is returned as is.
                if (reloadPurgeResult.isSuccessful()) {
                    result = new HSIBCommandResult(0);
                } else if (reloadPurgeResult != null) {
                    Log.keyExit(this, METHOD, "*****HYPERSWAP***** reloaded completed during purge ");
                    return reloadPurgeResult;
                }
            }

            if (result == null) {
                Log.trace(this, METHOD, "did not need to reload so we will purge the config");
                result = hyperswapHandler.sendPurgeConfigurationSync(sessionName, hyperswapHandler.getDefaultTimeout(), pt, sequenceName, useOldHSConfigName);
            }

            int retCode = result.getReturnCode();
            int reasonCode = 0;

            // No errors reported, get the real return code and reason code
            if ( ( retCode == 0 ) && ( result.getResults() != null )) {
                retCode = result.getResults().getReturnCode();
                reasonCode = result.getResults().getReasonCode();
            }

            // If HS config then we need to make sure the first loaded session is purged
            if ( ( retCode == 0 ) ||
                 ( ( retCode == 12 ) &&
                   ( ( ( reasonCode == 0 ) && ( ( pt == PurgeType.HS ) || ( pt == PurgeType.DEFAULT ) ) ) ||
                     ( ( reasonCode == 30 ) && (pt == PurgeType.MM) ) ) ) ) {
                // clear cached hyperswap direction
                clearCachedHSDirection(sessionName, sequenceName);

                // set pairs as new
                if (getSessionMgr() != null) {
                    PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
                    Pair[] pairs = pairInfo.getPairs();
                    setIsNew(pairs, sessionName, sequenceName);

                }
            }

            // This check is looser than the one above. Any return code 12 reports success and
            // updates the IOS state, even with a reason code that skipped the direction and pair
            // reset.
            if (retCode == 0 || retCode == 12) {

                if ((pt == PurgeType.HS) || (pt == PurgeType.DEFAULT)) {

                    // clear any persisted hyperswap degraded messages
                    removeAnyDegradedWarningMessages(sessionName, sequenceName);

                    this.updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HS_Not_Loaded);
                    ArrayList<SequenceInfo> sequencesToRemove = findSequencesToLoad(sessionName, sequenceName);
                    removeLoadFailedStatusMessageFromAllSessions(sequencesToRemove);

                } else {

                    // Purge types other than HS and DEFAULT only mark the sequence as HF not
                    // loaded. They leave the degraded and load-failed messages in place.
                    this.updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                }

                // IWNH1000I indicates load or purge is successful.
                // Remove session name
                Log.trace(this, METHOD, "remove session " + sessionName + " from the shortNameMap");
                this.shortNameMap.removeSessionName(sessionName);

                Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge completed ");
                return new CmdResult("IWNH1000I" , new String[0]);

            }

            Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge failed ");
            // Any other return code leaves the short name map entry and the IOS state unchanged.
            return buildHSIBCmdFailedResult(sessionName, result);

        } // synchronized (shortNameMap) {
    }

    private void removeAnyDegradedWarningMessages(String sessionName,
            String sequenceName) {
        String xdSequence = getXdSequence(sessionName, sequenceName);

        StateMgr mgr = getSessionMgr().getSessionStateMgr(sessionName);
        // Two degraded messages may exist. One is keyed by the XD sequence name and the other by
        // this sequence's name, and both are removed.
        mgr.removeStatusMessage(new HyperswapMessage(xdSequence  + "HS_DEGRADED", "IWNR5445W"));
        mgr.removeStatusMessage(new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
    }

    public CmdResult loadTest(String sessionName, String sequenceName) {

        Log.keyEntry(this, "loadTest", "performing a load test for session " + sessionName
                + " and sequence " + sequenceName , sessionName);
        /* before actually doing a load test, first check to see if there is already a hyperswap
         * config in place. if there is, we shouldnt do the loadtest
         */
        if(hasConfigBeenLoaded(sessionName, sequenceName)){

            Log.info(this, "loadTest", "There is already an existing HS config - skipping load test");
            for (PairLocal pair : Repository.pair.findPairsBySequence(sequenceName, sessionName)) {
                // Pairs whose last result is a failure from something other than HyperSwap or
                // Hardened Freeze keep that error. Only successful or HS/HF results are
                // overwritten. The same rule applies in every pair loop below.
                if(!pair.getLastResult().isSuccessful() &&
                        !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))){
                    continue;
                }

                pair.setLastResult(new CmdResult("IWNH1000I" , new String[0]));
                Repository.pair.updatePairLastResult(pair);
            }
            return new CmdResult("IWNH1000I" , new String[0]);
        }

        boolean direction = getHyperswapDirectionFromDB(sessionName, sequenceName);
        Log.info(this, "loadTest", "direction = " + direction);
        ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
        seqsToLoad.add(getSessionMgr().getSequenceInfo(sessionName, sequenceName));
        // The load test covers only this one sequence, unlike a real load, which may combine
        // several sequences.
        byte policy = getPolicyBits(sessionName, sequenceName);

        Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, seqsToLoad);
        List<Pair> pairs = getPairs(ssids);

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null) {
            Log.error(this, "loadTest", "Hyperswap Handler is null");
            return new CmdResult("IWNH1512E", new String[] {
                    "loadTest"
            });
        }

        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID( hyperswapHandler.getZOSID());
        if (!monitor.isConnected()) {
            Log.error(this, "loadTest", "Monitor is not connected");
            return new CmdResult("IWNH1512E", new String[] {
                    "loadTest"
            });
        }

        // The same SSIDs and pairs are tested twice, once in the stored direction and once
        // reversed. Both tests must return a packet for the result checks to run.
        byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, direction, (byte) 34, sequenceName, false, seqsToLoad);

        HSIBCommandResult forwardRes = hyperswapHandler.loadTestOneDir(buffer, hyperswapHandler.getDefaultTimeout());

        byte[] buffer2 = getSessionConfiguration(sessionName, policy, ssids, pairs, !direction, (byte) 34, sequenceName, false, seqsToLoad);
        HSIBCommandResult reverseRes = hyperswapHandler.loadTestOneDir(buffer2, hyperswapHandler.getDefaultTimeout());

        if (forwardRes.getResults() == null || reverseRes.getResults() == null) {
            // When the forward packet is present, the missing packet is the reverse one, so the
            // reverse return code is reported. The reason code is always reported as "0".
            int rc = forwardRes.getReturnCode();
            if (forwardRes.getResults() != null) {
                rc = reverseRes.getReturnCode();
            }
            HSIBCmdResult res = new HSIBCmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(rc), "0"});
            for (Pair pair : pairs) {
                if (!pair.getLastResult().isSuccessful() &&
                    !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))) {
                    continue;
                }

                pair.setLastResult(res);
                PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                pl.setLastResult(pair.getLastResult());
                Repository.pair.updatePairLastResult(pl);
            }
            return res;
        } else {
            ZOSHyperswapResponsePacket forward = forwardRes.getResults();
            ZOSHyperswapResponsePacket reverse = reverseRes.getResults();

            // The checks run in a fixed order and the first match wins: a missing NED in the
            // forward direction, then a missing NED in the reverse direction, then the forward
            // target online, then the reverse device status. Only a pass on all of them marks the
            // pairs as successful.
            if (isSecNEDNotSpecified(forward) || isPrimNEDNotSpecified(forward)) {
                setNEDNotFoundError(sessionName, ssids, pairs, forward, direction, false);
                return new HSIBCmdResult("IWNR5426E", new String[]{sessionName});
            } else if (isSecNEDNotSpecified(reverse) || isPrimNEDNotSpecified(reverse)) {
                setNEDNotFoundError(sessionName, ssids, pairs, reverse, !direction, true);
                return new HSIBCmdResult("IWNR5426E", new String[]{sessionName});
            } else if ((forward.getDeviceStatus() & 0x40000) != 0) {
                // target device online in the forward direction
                this.setTgtOnlineError(sessionName, forward, direction);
                return new HSIBCmdResult("IWNR5427E", new String[] {sessionName});
            } else if ((reverse.getDeviceStatus() & 0x40000) == 0) {
                for (Pair pair : pairs) {
                    if (!pair.getLastResult().isSuccessful() &&
                        !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))) {
                        continue;
                    }

                    pair.setLastResult(new CmdResult("IWNR5428E", new String[]{sessionName}));
                    PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    pl.setLastResult(pair.getLastResult());
                    Repository.pair.updatePairLastResult(pl);
                }
                return new HSIBCmdResult("IWNR5428E", new String[]{sessionName});

            } else {
                for (Pair pair : pairs) {
                    if (!pair.getLastResult().isSuccessful() &&
                        !(ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()))) {
                        continue;
                    }
                    pair.setLastResult(new CmdResult("IWNH1000I" , new String[0]));
                    PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    pl.setLastResult(pair.getLastResult());
                    Repository.pair.updatePairLastResult(pl);
                }
                return new CmdResult("IWNH1000I" , new String[0]);
            }
        }
    }

    private static boolean isSecNEDNotSpecified(ZOSHyperswapResponsePacket hsrp) {
        // The device status bit alone is enough to report a missing NED. Otherwise any pair whose
        // "to" NED is not found reports one. An encoding error is logged and treated as found.
        if ((hsrp.getDeviceStatus() & 0x2000) != 0)
            return true;

        HSRAHeader header = hsrp.getHsraHeader();
        if (null != header) {
            List<HSRAElement> elements = header.getVolumePairs();
            if (null != elements) {
                for (HSRAElement element : elements) {
                    byte[] toNED = element.getToNED();
                    try {
                        if (!isNedFound(toNED)) {
                            return true;
                        } else {
                            continue;
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.exception(ZOSHyperswapManager.class.getSimpleName(), "isSecNEDNotSpecified", e);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isPrimNEDNotSpecified(ZOSHyperswapResponsePacket hsrp) {
        // This mirrors isSecNEDNotSpecified but tests bit 0x4000 and each pair's "from" NED. A
        // null header or a null pair list counts as specified.
        if ((hsrp.getDeviceStatus() & 0x4000) != 0)
            return true;

        HSRAHeader header = hsrp.getHsraHeader();
        if (null != header) {
            List<HSRAElement> elements = header.getVolumePairs();
            if (null != elements) {
                for (HSRAElement element : elements) {
                    byte[] fromNED = element.getFromNED();
                    try {
                        if (!isNedFound(fromNED)) {
                            return true;
                        } else {
                            continue;
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.exception(ZOSHyperswapManager.class.getSimpleName(), "isSecNEDNotSpecified", e);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the sequences load type.  If all are the same return true
     * otherwise return false.
     * @param seq1
     * @param seq2
     * @return true or false
     */
    private boolean areAllSeqsSameLoadType( SequenceInfo seq1 , SequenceInfo seq2 ){
        ArrayList<SequenceInfo> sameLoadTypeCheck = new ArrayList<SequenceInfo>();
        sameLoadTypeCheck.add(seq1);
        sameLoadTypeCheck.add(seq2);

        return areAllSeqsSameLoadType(  sameLoadTypeCheck  );
    }

    /**
     * Compares the sequences load type.  If all are the same return true
     * otherwise return false.
     * @param seqs
     * @return true or false
     */
    private boolean areAllSeqsSameLoadType( ArrayList<SequenceInfo> seqs  ){
        final String METHOD = "areAllSeqsSameLoadType";
        Log.entry(this, METHOD);

        int numHF = 0;
        int numHS = 0;
        boolean sameLoadType = false;

        // A single sequence is always compatible with itself. An empty list also returns true,
        // through the HF branch below, because 0 == 0.
        if ( seqs.size() == 1 ) {
            // only one sequence - so function operates on itself
            return true;
        } else {

            for( SequenceInfo seq : seqs ){
                StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
                if( sm.isZOSHardenedFreezeSet(seq.getSequenceName()) ){
                    Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HF set");
                    numHF++;
                }
                if ( sm.isZOSHyperSwapSet(seq.getSequenceName())) {
                    Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HS set");
                    numHS++;
                }

            }
            // Same load type when all sequences have HS set, or none has HS set and all have HF set.
            if ( ( numHS > 0 ) && ( numHS == seqs.size() )) {
                sameLoadType = true;
            } else if ( ( numHS == 0 ) && ( numHF == seqs.size() ) ) {
                sameLoadType = true;
            }
        }

        Log.exit(this, METHOD, sameLoadType);
        return sameLoadType;

    }

    /**
     * Goes through all the provided sequences and checks if any pair state counts are NOT in the Prepared state.  If all the pairs in all the provided
     * sequences are in the Prepared state, then it returns true.
     * @param seqs
     * @return true or false
     */
    private boolean areAllSeqsReadyToLoad( ArrayList<SequenceInfo> seqs ){
        final String METHOD = "areAllSeqsReadyToLoad";
        Log.entry(this, METHOD);

        boolean allReadyToLoad=true;

        for( SequenceInfo seq : seqs ){
            // Only the state name of each count is compared, not how many pairs it holds. Any
            // count entry whose state is not "Prepared" blocks the load, including one with a null
            // name. An empty list, or sequences with no counts, are ready.
            PairStateCount[] counts = seq.getPairStateCount();
            for( PairStateCount count : counts ){
                String state = count.getStateName();
                if( !("Prepared".equals(state)) ) {
                    Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " is not ready to load...not all pairs are Prepared");
                    allReadyToLoad=false;
                    break;
                }
            }
            if(allReadyToLoad == false){
                break;
            }
        }

        Log.exit(this, METHOD, allReadyToLoad);
        return allReadyToLoad;

    }

	// Returns a boolean that indicates whether any sequences are purging
	private boolean areAnySequencesAlreadyPurging(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAnySequencesAlreadyPurging";
		Log.entry(this, METHOD);
		boolean areAnyPurging = false;
		// Stops at the first purging session. An empty list gives false.
		for (SequenceInfo seq : seqs) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD,
						"session " + seq.getSessionName() + " is purging");
				areAnyPurging = true;
				break;
			}
		}
		Log.exit(this, METHOD, areAnyPurging);
		return areAnyPurging;
	}

	// Returns whether any of the given sequences are already loaded
	private boolean areAnySequencesAlreadyLoaded(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsReadyToLoad";
		Log.entry(this, METHOD);
		boolean anyAlreadyLoaded = false;
		ArrayList<SequenceInfo> loadedSeqs = findAllLoadedSequences(seqs);
		if (!loadedSeqs.isEmpty()) {
			anyAlreadyLoaded = true;
		}
		Log.exit(this, "areAllSeqsReadyToLoad", anyAlreadyLoaded);
		return anyAlreadyLoaded;
	}

	// Returns a boolean the indicates whether a sequence has a related cg name in a purging state
	private boolean areAnyPairsWithSameCGNamePurging(String sessionName, String sequenceName) {
		final String METHOD = "areAnyPairsWithSameCGNamePurging";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: "
				+ sequenceName);

		// Exceptions are logged and treated as no purge. A null or empty session name gives false.
		try {
			if (sessionName != null && !sessionName.equals("")) {
				StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
				SequenceInfo sq = sm.getSequenceInfo(sequenceName);

				if (sm.isPurgingConfig()) {
					Log.trace(this, METHOD, "found sequence " + sq.getSequenceName() + " and session "
							+ sessionName + " is purgingConfig");
					return true;
				}

				String userDefinedCG = sq.getUserDefinedCGName();
				Log.trace(this, METHOD, "userDefinedCG name on sequence is " + userDefinedCG);

				// A blank cg name means only the given session's purge is checked. Otherwise every
				// session is scanned, the given one included.
				if (userDefinedCG != null && !userDefinedCG.trim().equals("")) {

					// no other session mgrs found or has no sequences then no match
					for (StateMgr statemgr : getSessionMgr().getSessionStateMgrs()) {
						for (SequenceInfo seq : statemgr.getSequences()) {

							// found another sequence with the same user defined cg name
							if (userDefinedCG.equals(seq.getUserDefinedCGName())) {

								if (statemgr.isPurgingConfig()) {
									Log.trace(this, METHOD, "found sequence " + seq.getSequenceName()
											+ " and session "
											+ seq.getSessionName() + " is purgingConfig");
									return true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

		Log.exit(this, METHOD, false);
		return false;
	}

	// Returns a list of sequences to load as part of a loadOnStart
	public ArrayList<SequenceInfo> findSequencesToLoad(String sessionName,
			String sequenceName) {
		final String METHOD = "findSequencesToLoad";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName);

		// The given sequence plus every other sequence sharing its user defined cg name
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();

		boolean userDefinedCGNameFound = false;

		// Any exception is logged and the list built so far is returned. A null or empty session
		// name gives an empty list.
		try {
			if (sessionName != null && !sessionName.equals("")) {

				StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
				SequenceInfo sq = sm.getSequenceInfo(sequenceName);

				// A purging or all-Defined sequence is left out, yet sequences sharing its cg name
				// are still added below.
				if (!sm.isPurgingConfig()) {

					// a sequence whose pairs are all in the Defined state is not loaded here
					if (sq.getPairStateCount().length == 1
							&& "Defined".equals(sq.getPairStateCount()[0].getStateName())) {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
								+ " in session " + sessionName
								+ " is in a Defined state so do NOT add to the list of sequences");
					} else {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
								+ " in session " + sessionName + " is added to the list of sequences to load");
						seqsToLoad.add(sq);
					}
				} else {
					Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
							+ " in session " + sessionName + " is purging so will not return it in the list of sequences to load");
				}

				String userDefinedCG = sq.getUserDefinedCGName();

				if (userDefinedCG != null && !userDefinedCG.trim().equals("")) {
					userDefinedCGNameFound = true;
					Log.info(this, METHOD, "session " + sessionName + " and role pair "
							+ sequenceName + " has a user defined cg name of " + userDefinedCG
							+ " search for other sessions with that name");

					ArrayList<SequenceInfo> matchingSeqs = getSessionMgr().findAllSequenceWithSameUserDefinedCGName(sessionName,
							sequenceName, true);
					seqsToLoad.addAll(matchingSeqs);
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

		// Logs whether a cg name was found, not the list returned.
		Log.exit(this, METHOD, userDefinedCGNameFound);

		return seqsToLoad;
	}

	// Given a sessionName and a sequenceName, this method removes any
	// load status message strings related to it, from itself and all the sessions to be loaded
	private void removeLoadFailedStatusMessageFromAllSessions(String sessionName,
			String seqName) {
		ArrayList<SequenceInfo> seqs = new ArrayList<SequenceInfo>();
		SequenceInfo seqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(seqName);
		// An unknown sequence removes nothing.
		if(seqInfo != null) {
			seqs.add(seqInfo);
			removeLoadFailedStatusMessageFromAllSessions(seqs);
		}
	}

	// Given a list of sequences, this method removes any
	// load failed status message strings related to them from all the sessions to be loaded
	private void removeLoadFailedStatusMessageFromAllSessions(ArrayList<SequenceInfo> seqs) {
		// Both the load warning and the load error are removed for each sequence, from that
		// sequence's own session.
		for (SequenceInfo seq : seqs) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			HyperswapMessage hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5448W");
			sm.removeStatusMessage(hsmsg);
			hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5449E");
			sm.removeStatusMessage(hsmsg);
		}
	}

	// Issue a loadOnStart on the session
	public CmdResult loadOnStart(String sessionName, boolean callerHasLock,
			String sequenceName)  {
		final String METHOD = "loadOnStart";
		Log.keyEntry(this, METHOD, "*****HYPERSWAP***** performing load for session " + sessionName
				+ " and sequence " + sequenceName, sessionName + "****************************");


		ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());

		if (hyperswapHandler == null) {
			Log.error(this, METHOD, "Hyperswap Handler is null");
			Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return new CmdResult("IWNH1512E", new String[] { "loadOnStart" });
		}

		// Monitor is not connected so return to client that we could not send the message
		IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
		if (!monitor.isConnected()) {
			Log.error(this, METHOD, "Monitor is not connected");
			Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return new CmdResult("IWNH1512E", new String[] { "loadOnStart" });
		}

		// Starts from the context's retry flag. A purge on this session, or on one sharing the cg
		// name, forces it further down.
		boolean forceLoad = context.isRetryLoad();

		// the given sequence together with the sequences sharing its user defined cg name
		ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName,
				sequenceName);
		if(!areAllSeqsSameLoadType(seqsToLoad)) { // check if all sequences are of the same type of sequences (HS or non-HS) 
			// Returning to the caller, a status message with load_failed
			String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
			HyperswapMessage hsmsg = new HyperswapMessage(sequenceName,
					"IWNR5449E",
					new String[] { sequenceName, sessionName, loadType},
					sessionName);
			// Unlike the not-ready warning, this error is always stored on the session.
			getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
			Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return hsmsg;
		}
		
		if(!areAllSeqsReadyToLoad(seqsToLoad)) { // check if any of the sequences have the possibility of being loaded already
			// Returning to the caller, a status message with load_failed
			String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
			HyperswapMessage hsmsg = new HyperswapMessage(sequenceName,
					"IWNR5448W",
					new String[] { sequenceName, sessionName, loadType},
					sessionName);
			
			// With a single sequence the warning is only returned. With related sequences it is
			// also kept as a status message on the session.
			if(seqsToLoad.size() > 1) { // more than a single session exists
				getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
			}
			Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return hsmsg;
		}

		// force the load when this or a related session is purging its config
		if (areAnyPairsWithSameCGNamePurging(sessionName, sequenceName)) {
			forceLoad = true;
		}

		// Without force, a load is only considered when every pair is in the hw cg group: the HSIB
		// is pinged and the load is skipped if it already reports loaded. Without force and with
		// any pair outside the group, the load is skipped outright.
		if (!forceLoad && areAllPairsInHWCGGroup(sessionName, seqsToLoad)) {
			Log.info(this, METHOD,
					"all pairs are in the hw cg group...check for a config before continuing");

			HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName,
					hyperswapHandler.getDefaultTimeout(), sequenceName);
			if (res.getResults() != null && isLoaded(res.getResults())) {

				Log.keyExit(this, METHOD,
						"*****HYPERSWAP***** Skipping load - already loaded");
				return new HSIBCmdResult("IWNH1000I", new String[] {});
			}
		} else if (!forceLoad) {
			Log.keyExit(this, METHOD,
					"*****HYPERSWAP***** Skipping load - force not set");
			return new HSIBCmdResult("IWNH1000I", new String[] {});
		}

		// The retry flag is consumed before the send, so it stays cleared whatever the send
		// returns.
		context.setRetryLoad(false);

		int ret = sendSessionConfigurationSync(sessionName,
				sequenceName, hyperswapHandler.getDefaultTimeout(), false,
				callerHasLock, seqsToLoad);
		// Return codes 0 and 4 both count as a completed load. Any other code is reported in
		// IWNR5425E with a reason of 0.
		if (ret == 0 || ret == 4) {

			Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " completed");
			return new HSIBCmdResult("IWNH1000I", new String[] {});
		}


		Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
				+ " failed");
		return new HSIBCmdResult("IWNR5425E", new String[] { sessionName,
				Integer.toString(ret), "0" });
	}

	// True when none of the sequences has pairs outside the hw cg group
	private boolean areAllPairsInHWCGGroup(String sessionName, ArrayList<SequenceInfo> sequences) {
		// An empty list counts as all in the group. Any pair found with inCG false puts its
		// sequence outside the group.
		boolean allPairsInHWCGGroup = true;
		for (SequenceInfo sq : sequences) {
			Collection<PairLocal> pairs = Repository.pair
					.findPairsBySequenceByInCG(sessionName, sq.getSequenceName(), false);
			if (pairs.size() > 0) {
				allPairsInHWCGGroup = false;
			}
		}
		return allPairsInHWCGGroup;
	}

	private boolean areAnyPairsInHWCGGroup(String sessionName, String sequenceName) {
		Collection<PairLocal> pairs = Repository.pair
				.findPairsBySequenceByInCG(sessionName, sequenceName, true);
		if (pairs.size() == 0) {
			return false;
		}

		return true;
	}

	private class AsyncLoadHelper extends Thread {
		private String	sessionName;
		private String	sequenceName;

		private AsyncLoadHelper(String sessionName, String sequenceName) {
			// Each thread gets a numbered name from a counter shared by all instances, e.g.
			// AsyncLoadHelper1, then AsyncLoadHelper2.
			super("AsyncLoadHelper" + asyncLoadHelperId.incrementAndGet());
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		public void run() {
			try {
				Log.info(this, "AsyncLoadHelper", "entry");

				// only one asynchronous load runs at a time
				synchronized (asyncLoadHelperLock) {
					// The lock is static, so loads from helpers of every manager instance run one
					// after another, not only those of this one.
					loadOnStart(this.sessionName, false, this.sequenceName);
				}

			} finally {
				// Removal is in finally so a failing load does not block later async loads of the
				// same session and sequence.
				synchronized (runningHelpers) {
					runningHelpers.remove(this);
				}
			}
			Log.info(this, "AsyncLoadHelper", "exit");
		}

		/**
		 * Equality and hash use only the session and sequence names, so the running set holds at
		 * most one helper per pair.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((sequenceName == null) ? 0 : sequenceName.hashCode());
			result = prime * result + ((sessionName == null) ? 0 : sessionName.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof AsyncLoadHelper))
				return false;
			AsyncLoadHelper other = (AsyncLoadHelper) obj;
			if (sequenceName == null) {
				if (other.sequenceName != null)
					return false;
			} else if (!sequenceName.equals(other.sequenceName))
				return false;
			if (sessionName == null) {
				if (other.sessionName != null)
					return false;
			} else if (!sessionName.equals(other.sessionName))
				return false;
			return true;
		}
	}

	public void asyncLoadOnStart(String sessionName, String sequenceName) {
		AsyncLoadHelper helper = new AsyncLoadHelper(sessionName, sequenceName);

		// skip when a helper for the same session and sequence is already running
		synchronized (runningHelpers) {
			// A duplicate helper is dropped without being started. Check, add and start share one
			// lock, so two callers cannot both start a helper for the same pair.
			if (!runningHelpers.contains(helper)) {
				runningHelpers.add(helper);

				helper.start();
			}
		}
	}

	public CmdResult hyperswapCommand(String sessionName, boolean callerHasLock,
			String sequenceName) {

		final String METHOD = "hyperswapCommand";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName);

		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

		if (hyperswapHandler == null) {
			Log.error(this, METHOD, "Hyperswap Handler is null");
			return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
		}

		IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
		if (!monitor.isConnected()) {
			Log.error(this, METHOD, "Monitor is not connected");
			return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
		}

		HSIBCommandResult result = hyperswapHandler.sendPerformSwapSync(
				sessionName,
				hyperswapHandler.getDefaultTimeout(), callerHasLock, sequenceName);

		// Success needs an outer return code of 0 and an inner return and reason of 0. Inner
		// return 4 with reason 0 also processes the swap but reports a warning.
		if (result.getReturnCode() == 0 && result.getResults() != null
				&& result.getResults().getReturnCode() == 0
				&& result.getResults().getReasonCode() == 0) {
			processSwapEvent(sessionName, callerHasLock, sequenceName, true);
			processHyperSwapStateChangeEvent(sessionName, sequenceName);

			return new HSIBCmdResult("IWNR5404I",
					new String[] { sessionName });
		} else if (result.getReturnCode() == 0
				&& result.getResults() != null
				&& result.getResults().getReturnCode() == 4
				&& result.getResults().getReasonCode() == 0) {
			processSwapEvent(sessionName, callerHasLock, sequenceName, true);
			processHyperSwapStateChangeEvent(sessionName, sequenceName);

			return new HSIBCmdResult("IWNR5431W",
					new String[] { sessionName });
		} else {
			// The error uses the inner codes when present, otherwise the outer return code with a
			// reason of 0.
			if (result.getResults() != null) {
				return new HSIBCmdResult(
						"IWNR5405E",
						new String[] {
								sessionName,
								Integer.toString(result.getResults()
										.getReturnCode()),
								Integer.toString(result.getResults()
										.getReasonCode()) });
			} else {
				return new HSIBCmdResult("IWNR5405E", new String[] {
						sessionName, Integer.toString(result.getReturnCode()),
						Integer.toString(0) });
			}
		}
	}

	/**
	 * The HyperSwap state change event of the session whose swap the command made, in a HyperSwap
	 * consistency group: processSwapEvent raises it only for the other sessions of the sequence.
	 */
	private void processHyperSwapStateChangeEvent(String sessionName, String sequenceName) {
		if (setIsHWCG(sessionName, sequenceName)) {
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
		}
	}

	public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp,
			ZOSHyperswapHandler handler) {

		String sessionName = getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = getSequenceNameFromShortSessionName(
				sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());

		// The sequence name is resolved before this check. A null session name stops here.
		if (sessionName == null)
			return;

		determineHSIBEnablement(hsrp, hsrp.isCallerHasLock(), sequenceName, handler);
	}

	public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp,
			boolean callerHasLock, String sequenceName, 
			ZOSHyperswapHandler hyperswapHandler) {

		final String METHOD = "determineHSIBEnablement";

		// The session name is resolved again from the packet rather than passed in by the caller.
		String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());

		// Same form as the key built for each sequence below, e.g. "sessA|seqB". A null session
		// gives "null|seqB" before the check below returns.
		String inputSessSeq = sessionName + "|" + sequenceName;

		Log.entry(this, METHOD, inputSessSeq);

		if (sessionName == null)
			return;

		// if you cannot find a state mgr for the session just return
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		if (sm == null) {
			return;
		}

		if (!isHSLoadType(sessionName, sequenceName)) {
			// If the input session-seq is not in HS load type we dont need to do anything
			Log.exit(this, METHOD);
			return;
		}
		
		Log.trace(this, METHOD, "responseCode: " + hsrp.getResponseCode());

		// These codes end processing before the lock is taken, so no results are recorded and no
		// events are sent.
		if (hsrp.getResponseCode() == 3 || hsrp.getResponseCode() == 4
				|| hsrp.getResponseCode() == 35 || hsrp.getResponseCode() == 23) {
			Log.exit(this, METHOD);
			return;
		}

		RMCmdResult result = null;
		boolean lockheld = false;
		try {
			if (!callerHasLock) {

				Log.trace(this, METHOD, "Obtaining lock");
				
				// wait for the session lock rather than forcing it
				sm.getSessionLock().lockSession();

				// Set only after lockSession returns, so a failure there leaves nothing to unlock.
				// The finally below then unlocks only a lock taken here, including on the early
				// return for a missing hw cg.
				lockheld = true;
			}

			boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

			// For response 33 on a hw cg sequence with no pairs in the group, the method returns
			// before any event is sent.
			if(setIsHWCG && hsrp.getResponseCode() == 33) {

				if(!areAnyPairsInHWCGGroup(sessionName, sequenceName)) {
					Log.exit(this, METHOD, "no pairs in HW CG");
					return;
				}
			}

			result = processResultPacket(hsrp, sequenceName, hyperswapHandler);

			if (hsrp.getResponseCode() != 23) {
				Log.trace(this, METHOD, "set last results on session " + sessionName);
				setLastResults(sessionName, result, hsrp, sequenceName);
			}
		} catch (Throwable t) {
			// Failures are logged and swallowed. Event dispatch below still runs, but with a null
			// result no event is sent.
			Log.exception(this, METHOD, t);
		} finally {
			if (lockheld)
				sm.getSessionLock().unlockSession();
		}

		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);

		ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
		for(SequenceInfo seq : seqsToLoad) {

			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();

			// The input sequence always gets events. Related sequences get them only when their
			// load type matches the input one.
			if(!currSessSeq.equals(inputSessSeq)) { // Not the same input session-seq
				// Check if both of the input and current sessions are of same type of load methods (HS or non-HS)
				if(!(areAllSeqsSameLoadType(inputSeqInfo, seq))) { // Do not send any event if they are not of same load type
					Log.trace(this, METHOD, "do not send a process event as session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " are not of the same load type");
					continue;
				}
			}
			
			StateMgr seqSM = getSessionMgr().getSessionStateMgr(seq.getSessionName());

			// Only response codes 20, 21 and 33 lead to state events.
			if (hsrp.getResponseCode() == 20 || hsrp.getResponseCode() == 21
					|| hsrp.getResponseCode() == 33) {

				// A result type other than 2 enables. Type 2 reports not loaded under the new
				// rules, otherwise disables. While a load is in progress neither event is sent.
				if (result != null && result.getResultType() != 2) {
					seqSM.processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", seq.getSequenceName()));
				} else if (result != null) {

					boolean isNewHSRules = seqSM.isNewHyperSwapRules();

					if (isNewHSRules && isNotLoaded(hsrp)
							&& !isLoading(hsrp)) {

						StateChangeEvent sce = new StateChangeEvent("NOT_LOADED", seq.getSequenceName());
						sce.setSequenceName(seq.getSequenceName());
						seqSM.processEvent(sce);
					} else if (!isLoading(hsrp)) {

						StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName());
						sce.setSequenceName(seq.getSequenceName());
						seqSM.processEvent(sce);
					}
				}
			}
		}

		Log.exit(this, METHOD);
	}

	private boolean isLoading(ZOSHyperswapResponsePacket hsrp) {
		// True when bit 4096 of the status flags is set; all other bits are ignored.
		return (hsrp.getSessionStatusFlags() & 4096) != 0x00000000;
	}

	private boolean isNotLoaded(ZOSHyperswapResponsePacket hsrp) {
		return !isLoaded(hsrp);
	}

	private boolean isLoaded(ZOSHyperswapResponsePacket hsrp) {
		// Loaded is reported when bit 536870912 of the status flags is clear, so a flags value of
		// 0 counts as loaded.
		return (hsrp.getSessionStatusFlags() & 536870912) == 0x00000000;
	}
	
	/**
	 * Adds the message to the state manager of every session that shares this sequence and has it
	 * loaded. Sessions without a loaded configuration are skipped.
	 */
	private void addStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
		for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			sm.addStatusMessage(message);
		}
	}
	
	/**
	 * Removes the message from the same set of sessions that addStatusMessageToAllSharedSessions
	 * adds it to.
	 */
	private void removeStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
		for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			sm.removeStatusMessage(message);
		}
	}
	
	private ArrayList<SequenceInfo> findAllLoadedSequences(String sessionName, String sequenceName) {
		return findAllLoadedSequences(findSequencesToLoad(sessionName, sequenceName));
	}
	
	/**
	 * Keeps, in input order, only the sequences whose session state manager reports a loaded
	 * configuration. Empty input gives an empty list.
	 */
	private ArrayList<SequenceInfo> findAllLoadedSequences(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "findAllLoadedSequences";
		Log.entry(this, METHOD);
		ArrayList<SequenceInfo> seqsLoaded = new ArrayList<SequenceInfo>();
		for (SequenceInfo seq : seqs) {
			if (getSessionMgr().getSessionStateMgr(seq.getSessionName()).hasAnyConfigBeenLoaded(seq.getSequenceName())) {
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " is loaded");
				seqsLoaded.add(seq);
			}
		}
		return seqsLoaded;
	}
	
	private RMCmdResult processResultPacket(ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler) {
		Log.keyEntry(this, "processResultPacket", "Processing result for token: " + hsrp.getRequestToken(), null);
		RMCmdResult result = new RMCmdResult();
		List<CmdResult> results = new LinkedList<>();
		String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		findAllLoadedSequences(sessionName, sequenceName);
		// response code 44 answers a path status query
		if (sessionName == null || hsrp.getResponseCode() == 44) {
			Log.error(this, "processResultPacket", "SessionName was null or was a path status query");
			return result;
		}
		// Evaluate session level flags
		int sessionFlags = hsrp.getSessionStatusFlags();
		Log.keyEvent(this, "processResultPacket", "sessionFlags: " + Integer.toHexString(sessionFlags) + " return code: " + hsrp.getReturnCode() + " reason code: " + hsrp.getReasonCode() + " response code: " + hsrp.getResponseCode(), sessionName);
		results.addAll(processSessionFlags(sessionFlags, hsrp.getResponseCode(), hsrp.isHyperSwapDegraded()));

		// Avoid Full Copy warning for Mirror Group sessions
		if (isAvoidFullCopySupportEnabled() && hsrp.getReturnCode() == 0 && hsrp.getReasonCode() == 0 && isMGMType(sessionName) && hsrp.getResponseCode() == 1) {
			HSIBCmdResult res = new HSIBCmdResult("IWNR5446W", new String[] {});
			addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
			Log.trace(this, "processResultPacket", res.toString());
		} else if (isMGMType(sessionName) && hyperswapHandler.isSupportsAvoidFullCopy()) {
			removeStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
		} else if (isAvoidFullCopySupportEnabled() && ! hyperswapHandler.isSupportsAvoidFullCopy() && isMGMType(sessionName) && hsrp.getResponseCode() != 4) {
			HSIBCmdResult res = new HSIBCmdResult("IWNR5446W", new String[] {});
			addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
			Log.trace(this, "processResultPacket", res.toString());
		}
		
		//check return/reason code
		if (hsrp.getReturnCode() != 0 || hsrp.getReasonCode() != 0) {
			// Return code 4 with reason 0 is not treated as a failure, and response codes 3 and 34
			// never add IWNR5424E.
			if ((hsrp.getReturnCode() != 4 || hsrp.getReasonCode() != 0) && hsrp.getResponseCode() != 3 && hsrp.getResponseCode() != 34) {
				HSIBCmdResult res = new HSIBCmdResult("IWNR5424E", new String[] { sessionName, Integer.toHexString(hsrp.getReturnCode()),
						Integer.toHexString(hsrp.getReasonCode()) });
				results.add(res);
			}
		}
		//process pair flags if there was a pair response list
		processSsidResponseArray(hsrp, sequenceName);
		// Only session flag entries and IWNR5424E can mark errors here. Per-pair results are
		// stored on the pairs and are not added to this list.
		boolean containsErrors = false;
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).getResultType() == 2) {
				containsErrors = true;
				break;
			}
		}
		// The per-sequence messages below cover every sequence findSequencesToLoad returns,
		// whether loaded or not.
		ArrayList<SequenceInfo> allLoadedSequences = findSequencesToLoad(sessionName, sequenceName);

		//Now check global flags from the response code, assuming that there were no error flags in the session response flags
		if (containsErrors) {
			if (hsrp.getResponseCode() == 20) {
				for(SequenceInfo seq:allLoadedSequences){
					results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName() }));
				}
			}
			result.setResultType(2);
		} else if (hsrp.getResponseCode() == 1 ||
				hsrp.getResponseCode() == 21) {
			for(SequenceInfo seq:allLoadedSequences){
				results.add(new HSIBCmdResult("IWNR5410I", new String[] { seq.getSessionName(), seq.getSequenceName() }));
			}
			result.setResultType(0);		
		} else if (hsrp.getResponseCode() == 20) {
			for(SequenceInfo seq:allLoadedSequences){
				results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName() }));
			}
			result.setResultType(2);
		} else {
			// Any other response code with no errors counts as success and carries only IWNH1000I.
			results.add(new HSIBCmdResult("IWNH1000I", new String[] {}));
			result.setResultType(0);
		}
		result.setResults(results.toArray(new CmdResult[results.size()]));
		Log.exit(this, "processResultPacket",
				"CmdResultType = " + result.getResultType() + " First Result: " + (results.isEmpty() ? "" : results.get(0)));
		return result;
	}

	private List<CmdResult> processSessionFlags(int sessionFlags, int responseCode, boolean isHyperswapDegraded) {
		List<CmdResult> results = new LinkedList<>();
			// a degraded Hyperswap reports most session flags as warnings
			String msgKey;
			// When Hyperswap is degraded, the flags below are reported with the warning key, so
			// they do not set containsErrors in the caller.
			if (isHyperswapDegraded) {
				msgKey = "IWNR5444W";
			} else {
				msgKey = "IWNR5422E";
		}
		// Each set bit adds its own entry, so one packet can yield several messages with the same
		// key.
		if (sessionFlags != 0) {
			if ((sessionFlags & 0x8000000) != 0) {
				results.add(
						new HSIBCmdResult(msgKey, new String[] { Integer.toHexString(0x8000000) }));
			}
			if ((sessionFlags & 0x10000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x10000000) }));
			}
			// Bit 0x20000000 is ignored for response codes 3 and 4, so those responses do not
			// produce this flag's message.
			if ((responseCode != 3) && (responseCode != 4)
					&& (sessionFlags & 0x20000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x20000000) }));
			}
			if ((sessionFlags & 0x40000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x40000000) }));
			}
			if ((sessionFlags & 0x80000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x80000000) }));
			}
			if ((sessionFlags & 0x2000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x2000000) }));
			}
			if ((sessionFlags & 0x4000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x4000000) }));
			}
			if ((sessionFlags & 0x1000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x1000) }));
			}
			if ((sessionFlags & 0x1000000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x1000000) }));
			}
			if ((sessionFlags & 0x2000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x2000) }));
			}
			if ((sessionFlags & 0x400) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x400) }));
			}
			if ((sessionFlags & 0x200) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x200) }));
			}
			if ((sessionFlags & 0x800) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x800) }));
			}
			if ((sessionFlags & 0x4000) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] {
						Integer.toHexString(0x4000) }));
			}

			// Bit 0x8000 always uses the error key, even when Hyperswap is degraded. A degraded
			// packet therefore still sets containsErrors when it carries this bit.
			if ((sessionFlags & 0x8000) != 0) {
				results.add(new HSIBCmdResult("IWNR5422E", new String[] {
						Integer.toHexString(0x8000) }));
			}

			// Any of the low nine bits adds one entry whose argument is the whole flag word. Flags
			// 0x8003 give one entry "8000" from the check above and a second entry "8003".
			if ((sessionFlags & 0x1ff) != 0) {
				results.add(new HSIBCmdResult(msgKey, new String[] { Integer.toHexString(sessionFlags) }));
			}
		}

		return results;
	}

	private void processSsidResponseArray(ZOSHyperswapResponsePacket hsrp, String sequenceName) {
		final String METHOD = "processSsidResponseArray";
		Log.entry(this, METHOD, "request token: " + hsrp.getRequestToken());

		String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		int updatedPairCount = 0;
		if (sessionName == null) {
			Log.error(this, METHOD, "SessionName was null");
			return;
		}
		// A zero element count skips the array entirely. Each pair returned for an SSID is written
		// to the repository one at a time.
		if (hsrp.getSsidArrayElementCount() != 0) {
			for (HSRPGenericElement ssid : hsrp.getSsidPairs()) {
				List<PairLocal> pairsToSetLastResults = processPairsResponseArray(sessionName, ssid.getSwapArray(), sequenceName);
				if (!pairsToSetLastResults.isEmpty()) {
					for (PairLocal pl : pairsToSetLastResults) {
						Repository.pair.updatePairLastResult(pl);
						updatedPairCount++;
					}
				}
			}
		}
	}

	/**
	 * Returns the first sequence whose session holds a pair with these source and target IDs, or
	 * null if none does.
	 */
	private SequenceInfo findSeqForPairWithSameCGName(String sessionName, String sequenceName, String sourceID, String targetID) {
		for (SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName)) {
			PairLocal pair = Repository.pair.findPair(sourceID, targetID, seq.getSessionName());
			if (pair != null) {
				return seq;
			}
		}
		return null;
	}

	private List<PairLocal> processPairsResponseArray(String sessionName, List<HSRAElement> swapArray, String sequenceName) {
		final String METHOD = "processPairsResponseArray";

		Log.entry(this, METHOD, sessionName + ":" + sequenceName);

		List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();
		// A null swap array gives an empty list, so the caller updates nothing.
		if (null == swapArray) {
			return pairsToSetLastResults;
		}
		Iterator<HSRAElement> itr = swapArray.iterator();

		while (itr.hasNext()) {
			HSRAElement pair = itr.next();
			
			try {
				String sessNameForPair = sessionName;
				String seqNameForPair = sequenceName;
				ESSVolumeIdentification source = parseNED(pair.getFromNED());
				ESSVolumeIdentification target = parseNED(pair.getToNED());

				// The pair may belong to another session that shares the sequence. When it is
				// found there, that session and sequence are used for messages and the lookup.
				// Otherwise the caller's names are kept.
				SequenceInfo seqForPair = findSeqForPairWithSameCGName(sessionName, sequenceName, source.toString(), target.toString());
				if (seqForPair != null) {
					sessNameForPair = seqForPair.getSessionName();
					seqNameForPair = seqForPair.getSequenceName();
				}
				Log.trace(this, METHOD, "prcess result for pair with source " + source.toString() + " target " + target.toString()
						+ " in session " + sessNameForPair + " and rolepair " + seqNameForPair);

				HSIBCmdResult result = getResultForPairByFlags(sessNameForPair, pair.getFlags(), source, target);
				// The degraded message is added only for H2H3 errors when avoid-full-copy support
				// is enabled. In every other case the IWNR5445W message for the XD sequence is
				// removed, so it clears once a later packet no longer reports the error.
				if (isH2H3Error(pair.getFlags()) && isAvoidFullCopySupportEnabled()) {
					addH2H3DegradedMessage(sessNameForPair, seqNameForPair, source, target);
				} else {
					String xdSequence = getXdSequence(sessNameForPair, seqNameForPair);
					getSessionMgr().getSessionStateMgr(sessNameForPair).removeStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5445W"));
				}
				// When the stored direction is false, source and target are swapped before the
				// repository lookup. The result built above keeps the order the packet reported,
				// so its message names the volumes in that order.
				if (!getHyperswapDirectionFromDB(sessNameForPair, seqNameForPair)) { 
					ESSVolumeIdentification temp = source;
					source = target;
					target = temp;
				}
				// A null result skips the pair lookup, so pairs with no reportable flag are
				// neither logged as missing nor updated.
				if (result != null) {
					PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessNameForPair);
					if (pairLocal == null) {
						StringBuffer	message		= new StringBuffer("");
						message.append("Pair with source ").append(source.getElementID());
						message.append(" and target ").append(target.getElementID()).append(" was not found.");
						Log.error(this, "processPairsResponseArray()", message.toString());

						continue;
					} else if ( ! result.isSuccessful() || pairLocal.getLastResult() == null) {
						// a successful result does not replace an existing last result
						pairLocal.setLastResult(result);
						pairsToSetLastResults.add(pairLocal);
					}
				}

			} catch (IllegalArgumentException iae) {
				Log.exception(this, METHOD, iae);
			} catch (UnsupportedEncodingException ufe) {
				Log.exception(this, METHOD, ufe);
			}
		}
		
		return pairsToSetLastResults;
	}

	private HSIBCmdResult getResultForPairByFlags(String sessionName, int flags, ESSVolumeIdentification source,
			ESSVolumeIdentification target) {
		HSIBCmdResult result = null;
		if (flags != 0) {
			// Only the first matching bit in this fixed order is reported, so one result is
			// produced per pair. Flags 0x220000 report "200000" and never "20000". Reordering
			// these branches changes which bit the user sees.
			if ((flags & 0x200000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x200000),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x20000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x20000),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x10000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x10000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x20000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x20000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x100000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x100000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x10000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x10000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x8000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x8000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x4000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x4000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x2000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x2000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x80000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x80000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x1000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x1000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x800000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x800000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x40000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x40000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x400000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x400000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x40000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x40000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x80000000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x80000000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x8000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x8000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x1000) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] {
						Integer.toHexString(0x1000), source.getElementID(), target.getElementID() });
			} else if ((flags & 0x800) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x800),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x400) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x400),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x200) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x200),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x100) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x100),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x80) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x80),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x40) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x40),
						source.getElementID(), target.getElementID() });
			} else if ((flags & 0x20) != 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(0x20),
						source.getElementID(), target.getElementID() });
			} else if (flags != 0 && (flags & 0x10) == 0) {
				result = new HSIBCmdResult("IWNR5423E", new String[] { Integer.toHexString(flags), source.getElementID(), target.getElementID() });
			} else if (flags != 0 && (flags & 0x8) == 0) {
				result = new HSIBCmdResult("IWNR5423E",
						new String[] { Integer.toHexString(0x8), source.getElementID(), target.getElementID() });
			}
		}
		return result;
	}

	/**
	 * Sets the first command result of a HyperSwap response as the last result on the pairs
	 * of every sequence loaded together with the given session and sequence.
	 * 
	 * @param sessionName
	 * @param sequenceName
	 */
	private void setLastResults(String sessionName, RMCmdResult result, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
		String METHOD = "setLastResults";
		// This "session|sequence" key identifies the input sequence among the sequences loaded
		// with it. The input sequence is never skipped by the load-type check below.
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq);
		// A null or empty result returns before any pair or sequence state is touched.
		if (result == null || result.getResults().length == 0) {
			Log.info(this, METHOD, "No CmdResults.");
			return;
		}
		// Only the first CmdResult is used.
		CmdResult first = result.getResults()[0];
		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
		// Sequences with a different load type than the input one keep their last results.
		ArrayList<SequenceInfo> sequencesToLoad = findSequencesToLoad(sessionName, sequenceName);
		for (SequenceInfo seq: sequencesToLoad) {
			Log.trace(this, METHOD, "*****HYPERSWAP***** process last results for session " + seq.getSessionName() 
			+ " and sequence " + seq.getSequenceName());
			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			if (!currSessSeq.equals(inputSessSeq) && !areAllSeqsSameLoadType(inputSeqInfo, seq)) {
				Log.info(this, METHOD, "will not update last results because input session "
						+ sessionName + "|" + sequenceName 
						+ " does not have the same load type as "
						+ seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			// This is read before the state can be set to HS_Disabled below. IWNR5422E is then
			// logged only for a sequence that was not already marked disabled.
			boolean seqAlreadyMarkedDisabled = stateMgr.isIOSDisabled(seq.getSequenceName());
			// The operator-disabled handling applies only under multi-target rules. Otherwise the
			// result is applied through the plain call after this if/else.
			if (isDisabledByOperatorMessage(first) && stateMgr.isMultiTargetMMRules()) {
				// HyperSwap was disabled by the operator: mark each other HyperSwap sequence disabled.
				for (String sequence: findHSSequences(seq.getSessionName())) {
					if (!sequence.equals(seq.getSequenceName())) {
						SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo(sequence).getIOSLoadState();
						// Only these four load states are moved to HS_Disabled. A sequence in any
						// other state keeps its state and its pair results from this branch.
						if (loadState == SequenceInfo.IOSLoadState.HS_Capable ||
								loadState == SequenceInfo.IOSLoadState.HS_Cmd_Available ||
								loadState == SequenceInfo.IOSLoadState.HS_Load_Issued ||
								loadState == SequenceInfo.IOSLoadState.HS_Disabled) {
							stateMgr.setIOSStateForSequence(sequence, SequenceInfo.IOSLoadState.HS_Disabled);
							// The load state is not recomputed here, so HS_Disabled stays. Pairs
							// that already hold an operator-disabled result keep it.
							setLastResultsHelper(seq.getSessionName(), first, hsrp, sequence, false, false, true);
						}
					}
				}				
			} else {	// success case
				if (first.isSuccessful() && stateMgr.isMultiTargetMMRules()) {
					// A disabled sequence only has its operator-disabled results overwritten
					for (String sequence: findHSSequences(seq.getSessionName())) {
						if (!sequence.equals(seq.getSequenceName())) {
							SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo(sequence).getIOSLoadState();
							if (loadState == SequenceInfo.IOSLoadState.HS_Disabled) {
								// Only pairs with no last result or an operator-disabled last
								// result are overwritten. Any other pair counts as an error, which
								// holds the load state back from HS_Capable.
								setLastResultsHelper(seq.getSessionName(), first, hsrp, sequence, true, true, false);
							}
						}
					}
				}
			}
			// This runs for every processed sequence, whichever branch was taken. It recomputes
			// the load state from the pairs that were updated.
			setLastResultsHelper(seq.getSessionName(), first, hsrp, seq.getSequenceName(), false, true, false);
			
			// log the IWNR5422E message if the sequence was not already marked disabled
			if (!seqAlreadyMarkedDisabled && first.getMsgKey().equals("IWNR5422E")) {
				Log.message(this, METHOD, first);
			}
		}
	}
	
	/**
	 * Helper method for setting last results on the pairs of a session/sequence.
	 * 
	 * @param sessionName
	 * @param first
	 * @param sequenceName
	 */
	private void setLastResultsHelper(String sessionName, CmdResult first, ZOSHyperswapResponsePacket hsrp, String sequenceName, 
			boolean onlyOverwriteDisabledByOperator, boolean recomputeIOSLoadState, boolean keepReasonCodeOnPair) {
		String METHOD = "setLastResultsHelper";
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq + " recomputeIOSState: " + recomputeIOSLoadState);
		// Each helper call expands its input again to the sequences loaded with it. The same
		// load-type filter as in setLastResults applies.
		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
		// Sequences with a different load type than the input one keep their last results.
		ArrayList<SequenceInfo> sequencesToLoad = findSequencesToLoad(sessionName, sequenceName);
		for (SequenceInfo seq: sequencesToLoad) {
			Log.trace(this, METHOD, "process last results for session " + seq.getSessionName() 
			+ " and sequence " + seq.getSequenceName());
			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			if (!currSessSeq.equals(inputSessSeq) && !areAllSeqsSameLoadType(inputSeqInfo, seq)) {
				Log.info(this, METHOD, "will not update last results because input session "
						+ sessionName + "|" + sequenceName 
						+ " does not have the same load type as "
						+ seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}

			// set the last results on the pairs
			SessionMgr sessionMgr = getSessionMgr();
			if (sessionMgr == null) {
				Log.info(this, METHOD, "No SessionMgr object.");
				// This return, like the one for missing pairs below, ends processing for all
				// remaining sequences, not just this one.
				return;
			}
			// Decides how pairs are picked. In a hardware consistency group only members qualify;
			// otherwise only pairs that are not new qualify.
			boolean setIsHWCG = setIsHWCG(seq.getSessionName(), seq.getSequenceName());
			PairInfo pairInfo = sessionMgr.getPairInfo(seq.getSessionName(), seq.getSequenceName());
			Pair[] pairs = pairInfo.getPairs();
			if (pairs == null) {
				Log.info(this, METHOD, "No pairs object.");
				return;
			}
			int countUpdatedPairs = 0;
			int countErrorPairs = 0;
			for (int i = 0; i < pairs.length; i++) {
				PairLocal pair = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), seq.getSessionName());
				// Only Prepared pairs are considered. On a load response every Prepared pair
				// qualifies; otherwise CG membership or not-new status must hold. An existing
				// IWNR5423E result is kept when the new result is IWNR5424E or IWNR5422E.
				if (pair != null
					&& pair.getState().equals("Prepared")
					&& (isLoadResponse(hsrp) || isBasicHSAndLoadedPair(setIsHWCG, pair) || isInTheCG(setIsHWCG, pair))
					// An IWNR5423E last result is not replaced by an IWNR5424E or IWNR5422E result.
					&& (pair.getLastResult() == null 
						|| !pair.getLastResult().getMsgKey().equals("IWNR5423E")
						|| (!first.getMsgKey().equals("IWNR5424E") 
							&& !first.getMsgKey().equals("IWNR5422E")))) {

					// A pair whose last result is null is updated even in this mode.
					if (onlyOverwriteDisabledByOperator && pair.getLastResult() != null && !isDisabledByOperatorMessage(pair.getLastResult())) {
						countErrorPairs++;
					}
					// keep an operator-disabled result on the pair
					else if (keepReasonCodeOnPair && pair.getLastResult() != null && isDisabledByOperatorMessage(pair.getLastResult())) {
						countErrorPairs++;
					}
					else {
						countUpdatedPairs++;
						pair.setLastResult(first);
						Repository.pair.updatePairLastResult(pair);
					}
				}
			}
			
			// With 4 pairs: 4 updated and success gives HS_Cmd_Available. 3 updated and 0 errors
			// gives HS_Capable. Any error pair leaves the state unchanged. An empty pair list or a
			// failed result never changes the state.
			if (recomputeIOSLoadState) {
				// all pairs were updated with a successful result
				if (countUpdatedPairs == pairs.length && first.isSuccessful() && pairs.length > 0) {
					sessionMgr.getSessionStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Cmd_Available);					
				}
				// a successful result without pairs kept in error
				else if (first.isSuccessful() && countErrorPairs == 0 && pairs.length > 0) {
					sessionMgr.getSessionStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Capable);					
				}
			}
			// Refresh the session state and its info
			sessionMgr.getSessionStateMgr(seq.getSessionName()).changeSessionStateAndUpdateInfo(sessionMgr.getSessionStateMgr(seq.getSessionName()).getState(), null);
		}
	}
	
	private boolean isLoadResponse(ZOSHyperswapResponsePacket hsrp) {
		// Response code 1 marks a load response. For it, every Prepared pair gets the result,
		// whatever its new or CG status.
		return hsrp.getResponseCode() == 1;
	}
	
	private boolean isBasicHSAndLoadedPair(boolean setIsHWCG, PairLocal pair) {
		// pairs in a basic hyperswap session get the last result if they are not new
		return !setIsHWCG && !pair.getIsNew();
	}
	
	private boolean isInTheCG(boolean setIsHWCG, PairLocal pair) {
		// in a hyperswap consistency group only the pairs in the group get the last result
		return setIsHWCG && pair.getIsInHWConsistencyGroup();
	}
	
	private boolean isDisabledByOperatorMessage(CmdResult result) {
		// Operator disable is IWNR5422E whose first insert is Integer.toHexString(32768), that is
		// "8000". This matches the 0x8000 status bit tested in processPingEvent.
		return result.getMsgKey().equals("IWNR5422E")
				&& result.getInserts() != null
				&& result.getInserts().length >= 1
				&& Integer.toHexString(32768).equals(result.getInserts()[0]);
	}
	
	/**
	 * Process a ping event for the session and sequence.
	 * @param sessionName
	 */
	public void processPingEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hyperswapHandler, String sequenceName) {
		// Forwards to the overload that takes the sequence name before the handler.
		processPingEvent(sessionName, hsrp, sequenceName, hyperswapHandler);
	}
	
	/**
	 * Process a ping event for the session and sequence.
	 * @param sessionName
	 */
	public void processPingEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler) {
		String METHOD = "processPingEvent";
		Log.info(this, METHOD, "processing for session " + sessionName + " and sequence " + sequenceName + " entry for token: " + hsrp.getRequestToken());
		
		// A standby server is only logged; processing continues.
		if (!getHaMgr().isActive()) {
			Log.info(this, "processPingEvent", "Standby Server");
		}
		
		SessionMgr sessionMgr = getSessionMgr();
		if (sessionMgr == null) {
			Log.info(this, "processPingEvent", "SessionMgr is null");
			return;
		}
		
		// Ignore the ping event reporting that a session purge has started (x'0800');
		// it is processed once the purge is complete.
		if (hsrp.getSessionStatusFlags() == 2048) {
			Log.info(this, "processPingEvent", "Purge in progress event --- ignore this event and process it only when the purge is complete.");
			return;
		}
		
		boolean lockheld = false;
		try {
			// Acquire the session lock
			Log.trace(this, "processPingEvent", "Obtaining lock");
			lockheld = true;
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			stateMgr.getSessionLock().lockSession();
			
			boolean swapDone = false;
			// Pings for sequences without a loaded config are ignored.
			if (stateMgr.hasAnyConfigBeenLoaded(sequenceName)) {    
				if (isNotLoaded(hsrp)) {
					Log.info(this, METHOD, "no config so determine if the swap has occurred");
					// Check for a swap only if there is old hyperswap information.
					boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
					if (anyOld(setIsHWCG, sessionName, sequenceName)) {
						if (stateMgr.isMultiTargetMMRules()) {
							// Every HyperSwap sequence of the session is evaluated before any
							// action runs, so all decisions use the same pre-action state.
							List<Action> actions = new ArrayList<Action>(2);
							for (String sequence : findHSSequences(stateMgr)) {
								Action action = determineIfSwapOccurred(sessionName,
										sequence, hyperswapHandler, lockheld, setIsHWCG);
								actions.add(action);
							}
							// If any sequence swapped, only the swap actions are performed;
							// otherwise all actions are performed.
							if (hasSwapAction(actions)) {
								for (Action action : actions) {
									if (action instanceof PerformSwapAction) {
										action.performAction();
										swapDone = true;
									}
								}
							} else {
								for (Action action : actions) {
									action.performAction();
								}
							}
						}
						else {
							// Without multi-target rules only the pinged sequence is checked.
							Action action = determineIfSwapOccurred(sessionName, sequenceName, hyperswapHandler, lockheld, setIsHWCG);
							action.performAction();
							if (action instanceof PerformSwapAction) {
								swapDone = true;
							}
						}
					}
				}
				
				// Enablement is only evaluated when no swap was performed for this event.
				if (!swapDone) {
					Log.trace(this, "processPingEvent", "the swap was not done so check on hyperswap enablement");
					
					// Pass the ping response so that the enablement is determined for this event.
					determineHSIBEnablement(hsrp, lockheld, sequenceName, hyperswapHandler);

					boolean newEnabled = false;
					// Status bit 0x8000 set means HyperSwap is disabled; clear means enabled.
					if ((hsrp.getSessionStatusFlags() & 0x8000) != 0) {
						newEnabled = false;
					} else {
						newEnabled = true;
					}
					
					// Sessions in the Defined state get no enablement event.
					if (!sessionMgr.getSessionStateMgr(sessionName).getState().equals("Defined")) {
						processEnablementEvent(sessionName, newEnabled, lockheld, sequenceName);
					}
				}
			} else {
				Log.trace(this, "processPingEvent", "The session is no longer marked as having a loaded configuration so ignore the event");
			}
		} 
		catch(Exception e) {
			// Exceptions are logged and not rethrown; the finally block still releases the session
			// lock.
			Log.exception(this, "processPingEvent: operation received fatal error", e);
		}
		finally {
			// release the lock for the session
			if (lockheld) {
				lockheld = false;
				getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
			}
		}
		Log.info(this, "processPingEvent", "exit");
	}
	
	private boolean hasSwapAction(List<Action> actions) {
		for (Action action : actions) {
			if (action instanceof PerformSwapAction) {
				return true;
			}
		}
		return false;
	}
	
	private Action determineIfSwapOccurred(String sessionName, String sequenceName, ZOSHyperswapHandler hyperswapHandler, boolean lockheld, boolean setIsHWCG) {
		String METHOD = "determineIfSwapOccurred";
		// the event may be an old one, so a query is done to verify that there is no config loaded in the hw
		Log.info(this, METHOD, "Issuing a ping to HSIB to check on session status");
		// The event may be stale, so the sequence is pinged again before acting.
		HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);
		
		if(res != null && res.getResults() != null) {
			if (isNotLoaded(res.getResults())) {
				Log.info(this, METHOD, "event was correct...config did go away...continue to process it for session " + sessionName);
				// check on the direction
				boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
				boolean plxDirection = getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection);
				Log.info(this, METHOD, "No current config. Swap occurred = " + (dbDirection != plxDirection));
				// A swap occurred when the direction stored in the DB differs from the one read
				// from the sysplex.
				if (dbDirection != plxDirection) {
					return new PerformSwapAction(sessionName, sequenceName, lockheld, setIsHWCG);
				}
				else {
					Log.info(this, METHOD, "no config --- disabling HyperSwap");
					return new PerformReloadAction(sessionName, sequenceName);
				}
			}
			// not a valid not loaded event so ignore the event
			else {
				Log.info(this, METHOD, "config found for session" + sessionName + " event must be an old event so ignore");
				return new NoAction(sessionName, sequenceName);
			}
		}
		// query failed so ignore the event
		else {
			Log.error(this, METHOD, "failed to requery hyperswap info...going to ignore the event for now...customer may have to do a refesh states");
			return new NoAction(sessionName, sequenceName);
		}
	}
	
	/**
	 * Separates deciding what to do from doing it, so processPingEvent can collect decisions for
	 * several sequences before running any.
	 */
	private abstract class Action {
		protected final String sessionName;
		protected final String sequenceName;
		private Action(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}
		
		abstract void performAction();
	}
	
	private class NoAction extends Action {
		NoAction(String sessionName, String sequenceName) {
			super(sessionName, sequenceName);
		}
		
		void performAction() {
			// no action
		}
	}
	
	private class PerformSwapAction extends Action {
		private final boolean lockheld;
		private final boolean setIsHWCG;
		PerformSwapAction(String sessionName, String sequenceName, boolean lockheld, boolean setIsHWCG) {
			super(sessionName, sequenceName);
			this.lockheld = lockheld;
			this.setIsHWCG = setIsHWCG;
		}
		
		void performAction() {
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			// this is a valid swap event so update the directional information
			processSwapEvent(sessionName, lockheld, sequenceName, false);
			
			// send a state change event with the new state if we are in a hyperswap consistency group
			if (setIsHWCG) {
				stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));						
			}
		}
	}
	
	private class PerformReloadAction extends Action {
		PerformReloadAction(String sessionName, String sequenceName) {
			super(sessionName, sequenceName);
		}
		
		void performAction() {
			// mark the sequence as not loaded or disable hyperswap, depending on the hyperswap rules in use
			SessionMgr sessionMgr = getSessionMgr();
			// New HyperSwap rules mark the sequence NOT_LOADED; older rules disable HyperSwap
			// instead.
			boolean isNewHSRules = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
			if (isNewHSRules) {
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("NOT_LOADED", sequenceName));
			}
			else {
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", sequenceName));
			}
		}
	}
	
	/**
	 * Ping all sessions currently in the cache and update them if the appropriate Hyperswap state is set.
	 */
	public void pingAllSessions() {
		// Reloads are allowed by default.
		pingAllSessions(false);
	}
	
	/**
	 * Ping all sessions currently in the cache and update them if the appropriate Hyperswap state is set.
	 */
	public void pingAllSessions(boolean doNotAttemptReload) {
		String METHOD = "pingAllSessions";
		Log.entry(this, METHOD, "doNotAttemptReload: " + doNotAttemptReload);
		
		// retrieve the list of sessions from the session manager
		SessionMgr sessionMgr = getSessionMgr();
		if (sessionMgr == null) {
			Log.error(this, "pingAllSessions", "SessionMgr is null");
			return;
		}
		SessionList sessionList = sessionMgr.getSessionOverviews();
		
		// With no sessions the migration property is not persisted.
		if (sessionList.isEmpty()) {
			Log.error(this, "pingAllSessions", "no sessions");
			return;
		}
		
		SessionOverview overviews[] = sessionList.getOverviews();

		boolean updatedAllConfigs = true;
		boolean updatedAtLeastOneConfig = false;
		// ping all sessions
		for (int i = 0; i < overviews.length; i++) {
			// ignore the sessions in a defined state
			if (!overviews[i].getState().equals("Defined")) {
				String sessionName = overviews[i].getSessionName();
				StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
				// Only sequences manageable by hyperswap or with the z/OS hardened freeze set are handled.
				for (String sequenceName: findHSSequences(sessionName)) {
					// Sequences with only z/OS hardened freeze set are not pinged; only their
					// loaded config is updated.
					if (isManageableByHyperswap(sessionName, sequenceName) ||
							stateMgr.isZOSHardenedFreezeSet(sequenceName)) {
						if (isManageableByHyperswap(sessionName, sequenceName)) {

							ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
							if(hyperswapHandler == null) {
								Log.error(this,METHOD,"Hyperswap Handler is null");
								// This returns from the whole method, skipping the remaining
								// sessions and the migration property.
								return;
							}
							
							Log.info(this, "pingAllSessions", "ping session " + overviews[i].getSessionName());

							HSIBCommandResult res = hyperswapHandler.pingHSIB(overviews[i].getSessionName(), hyperswapHandler.getDefaultTimeout(), sequenceName);
							if(res != null && res.getResults() != null) {
								// With doNotAttemptReload, a not-loaded result falls through to
								// the else branch and is handled like a loaded config.
								if (isNotLoaded(res.getResults()) && !doNotAttemptReload) {
									Log.info(this, "pingAllSessions", "no config found for session " + overviews[i].getSessionName());
									clearCachedHSDirection(sessionName, sequenceName);

									boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
									// check on the direction as this event could be an old one
									boolean newDir = getHyperswapDirection(sessionName, sequenceName);
									// A not-loaded sequence counts as an update but never clears
									// updatedAllConfigs.
									updatedAtLeastOneConfig = true;
									// A swap is processed only when there is old HyperSwap info
									// and the direction differs from the DB.
									if (anyOld(setIsHWCG, sessionName, sequenceName)
											// when we had previous information and the direction has changed
											// then we had a successful swap event so process it
											&& newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
										processSwapEvent(sessionName, false, sequenceName, false);
										
										// send a state change event with the new state if we are in a hyperswap consistency group
										if (setIsHWCG) {
											stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));						
										}
									}
									else {
										// No config is loaded on the hw: mark the sequence accordingly and
										// reload the config if all its pairs are in the Prepared state.
										boolean isNewHSRules = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
										if (isNewHSRules) {
											sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("NOT_LOADED", sequenceName));
										}
										else {
											sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", sequenceName));
										}
										
										boolean reload = false;
										// The config is reloaded only if every pair of the
										// sequence is Prepared; otherwise the sequence goes to
										// MODE_ACTIVATED.
										if (Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName,
												"Prepared")) {
											Log.trace(this, "pingAllSessions", "all pairs in sequence " + sequenceName + " are in a Prepared state but no config was found on the hw...will perform reload");
											reload = true;
										}
										if (reload) {
											ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
											sendSessionConfigurationSync(overviews[i].getSessionName(), sequenceName, hyperswapHandler.getDefaultTimeout(), false, false, seqsToLoad);
										}
										else {
											// transition the state to activated so the customer can reattempt the reload
											sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("MODE_ACTIVATED", sequenceName));
										}
									}
								}
								else {
									determineHSIBEnablement(res.getResults(), false, sequenceName, hyperswapHandler);
									boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(), sequenceName);
									updatedAtLeastOneConfig |= updated;
									updatedAllConfigs &= updated;
								}
							}
							else {
								Log.error(this, "pingAllSessions", "res or res.getResults is null");
								// A failed ping keeps the migration property from being persisted.
								updatedAllConfigs = false;
							}
						} else {
							boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(), sequenceName);
							updatedAtLeastOneConfig |= updated;
							updatedAllConfigs &= updated;
						}
					}
				}
			}
		}
		
		// only persist the migration property when at least one config was updated and all updates succeeded
		if(updatedAtLeastOneConfig && updatedAllConfigs) {
			// Throwable is caught so a persist failure cannot escape the ping cycle.
			try {
				Log.debug(this,"pingAllSessions","Touch the persist property : CompletedConfigNameMigration");
				CSMConfiguration.persist("CompletedConfigNameMigration", "true");
			} catch (Throwable t) {
				Log.error(this,"pingAllSessions","Error persisting CompletedConfigNameMigration. "+t.getMessage());
			}
		}
		
		Log.info(this, "pingAllSessions", "Exit");
	}

    private StateChangeEvent getHyperSwapStateChangeEvent(StateMgr stateMgr, String sequenceName) {

        // In a multi-target session, any sequence other than H1-H2 or H1-H3 gets the h2h3 event. A
        // null sequenceName throws NullPointerException on this branch.
        if (stateMgr.isMultiTargetMMRules()) {
            if (sequenceName.equals("H1-H2")) {
                return new StateChangeEvent("hyperswap h1h2 event", sequenceName);
            } else if (sequenceName.equals("H1-H3")) {
                return new StateChangeEvent("hyperswap h1h3 event", sequenceName);
            } else {
                return new StateChangeEvent("hyperswap h2h3 event", sequenceName);
            }

        } else {
            return new StateChangeEvent("hyperswap event", sequenceName);
        }
    }

    /**
     * Queries the HSIB for its hyperswap configuration to establish that session is in an expected state. If its not,
     * and the direction does not match what is in the database table then the session is driven for hyperswap.
     * 
     * @param driver
     *            the driver whose session and sequence are checked
     * @param callerHasLock
     *            whether the caller already holds the session lock
     */
    public void runHSIBStateCheck(DriverLocal driver, boolean callerHasLock) {

        if (driver == null) {
            return;
        }
        // A null driver is ignored.
        runHSIBStateCheck(driver.getSessionName(), callerHasLock, driver.getSequenceName());
    }

    public void runHSIBStateCheck(String sessionName, boolean callerHasLock, String sequenceName) {

        Log.info(this, "runHSIBStateCheck", "entry with sessionName = " + sessionName);
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, "runHSIBStateCheck", "SessionMgr is null");
            return;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        // Sessions still in the Defined state have no HSIB configuration to compare, so they are
        // skipped.
        if (stateMgr.getState().equals("Defined")) {
            Log.error(this, "runHSIBStateCheck", "state is defined");
            return;
        }

        boolean checkForSwap = true;
        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
        boolean tpcrExpectsConfig = anyOld(setIsHWCG, sessionName, sequenceName);

        if (tpcrExpectsConfig) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
            if (hyperswapHandler == null) {
                Log.error(this, "runHSIBStateCheck", "Hyperswap Handler is null");
                return;
            }

            HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(),
                    sequenceName);
            if (res != null && res.getResults() != null) {
                if (isNotLoaded(res.getResults())) {
                    Log.info(this, "runHSIBStateCheck", "no config found for session" + sessionName);
                    clearCachedHSDirection(sessionName, sequenceName);
                } else {
                    Log.info(this, "runHSIBStateCheck", "config found for session" + sessionName);
                    // With a loaded configuration, the direction comparison below is skipped and
                    // only the driver state checks run.
                    checkForSwap = false;
                }
            } else {
                Log.error(this, "runHSIBStateCheck", "res or res.getResults is null");
            }
        }

        boolean newDir = getHyperswapDirection(sessionName, sequenceName);
        // A swap is processed only when a configuration is expected, the HSIB did not report one
        // loaded (or the ping failed), and the current direction differs from the stored one.
        // Otherwise the drivers are only state-checked.
        if (checkForSwap && tpcrExpectsConfig && newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, false);

            // The state change event is raised only when HyperSwap or hardened freeze options
            // exist.
            if (setIsHWCG) {

                stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
            }
        } else {

            // iterate through all drivers for this session and call
            // hyperswapStateCheck on each driver.
            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName,
                    sessionName);
            for (DriverLocal driver : drivers) {
                // Each driver's failure is logged on its own so the remaining drivers are still
                // checked.
                try {
                    DriverControl dc = driver.getCgInfo();

                    // only ESS driver supports H/S state check
                    if (dc instanceof ESSHSIBDriver) {
                        Log.info(this, "runHSIBStateCheck()",
                                "About to run hyperswap state check.  direction = "
                                        + newDir);
                        ((ESSHSIBDriver) dc).hyperswapStateCheck();
                    } else {
                        dc.stateCheck();
                    }
                } catch (Exception e) {
                    Log.exception(this, "runHSIBStateCheck()", e);
                }
            }
        }

        // if loading is enabled and TPCR does not expect the config to be
        // here, try to reload.
        if (!tpcrExpectsConfig && stateMgr.isRolePairAllPrepared(sequenceName)) {
            HyperswapOptions opts = getHyperswapOptions(stateMgr, sequenceName);
            if (opts != null && opts.isSet()) {
                // Note that this may be called on a reconcile thread so an
                // asynchronous load is preferred.
                asyncLoadOnStart(sessionName, sequenceName);
            }
        }
        Log.info(this, "runHSIBStateCheck", "exit");
    }

    private int sendSessionConfigurationSync(String sessionName, String sequenceName, long timeout,
            boolean preparedOnly, boolean callerHasLock, ArrayList<SequenceInfo> seqsToLoad) {

        final String METHOD_NAME = "sendSessionConfigurationSync";
        Log.info(this, METHOD_NAME, "entry");

        // make sure we only load once for sessions in the same shared cg
        String lockName = "NOT_USER_DEFINED";
        boolean anotherSharedSessionDoingLoad = false;
        // The group name is consulted only for a shared load of more than one sequence. The first
        // non-null user-defined name found is used.
        if (seqsToLoad.size() > 1) {

            String userDefinedCGName = null;
            for (SequenceInfo seq : seqsToLoad) {
                userDefinedCGName = seq.getUserDefinedCGName();
                if (userDefinedCGName != null) {
                    break;
                }
            }
            if (userDefinedCGName != null && userDefinedCGName.equals(loadLock)) {
                Log.trace(this, METHOD_NAME, "another thread is already loading the same shared cg");
                anotherSharedSessionDoingLoad = true;
            } else {
                lockName = userDefinedCGName;
            }
        }
        // A thread already inside a load, or another session of the same shared consistency group,
        // returns 0 without loading a second time.
        if (Thread.holdsLock(loadMonitor) || anotherSharedSessionDoingLoad) {
            Log.info(this, METHOD_NAME, "Load attemped by a thread already in process of doing a load.  "
                    + "Not going to do a second load");
            return 0;
        }

        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);

        // The session lock is taken before the load monitor. It is released in the finally block,
        // or before the early return when no handler exists, and only if this method took it.
        if (!callerHasLock) {
            stateMgr.getSessionLock().lockSession();
        }

        synchronized (loadMonitor) {

            loadLock = lockName;

            logAttemptingLoadMessage(sessionName, getHardenedFreezeOption(sessionName, sequenceName));

            Log.info(this, METHOD_NAME, "got lock  lockName: " + lockName);

            ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
            if (hyperswapHandler == null) {
                Log.info(this, METHOD_NAME, "HyperswapHandler is null");
                if (!callerHasLock) {
                    stateMgr.getSessionLock().unlockSession();
                }
                loadLock = "";
                return 100;
            }
            try {

                // The context records whether the caller held the lock during the load. The
                // finally block resets it only when this method took the lock itself.
                context.setHasLockDuringLoad(callerHasLock);

                SequenceInfo.IOSLoadState state;
                // A hardened freeze option of 1 marks a hardened freeze load. Any other value
                // marks a HyperSwap load.
                if (getHardenedFreezeOption(sessionName, sequenceName) == 1) {
                    state = SequenceInfo.IOSLoadState.HF_Load_Issued;
                } else {
                    state = SequenceInfo.IOSLoadState.HS_Load_Issued;
                }

                // Optionally handle the parallel sequence of a multi-target session.
                boolean reloadOtherHSSequence = CSMConfiguration.get(
                        "com.ibm.csm.server.session.ZOSHyperswapManager."
                                + "reloadOtherHSSequence", false);
                if (stateMgr.isMultiTargetMMRules() && reloadOtherHSSequence) {
                    handleParallelSequence(stateMgr, sessionName, sequenceName);
                }

                // Every session in the shared load gets the state for this sequenceName. Sessions
                // without a state manager are skipped.
                for (SequenceInfo seq : seqsToLoad) {
                    StateMgr sm = StateMgr.getStateMgr(seq.getSessionName());
                    if (sm != null) {
                        sm.setIOSStateForSequence(sequenceName, state);
                    }
                }
                // have to remove any existing load failed message from all sequences.
                // We can't just remove if from the current sequence because we are
                // doing a shared load.
                removeLoadFailedStatusMessageFromAllSessions(seqsToLoad);

                HSIBCommandResult commandResult = hyperswapHandler.sendSessionConfigurationSync(sessionName, timeout,
                        preparedOnly, true, false, sequenceName);

                if (commandResult.getReturnCode() == -10) {
                    // CSM timed out communicating with HSIB
                    // Set last result on all pairs to inform users of load time out
                    CmdResult result = new CmdResult();
                    String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
                    result.setMsgKey("IWNR5441E");
                    result.setInserts(
                            new String[] { loadType, sessionName, Integer.toString(-10),
                                    Integer.toString(0) });

                    // Every pair of every driver in the sequence gets the timeout message, with
                    // -10 and 0 as its numeric inserts.
                    Collection<DriverLocal> allDrivers = Repository.driver.findDriversBySequence(
                            sequenceName, sessionName);
                    for (DriverLocal driver : allDrivers) {
                        Repository.pair.updatePairLastResultsByDriver(driver.getDriverName(),
                                sessionName, result, sequenceName);
                    }
                }

                logLoadCompleteMessage(sessionName, sequenceName, getHardenedFreezeOption(sessionName, sequenceName),
                        commandResult, hyperswapHandler);

                // An unsuccessful hardened freeze load leaves the sequence in the HF_Not_Loaded state.
                if (!commandResult.isSuccessfulLoad() && state == SequenceInfo.IOSLoadState.HF_Load_Issued) {
                    state = SequenceInfo.IOSLoadState.HF_Not_Loaded;
                    stateMgr.setIOSStateForSequence(sequenceName, state);
                }
                Log.info(this, METHOD_NAME, "exit");
                return commandResult.getReturnCode();
            } catch (Throwable t) {
                Log.exception(this, METHOD_NAME, t);
                return -100;
            } finally {

                if (!callerHasLock) {
                    context.setHasLockDuringLoad(false);
                    stateMgr.getSessionLock().unlockSession();
                }
                loadLock = "";
            }
        }
    }

    private void setNEDNotFoundError(String sessionName, Map<SSIDPair, List<Pair>> ssids, List<Pair> pairs,
            ZOSHyperswapResponsePacket hsrp, boolean direction, boolean reversed) {
        Log.info(this, "setNEDNotFoundError", "entry, sessionName = " + sessionName + ", reversed = " + reversed);

        if (hsrp == null) {
            Log.info(this, "setNEDNotFoundError", "exit - hsrp pairs is null");
            return;
        }

        if (hsrp.getSsidPairs() == null) {
            Log.info(this, "setNEDNotFoundError", "exit - ssid pairs is null");
            return;
        }

        if (hsrp.getHsraHeader() == null) {
            Log.info(this, "setNEDNotFoundError", "exit - swap array header is null");
            return;
        }

        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        if (ssids.size() != hsrp.getSsidPairs().size()) {
            Log.info(this, "setNEDNotFoundError",
                    "exit - # of ssid pairs is not the same: " + ssids.size() + ", " + hsrp.getSsidPairs().size());
            return;
        }

        // Because matching is positional, nothing is written unless the pair count equals the
        // header's array entry count and the SSID counts agree.
        if (pairs.size() != hsrp.getHsraHeader().getArrayEntries()) {
            Log.info(this, "setNEDNotFoundError",
                    "exit - # of pairs is not the same: " + pairs.size() + ", "
                            + hsrp.getHsraHeader().getSwapArraySize());
            return;
        }

        Iterator<Pair> pairsItr = pairs.iterator();
        for (HSRPGenericElement ssidElement : hsrp.getSsidPairs()) {

            if (ssidElement.getSwapArray() == null) {
                Log.info(this, "setNEDNotFoundError", "no swap array");
                continue;
            }

            Iterator<HSRAElement> swapItr = ssidElement.getSwapArray().iterator();
            // One pairs iterator is shared across all SSID elements, so pairs are matched to
            // swap-array entries strictly by position. An element with no swap array consumes no
            // pairs.
            while (swapItr.hasNext() && pairsItr.hasNext()) {
                Pair pair = pairsItr.next();
                HSRAElement element = swapItr.next();

                HSIBCmdResult res = null;

                boolean srcError = (element.getFlags() & 0x4000) != 0;
                int sourceReturnCode = getIntegerFromPortionOfByteArray(element.getFromNED(), 16);
                boolean tgtError = (element.getFlags() & 0x2000) != 0;
                int targetReturnCode = getIntegerFromPortionOfByteArray(element.getToNED(), 16);

                String srcId = pair.getSourceID();
                String tgtId = pair.getTargetID();

                try {
                    // A NED that isNedFound rejects also counts as an error. On an encoding
                    // failure, only the flag bits decide.
                    srcError |= !isNedFound(element.getFromNED());
                    tgtError |= !isNedFound(element.getToNED());
                } catch (UnsupportedEncodingException uee) {
                    Log.exception(this, "setNEDNotFoundError", uee);
                }

                // The IDs are swapped when reversed equals direction. For example, direction true
                // and reversed false leaves the IDs as they are, while both true swaps them.
                if ((reversed && direction) || (!reversed && !direction)) {
                    // switch source and target
                    String temp = srcId;
                    srcId = tgtId;
                    tgtId = temp;
                }

                // The error flags and return codes follow only reversed, independent of direction.
                // With both true, the IDs and the errors are each swapped once, so they stay
                // aligned with each other.
                if (reversed) {

                    boolean temp = srcError;
                    srcError = tgtError;
                    tgtError = temp;

                    int temprc = sourceReturnCode;
                    sourceReturnCode = targetReturnCode;
                    targetReturnCode = temprc;
                }

                if (!srcError && !tgtError) {
                    // clear the message
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    // A clean result replaces only a successful or HyperSwap/hardened-freeze
                    // message, so unrelated errors on the pair are kept.
                    if (pairLocal != null && (pairLocal.getLastResult().isSuccessful()
                            || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult()
                                    .getMsgKey()))) {
                        pairLocal.setLastResult(new CmdResult("IWNH1000I", new String[0]));
                        pairsToSetLastResults.add(pairLocal);
                    }
                    continue;
                }

                try {
                    // At least one side is in error here, so res is always set before use.
                    if (srcError && tgtError) {
                        res = new HSIBCmdResult("IWNR5402E",
                                new String[] { srcId, tgtId, Integer.toString(sourceReturnCode),
                                        Integer.toString(targetReturnCode) });
                    } else if (srcError) {
                        res = new HSIBCmdResult("IWNR5400E", new String[] { srcId, Integer.toString(sourceReturnCode) });
                    } else if (tgtError) {
                        res = new HSIBCmdResult("IWNR5401E", new String[] { tgtId, Integer.toString(targetReturnCode) });
                    }
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
                    if (pairLocal == null) {
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(pair.getSourceID());
                        message.append(" and target ").append(pair.getTargetID()).append(" was not found.");
                        Log.error(this, "setNEDNotFoundError()", message.toString());
                        continue;
                    }
                    pairLocal.setLastResult(res);
                    pairsToSetLastResults.add(pairLocal);

                } catch (IllegalArgumentException e) {
                    Log.exception(this, "setNEDNotFoundError", e);
                }
            }
        }

        // Updates are written after the loop. An exception stops the remaining writes and is
        // logged.
        if (!pairsToSetLastResults.isEmpty()) {

            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            } catch (Exception e) {
                Log.exception(this, "setNEDNotFoundError", e);
            }
        }

        Log.info(this, "setNEDNotFoundError", "exit");
    }

    private void setTgtOnlineError(String sessionName, ZOSHyperswapResponsePacket hsrp, boolean direction) {
        Log.info(this, "setTgtOnlineError", "entry, sessionName = " + sessionName);
        if (hsrp == null) {
            Log.info(this, "setTgtOnlineError", "exit - hsrp pairs is null");
            return;
        }

        if (hsrp.getSsidPairs() == null) {
            Log.info(this, "setTgtOnlineError", "exit - ssid pairs is null");
            return;
        }

        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        Iterator<HSRPGenericElement> itr = hsrp.getSsidPairs().iterator();
        while (itr.hasNext()) {
            // Every SSID entry must be an HSRPSSIDElement. Any other type throws
            // ClassCastException.
            HSRPSSIDElement ssidElement = (HSRPSSIDElement) itr.next();

            if (ssidElement.getSwapArray() == null) {
                Log.info(this, "setTgtOnlineError", "no swap array");
                continue;
            }

            for (HSRAElement element : ssidElement.getSwapArray()) {

                try {

                    ESSVolumeIdentification source = parseNED(element.getFromNED());
                    ESSVolumeIdentification target = parseNED(element.getToNED());
                    // When direction is false, source and target are swapped before the pair
                    // lookup.
                    if (!direction) {
                        // swap source and target
                        ESSVolumeIdentification temp = source;
                        source = target;
                        target = temp;
                    }

                    CmdResult res;
                    // Flag bit 0x40000 is 262144, which appears in the message as the hex string
                    // 40000.
                    if ((element.getFlags() & 0x40000) != 0) {
                        res = new HSIBCmdResult("IWNR5423E",
                                new String[] { Integer.toHexString(262144),
                                        source.getElementID(), target.getElementID() });
                    } else {
                        res = new CmdResult("IWNH1000I", new String[0]);
                    }
                    PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(),
                            sessionName);
                    if (pairLocal == null) {
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(source.getElementID());
                        message.append(" and target ").append(target.getElementID()).append(" was not found.");
                        Log.error(this, "setTgtOnlineError()", message.toString());
                        continue;
                    }
                    // An error is always recorded. A clean result overwrites only a successful or
                    // HyperSwap/hardened-freeze message.
                    if (res.isError() || pairLocal.getLastResult().isSuccessful()
                            || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult()
                                    .getMsgKey())) {
                        pairLocal.setLastResult(res);
                        pairsToSetLastResults.add(pairLocal);
                    }

                } catch (IllegalArgumentException e) {
                    Log.exception(this, "setTgtOnlineError", e);
                } catch (UnsupportedEncodingException e) {
                    Log.exception(this, "setTgtOnlineError", e);
                }
            }
        }

        if (!pairsToSetLastResults.isEmpty()) {

            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            } catch (Exception e) {
                Log.exception(this, "setTgtOnlineError", e);
            }
        }

        Log.info(this, "setTgtOnlineError", "exit");
    }

    /**
     * Determines if a session is manageable by Hyperswap. For the session to be manageable it must have
     * HyperSwap options set or use Metro Mirror HyperSwap copy rules.
     * 
     * @param overview
     *            The Session Overview object
     * @param sequenceName
     *            H1-H2, H1-H3, H2-H3
     * @return true if manageable, false if not
     */
    public boolean isManageableByHyperswap(SessionOverview overview, String sequenceName) {

        if (overview == null) {
            return false;
        }

        return isManageableByHyperswap(overview.getSessionName(), sequenceName);
    }

    public boolean isManageableByHyperswap(String sessionName, String sequenceName) {

        final String METHOD = "isManageableByHyperswap";

        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr != null) {

            CopyRules rules = stateMgr.getCopyRules();
            if (rules != null) {
                // Metro Mirror HyperSwap rules alone make the session manageable. Otherwise the
                // HyperSwap options must be present and set. A missing state manager or missing
                // copy rules gives false.
                if ((Object) rules instanceof MMHyperswapRules) {
                    return true;
                }

                HyperswapOptions option = getHyperswapOptions(stateMgr, sequenceName);
                if (option != null && option.isSet()) {
                    return true;
                }

                return false;

            }
        }

        return false;
    }

    /**
     * Determines if the session has HyperSwap options or hardened freeze options set.
     * 
     * @return true if either option is set
     */
    private boolean setIsHWCG(String sessionName, String sequenceName) {

        boolean setIsHWCG = false;

        SessionMgr sessionMgr = getSessionMgr();
        StateMgr sessionStateMgr = sessionMgr.getSessionStateMgr(sessionName);
        Options option = getHyperswapOptions(sessionStateMgr, sequenceName);

        ZOSHardenedFreezeOption hardenedFreezeOptions = getHardenedFreezeOptions(sessionStateMgr, sequenceName);

        // The mere presence of either options object counts, whether or not isSet is true.
        if (option != null || hardenedFreezeOptions != null) {
            setIsHWCG = true;
        }

        return setIsHWCG;
    }

    public int sendFiconChannelPathQuerySync(String[] essVolIDs, ZOSID zosid) {

        final String METHOD_NAME = "sendFiconChannelPathQuerySync";
        Log.entry(this, METHOD_NAME, "num volids " + essVolIDs.length);
        int result = 0;
        ZOSHyperswapHandler hyperswapHandler;

        // Lookup and creation run under the map's monitor so concurrent callers do not create two
        // handlers for the same ID. A null zosid always creates a new handler, stored under the
        // handler's own ID.
        synchronized (hyperswapHandlers) {
            if (null != zosid && hyperswapHandlers.containsKey(zosid)) {
                hyperswapHandler = hyperswapHandlers.get(zosid);
            } else {
                hyperswapHandler = createZOSHyperswapHandler(zosid);
                hyperswapHandlers.putIfAbsent(hyperswapHandler.getZOSID(), hyperswapHandler);
            }
        }

        if (hyperswapHandler == null) {
            Log.info(this, "sendFiconChannelPathQuerySync", "HyperswapHandler is null");
            return 100;
        }

        try {
            HSIBCommandResult commandResult = hyperswapHandler.sendFiconChannelPathQuerySync(essVolIDs, getTimeout(
                    hyperswapHandler));

            result = commandResult.getReturnCode();
            if (result == -10) {
                // CSM timed out communicating with HSIB
                Log.trace(this, METHOD_NAME, "FICON status query has timed out.");
            }

            // Link-change results are processed only on 0. A timeout (-10) or any other code is
            // returned unchanged, and a Throwable returns -101.
            if (result == 0) {
                processLinkChangedEvent(commandResult.getResults());
            } else {
                Log.exit(this, METHOD_NAME, "Exit with code: " + result);
                return result;
            }

        } catch (Throwable t) {
            Log.exception(this, METHOD_NAME, t);
            return -101;
        }

        return result;
    }

    public long getTimeout(ZOSHyperswapHandler hyperswapHandler) {
        // 90000 is used only when no handler is given. Otherwise the handler's default applies.
        long timeout = (long) 90000;
        if (null != hyperswapHandler) {
            timeout = hyperswapHandler.getDefaultTimeout();
        }
        return timeout;
    }

    /**
     * Acts only when the parallel sequence's IOS state is neither off nor not loaded. Otherwise
     * nothing is checked or purged.
     */
    private void handleParallelSequence(StateMgr stateMgr, String sessionName, String sequenceName) {
        //get the parallel sequence if needed
        String METHOD = "handleParallelSequence";
        String parallelSequence = stateMgr.getParallelSequence(sequenceName);

        //check to see that the ios state is neither off nor not loaded
        if (!stateMgr.isIOSStateOffOrNotLoaded(parallelSequence)) {

            Collection<PairLocal> inCGPairs = Repository.pair.findPairsBySequenceByInCG(sessionName, parallelSequence, true);
            int numInCG = inCGPairs.size();
            Collection<PairLocal> totalPairs = Repository.pair.findPairsBySequence(parallelSequence, sessionName);
            int total = totalPairs.size();

            //Should the parallel sequence be purged?
            if (numInCG == total) {
                //it is already fully loaded, do nothing
                Log.trace(this, METHOD, "Parallel sequence does not need purging - " + parallelSequence);

            } else if (numInCG < total) {
                Log.trace(this, METHOD, "Going to purge parallel sequence " + parallelSequence);
                sendPurgeConfiguration(sessionName, parallelSequence);
                
            } else if (numInCG > total) {
                Log.error(this, METHOD, "Parallel sequence " + parallelSequence + " has too many pairs loaded!");
                throw new IllegalStateException(parallelSequence + " has more pairs in CG than possible.");
            }
        }
    }

    
    /**
     * 1 maps to "Metro Mirror"; every other value, including 0, maps to "z/OS HyperSwap".
     */
    private String getLoadType(int loadTypeInt) {
        String loadType;
        if (loadTypeInt == 1) {
            loadType = "Metro Mirror";
        } else {
            loadType = "z/OS HyperSwap";
        }
        return loadType;
    }

    private void logAttemptingLoadMessage(String sessionName, byte loadTypeInt) {

        String loadType = getLoadType(loadTypeInt);

        //log it to the log console
        CmdResult res = new CmdResult("IWNR5439I", new String[]{sessionName, loadType});
        Log.message(this, "logAttemptingLoadMessage", res);
    }

    public void logLoadCompleteMessage(String sessionName, String sequenceName, byte loadTypeInt, HSIBCommandResult result, ZOSHyperswapHandler hyperswapHandler) {

        String loadType = getLoadType(loadTypeInt);
        //log it to the log console
        CmdResult res = new CmdResult();
        ZOSHyperswapResponsePacket hsrp = result.getResults();
        if (result.isSuccessfulLoad()) {
        	res = new CmdResult("IWNR5440I", new String[]{sessionName, loadType});
        } else {
            String returnCode = result.getIOSOrSDMReturnCodeStr();
            // If there is no response packet, the reason code reported is "0".
            String reasonCode = Integer.toHexString(0);
            if (hsrp != null) {
            	reasonCode = Integer.toHexString(hsrp.getReasonCode());
            }
        	res = new CmdResult("IWNR5441E", new String[]{sessionName, loadType, returnCode, reasonCode});
        }
        // Pair results and state information are touched only for load type 1. For other load
        // types, only the console message is logged.
        if (loadTypeInt == 1) {
            if (!result.isSuccessfulLoad()) {
                processIOSLoadResult(hsrp, sessionName, sequenceName, hyperswapHandler);
            } else {
                //LoadMGM was successful, so update pair last result
                Repository.pair.updatePairLastResults(sessionName, sequenceName, res);
                getSessionMgr().getSessionStateMgr(sessionName).updateStateMgrInformation(false,true);
            }
        }

        Log.message(this, "logLoadCompleteMessage", res);
    }

    public byte[] getSuspendHyperswapBuffer(String sessionName, byte policy, String sequenceName) {
    	Map<SSIDPair, List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
    	List<Pair> pairs = getPairs(ssids);

    	//Build the Suspend-Hyperswap buffer
    	int totalSize = 92;
    	byte[] loadStruct = new byte[totalSize];
    	int arrayOffset = 0;
		try {
	    	byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, SUSPEND_HS_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
	    	assert ssidArrayHeader.length == 92;
	        System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
	        arrayOffset += ssidArrayHeader.length;
	        
	    	assert arrayOffset == loadStruct.length;
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, "getSuspendHyperswapBuffer", e);
			return null;
		}
		
		return loadStruct;
    }

    public CmdResult callIOSSuspend(String sessionName, boolean callerHasLock, Date cmdDate, String sequenceName) {
        final String METHOD = "callIOSSuspend";
        Log.entry(this, METHOD, "*****HYPERSWAP***** suspend " + sessionName + "|" + sequenceName); 

        boolean direction = true;

        // If the direction lookup fails, the direction stays true and the suspend proceeds.
        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, METHOD, cdbe);
        }

        byte[] suspendBuffer = getSuspendHyperswapBuffer(sessionName, getPolicyBits(sessionName, sequenceName), sequenceName);

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
        // Without a handler no command is sent, and IWNR5425E is returned with code 100.
        if (hyperswapHandler == null) {
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
        	return new CmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(100), "0"});
        }

    	IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
    	if (!monitor.isConnected()) {
    	    Log.error(this, METHOD, "Monitor is not connected");
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
    		return new CmdResult("IWNH1512E", new String[]{"IOS suspend"});
    	}
    	
    	/*
    	 * Shared CG
    	 * 
    	 * Make sure all sessions in shared CG are locked
    	 */
        ArrayList<SequenceInfo> seqsToSus = findAllLoadedSequences(sessionName, sequenceName);
        ArrayList<String> lockedSessions = new ArrayList<String>();
        try {
            // Every other session that shares the consistency group with a loaded sequence is
            // locked before the suspend is issued. The caller's own session is skipped because its
            // lock state is passed on through callerHasLock.
            for (SequenceInfo seqToLock : seqsToSus) {
            	if (sessionName.equals(seqToLock.getSessionName())) {
            		continue;
            	}
            	Log.trace(this, METHOD, "Obtaining lock");
        		getSessionMgr().getSessionStateMgr(seqToLock.getSessionName()).getSessionLock().lockSession();
        		lockedSessions.add(seqToLock.getSessionName());
            }
        
	    	Log.info(this, METHOD, "Issue suspend to IOS");
	    	HSIBCommandResult res = hyperswapHandler.suspendHS(suspendBuffer, callerHasLock);
	    	
	        // The suspend counts as successful only when both the SDM return code and the IOS
	        // return code in the response packet are 0. The branches below check the SDM code
	        // first, then the IOS code, and last the case of rc 0 with no packet, which is
	        // reported with code -10.
	        if (res.getReturnCode() == 0 && res.getResults() != null && res.getResults().getReturnCode() == 0) {
	        	//successful suspend so status pairs and set IOS state
	        	Log.info(this, METHOD, "IOSSuspend Command was successful...update pairs to suspended");

	            for (SequenceInfo seq : seqsToSus) {
	                // A failure on one sequence is logged and the loop goes on, so the other
	                // sequences are still marked suspended and the caller still gets IWNR2027I.
	                try {
	                	Log.info(this, METHOD, "set pairs in seq " + seq.getSequenceName() + " to suspended");
	                	Collection<String> drivers = Repository.driver.findDriverNamesBySequence(seq.getSequenceName(), seq.getSessionName());
	                	Iterator<String> itr = drivers.iterator();
	                	while (itr.hasNext()) {
	                		String driverName = itr.next();
	                		Repository.pair.updateAllPairStatesInCG(seq.getSessionName(), driverName, true, "Suspended",
	                            "IWNR2027I", new String[0], cmdDate, seq.getSequenceName(), false, direction, true, false);
	                	}
	                	//set IOS state to not loaded
	                	Log.info(this, METHOD, "set ios state to not loaded");
	                    // The IOS state is set to not loaded before DISABLE_HYPERSWAP is raised,
	                    // so the state machine handles the event with the sequence already
	                    // unloaded.
	                    StateMgr.getStateMgr(seq.getSessionName()).setIOSStateToNotLoaded(seq.getSequenceName());
	                    StateMgr.getStateMgr(seq.getSessionName()).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName()));
	                } catch (Exception e) {
	                    Log.exception(this, METHOD, e);
	                }
	            }            
	
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " completed");
	            return new CmdResult("IWNR2027I", new String[0]);
	        } else if (res.getReturnCode() != 0) {
	        	//command failed with SDM return code
	        	Log.warning(this, METHOD, "IOS suspend command failed with SDM rc = " + Integer.toString(res.getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
	        	return buildHSIBCmdFailedResult(sessionName, res);
	        } else if (res.getResults() != null) {
	        	//command failed with IOS return code
	        	Log.warning(this, METHOD, "IOS suspend command failed with IOS rc = 0x" + Integer.toHexString(res.getResults().getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
	        	return buildHSIBCmdFailedResult(sessionName, res);
	        } else {
	            Log.error(this, METHOD, "Return code 0 but no HSRP");
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
	            return new CmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(-10), "0"});
	        }
        } finally {
        	// Only sessions whose lock call returned are listed. If a lock call throws part way
        	// through, the sessions already locked are still released and the one that failed is
        	// not unlocked.
        	if (!lockedSessions.isEmpty()) {
        		for (String lockedSess : lockedSessions) {
            		getSessionMgr().getSessionStateMgr(lockedSess).getSessionLock().unlockSession();
        		}
        	}
        }
    }

    /**
     * Handles a suspend reported by IOS rather than one requested here. hsrp is dereferenced for
     * its request token, so it must be non-null.
     */
    public void processSuspendEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {

        Log.info(this, "processSuspendEvent", "IOSSuspend Event occurred for session: " + sessionName + " request token: " + hsrp.getRequestToken());

        boolean direction = true;

        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, "processSuspendEvent", cdbe);
        }

        Date cmdDate = new Date();
        try {
        	Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
        	Iterator<String> itr = drivers.iterator();
        	while (itr.hasNext()) {
        		String driverName = itr.next();
        		Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended",
        				"IWNR2027I", new String[0], cmdDate, sequenceName, false, direction, true, false);
        	}
        } catch (Exception e) {
            Log.exception(this, "processSuspendEvent", e);
        }

        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, "processSuspendEvent", "Session Mgr is null");
		    return;
		}
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        stateMgr.setIOSStateToNotLoaded(sequenceName);

        stateMgr.processEvent(new StateChangeEvent("UNEXPECTED Suspend", sequenceName));

        Log.info(this, "processSuspendEvent", "exit");
    }

    public void processGenericEvent(ZOSHyperswapResponsePacket hsrp) {
    }

    public static List<String> findHSSequences(String sessionName) {
    	final String METHOD = "findHSSequences";

        // Stays empty when there is no session manager, so callers simply iterate over nothing.
        List<String> sequences = new ArrayList<String>(0);
    	
    	SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    	if (sessionMgr != null) {
        	StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        	sequences = findHSSequences(stateMgr);
    	} else {
            Log.error(new ZOSHyperswapManager(), METHOD, "SessionMgr was null for " + sessionName);
    	}
    	
    	return sequences;
    }

    /**
     * MMHyperswapRules and MGMRules always yield the single sequence "H1-H2" without checking
     * participation. Other rules yield each hyperswap-capable sequence that is participating. A
     * null stateMgr gives an empty list.
     */
    public static List<String> findHSSequences(StateMgr stateMgr) {
        List<String> sequences = new ArrayList<String>();
    	
    	if (stateMgr != null) {
        	CopyRules cr = stateMgr.getCopyRules();
        	if (cr instanceof MMHyperswapRules) {
       			sequences.add("H1-H2");
        	} else if (cr instanceof MGMRules) {
       			sequences.add("H1-H2");
        	} else {
            	Set<String> keys = cr.getSequences().keySet();
            	Iterator<String> itr = keys.iterator();
            	while (itr.hasNext()) {
            		String key = itr.next();
            		Sequence seq = cr.getSequence(key);
            		if (seq.isHyperswapable() && stateMgr.isSequenceParticipating(seq.getName())) {
            			sequences.add(seq.getName());
            		}
            	}
        	}
    	}
    	
    	return sequences;
    }
    
    /**
     * Sessions in state "Defined" are never counted. A session counts once if it uses
     * MMHyperswapRules or has any HyperswapOptions that are set. With a null sessionToIgnore, no
     * session is excluded. Example: three non-Defined sessions, two with hyperswap set, ignoring
     * one of those two, gives 1.
     */
    public static int countRunningHSSessions(String sessionToIgnore) {
    	int count = 0;
    	
    	SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    	if (sessionMgr != null) {
    		CurrentSessionInfo[] allSessions = sessionMgr.getBaseInfoForAllSessions();
    		l1: for (CurrentSessionInfo overview : allSessions) {
    			if (!overview.getState().equals("Defined")) {
    				CopyRules rules = overview.getCopyRules();
    				if (overview.getCopyRules() instanceof MMHyperswapRules) {
     					if (sessionToIgnore == null || !sessionToIgnore.equals(overview.getSessionName())) {
     						count++;
    					}
    				} else {
        				Collection<Options> optionsCollection = rules.getOptions().values();
        				for (Options options : optionsCollection) {
        					if (options instanceof HyperswapOptions) {
        						HyperswapOptions hsOptions = (HyperswapOptions) options;
        						if (hsOptions.isSet()) {
        							if (sessionToIgnore == null || !sessionToIgnore.equals(overview.getSessionName())) {
        								count++;
                        				// Jumps to the next session so that a session with several
                        				// set hyperswap options is still counted once.
                        				continue l1;
        							}
        						}
        					}
        				}
    				}
    			}
    		}
    	} else {
            Log.warning("ZOSHyperSwapManager", "countRunningHSSessions", "SessionMgr is null");
    	}

    	return count;
    }

    private class IOSReconnect implements Work {
        private final ZOSID zosid;

        public IOSReconnect(ZOSID zosid) {
            this.zosid = zosid;
        }

        @Override
        public void work() {
            final String METHOD = "iosReconnect";
            Log.entry(this, METHOD, "ZOS ID " + zosid);

            // Only the active server reacts to a reconnect.
            if (!CSM.getHaManager().isActive()) {
            	Log.info(this, METHOD, "Not an active server");
                return;
            }

            SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
            if (sessionMgr == null) {
                Log.warning(this, METHOD, "sessionMgr is null");
                return;
            }

            // If any hyperswap sessions exist, set hyperswap enabled
            SessionList allSessions = sessionMgr.getSessionOverviews();
            // If the result type is not 0 or the list is empty, the method logs a warning and
            // returns without the exit trace.
            if (allSessions.getResultType() == 0 && !allSessions.isEmpty()) {
                SessionOverview[] overviews = allSessions.getOverviews();
                for (SessionOverview overview : overviews) {
                    String sessionName = overview.getSessionName();

                	StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
                	for (String sequenceName : findHSSequences(sessionName)) {
	                    HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
	            		ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
                		// Java binds && tighter than ||, so this branch runs when the hyperswap
                		// option exists and is set, or whenever the session uses MMHyperswapRules,
                		// whatever its options.
                		if (hsOptions != null && hsOptions.isSet() || overview.getCopyRules() instanceof MMHyperswapRules) {
                			boolean monitorFound = false;

                		    Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName,
                		            sessionMgr.getSessionStateMgr(sessionName));
	                		for (IZOSConnectionMonitor monitor : monitors) {
	                			// Only sessions whose sysplex connections include the reconnected
	                			// z/OS ID are processed. The continue below moves on to the next
	                			// sequence, not the next session.
	                			if (monitor.getID().equals(zosid)) {
	                				monitorFound = true;
	                				break;
	                			}
	                		}
	                		if (!monitorFound) {
	                			continue;
	                		}

	                        Log.message(this, METHOD, new CmdResult("IWNR5430I", new String[]{sessionName}));
	                        
	                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("IOS_RECONNECTED", sequenceName));

	                        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
	                        Date timestamp = new Date();
	        		    	// Each pair whose last result is IWNR5429E is rewritten to IWNR5430I.
	        		    	// All rewrites in this pass share one timestamp.
	        		    	for (PairLocal p : pairs) {
	    		    			if (p.getLastResult().getMsgKey().equals("IWNR5429E")) {
		    		    			PairExtended pe = new PairExtended(p);
		    		    			pe.setNewMsgID("IWNR5430I", timestamp);
		    		    			Repository.pair.updatePairLastResult(pe);
	    		    			}
                			}
                            stateMgr.updateStateMgrInformation(false,true);
	        		    } else if (zHFOpt != null && zHFOpt.isSet()) {
	                        StateMgr sm = sessionMgr.getSessionStateMgr(sessionName);
	        		    	Date timestamp = new Date();
                			boolean monitorFound = false;

                		    Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName,
                		            sessionMgr.getSessionStateMgr(sessionName));
	                		for (IZOSConnectionMonitor monitor : monitors) {
	                			if (monitor.getID().equals(zosid)) {
	                				monitorFound = true;
	                				break;
	                			}
	                		}
	                		if (!monitorFound) {
	                			continue;
	                		}

	                        // Create reconnected state message for session
	                        Log.message(this, METHOD, new CmdResult("IWNR5443I", new String[]{sessionName}));

	                        // Update pair results
	                        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
	                        boolean allPrepared = true;
	                        for (PairLocal p : pairs) {
	                			// update pair result
	                            if (p.getLastResult().getMsgKey().equals("IWNR5442E")) {
		        		    		PairExtended pe = new PairExtended(p);
		        		    		pe.setNewMsgID("IWNR5443I", timestamp);
		        		    		Repository.pair.updatePairLastResult(pe);
	                            }

	                            if (!"Prepared".equals(p.getState())) {
	                            	allPrepared = false;
	                            }
	                		}

	                		// An empty pair collection leaves allPrepared true, so LOAD_ASYNC also
	                		// runs for a sequence with no pairs. A single pair in any state other
	                		// than "Prepared" blocks the load.
	                		if (allPrepared) {
	                            // Runs LOAD_ASYNC on the sequence
	                            HyperswapAction action = new HyperswapAction("LOAD_ASYNC");
	                            action.on(sequenceName);
	                            
	                            sm.runHyperswapAction(action, new Date());
	                		}

	                        // Update stateMgr
	                		if (stateMgr.isNewHyperSwapRules()) {
	                			StateChangeEvent sce = new StateChangeEvent("IOS_RECONNECTED");
	                			sce.setSequenceName(sequenceName);
	                			stateMgr.processEvent(sce);
	                		} else {
	                            stateMgr.updateStateMgrInformation(false,true);
	                		}
	        		    } else if (hsOptions == null && zHFOpt == null) {
                			stateMgr.updateStateMgrInformation(false,true);
	        		    } else {
	        		    	StateChangeEvent sce = new StateChangeEvent("IOS_RECONNECTED");
	        		    	sce.setSequenceName(sequenceName);
	        		    	stateMgr.processEvent(sce);
	        		    }
                	}
                }
            } else {
            	Log.warning(this, METHOD, "Non info result or null sessions list:" + allSessions.getMsgKey());
            	return;
            }

            Log.exit(this, METHOD);
        }
    }

    /**
     * The reconnect handling is queued as a Work item on the CSMSEC scheduler instead of running
     * on the caller's thread.
     */
    public void iosReconnect(ZOSID zosid) {
        SchedulerService.getScheduler("CSMSEC").schedule(new IOSReconnect(zosid));
    }
    
    public void iosDisconnect(ZOSID zosid) {
        SchedulerService.getScheduler("CSMSEC").schedule(new IOSDisconnect(zosid));
    }


   /**
    * Work that brings the session and pair state in line with the loss of the
    * z/OS connection identified by the given ZOSID.
    */
   private class IOSDisconnect implements Work
   {
      private final ZOSID zosid;


      public IOSDisconnect(ZOSID zosid)
      {
         this.zosid = zosid;
      }


      @Override
      public void work()
      {
         final String METHOD = "work";
         Log.entry(this, METHOD);

         // Only the active HA server changes session and pair state. A standby returns without
         // touching anything.
         if (!CSM.getHaManager().isActive())
         {
            Log.info("ZOSHyperswapManager", "IOSDisconnect", "Not an active server");
            return;
         }

         // Get the session manager
         SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
         if (sessionMgr == null)
         {
            Log.warning("ZOSHyperswapManager", "IOSDisconnect", "sessionMgr is null");
            return;
         }

         // Get the sessions list
         SessionList allSessions = sessionMgr.getSessionOverviews();

         // Retrieve information about all sessions
         if (allSessions.getResultType() != 0 || allSessions.isEmpty())
         {
            Log.warning("ZOSHyperswapManager", "IOSDisconnect", "Non info result or null sessions list:"
               + allSessions.getMsgKey());
            return;
         }

         // Fail the commands still pending on this connection
         ZOSHyperswapHandler hsHandler = hyperswapHandlers.get(this.zosid);
         hsHandler.failPendingCommands(100);

         // Parse the response
         SessionOverview sessions[] = allSessions.getOverviews();
         for (SessionOverview session : sessions)
         {
            // Is the session in "Defined" state?  If so, then there is nothing actionable for TPC-R
            String state = session.getState();
            if (state.equals("Defined"))
            {
               continue;
            }

            // See if the session has the proper connection descriptor and Hyperswap option set
            String sessionName = session.getSessionName();
            StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);

            List<String> sequences = findHSSequences(sessionName);
            for (String seq : sequences)
            {
            	HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, seq);
            	ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, seq);

            	// && binds tighter than ||, so a session with MMHyperswapRules takes this branch
            	// even when its Hyperswap option is absent or not set.
            	if (hsOpt != null && hsOpt.isSet() || session.getCopyRules() instanceof MMHyperswapRules)
            	{
            		// The first loop only checks whether the lost connection serves this session.
            		// The second clears the flag if any other connection of the session is still
            		// connected. The pairs change state only when every connection of the session
            		// is down.
            		boolean foundDisconnected = false;
            		Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr.getSessionStateMgr(sessionName));

            		for(IZOSConnectionMonitor monitor: monitors)
            		{
            			if (monitor.getID().equals(this.zosid))
            			{
            				foundDisconnected = true;
            			}
            		}

            		if (!foundDisconnected)
            		{
            			//Nothing in this sequence has changed
            			continue;
            		}

            		for(IZOSConnectionMonitor monitor: monitors)
            		{
            			if (!monitor.getID().equals(this.zosid))
            			{
            				if (monitor.isConnected())
            				{
            					foundDisconnected = false;
            				}
            			}
            		}

            		// Leaves the sequence loop, so no later sequence of this session is handled
            		// for this event.
            		if(!foundDisconnected)
            		{
            			//Another connection of the session is still active
            			break;
            		}

            		Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(seq, sessionName);
            		// One timestamp for all pairs, so every pair of the sequence shows the same
            		// failure time.
            		Date now = new Date();
            		for (PairLocal localPair : localPairs)
            		{
            			PairExtended extPair = new PairExtended(localPair);
            			extPair.setNewMsgID("IWNR5429E", now);
            			Repository.pair.updatePairLastResult(extPair);
            		}

            		Log.message("ZOSHyperSwapManager", "IOSDisconnect", new CmdResult("IWNR5429E", new String[] { sessionName }));
            		stateMgr.processEvent(new StateChangeEvent("IOS_DISCONNECTED", seq));
            	}
            	else if(zHFOpt != null && zHFOpt.isSet())
            	{
            		// Hardened Freeze reacts only when the sequence's own Hyperswap context is on
            		// the lost connection. Other sysplex connections are not considered here.
            		ZOSID sessionSysplexInfo = ZOSHyperswapManager.instance.getZOSHSContext(sessionName, seq).getZOSID();
            		if(!sessionSysplexInfo.equals(zosid))
            		{
            			continue;
            		}

					Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(
							seq, sessionName);
					Date now = new Date();
					for (PairLocal localPair : localPairs)
					{
						PairExtended extPair = new PairExtended(localPair);
						extPair.setNewMsgID("IWNR5442E", now);
						Repository.pair.updatePairLastResult(extPair);
					}

					// update the state info and save to LS/Cache
					if (stateMgr.isNewHyperSwapRules())
					{
						StateChangeEvent event = new StateChangeEvent("IOS_DISCONNECTED");
						event.setSequenceName(seq);
						stateMgr.processEvent(event);
					}
					else
					{
						stateMgr.updateStateMgrInformation(false, true); // Need to update Cache
					}
					Log.message("ZOSHyperSwapManager", "IOSDisconnect", new CmdResult("IWNR5442E", new String[]
					{ sessionName }));
            	}
            }
         }
         Log.exit(this, METHOD);
      }
	   
   }


   /**
    * Deliver the I/O Supervisor Disconnect event from zOS Comm to TPC-R so that the
    * Session and Pair state in TPC-R can be set to something that properly reflects
    * the error condition.
    *
    * @see com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager#iosDisconnect
    * @param connection the connection descriptor for IOS that is being disconnected
    */
   @Override
   public void iosDisconnect(ZOSConnectionDescriptor connection)
   {
      final String METHOD = "iosDisconnect";

      if (connection == null)
      {
         Log.warning(ZOSHyperswapManager.this, METHOD, "Connection is NULL");
         return;
      }

      if (!CSM.getHaManager().isActive())
      {
         Log.info(ZOSHyperswapManager.this, METHOD, "Not an active server");
         return;
      }

      // Get the session manager
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      if (sessionMgr == null)
      {
         Log.warning(ZOSHyperswapManager.this, METHOD, "sessionMgr is null");
         return;
      }

      // Get the sessions list
      SessionList allSessions = sessionMgr.getSessionOverviews();

      // Retrieve information about all sessions
      if (allSessions.getResultType() != 0 || allSessions.isEmpty())
      {
         Log.warning(ZOSHyperswapManager.this, METHOD,
            "Non info result or null sessions list:" + allSessions.getMsgKey());
         return;
      }

      // Parse the response
      SessionOverview sessions[] = allSessions.getOverviews();
      for (SessionOverview session : sessions)
      {
         // Is the session in "Defined" state?  If so, then there is nothing actionable for TPC-R
         String state = session.getState();
         if (state.equals("Defined"))
         {
            continue;
         }

         // See if the session has the proper connection descriptor and Hyperswap option set
         String sessionName = session.getSessionName();
         Hashtable<String, Options> options = session.getCopyRules().getOptions();
         StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        
 
         List<String> sequences = findHSSequences(stateMgr);
         for (String seq : sequences)
         {
        	 ZOSSysplexOrSystemName zosAssocOpt = null;
        	 HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, seq);
        	 ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, seq);
        	 // The association comes from the session-wide options, so it is the same for every
        	 // sequence of the session.
        	 zosAssocOpt = (ZOSSysplexOrSystemName) options.get("ZOSSysplexOrSystemName");
        	 

        	 // An association that names neither a sysplex nor a system cannot match any
        	 // connection.
        	 if (zosAssocOpt == null || (!zosAssocOpt.isSysplex() && !zosAssocOpt.isSystem()))
        	 {
        		 continue;
        	 }

        	 // Compare the zos association
        	 if (!compareZOSAssocOptionToConnection(zosAssocOpt, connection))
        	 {
        		 continue;
        	 }

        	 // The association matches, so the session should be set to failed state
        	 Log.info(ZOSHyperswapManager.this, METHOD, "Setting IOS Disconnect for session " + sessionName);


			// As in IOSDisconnect, MMHyperswapRules alone selects the Hyperswap path because &&
			// binds before ||.
			if (hsOpt != null && hsOpt.isSet() || session.getCopyRules() instanceof MMHyperswapRules)
        	 {
			 	Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(
			 			seq, sessionName);
			 	updatePairsForIOSDisconnect(localPairs, "IWNR5429E");

			 	// update the state info and save to LS/Cache
			 	sessionMgr.getSessionStateMgr(sessionName).processEvent(
			 			new StateChangeEvent("IOS_DISCONNECTED", seq));
			 	Log.message(ZOSHyperswapManager.this, METHOD, new CmdResult("IWNR5429E", new String[]
			 	{ sessionName }));
        	 }
        	 else if(zHFOpt != null && zHFOpt.isSet())
        	 {
        		 Collection<PairLocal> localPairs = Repository.pair.findPairsBySequence(
        				 seq, sessionName);
        		 updatePairsForIOSDisconnect(localPairs, "IWNR5442E");

        		 // The Hardened Freeze path here raises no state event. It only refreshes the
        		 // cached state manager information.
        		 sessionMgr.getSessionStateMgr(sessionName).updateStateMgrInformation(false, true); // Need to update Cache

        		 Log.message(ZOSHyperswapManager.this, METHOD, new CmdResult("IWNR5442E", new String[]
        				 { sessionName }));
        	 }
         }
      }
   }


	/**
	 * Compare the ZOS association attached to a session versus the ZOS
	 * connection descriptor.
	 *
	 * @param zosAssocOpt
	 *            the ZOS association option of the session
	 * @param connection
	 *            the connection descriptor to compare the association against
	 * @return true, if the zosAssociation denotes a system or sysplex that
	 *         matches the incoming connection descriptor
	 */
	private boolean compareZOSAssocOptionToConnection(ZOSSysplexOrSystemName zosAssocOpt,
			ZOSConnectionDescriptor connection)
	{
		String METHOD = "compareZOSAssocOptionToConnection";

		if (zosAssocOpt == null)
		{
			Log.error(ZOSHyperswapManager.this, METHOD, "ZOS Association option cannot be null");
			return false;
		}
		if (connection == null)
		{
			Log.error(ZOSHyperswapManager.this, METHOD, "ZOS connection descriptor cannot be null");
			return false;
		}

		// A sysplex association matches only a sysplex connection, and a system association only a
		// system connection. A null name in the option never matches, and names are compared with
		// equals, so case must agree.
		if (zosAssocOpt.isSysplex() && connection.isZOSAssociationASysplex())
		{
			// Compare the sysplex names
			String optSysplexName = zosAssocOpt.getSysplexName();
			if (optSysplexName != null && optSysplexName.equals(connection.getSysplexName()))
			{
				return true;
			}
		}
		else if (zosAssocOpt.isSystem() && connection.isZOSAssociationASystem())
		{
			// Compare the system names
			String optSystemName = zosAssocOpt.getSystemName();
			if (optSystemName != null && optSystemName.equals(connection.getSystemName()))
			{
				return true;
			}
		}

		return false;
	}


   /**
    * Fail the pair in the TPCR database with the specified message
    * @param collection the collection of pairs to update
    * @param msg the message to put into the last result
    */
   private void updatePairsForIOSDisconnect(Collection<PairLocal> collection, String msg)
   {
      // All pairs in the collection get the same timestamp. An empty collection changes nothing.
      Date now = new Date();
      for (PairLocal localPair : collection)
      {
         PairExtended extPair = new PairExtended(localPair);
         extPair.setNewMsgID(msg, now);
         Repository.pair.updatePairLastResult(extPair);
      }
   }


	// Indicates whether an older hyperswap configuration load is expected(true)
	// or not(false).
	private boolean anyOld(boolean hwcgCheckOnly, String ssn, String seq) {
		SessionMgr sm = getSessionMgr();

		// nothing is expected while the session is still in Defined state
		String observedState = sm.getSessionStateMgr(ssn).getState();
		// A session still in Defined state is never expected to have a loaded configuration, in
		// either mode.
		if (observedState.equals("Defined")) {
			return false;
		}

		boolean rc = false;

		if (hwcgCheckOnly) {

			rc = areAnyPairsInHWCGGroup(ssn, seq);

		} else {
			// any pair that is not new means a configuration was loaded before
			PairInfo pairInfo = sm.getPairInfo(ssn, seq);
			if (pairInfo.getResultType() == 0) {
				for (int pairIdx = 0; pairIdx < pairInfo.getPairs().length; pairIdx++) {
					// One pair that is not new is enough to expect an earlier load.
					if (! pairInfo.getPairs()[pairIdx].isNew()) {
						rc = true;
						break;
					}
				}
			} else {
				// A failed pair query is logged and counts as "no configuration expected".
				Log.error(this, "anyOld", "getPairInfo failed with "+pairInfo.getMsgKey());
			}
		}
		Log.info(this, "anyOld", "TPC-R expects a config to exist = "+rc);
		return rc;
	}


	/**
    * Checks if the hyperswap configuration of the sequence has been loaded
    *
    * @param sessionName the session name
    * @param sequenceName the sequence name
    * @return true if loaded, otherwise false
    */
   private boolean hasConfigBeenLoaded(String sessionName, String sequenceName)
   {
      try
      {
         StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
         if (null == sm)
         {
            return false;
         }
         // MM Hyperswap sessions infer the load from pair state instead of the flag kept by the
         // state manager.
         if (sm.getCopyRules() instanceof MMHyperswapRules)
         {
        	return anyOld(false, sessionName, sequenceName);
         }
         return sm.hasHyperswapConfigBeenLoaded(sequenceName);
      }
      catch (Exception e)
      {
         // Any exception is logged and reported as "not loaded".
         Log.exception(ZOSHyperswapManager.this, "hasConfigBeenLoaded", e);
      }
      return false;
   }


   /**
    * Checks if a hyperswap configuration needs to be loaded for any of the sequences
    *
    * @param seqs the sequences to check
    * @return true if a configuration should be loaded, otherwise false
    */
   private boolean shouldLoadConfig(ArrayList<SequenceInfo> seqs)
   {
	   boolean shouldLoadConfig = false;
      try
      {
         for (SequenceInfo sq : seqs)
         {
            StateMgr seqSM = StateMgr.getStateMgr(sq.getSessionName());

            if ((null != seqSM))
            {
               // An MM Hyperswap sequence with non-new pairs always asks for a load. The remaining
               // checks are skipped for it.
               if (seqSM.getCopyRules() instanceof MMHyperswapRules
                  && anyOld(false, sq.getSessionName(), sq.getSequenceName()))
               {
            	  shouldLoadConfig = true;
            	  continue;
               }
               
            	   
               // Only sequences that take part in the session and have no loaded configuration are
               // considered.
               if (!seqSM.hasHyperswapConfigBeenLoaded(sq.getSequenceName())
                  && seqSM.getParticipatingSequences().contains(sq.getSequenceName()))
               {
                  Options opt = getHyperswapOptions(seqSM, sq.getSequenceName());
                  if (null != opt && opt instanceof HyperswapOptions && ((HyperswapOptions) opt).isSet())
                  {
                     com.ibm.csm.common.policy.State s = seqSM.getCopyRules().getState(seqSM.getState(), seqSM.getProductionRole());
                     
                     // A load is wanted only when the session's current state, in its production
                     // role, offers ENABLE_HYPERSWAP.
                     if (null != s.getEvent("ENABLE_HYPERSWAP"))
                     {
                    	 shouldLoadConfig = true;
                     }
                  }
               }               
            }
         }
      }
      catch (Exception e)
      {
         // An exception ends the scan. Whatever was found before it is still returned.
         Log.exception(ZOSHyperswapManager.this, "shouldLoadConfig", e);
      }
      return shouldLoadConfig;
   }


   /**
    * Get the SessionMgr instance.
    *
    * @return the SessionMgr instance
    */
   protected SessionMgr getSessionMgr()
   {
      return CSM.getCSM().getSessionManager();
   }


   /**
    * Get the HaManager instance.
    *
    * @return the HaManager instance
    */
   protected HaManager getHaMgr()
   {
      return CSM.getHaManager();
   }

	// Returns the API version: 2 if the handler supports Hardened Freeze, else 1
	protected byte getVersion(String sessionName, String sequenceName) {
		// Version 1 is the default, also when no handler exists for the sequence.
		byte version = 1;
		ZOSHyperswapHandler hsHandler = getHyperswapHandler(sessionName, sequenceName);
		if (hsHandler == null) {
			return version;
		}
		if (hsHandler.isSupportsZOSHardenedFreeze()) {
			version = 2;
		}
		return version;
	}

	
	/**
	 * Determines if the ZOS connection supports Hardened Freeze
	 * 
	 * @param zConn the z/OS connection
	 * @return boolean
	 */
	@Override
	public boolean isZOSHardenedFreezeSupported(IZOSConnectionMonitor zConn)
	{
		final String METHOD = "isZOSHardenedFreezeSupported";
		Log.entry(ZOSHyperswapManager.this, METHOD);

		// Handlers are keyed by connection ID. An unknown connection reports no support and is not
		// pinged.
		ZOSHyperswapHandler hsHandler = hyperswapHandlers.get(zConn.getID());

		
		if(hsHandler == null)
		{
			return false;
			
		}
		else
		{
			if (!hsHandler.isHasSetSupport() || !hsHandler.isSupportsZOSHardenedFreeze())
			{
				// Ping so that the supported functions of the handler get set
				Log.trace(ZOSHyperswapManager.this, METHOD, "ping the configuration");
				hsHandler.pingHSIB("", hsHandler.getDefaultTimeout(),"H1-H2");
			}
		}

		// The flag is read after the ping, so support learned from the ping response is included.
		return hsHandler.isSupportsZOSHardenedFreeze();
	}


	/**
	 * Updates the support variables of the given hyperswap handler from the response packet
	 */
	@Override
	public void updateSupportedFunctions(ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hsHandler)
   {
		final String METHOD = "updateSupportedFunctions";

		// Update HF support on this connection if necessary
		if (hsrp.isHardenedFreezeSupported())
		{
			Log.info(ZOSHyperswapManager.this, METHOD, "ZOS Hardened Freeze is Supported");
			// Hardened Freeze support is only ever set here, never cleared. A later packet without
			// the flag leaves an earlier true in place.
			hsHandler.setSupportsZOSHardenedFreeze(true);
		}

		//check for AFC support
		if (hsrp.isAvoidFullCopySupported() || CSMConfiguration.get(
	    	         "com.ibm.csm.server.session.ZOSHyperswapManager.overrideAvoidFullCopySupport", false))
		{
			// Logs only when support changes from off to on.
			if (!hsHandler.isSupportsAvoidFullCopy())
			{
				Log.info(ZOSHyperswapManager.this, METHOD, "ZOS Avoid Full Copy is Supported");
			}

			hsHandler.setSupportsAvoidFullCopy(true);
		}
		else
		{
			if(hsrp.isAvoidFullCopySupported())
			{
				Log.info(ZOSHyperswapManager.this, METHOD, "ZOS Avoid Full Copy is not Supported");
			}
			hsHandler.setSupportsAvoidFullCopy(false);
		}

		// mark the handler as being 'support is set'
		hsHandler.setHasSetSupport(true);
	}


	/**
    * Determines if the LoadHyperswapConfig result packet is for a Hyperswap configuration
    * load or an Avoid Full Copy configuration load 
    *
    * @param sessionName the session name
    * @param sequenceName the sequence name
    * @return true if this handles a hyperswap configuration load
    */
	private boolean isHSLoadType(String sessionName, String sequenceName)
	{
		// first check session rules
      SessionMgr seshMgr = getSessionMgr();
      if (seshMgr == null)
      {
         return false;
      }

      StateMgr stateMgr = seshMgr.getSessionStateMgr(sessionName);
      if (stateMgr == null)
      {
         return false;
      }

      CopyRules rules = stateMgr.getCopyRules();
      // MM Hyperswap rules always count as a Hyperswap load, whatever the option says.
      if(rules instanceof MMHyperswapRules)
      {
         return true;
      }
      
      HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, sequenceName);
      // next, check the hyperswap option
  	  if(hsOpt != null && hsOpt.isSet())
  	  {
  		  return true;
  	  }
  	  
  	  return false;
	}
	
	/**
	    * Determines if the LoadHyperswapConfig result packet is for a Hardened Freeze load
	    *
	    * @param sessionName the session name
	    * @param sequenceName the sequence name
	    * @param optionsTable the session options
	    * @return true if this handles a hardened freeze configuration load
	    */
		private boolean isZOSHFOptionSet(String sessionName, String sequenceName, Map<String, Options> optionsTable)
		{
			// first check session rules
	      SessionMgr seshMgr = getSessionMgr();
	      if (seshMgr == null)
	      {
	         return false;
	      }

	      StateMgr stateMgr = seshMgr.getSessionStateMgr(sessionName);
	      if (stateMgr == null)
	      {
	         return false;
	      }

	      CopyRules rules = stateMgr.getCopyRules();
	      // Under MM Hyperswap rules this returns true without looking at the Hardened Freeze
	      // option.
	      if(rules instanceof MMHyperswapRules)
	      {
	         return true;
	      }
	      
	      String zHFOpt = "Hardened Freeze";
	      if(stateMgr.isMultiTargetMMRules())
	      {
	    	  // Multi-target sessions keep one option per sequence, so for sequence "H1-H2" the
	    	  // key becomes "Hardened FreezeH1-H2".
	    	  zHFOpt = zHFOpt +sequenceName;
          }
          ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption) optionsTable.get(zHFOpt);
	      if(hfOpt != null && hfOpt.isSet())
	      {
	    	  return true;
	      }
	      
	      return false;
		}
   /**
    * Processes the response packets for commands loading configurations to IOS. It is the
    * callers responsibility to check that the caller has the correct session name and desired
    * load information 
    *
    * @param hsrp the response packet
    * @param sessionName the session name
    * @param sequenceName the sequence name
    * @param hsHandler the hyperswap handler   
    */
   private void processIOSLoadResult(ZOSHyperswapResponsePacket hsrp, String sessionName, String sequenceName, ZOSHyperswapHandler hsHandler)
   {
      final String METHOD = "processIOSLoadResult";
      
      // Hyperswap loads return here before the null check, so only non-Hyperswap loads (Avoid Full
      // Copy or Hardened Freeze) set last results.
      if(isHSLoadType(sessionName, sequenceName))
      {
    	  return;
      }
      
      if (null == hsrp)
      {
         return;
      }

      RMCmdResult result = processResultPacket(hsrp, sequenceName, hsHandler);
      Log.trace(ZOSHyperswapManager.this, METHOD, "set last results on session "+sessionName);
      setLastResults(sessionName, result, hsrp, sequenceName);      
   }

   
   /**
    * Checks if the AvoidFullCopy bit should be set on the Hyperswap configuration load packet
    *
    * @param sessionName the session name
    * @param function the function being performed
    * @param sequenceName the sequence name
    * @param seqs the sequences participating in the command   
    */
   private boolean isAvoidFullCopyBitNeeded(String sessionName, byte function, String sequenceName, ArrayList<SequenceInfo> seqs)
   {
      ZOSHyperswapHandler hsHandler = getHyperswapHandler(sessionName, sequenceName);
      if (null == hsHandler)
      {
         return false;
      }

      if (!isAvoidFullCopySupportEnabled())
      {
         return false;
      }
      
      // Only function code 1 can carry the Avoid Full Copy bit.
      if(function != 1)
      {
    	  return false;
      }
      // The bit is needed if any participating session under MGM or MGM practice rules has
      // Hyperswap set. Sessions whose info query fails are skipped.
      for (SequenceInfo sq : seqs)
      {
    	  SessionInfo info = getSessionMgr().getSessionInfo(sq.getSessionName());
    	  if (info == null || !info.isSuccessful())
    	  {
    		  continue;
    	  }
    	  
    	  CopyRules rules = info.getCopyRules();
    	  if (rules instanceof MGMRules || rules instanceof MGMPracticeOneSiteRules)
    	  {
    		  StateMgr stMgr = getSessionMgr().getSessionStateMgr(sq.getSessionName());
    		  Options opt = getHyperswapOptions(stMgr, sq.getSequenceName());
    		  if(opt != null && opt instanceof HyperswapOptions)
    		  {
    	    	  if (opt != null && ((HyperswapOptions)opt).isSet())
    			  {
    	    		  return true;
    			  }
    		  }
    	  }
      }      
  	  return false;
   }


   /**
    * Determine if the pair flags denote an H2H3 degraded error.
    *
    * @param flags the pair flags
    */
   private boolean isH2H3Error(int flags)
   {
      // Bit 0x10 marks the degraded state: flags 0x13 gives true, 0x0F gives false.
      if ((flags & 0x10) != 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }


   /**
    * Add H2 or H3 degraded messages to the lastResult for the specified host pair and the sequence 
    * level status message. 
    * 
    * @param sessionName Session name
    * @param sequenceName Sequence name
    * @param srcVolID Source volume data
    * @param tgtVolID Target volume data
    */
   private void addH2H3DegradedMessage(String sessionName, String sequenceName, ESSVolumeIdentification srcVolID, ESSVolumeIdentification tgtVolID)
   {
      final String METHOD = "addH2H3DegradedMessage";

      String seqName = getXdSequence(sessionName, sequenceName);

      if (seqName == null)
      {
         //this sequence is not in a H2-H3 pair
         return;
      }

      // The pair is looked up by the target of the given sequence, as the source within this
      // sequence.
      String masterVolume = tgtVolID.toString(); //target of this sequence is the source for 2nd XD SEQ
      PairLocal pairToUpdate;

      pairToUpdate = Repository.pair.findPairBySourceAndSequence(masterVolume, sessionName, sequenceName);
      if (pairToUpdate == null)
      {
         Log.error(ZOSHyperswapManager.this, METHOD, "Unable to find pair. Source: " +  masterVolume + " Session Name: " + sessionName + " Sequence Name: " + sequenceName);
         return;
      }

      // The flag value goes into the message as hex text, so 0x10 appears as "10".
      pairToUpdate.setLastResult(new HSIBCmdResult("IWNR5445W", new String[] {Integer.toHexString(0x10), pairToUpdate.getSourceID(), pairToUpdate.getTargetID()}));

      // The status message is keyed by the other sequence name plus "HS_DEGRADED", so each such
      // sequence has its own degraded message.
      getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(new HyperswapMessage(seqName + "HS_DEGRADED", "IWNR5445W"));

      Repository.pair.updatePairLastResult(pairToUpdate);
      return;

   }




    /**
     * Returns the sequence to the third site that matches the direction of the given sequence
     * for MGM-type sessions, or null if none applies.
     */
    private String getXdSequence(String sessionName, String sequenceName){
        String METHOD = "getXdSequence" ;

        SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);

        // A missing or failed session query is treated as no third-site sequence.
        if(sessionInfo == null || !sessionInfo.isSuccessful()){
            Log.error(this, METHOD, "Unable to get the sessionInfo for: " + sessionName);
            return null;
        }

        SequenceInfo h1h2Sequence = null;
        String xdSequence = null;

        // There is no break, so if several sequences share the name, the last one wins.
        for(SequenceInfo sequenceInfo : sessionInfo.getSequences()){
            if(sequenceInfo.getSequenceName().equals(sequenceName)){
                h1h2Sequence = sequenceInfo;
            }
        }

        if(h1h2Sequence != null){
            // MGMRules is tested before MGMPracticeOneSiteRules. A true direction means the H2
            // side, so the third-site leg starts at H2; otherwise it starts at H1. Any other rules
            // type leaves the result null.
            if(sessionInfo.getCopyRules() instanceof MGMRules && h1h2Sequence.getSeqDirection()){
                xdSequence = "H2-H3";
            }else if(sessionInfo.getCopyRules() instanceof MGMRules){
                xdSequence = "H1-H3";
            }else if (sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules && h1h2Sequence.getSeqDirection()){
                xdSequence = "H2-I3";
            }else if (sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules){
                xdSequence = "H1-I3";
            }
        }else{
            // An unknown sequence name is logged and yields null, the same result as a non-MGM
            // session.
            Log.error(this, METHOD, "Unable to find h1h2Sequence. Session Name: " + sessionName + " Sequence Name: " + sequenceName );
        }

        return xdSequence;
    }

    /**
     * Used to determine if the session is a MGM or a MGMPracticeOneSite with HyperSwap set
     * @param sessionName name of session to check
     * @return true if session is of type MGM or MGMPracticeOneSite and has the HyperSwap option set, false otherwise
     */
    private boolean isMGMType(String sessionName){
        SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);
        if(sessionInfo == null || !sessionInfo.isSuccessful()){
            return false;
        }
        CopyRules rules = sessionInfo.getCopyRules();
        if(rules instanceof MGMRules || rules instanceof MGMPracticeOneSiteRules){
            Options opt = rules.getOptions().get("HYPERSWAP");
            // The option is checked to be HyperswapOptions before the cast; any other type, or no
            // entry, counts as not set.
            if(opt!=null && opt instanceof HyperswapOptions){
                return opt!=null && ((HyperswapOptions)opt).isSet();
            }
        }
        return false;
    }

    /**
     * Determines whether to invoke incremental flash on z/OS or set up full copies based on CSMConfig parameter
     * @return true if support enabled, false if it is to be disabled
     */
    private boolean isAvoidFullCopySupportEnabled() {

        // If the configuration key is absent, support is enabled.
        return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.enableAvoidFullCopySupport",true);
    }

	/**
	 * Returns the ZOSHyperswapHandler for the associated state mgr if item exists, otherwise NULL
	 *
	 * @param sessionName the name of session to get state mgr for
	 * @param sequenceName the sequence name
	 *
	 * @return The ZOSHyperswapHandler
	 */
	protected ZOSHyperswapHandler getHyperswapHandler(String sessionName, String sequenceName) {
	    ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
	    return getHyperswapHandler(context.getZOSID());
	}

	/**
	 * Returns the ZOSHyperswapHandler for the associated state mgr if item exists, otherwise NULL
	 *
	 * @param stateMgr The state manager to use if one is provided, null otherwise
	 * @param sessionName the name of session to get state mgr for
	 * @param sequenceName the sequence name
	 *
	 * @return The ZOSHyperswapHandler
	 */
	private ZOSHyperswapHandler getHyperswapHandler(StateMgr stateMgr, String sessionName, String sequenceName) {
        ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
        return getHyperswapHandler(context.getZOSID(stateMgr));
    }

	/**
	 * Returns the ZOSHyperswapHandler for the given z/OS id, creating it if needed, or NULL if the id is NULL
	 *
	 * @param zosid the z/OS id
	 *
	 * @return The ZOSHyperswapHandler
	 */
	private ZOSHyperswapHandler getHyperswapHandler(ZOSID zosid) {
        if(zosid == null){
            return null;
        }

        ZOSHyperswapHandler hyperswapHandler = null;
        // The lookup and the create run under one lock on the map, so two threads asking for the
        // same z/OS id end up sharing one handler instead of each creating its own.
        synchronized( hyperswapHandlers ) {
            hyperswapHandler = hyperswapHandlers.get(zosid);
            if ( hyperswapHandler == null ) {
                hyperswapHandler = createZOSHyperswapHandler(zosid);
                hyperswapHandlers.put(zosid, hyperswapHandler);
            }
        }
        return hyperswapHandler;
	}

	public void shutdownHyperSwapHandler(ZOSID zosid) {
        // Shutdown and removal share the same lock as creation, so no caller can fetch this
        // handler between its shutdown and its removal; the next lookup for this id creates a
        // fresh handler.
        synchronized( hyperswapHandlers ) {
            ZOSHyperswapHandler handler = hyperswapHandlers.get(zosid);
            if (handler != null)
                handler.shutdown();
            hyperswapHandlers.remove(zosid);
        }
    }

    private HSIBCmdResult buildHSIBCmdFailedResult(String sessionName, HSIBCommandResult result) {
        // The message arguments are, in order, the session name, the return code string and the
        // reason code string.
        return new HSIBCmdResult("IWNR5425E",
            new String[] {sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr()});
    }

    /**
     * Pings the session's hyperswap handler to check whether the session is loaded without errors.
     *
     * @param sessionName the session name to look for
     */
    public boolean isSessionLoadedNoErrors(StateMgr stateMgr, String sessionName, String sequenceName) {
        String METHOD = "isSessionLoadedNoErrors";
        Log.entry(this, METHOD);

        // Get handler
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(stateMgr, sessionName, sequenceName);
        if (hyperswapHandler == null) {
            Log.error(this, "isSessionLoadedNoErrors", "Hyperswap Handler is null");
            return false;
        }

        // Send command
        HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);

        // If successful then session is loaded and has no errors
        return res.getReturnCode() == 0 && (res.getResults() != null && (res.getResults().getSessionStatusFlags() == 0));
    }

    /**
     * Retrieves the {@link HyperswapOptions} applied to the session.
     *
     * @param stateMgr state manager for the session.
     * @param sequenceName name of sequence (H1-H2/H2-H1)
     * @return The {@link HyperswapOptions} applied to the session.
     *         This value is <code>null</code> if the stateMgr is <code>null</code>
     */
    public HyperswapOptions getHyperswapOptions(StateMgr stateMgr, String sequenceName) {
        if (null == stateMgr) return null;
        // For multi-target rules, the key has the sequence name appended, so "H1-H2" looks up
        // "HYPERSWAPH1-H2". Other rules use the plain "HYPERSWAP" key.
        if (stateMgr.isMultiTargetMMRules()) {
            return (HyperswapOptions) stateMgr.getCopyRules().getOptions().get("HYPERSWAP" + sequenceName);
        } else {
            return (HyperswapOptions) stateMgr.getCopyRules().getOptions().get("HYPERSWAP");
        }
    }

    /**
     * Retrieves the {@link ZOSHardenedFreezeOption} applied to the session.
     *
     * @param stateMgr state manager for the session.
     * @param sequenceName name of sequence (H1-H2/H2-H1)
     * @return The {@link ZOSHardenedFreezeOption} applied to the session.
     *         This value is <code>null</code> if the stateMgr is <code>null</code>
     */
    public ZOSHardenedFreezeOption getHardenedFreezeOptions(StateMgr stateMgr, String sequenceName) {
        if (null == stateMgr) return null;
        if (stateMgr.isMultiTargetMMRules()) {
            // Same keying as HyperSwap: "H1-H2" looks up "Hardened FreezeH1-H2".
            return (ZOSHardenedFreezeOption) stateMgr.getCopyRules().getOptions().get("Hardened Freeze" + sequenceName);
        } else {
            // The hardened freeze option is not sequence specific here
            Log.debug(this, "getHFOptions", "HF option isset? " + (ZOSHardenedFreezeOption) stateMgr.getCopyRules().getOptions().get("Hardened Freeze"));
            return (ZOSHardenedFreezeOption) stateMgr.getCopyRules().getOptions().get("Hardened Freeze");
        }
    }

    /**
     *
     * @param sessionName name of the session
     * @return list of sequence IDs for the specified session, empty array if session not found
     */
    public String[] getSequencesForSessions(String sessionName) {
        // MM HyperSwap sessions report only H1-H2.
    	// Otherwise return all participating sequences that have HyperSwap specified.
    	StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        // An unknown session yields an empty array, never null.
        if (stateMgr == null) return new String[0];
    	// MM HyperSwap sessions report H1-H2 whatever their participating sequences are.
    	if (stateMgr.getCopyRules() instanceof MMHyperswapRules){
            return new String[] {"H1-H2"};
        }else{
    		ArrayList<String> sequences = new ArrayList<String>(3);
            for (String sequenceName : stateMgr.getParticipatingSequences()) {
                // Participating sequences whose definition is not hyperswapable are left out, so
                // the result can be empty.
                if (stateMgr.getCopyRules().getSequence(sequenceName).isHyperswapable()) {
                    sequences.add(sequenceName);
                }
            }
            return sequences.toArray(new String[sequences.size()]);
    	}
    }


    /**
     * Determines if the thread is the Async Loader and the load with the session name and sequence is currently in process
     *
     * @return true if thread is Async loader and a load of the same session name and sequence is in progress
     */
    public boolean checkForRecursiveLoad(String sessionName, String seqName) {

        // Only an AsyncLoadHelper thread can be running a load, so any other thread never counts
        // as a recursive load.
        if(!(Thread.currentThread() instanceof AsyncLoadHelper)){
            return false;
        }

        AsyncLoadHelper helper = (AsyncLoadHelper)Thread.currentThread();

        // A match needs both the session and the sequence name of the load in progress. A null
        // argument never matches.
        if(helper.sequenceName.equals(seqName) && helper.sessionName.equals(sessionName)){
            return  true;
        }

        return false;
    }
}
