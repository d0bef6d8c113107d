package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager
implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

		private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap();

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
				byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 3, policy, loadStruct.length, sequenceName, false);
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
	
	
}
