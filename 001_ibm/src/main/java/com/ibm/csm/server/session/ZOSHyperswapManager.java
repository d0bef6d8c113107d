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

public class ZOSHyperswapManager implements IZOSHyperswapManager,
		InternalEventListener, CSMComponent, IZOSEventManager {

	private static final String CLASS = ZOSHyperswapManager.class.getName();

	/* Configuration options: */
	private static final String ALLOW_NON_MULI_TARGET_SYSTEM = "com.ibm.csm.server.session.ZOSHyperswapManager.allowNonMultiTargetSystem";
	private static final String ENABLE_OTHER_HS_SEQ_RELOAD_PROP = "com.ibm.csm.server.session.ZOSHyperswapManager.reloadOtherHSSequence";
	private static final String UPDATED_Z_CONFIG = "CompletedConfigNameMigration";
	private static final String USE_MOCK_VALUES = "com.ibm.csm.server.session.ZOSHyperswapManager.useMockValues";
	private static final String HYPERSWAP_SSID_ARRAY_HEADER = "HyperSwap SSID Array    ";
	private static final String HYPERSWAP_SWAP_ARRAY_HEADER = "HyperSwap Swap Array    ";

	private static final String EBCDIC_ENCODING = "Cp1047";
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

	private static final Set<AsyncLoadHelper> runningHelpers = new HashSet<AsyncLoadHelper>();

	private static final AtomicInteger asyncLoadHelperId = new AtomicInteger(0);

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

	private PeriodicPinger pinger = null;
	private PeriodicPathPinger pathPinger = new PeriodicPathPinger();

	/**
	 * new String yields an object distinct from every interned "" literal, including
	 * NOONE_HAS_LOCK.
	 */
	private String loadLock = new String("");

	private final ConcurrentHashMap<String, ZOSHyperswapContext> zosHSContextes = new ConcurrentHashMap<String, ZOSHyperswapContext>();

	private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap();

	private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID, ZOSHyperswapHandler>();

	private Map<ZOSID, ZOSLSSConnection> zosLSSConnections = new Hashtable<ZOSID, ZOSLSSConnection>();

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

}
