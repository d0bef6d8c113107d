package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
	/**
	 * Keep this declared above SESSION_NAME_BYTES. Static fields initialize in textual order, and
	 * the fallback path in getSessionBlankAsEBCDIC logs with CLASS.
	 */
	private final static String CLASS = ZOSHyperswapManager.class.getName();

	/* blank session name in EBCDIC for use in API call */
	public static final byte[] SESSION_NAME_BYTES = getSessionBlankAsEBCDIC();
	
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
	    
	    loadStruct[arrayOffset++] = 0; // policy bits - RESERVED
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
}
