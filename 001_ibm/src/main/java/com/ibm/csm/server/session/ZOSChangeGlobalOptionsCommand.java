package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for generating the CHANGE GLOBAL OPTIONS command for
 * the given sequence and system
 */
public class ZOSChangeGlobalOptionsCommand {
	private final String sessionName;
	private final String sequenceName;

	//In an IOSCC request, the function code is 0x35 (53)
	private static final byte iosFunctionCode = 53;
	
	private static final int sdmFunctionCode = 0xB4; //180 - Hyperswap API command for IOS
	
	
	// the size of the request in bytes
	private final int size = 92;
	
	//POLICY byte 2
	
		// whether multi-target sessions are given priority
	private final byte HSID_UPDATE_HIGHESTPRIORITY=0xFFFFFF80;
	
		// Whether systems of Non-Multi Target is disallowed
	private final byte HSID_UPDATE_DISALLOWNONMULTITARGET =0x40;
	
	
	/**
	 * 0xFFFFFF80 is the int -128, so it fits a byte without a cast, and its low eight bits are
	 * 0x80, the top bit. A plain 0x80 is 128 and would not compile here.
	 */
	private final byte HSID_SWAP_HIGHESTPRIORITY = 0xFFFFFF80;
	private final byte HSID_DISALLOW_NONMULTITARGET = 0x40;
	
	/**
	 * Index into the 92-byte buffer. It is written after the header is built, so it replaces
	 * whatever the header left at offset 27.
	 */
	private final int POLICY_BYTE_2 =27;
	
	/**
	 * Constructor for this class

	 * @param sessionName The name of the session
	 * @param sequenceName The name of the sequence
	 */
	public ZOSChangeGlobalOptionsCommand(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}
	
	
	/**
	 * This method populates the 92-byte CHANGE GLOBAL OPTIONS buffer which is sent to the host 
	 * as the payload for the HyperSwap API command. The required byte positions are filled by 
	 * utility methods and the actual values are filled by this method
	 * 
	 * @return A pre-defined byte array
	 * @throws UnsupportedEncodingException
	 */
	public byte[] buildBuffer() throws UnsupportedEncodingException {
		
		ZOSHyperswapManager hsManager = ZOSHyperswapManager.getInstance();
		
		// Bits 6 and 7 are set: 0x40 | 0x80 = 0xC0, which is -64 as a signed byte.
		byte policy= (byte) (1<<6 | 1<<7); //CALLBACKENABLED_UPDATE=1 - Needs to be set to 1 to indicate that Global options are permitted when there’s a pending update
		
		Map<ZOSHyperswapManager.SSIDPair, List<Pair>> ssids = hsManager.getSsidMap(sessionName, false, false, sequenceName);
		List<Pair> pairs = hsManager.getPairs(ssids);
		
		byte[] buffer = hsManager.getSsidArrayHeader(ssids, pairs, sessionName, iosFunctionCode, policy, size, sequenceName, false);
		
		// Starts at zero so only the flags chosen below are set. With both flags set the byte is
		// 0xC0.
		byte policyByte2 = 0x00 ;
		// determine whether (Multi-Target?) MTV sessions are to be given high priority
		if (hsManager.isMultiTargetPriorityBitNeeded(sessionName)){
			policyByte2 |= HSID_UPDATE_HIGHESTPRIORITY;
		}
		
		// determine whether non-(Multi-Target?) systems are being disallowed
		if (hsManager.isDisallowNonMultiTargetSystem(sessionName)){
			policyByte2 |=  HSID_UPDATE_DISALLOWNONMULTITARGET;
		}
		// Must come after getSsidArrayHeader, since that call creates the buffer.
		buffer[POLICY_BYTE_2] =  policyByte2 ;
		
		return buffer;			
	}
	
	
	/**
	 * This is the main handler for handling the HyperSwap API CHANGE GLOBAL OPTIONS command
	 * 
	 * @param sessionName The name of the session to run the command against
	 * @return A CmdResult with the status of the HyperSwap API CHANGE GLOBAL OPTIONS command
	 */
	public static CmdResult issueChangeGlobalOptionsCommand(String sessionName, boolean callerHasLock){
		final String METHOD = "issueChangeGlobalOptionsCommand";
		String sequenceName = findSequenceName(sessionName);
		ZOSChangeGlobalOptionsCommand command = new ZOSChangeGlobalOptionsCommand(sessionName, sequenceName);
		ZOSHyperswapManager hsManager = ZOSHyperswapManager.getInstance();
		ZOSHyperswapHandler hsHandler = hsManager.getHyperswapHandler(sessionName, sequenceName);
		
		// Checked before the buffer is built, so a session with no handler never reads the SSID
		// map.
		if (hsHandler == null) {
			return new CmdResult("IWNR1824E", new String[]{});
		}
		
		byte[] buffer = null;
		try {
			buffer = command.buildBuffer();
		} catch (UnsupportedEncodingException e) {
			Log.exception(ZOSChangeGlobalOptionsCommand.class, METHOD, e);
			return new CmdResult("IWNR2999E",new String[]{});
		}
		
		// Blocks until the host replies or the handler's default timeout passes. callerHasLock is
		// passed through unchanged.
		HSIBCommandResult result = hsHandler.sendHISBCommandSync(sdmFunctionCode, buffer.length, buffer, hsHandler.getDefaultTimeout(), callerHasLock);
		
		// There are two levels of failure. A nonzero transport code is reported with reason "0".
		// Otherwise the response packet's own return and reason codes are checked.
		if (result.getReturnCode() != 0) {
			return new CmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(result.getReturnCode()), "0"});
		} else {
			ZOSHyperswapResponsePacket packet = result.getResults();
			if (packet.getReturnCode() != 0) {
				return new CmdResult("IWNR5425E", new String[]{sessionName, Integer.toString(packet.getReturnCode()), Integer.toString(packet.getReasonCode())});
			}
		}
		
		// Reached only when both the transport and the packet return code are zero.
		return new CmdResult("IWNH1000I", new String[]{});
	}
	
	
	/**
	 * This method finds the first sequence whose HyperSwap configuration has been loaded,
	 * otherwise the first participating sequence, otherwise "H1-H2"
	 * 
	 * @param sessionName The name of the session to use
	 * @return A sequence name
	 */
	private static String findSequenceName(String sessionName){
		// The first sequence with a loaded HyperSwap configuration wins at once. Otherwise the
		// first participating sequence in iteration order is used, and with none, "H1-H2".
		String sequenceName = null;
		StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
		for (String sequence : stateMgr.getParticipatingSequences()){
			if (stateMgr.hasHyperswapConfigBeenLoaded(sequence)){
				return sequence;
			}
			if (sequenceName == null){
				sequenceName = sequence;
			}
		}
		if (sequenceName == null){
			return "H1-H2";
		}
		return sequenceName;
	}
	

}
