package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager
implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager
{

	private static long requestCount = 1L;

	private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap();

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
			byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, (byte) 0x01, sequenceName, false, seqsToLoad);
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
		byte[] buffer = getDeviceConfigurationBytes(essVolIDs, policy, (byte) 44);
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
			byte[] h = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 21, policy, loadStruct.length, sequenceName, false);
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
			byte[] h = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 20, policy,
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
			byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 4,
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

	

}
