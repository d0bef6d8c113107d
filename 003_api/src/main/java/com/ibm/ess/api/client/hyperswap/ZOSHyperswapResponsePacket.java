/*
 * Parses a host response packet into read-only fields and two lists. The first list holds the SSID
 * (or path) elements, read in order after the 92-byte header. The second is the volume pairs of an
 * optional swap array header, which are then split among the SSID elements by their swap array
 * offsets. All parsing happens in the constructor, through static readers that bounds-check and
 * copy a slice before converting it. After parsing, only the session status flags, the lock marker
 * and the z/OS system can change; the first two are volatile so a change made on one thread is
 * seen by others.
 */
package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A HyperSwap response packet (HSRP) returned by the z/OS host for an HSIB command or posted on
 * its own. It mirrors the layout of the request: a 92-byte header, the SSID array (84 bytes per
 * element) and, when the packet goes on, the swap array header (48 bytes) with its 92-byte
 * elements.
 * <p>
 * Header layout (byte offsets): 0-23 eyecatcher "HyperSwap Rsp SSID Array" (EBCDIC), 24 version,
 * 25 function code, 26 response code, 27 flags (0x80 hardened freeze supported, 0x40 avoid full
 * copy supported, 0x20 HyperSwap degraded), 28-31 packet length, 32-35 SSID array length, 36-39
 * SSID array element count, 40-47 configuration token, 48-63 session short name (EBCDIC), 64-71
 * request token, 72-75 return code, 76-79 reason code, 80-83 PLX return code, 84-87 session
 * status flags, 88-91 device status.
 * <p>
 * Each SSID element holds the packet offset of its first swap array element; its swap elements
 * run up to the first swap element of the next SSID element. Link status responses (code 44)
 * carry path elements instead of SSID elements.
 */
public class ZOSHyperswapResponsePacket implements HSIBConstants {

	/**
	 * Compared with the first bytes decoded as EBCDIC; the string's length sets how many bytes the
	 * check reads.
	 */
	public static final String EYECATCHER = "HyperSwap Rsp SSID Array";
	/**
	 * With these sizes, a packet of n SSID elements has its swap header at 92 + 84n and its first
	 * swap element 48 bytes later; for n = 2 that is 260 and 308.
	 */
	public static final int HEADER_SIZE = 92;
	public static final int SSID_ELEMENT_SIZE = 84;
	public static final int SWAP_HEADER_SIZE = 48;
	public static final int SWAP_ELEMENT_SIZE = 92;

	/**
	 * Bits of byte 27; flags 0xA0, for example, report hardened freeze supported and HyperSwap
	 * degraded but not avoid full copy.
	 */
	private static final int FLAG_HARDENED_FREEZE = 0x80;
	private static final int FLAG_AVOID_FULL_COPY = 0x40;
	private static final int FLAG_HYPERSWAP_DEGRADED = 0x20;

	private final int version;
	private final int functionCode;
	private final int responseCode;
	private final int flags;
	private final String sessionShortName;
	private final long requestToken;
	private final int returnCode;
	private final int reasonCode;
	private final int plxRC;
	/**
	 * Volatile because setSessionStatusFlags may be called from a thread other than the readers of
	 * the packet.
	 */
	private volatile int sessionStatusFlags;
	private final int deviceStatus;
	private final int ssidArrayElementCount;
	private final List<HSRPGenericElement> ssidPairs;
	private final HSRAHeader hsraHeader;
	private volatile boolean callerHasLock = false;
	private ZOSID zosid;

