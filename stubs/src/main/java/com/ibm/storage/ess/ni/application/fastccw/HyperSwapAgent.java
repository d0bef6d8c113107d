/*
 * Device stand-in (outside program), part of ZOSHostAgent: the HyperSwap function of the z/OS host.
 * A request (fc 100-190) is a 92-byte header ("HyperSwap SSID Array", function, session short name
 * at 48, request token at 64), for a load followed by the SSID array (84 bytes an element) and the
 * swap array (a 48-byte header, then 92 bytes a pair with the NEDs of both volumes at 24 and 56).
 * Each is answered at once and its response packet (HSRP: the layout of the request, eyecatcher
 * "HyperSwap Rsp SSID Array", response code at 26, return, reason and PLX codes at 72-83) goes to
 * the next held FC_HS_GET_RESULTS request (fc 199) in a block "HSRB". A load keeps the pairs of the
 * session, a swap fails them over on the boxes (the secondaries become suspended primaries of the
 * reverse pairs, the host leaves the old primaries) and drops the configuration, as a purge does;
 * the session status flags of a response tell a session without configuration (0x20000000) and a
 * disabled HyperSwap (0x8000).
 */
package com.ibm.storage.ess.ni.application.fastccw;

import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Box;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Pair;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Volume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HyperSwapAgent {

	static final int HEADER = 92;
	static final int SSID_ELEMENT = 84;
	static final int SWAP_HEADER = 48;
	static final int SWAP_ELEMENT = 92;
	static final int RC_FAILED = 8;
	static final int RC_CONDITIONAL = 4;
	static final int REASON_NOT_DUPLEX = 4;

	private final ZOSHostAgent.Session session;
	/** Tokens and buffer sizes of the held results requests (fc 199), oldest first. */
	private final List<Object[]> held = new ArrayList<Object[]>();
	/** Response packets no results request has taken yet. */
	private final List<byte[]> responses = new ArrayList<byte[]>();
	/** The loaded configuration of each session, by its short name. */
	private final Map<String, byte[]> configurations = new HashMap<String, byte[]>();
	/** The old primaries of swapped pairs, which the host no longer uses. */
	private final Set<Volume> swappedOut = new HashSet<Volume>();
	private boolean enabled = true;

	HyperSwapAgent(ZOSHostAgent.Session session) {
		this.session = session;
	}

	/** Holds a results request (fc 199) until a HyperSwap response packet is there. */
	synchronized void hold(byte[] token, int outSize) throws IOException {
		held.add(new Object[] { token, Integer.valueOf(outSize) });
		deliver();
	}

	/**
	 * Carries out a HyperSwap request and queues its response packet.
	 *
	 * @return false for a function code that is not HyperSwap's
	 */
	synchronized boolean answer(int fc, byte[] token, byte[] input) throws IOException {
		if (fc == 5) {
			session.reply(fc, token, ZOSHostAgent.RC_OK, loadTest(input));
			return true;
		}
		if (fc < 100 || fc > 190 || fc % 10 != 0 || input.length < HEADER) {
			return false;
		}
		String name = ZOSHostAgent.text(input, 48, 16);
		byte[] config = configurations.get(name);
		byte[] packet = fc == 100 || fc == 160 ? input.clone() : config == null || fc == 190 ? Arrays.copyOf(input, HEADER)
				: config.clone();
		int rc = ZOSHostAgent.RC_OK;
		int reason = 0;
		switch (fc) {
			case 100:
			case 160:
				rc = check(packet);
				reason = rc == RC_CONDITIONAL ? REASON_NOT_DUPLEX : 0;
				if (fc == 100 && rc != RC_FAILED) {
					configurations.put(name, input.clone());
				}
				break;
			case 110:
				rc = config == null || !enabled || check(config) != ZOSHostAgent.RC_OK ? RC_FAILED : swap(config);
				break;
			case 120:
				rc = configurations.remove(name) == null ? RC_FAILED : ZOSHostAgent.RC_OK;
				break;
			case 130:
			case 140:
				enabled = fc == 140;
				break;
			default:
		}
		ByteBuffer b = ByteBuffer.wrap(packet);
		ZOSHostAgent.put(packet, 0, "HyperSwap Rsp SSID Array", 24);
		packet[25] = input[25];
		packet[26] = (byte) responseCode(fc);
		b.putInt(28, packet.length).put(64, input, 64, 8);
		int flags = (configurations.containsKey(name) ? 0 : 0x20000000) | (enabled ? 0 : 0x8000);
		b.putInt(72, rc).putInt(76, reason).putInt(80, 0).putInt(84, flags).putInt(88, 0);
		int swapHeader = HEADER + SSID_ELEMENT * b.getInt(36);
		if (fc == 190) {
			b.putInt(32, 0).putInt(36, 0);
		} else if (packet.length >= swapHeader + SWAP_HEADER) {
			ZOSHostAgent.put(packet, swapHeader, "HyperSwap Rsp Swap Array", 24);
		}
		responses.add(packet);
		session.reply(fc, token, ZOSHostAgent.RC_OK, new byte[0]);
		deliver();
		return true;
	}

	private static int responseCode(int fc) {
		switch (fc) {
			case 100: return 1;
			case 110: return 3;
			case 120: return 4;
			case 130: return 20;
			case 140: return 21;
			case 150: return 33;
			case 160: return 34;
			case 170: return 35;
			case 180: return 53;
			default: return 44;
		}
	}

	/** Hands the waiting response packets to the held results requests. */
	private void deliver() throws IOException {
		while (!held.isEmpty() && !responses.isEmpty()) {
			Object[] request = held.remove(0);
			byte[] packet = responses.get(0);
			int outSize = ((Integer) request[1]).intValue();
			boolean fits = 20 + packet.length <= outSize;
			ByteBuffer block = ByteBuffer.allocate(fits ? 20 + packet.length : 20);
			block.putInt(fits ? 0 : ZOSHostAgent.RC_INSUFFICIENT_BYTES).put("HSRB".getBytes(ZOSHostAgent.EBCDIC))
					.putInt(packet.length).putLong(0);
			if (fits) {
				block.put(responses.remove(0));
			}
			session.reply(199, (byte[]) request[0], fits ? 0 : ZOSHostAgent.RC_INSUFFICIENT_BYTES, block.array());
		}
	}

	// -------------------------------------------------------------- the pairs on the boxes

	/** The volumes of the pairs of a configuration, from and to. */
	private static List<Volume[]> pairs(byte[] config) {
		List<Volume[]> pairs = new ArrayList<Volume[]>();
		int at = HEADER + SSID_ELEMENT * ByteBuffer.wrap(config).getInt(36);
		if (config.length < at + SWAP_HEADER) {
			return pairs;
		}
		int count = ByteBuffer.wrap(config).getInt(at + 36);
		for (int i = 0, e = at + SWAP_HEADER; i < count && e + SWAP_ELEMENT <= config.length; i++, e += SWAP_ELEMENT) {
			pairs.add(new Volume[] { ned(config, e + 24), ned(config, e + 56) });
		}
		return pairs;
	}

	/** The volume a NED names: box sequence at 3, LSS at 28, CCA at 30. */
	private static Volume ned(byte[] b, int at) {
		Box box = StorageFacility.boxBySerial(ZOSHostAgent.text(b, at + 3, 5));
		return box == null ? null : box.volume(ByteBuffer.wrap(b).getShort(at + 28), ByteBuffer.wrap(b).getShort(at + 30));
	}

	/**
	 * @return 0 when every pair is full duplex, 4 when one is not, 8 when a volume or pair is
	 *         missing
	 */
	private static int check(byte[] config) {
		int rc = ZOSHostAgent.RC_OK;
		for (Volume[] p : pairs(config)) {
			Pair pair = p[0] == null || p[1] == null ? null : p[0].pairTo(p[1]);
			if (pair == null) {
				return RC_FAILED;
			}
			pair.advance();
			rc = pair.state == StorageFacility.PAIR_FULL_DUPLEX ? rc : RC_CONDITIONAL;
		}
		return rc;
	}

	/**
	 * Fails the pairs over: each pair is suspended, its secondary becomes the suspended primary
	 * of the reverse pair and the host leaves the old primary; the configuration goes.
	 */
	private int swap(byte[] config) {
		for (Volume[] p : pairs(config)) {
			Pair pair = p[0].pairTo(p[1]);
			pair.state = StorageFacility.PAIR_SUSPENDED_FREEZE;
			p[1].secondaryOf = null;
			Pair reverse = p[1].pairTo(p[0]);
			if (reverse == null) {
				reverse = new Pair(p[1], p[0]);
				p[1].primaryOf.add(reverse);
			}
			reverse.state = StorageFacility.PAIR_SUSPENDED_HOST_PRIMARY;
			swappedOut.add(p[0]);
			swappedOut.remove(p[1]);
		}
		configurations.remove(ZOSHostAgent.text(config, 48, 16));
		return ZOSHostAgent.RC_OK;
	}

	/**
	 * The SDM load test (fc 5): each 76-byte element after the 16-byte header names a volume by
	 * sequence, LSS and CCA; it is answered online (flag 0x80000000) unless it is the secondary of
	 * a pair or an old primary the host swapped away from, with its volser.
	 */
	private byte[] loadTest(byte[] input) {
		byte[] r = input.clone();
		ByteBuffer b = ByteBuffer.wrap(r);
		for (int at = 16; at + 76 <= r.length; at += 76) {
			Box box = StorageFacility.boxBySerial(ZOSHostAgent.text(r, at + 4, 8));
			Volume v = box == null ? null : box.volume(r[at + 30] & 0xff, r[at + 31] & 0xff);
			b.putInt(at + 32, v != null && v.secondaryOf == null && !swappedOut.contains(v) ? 0x80000000 : 0).putInt(at + 36, v == null ? RC_FAILED : 0);
			if (v != null) {
				ZOSHostAgent.put(r, at + 48, ZOSHostAgent.volser(v), 6);
			}
		}
		return r;
	}
}