	/**
	 * Parses a response packet.
	 *
	 * @param hsrp the packet bytes, starting with the header
	 * @throws IllegalArgumentException if the packet is too short or its eyecatcher is wrong
	 * @throws UnsupportedEncodingException if EBCDIC is not available
	 */
	public ZOSHyperswapResponsePacket(byte[] hsrp) throws IllegalArgumentException, UnsupportedEncodingException {
		// The header is read at fixed offsets up to byte 91, so a shorter array is refused before
		// any read; null is refused the same way rather than failing later.
		if (hsrp == null || hsrp.length < HEADER_SIZE) {
			throw new IllegalArgumentException("HSRP is shorter than its header");
		}
		if (!EYECATCHER.equals(buildStringFromPortionOfByteArray(hsrp, 0, EYECATCHER.length(), EBCDIC_ENCODING))) {
			throw new IllegalArgumentException("HSRP eyecatcher not found");
		}
		// Bytes 28-35 and 40-47 are not kept; the counts and codes come from the single bytes and
		// big-endian words read here.
		version = ByteArrayConverter.convertByteToInt(hsrp[24]);
		functionCode = ByteArrayConverter.convertByteToInt(hsrp[25]);
		responseCode = ByteArrayConverter.convertByteToInt(hsrp[26]);
		flags = ByteArrayConverter.convertByteToInt(hsrp[27]);
		ssidArrayElementCount = getIntegerFromPortionOfByteArray(hsrp, 36);
		sessionShortName = buildStringFromPortionOfByteArray(hsrp, 48, 16, EBCDIC_ENCODING);
		requestToken = getLongFromPortionOfByteArray(hsrp, 64);
		returnCode = getIntegerFromPortionOfByteArray(hsrp, 72);
		reasonCode = getIntegerFromPortionOfByteArray(hsrp, 76);
		plxRC = getIntegerFromPortionOfByteArray(hsrp, 80);
		sessionStatusFlags = getIntegerFromPortionOfByteArray(hsrp, 84);
		deviceStatus = getIntegerFromPortionOfByteArray(hsrp, 88);

		// A negative count from the packet would make the capacity negative and throw, hence the
		// max; the loop below then reads no element.
		ssidPairs = new ArrayList<HSRPGenericElement>(Math.max(0, ssidArrayElementCount));
		int offset = HEADER_SIZE;
		for (int i = 0; i < ssidArrayElementCount; i++) {
			// The response code decides the element type for the whole array: link status
			// responses are read as path elements at the same 84-byte stride.
			if (responseCode == HSRP_RESPONSE_CODE_LINK_STATUS) {
				ssidPairs.add(new HSRPPathElement(hsrp, offset));
			} else {
				ssidPairs.add(new HSRPSSIDElement(hsrp, offset));
			}
			offset += SSID_ELEMENT_SIZE;
		}

		// The swap array is optional: it is read only when at least a full 48-byte header follows
		// the SSID array; otherwise the header stays null and no SSID element gets a swap array.
		if (hsrp.length >= offset + SWAP_HEADER_SIZE) {
			hsraHeader = new HSRAHeader(hsrp, offset);
			int firstElement = offset + SWAP_HEADER_SIZE;
			// Trusts the header's entry count only as far as whole elements fit: a count of 5, a
			// first element at 308 and a 600-byte packet give (600 - 308) / 92 = 3 entries, and a
			// trailing partial element is ignored.
			int entries = Math.min(hsraHeader.getArrayEntries(), (hsrp.length - firstElement) / SWAP_ELEMENT_SIZE);
			for (int i = 0; i < entries; i++) {
				hsraHeader.getVolumePairs().add(new HSRAElement(hsrp, firstElement + i * SWAP_ELEMENT_SIZE));
			}
			// Runs after all volume pairs are added, because each range's end defaults to the full
			// list size.
			assignSwapArrays(firstElement, hsraHeader.getVolumePairs());
		} else {
			hsraHeader = null;
		}
	}

	/**
	 * Gives each SSID element the swap elements from its swap array offset up to the offset of
	 * the next SSID element that has one.
	 */
	private void assignSwapArrays(int firstElement, List<HSRAElement> pairs) {
		for (int i = 0; i < ssidPairs.size(); i++) {
			HSRPGenericElement ssid = ssidPairs.get(i);
			// Turns a packet offset into a list index: with the first element at 308, offset 492
			// gives (492 - 308) / 92 = 2.
			int start = (ssid.getSwapArrayOffset() - firstElement) / SWAP_ELEMENT_SIZE;
			// An SSID element whose offset lies before the swap array or past the last parsed pair
			// is skipped and never gets setSwapArray called.
			if (ssid.getSwapArrayOffset() < firstElement || start >= pairs.size()) {
				continue;
			}
			int end = pairs.size();
			// The range ends at the first later SSID element with a valid offset beyond this
			// start; later elements with an earlier or equal index are passed over, so two SSID
			// elements with the same offset both receive the same pairs.
			for (int j = i + 1; j < ssidPairs.size(); j++) {
				int next = (ssidPairs.get(j).getSwapArrayOffset() - firstElement) / SWAP_ELEMENT_SIZE;
				if (ssidPairs.get(j).getSwapArrayOffset() >= firstElement && next > start) {
					end = Math.min(next, end);
					break;
				}
			}
			// The sublist is copied into a new ArrayList, so later changes to the header's volume
			// pairs do not show in this SSID element's swap array.
			ssid.setSwapArray(new ArrayList<HSRAElement>(pairs.subList(start, end)));
		}
	}

	/**
	 * Reads a big-endian int at start.
	 *
	 * @throws IllegalArgumentException if the four bytes do not lie inside the array
	 */
	public static int getIntegerFromPortionOfByteArray(byte[] array, int start) throws IllegalArgumentException {
		return ByteArrayConverter.buildIntegerFromByteArray(portion(array, start, 4));
	}

	/**
	 * Reads a big-endian short at start.
	 *
	 * @throws IllegalArgumentException if the two bytes do not lie inside the array
	 */
	public static short getShortFromPortionOfByteArray(byte[] array, int start) throws IllegalArgumentException {
		// The converter's result is narrowed to short, keeping only its low 16 bits.
		return (short) ByteArrayConverter.buildIntFromTwoBytes(portion(array, start, 2));
	}

	/**
	 * Reads a big-endian long at start.
	 *
	 * @throws IllegalArgumentException if the eight bytes do not lie inside the array
	 */
	public static long getLongFromPortionOfByteArray(byte[] array, int start) throws IllegalArgumentException {
		return ByteArrayConverter.getLongFromByteArray(portion(array, start, 8));
	}

	/**
	 * Decodes length bytes from start with the given encoding.
	 *
	 * @throws IllegalArgumentException if the bytes do not lie inside the array
	 */
	public static String buildStringFromPortionOfByteArray(byte[] array, int start, int length, String encoding)
			throws IllegalArgumentException, UnsupportedEncodingException {
		return new String(portion(array, start, length), encoding);
	}

	private static byte[] portion(byte[] array, int start, int length) {
		// Written as a difference rather than start + length so large values cannot overflow past
		// the test; with a 92-byte array, an int at 88 passes and one at 90 throws.
		if (start < 0 || length < 0 || array.length - start < length) {
			throw new IllegalArgumentException("Index into buffer is invalid.");
		}
		byte[] bytes = new byte[length];
		System.arraycopy(array, start, bytes, 0, length);
		return bytes;
	}

	/**
	 * The name of an HSIB function code, for messages.
	 */
	public static String getFunctionCodeString(int functionCode) {
		// For messages only; a code with no case gives a text naming the number rather than
		// throwing.
		switch (functionCode) {
		case ZOS_LOAD_CONFIGURATION_CODE:
			return ZOS_LOAD_CONFIGURATION_CODE_STR;
		case ZOS_SWAP_CONFIGURATION_CODE:
			return ZOS_SWAP_CONFIGURATION_CODE_STR;
		case ZOS_PURGE_CONFIGURATION_CODE:
			return ZOS_PURGE_CONFIGURATION_CODE_STR;
		case ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE:
			return ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE_STR;
		case ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE:
			return ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE_STR;
		case ZOS_PING_CODE:
			return ZOS_PING_CODE_STR;
		case ZOS_HSIB_GET_DIRECTION:
			return ZOS_HSIB_GET_DIRECTION_STR;
		case ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE:
			return ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE_STR;
		case ZOS_FICON_HDS_DISCOVER_QUERY:
			return ZOS_FICON_HDS_DISCOVER_QUERY_STR;
		default:
			return "Unknown function code " + functionCode;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public int getPlxRC() {
		return plxRC;
	}

	public long getRequestToken() {
		return requestToken;
	}

	public String getSessionShortName() {
		return sessionShortName;
	}

	public int getSessionStatusFlags() {
		return sessionStatusFlags;
	}

	/**
	 * Keeps a deferred packet current with the status flags of a newer packet of its session.
	 */
	public void setSessionStatusFlags(int sessionStatusFlags) {
		this.sessionStatusFlags = sessionStatusFlags;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public int getSsidArrayElementCount() {
		return ssidArrayElementCount;
	}

	/**
	 * The SSID elements (path elements for a link status response), in packet order.
	 */
	public List<HSRPGenericElement> getSsidPairs() {
		return ssidPairs;
	}

	/**
	 * The swap array header with all its volume pairs, or null when the packet has none.
	 */
	public HSRAHeader getHsraHeader() {
		return hsraHeader;
	}

	public boolean isHardenedFreezeSupported() {
		return (flags & FLAG_HARDENED_FREEZE) != 0;
	}

	public boolean isAvoidFullCopySupported() {
		return (flags & FLAG_AVOID_FULL_COPY) != 0;
	}

	public boolean isHyperSwapDegraded() {
		return (flags & FLAG_HYPERSWAP_DEGRADED) != 0;
	}

	public boolean isCallerHasLock() {
		return callerHasLock;
	}

	/**
	 * Whether the command that this packet answers was sent while its caller held the session
	 * lock.
	 */
	public void setCallerHasLock(boolean callerHasLock) {
		this.callerHasLock = callerHasLock;
	}

	public ZOSID getZOSID() {
		return zosid;
	}

	/**
	 * The z/OS system the packet came from.
	 */
	public void setZOSID(ZOSID zosid) {
		this.zosid = zosid;
	}

	@Override
	public String toString() {
		// Return, reason and PLX codes, status flags, device status and flags print in hex, the
		// rest in decimal; the z/OS system is appended last even when it is still null.
		StringBuffer sb = new StringBuffer("HSRP: ");
		sb.append("Version = ").append(version);
		sb.append(", Function Code = ").append(functionCode);
		sb.append(", Response Code = ").append(responseCode);
		sb.append(", Return Code = ").append(Integer.toHexString(returnCode));
		sb.append(", Reason Code = ").append(Integer.toHexString(reasonCode));
		sb.append(", PLX RC = ").append(Integer.toHexString(plxRC));
		sb.append(", Request Token = ").append(requestToken);
		sb.append(", Session Short Name = ").append(sessionShortName);
		sb.append(", Session Status Flags = ").append(Integer.toHexString(sessionStatusFlags));
		sb.append(", Device Status = ").append(Integer.toHexString(deviceStatus));
		sb.append(", Flags = ").append(Integer.toHexString(flags));
		sb.append(", SSID Elements = ").append(ssidArrayElementCount);
		if (hsraHeader != null) {
			sb.append(", HSRA = {").append(hsraHeader).append("}");
		}
		sb.append(", ").append(zosid);
		return sb.toString();
	}
}
