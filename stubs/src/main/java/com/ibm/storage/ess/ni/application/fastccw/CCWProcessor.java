/*
 * Device stand-in behind the HMC client library (outside code): carries out the CCW commands that
 * reach a storage system over the FastCCW stream, on the in-memory state of StorageFacility, and
 * answers the queries in the byte layouts the CCW result classes read. Commands: remote copy
 * establish (also resume, failover, failback), suspend, terminate, freeze, thaw; FlashCopy
 * establish and withdraw; path establish and remove; Global Mirror session open/close, members,
 * start/resume, pause/terminate. Queries: configuration, remote copy and paths (also extended),
 * FlashCopy, change recording bitmaps, feature codes, fibre ports, Global Mirror sessions,
 * increments, out of sync tracks and master status. The layouts of the Global Mirror answers are described at their methods.
 */
package com.ibm.storage.ess.ni.application.fastccw;

import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Box;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Flash;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Lss;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Master;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Pair;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Path;
import com.ibm.storage.ess.ni.application.fastccw.StorageFacility.Volume;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CCWProcessor {

	static final int CCW_TYPE_COMMAND = 1;
	static final int CCW_TYPE_QUERY = 2;
	static final int CCW_TYPE_CONFIGURATION = 0xa;

	/** Return codes: done; failed, the data holds 32 bytes of sense per volume number. */
	static final int RC_OK = 0;
	static final int RC_SENSE = 1;

	/** The shortest CCW of the commands sent several at a time. */
	static final int MIN_CCW_SIZE = 28;

	/** Size of the remote copy and path query answer. */
	static final int PPRC_QUERY_SIZE = 424;

	/** Host adapter ports of every box. */
	static final int[] PORTS = { 0x0030, 0x0031, 0x0032, 0x0033, 0x0130, 0x0131, 0x0132, 0x0133 };

	private static final Charset EBCDIC = Charset.forName("cp037");

	private static int flashSequence = 1;

	/** The answer to one request: return code and data. */
	static final class Reply {
		final int returnCode;
		final byte[] data;

		Reply(int returnCode, byte[] data) {
			this.returnCode = returnCode;
			this.data = data;
		}
	}

	private CCWProcessor() {
	}

	/**
	 * Carries out one request sent to the box. For a command of several CCWs the buffer holds them
	 * one after the other, each of the same size; the identifier buffer holds the volume numbers
	 * the CCWs address, as ints.
	 */
	static Reply run(Box box, int ccwType, int numberCCWs, byte[] buffer, byte[] ids) {
		synchronized (StorageFacility.class) {
			if (ccwType == CCW_TYPE_CONFIGURATION) {
				return new Reply(RC_OK, configuration(box));
			}
			if (ccwType == CCW_TYPE_QUERY && buffer.length >= 8) {
				try {
					return query(box, buffer);
				} catch (RuntimeException e) {
					return volumeSense(u(buffer[5]));
				}
			}
			List<Integer> failed = new ArrayList<Integer>();
			int n = Math.max(1, numberCCWs);
			int arrived = buffer.length >= n * MIN_CCW_SIZE ? n : 1;
			int stride = buffer.length / arrived;
			for (int i = 0; i < n; i++) {
				if (i >= arrived || stride < 8) {
					// A CCW whose bytes did not come is not carried out.
					failed.add(Integer.valueOf(4 * i + 3 < ids.length ? u(ids[4 * i + 3]) : 0));
					continue;
				}
				byte[] ccw = new byte[stride];
				System.arraycopy(buffer, i * stride, ccw, 0, stride);
				try {
					command(box, ccw, failed);
				} catch (RuntimeException e) {
					failed.add(Integer.valueOf(u(ccw[2])));
				}
			}
			return failed.isEmpty() ? new Reply(RC_OK, new byte[0]) : new Reply(RC_SENSE, sense(failed));
		}
	}

	// ------------------------------------------------------------------ commands

	private static void command(Box box, byte[] c, List<Integer> failed) {
		switch (c[0]) {
		case 0x62:
			pprcEstablish(box, c, failed);
			break;
		case 0x63:
		case 0x64:
			pprcSuspendTerminate(box, c, failed, c[0] == 0x64);
			break;
		case 0x66:
		case 0x67:
			freezeThaw(box, c, c[0] == 0x66);
			break;
		case 0x48:
			flashEstablish(box, c, failed);
			break;
		case 0x49:
			flashWithdraw(box, c, failed);
			break;
		case 0x60:
		case 0x61:
			path(box, c, failed, c[0] == 0x60);
			break;
		case 0x76:
			manageSession(box, c, failed);
			break;
		case 0x77:
			manageSessionMembers(box, c, failed);
			break;
		case 0x78:
		case 0x79:
			globalMirror(box, c, failed, c[0] == 0x78);
			break;
		default:
			// Characteristics, fences, diagnostics: accepted, they change nothing this box keeps.
			break;
		}
	}

	/** Byte layout shared by the volume pair commands: volumes at 2 and 3, LSSs at 4 and 18. */
	private static Volume pairVolume(Box streamBox, byte[] c, boolean source) {
		Box b = StorageFacility.boxBySerial(ebcdic(c, source ? 6 : 20, 10));
		if (b == null && source) {
			b = streamBox;
		}
		return b == null ? null : b.volume(u(c[source ? 4 : 18]), u(c[source ? 2 : 3]));
	}

	private static void pprcEstablish(Box box, byte[] c, List<Integer> failed) {
		Volume src = pairVolume(box, c, true);
		Volume tgt = pairVolume(box, c, false);
		boolean failover = bit(c, 33, 1);
		if (src == null || tgt == null || src == tgt || (!failover && !hasPath(src.lss, tgt.lss))) {
			// Only a failover, which copies nothing, goes without a path.
			failed.add(Integer.valueOf(u(c[2])));
			return;
		}
		boolean failback = bit(c, 33, 2);
		boolean noCopy = !bit(c, 1, 6) && !bit(c, 1, 7);
		Pair pair = src.pairTo(tgt);
		if (failover) {
			// The secondary takes over as a suspended primary of the reverse direction.
			if (src.secondaryOf != null && src.secondaryOf.primary == tgt) {
				src.secondaryOf = null;
			}
			if (pair == null) {
				pair = new Pair(src, tgt);
				src.primaryOf.add(pair);
			}
			pair.state = StorageFacility.PAIR_SUSPENDED_HOST_PRIMARY;
			pair.extendedDistance = bit(c, 1, 4);
			return;
		}
		if (failback) {
			// The old primary becomes the secondary again, whatever it was doing.
			for (Iterator<Pair> it = tgt.primaryOf.iterator(); it.hasNext();) {
				if (it.next().secondary == src) {
					it.remove();
				}
			}
			if (src.secondaryOf != null && src.secondaryOf.primary == tgt) {
				src.secondaryOf = null;
			}
			if (tgt.secondaryOf != null && tgt.secondaryOf.primary != src) {
				tgt.secondaryOf.primary.primaryOf.remove(tgt.secondaryOf);
			}
		} else if (tgt.secondaryOf != null && tgt.secondaryOf.primary != src) {
			failed.add(Integer.valueOf(src.number));
			return;
		}
		if (pair == null) {
			pair = new Pair(src, tgt);
			src.primaryOf.add(pair);
			pair.state = 0;
		}
		tgt.secondaryOf = pair;
		boolean wasSynchronous = pair.state == StorageFacility.PAIR_FULL_DUPLEX;
		pair.extendedDistance = bit(c, 1, 4);
		if (!wasSynchronous || pair.extendedDistance) {
			pair.state = StorageFacility.PAIR_COPY_PENDING;
			pair.copyStart = noCopy ? System.currentTimeMillis() - StorageFacility.COPY_MILLIS
					: System.currentTimeMillis();
		}
	}

	private static void pprcSuspendTerminate(Box box, byte[] c, List<Integer> failed, boolean terminate) {
		Volume src = pairVolume(box, c, true);
		Volume tgt = pairVolume(box, c, false);
		boolean atSecondary = bit(c, 1, 1);
		Pair pair = src == null ? null : src.pairTo(tgt);
		if (pair == null && atSecondary && tgt != null && tgt.secondaryOf != null) {
			pair = tgt.secondaryOf;
		}
		if (pair == null) {
			if (!terminate || src == null) {
				failed.add(Integer.valueOf(u(c[2])));
			}
			return;
		}
		if (terminate) {
			// At the secondary only the secondary lets go; at the primary the whole pair ends.
			if (pair.secondary.secondaryOf == pair) {
				pair.secondary.secondaryOf = null;
			}
			if (!atSecondary) {
				pair.primary.primaryOf.remove(pair);
			}
		} else {
			pair.advance();
			pair.state = atSecondary ? StorageFacility.PAIR_SUSPENDED_HOST_SECONDARY
					: StorageFacility.PAIR_SUSPENDED_HOST_PRIMARY;
		}
	}

	/** Freeze suspends every pair from the source LSS to the target LSS; thaw lets writes go on. */
	private static void freezeThaw(Box box, byte[] c, boolean freeze) {
		Box srcBox = StorageFacility.boxBySerial(ebcdic(c, 4, 10));
		Box tgtBox = StorageFacility.boxBySerial(ebcdic(c, 18, 10));
		Lss src = (srcBox == null ? box : srcBox).lsss.get(Integer.valueOf(u(c[2])));
		// Thaw returns here with no change at all, because this stub holds back no writes; a real
		// storage system releases, on thaw, the writes to the LSS that the freeze was holding.
		if (!freeze || src == null) {
			return;
		}
		for (Volume v : src.volumes.values()) {
			for (Pair p : v.primaryOf) {
				if (p.secondary.lss.box == tgtBox && p.secondary.lss.number == u(c[16])) {
					p.state = StorageFacility.PAIR_SUSPENDED_FREEZE;
				}
			}
		}
		src.paths.remove(tgtBox == null ? "" : pathKey(tgtBox, u(c[16])));
	}

	private static void flashEstablish(Box box, byte[] c, List<Integer> failed) {
		Volume src = box.volume(u(c[4]), u(c[5]));
		Volume tgt = box.volume(u(c[6]), u(c[7]));
		if (src == null || tgt == null || src == tgt) {
			failed.add(Integer.valueOf(u(c[5])));
			return;
		}
		Flash old = src.flashWith(tgt);
		for (Flash f : tgt.flashes) {
			if (f != old && f.target == tgt) {
				failed.add(Integer.valueOf(src.number));
				return;
			}
		}
		if (old != null) {
			// Refresh, restore or reverse restore: the relationship starts again in this direction.
			old.source.flashes.remove(old);
			old.target.flashes.remove(old);
		}
		Flash f = new Flash(src, tgt, flashSequence++);
		f.backgroundCopy = !bitAt(c, 20);
		f.changeRecording = bitAt(c, 23) || bitAt(c, 202);
		f.targetWriteInhibited = bitAt(c, 24);
		f.persistent = bitAt(c, 25) || f.changeRecording;
		f.revertible = bitAt(c, 194);
		f.sourceWriteInhibited = bitAt(c, 195);
		f.spaceEfficientTarget = bitAt(c, 198);
		src.flashes.add(f);
		tgt.flashes.add(f);
	}

	private static void flashWithdraw(Box box, byte[] c, List<Integer> failed) {
		Volume src = box.volume(u(c[4]), u(c[5]));
		Volume tgt = box.volume(u(c[6]), u(c[7]));
		Flash f = src == null ? null : src.flashWith(tgt);
		if (f == null) {
			if (src == null || tgt == null) {
				failed.add(Integer.valueOf(u(c[5])));
			}
			return;
		}
		if (bit(c, 24, 2) || bit(c, 24, 3)) {
			// Commit or revert of a revertible relationship.
			f.revertible = false;
		} else if (bit(c, 2, 1)) {
			f.source.flashes.remove(f);
			f.target.flashes.remove(f);
		} else {
			if (bit(c, 2, 4) && !f.backgroundCopy) {
				f.backgroundCopy = true;
				f.copyStart = System.currentTimeMillis();
			}
			if (bit(c, 2, 7)) {
				f.changeRecording = false;
			}
		}
	}

	private static void path(Box box, byte[] c, List<Integer> failed, boolean establish) {
		// The source and target are named by box name, or by WWNN when bytes 4 and 5 are zero.
		boolean byWWNN = c[4] == 0 && c[5] == 0;
		Box srcBox = byWWNN ? StorageFacility.boxByWWNN(ByteBuffer.wrap(c, 6, 8).getLong())
				: StorageFacility.boxBySerial(ebcdic(c, 4, 10));
		Box tgtBox = byWWNN ? StorageFacility.boxByWWNN(ByteBuffer.wrap(c, 20, 8).getLong())
				: StorageFacility.boxBySerial(ebcdic(c, 18, 10));
		Lss src = (srcBox == null ? box : srcBox).lsss.get(Integer.valueOf(u(c[2])));
		Lss tgt = tgtBox == null ? null : tgtBox.lsss.get(Integer.valueOf(u(c[16])));
		if (src == null || tgt == null || src == tgt) {
			failed.add(Integer.valueOf(0));
			return;
		}
		String key = pathKey(tgtBox, tgt.number);
		if (!establish) {
			src.paths.remove(key);
			return;
		}
		int n = Math.min(8, u(c[31]));
		int[] srcPorts = new int[n];
		int[] tgtPorts = new int[n];
		for (int i = 0; i < n; i++) {
			srcPorts[i] = ByteBuffer.wrap(c, 32 + 4 * i, 2).getShort() & 0xFFFF;
			tgtPorts[i] = ByteBuffer.wrap(c, 34 + 4 * i, 2).getShort() & 0xFFFF;
		}
		if (n == 0) {
			// No port pairs given: the box picks one, over a port that reaches the same port there.
			srcPorts = new int[] { PORTS[0] };
			tgtPorts = new int[] { PORTS[0] };
		}
		if (!src.paths.containsKey(key) && src.paths.size() >= 4) {
			failed.add(Integer.valueOf(0));
			return;
		}
		src.paths.put(key, new Path(tgtBox, tgt.number, tgt.ssid, srcPorts, tgtPorts, bit(c, 1, 1)));
	}

	private static String pathKey(Box box, int lss) {
		return box.getName() + "/" + lss;
	}

	private static boolean hasPath(Lss src, Lss tgt) {
		return src.box == tgt.box || src.paths.containsKey(pathKey(tgt.box, tgt.number));
	}

	/** Opens (or, with byte 1 bit 0, closes) session number byte 15 on LSS byte 2. */
	private static void manageSession(Box box, byte[] c, List<Integer> failed) {
		Lss lss = box.lsss.get(Integer.valueOf(u(c[2])));
		if (lss == null) {
			failed.add(Integer.valueOf(0));
			return;
		}
		Integer session = Integer.valueOf(u(c[15]));
		if (bit(c, 1, 0)) {
			List<Volume> members = lss.sessions.get(session);
			if (members != null && !members.isEmpty()) {
				failed.add(Integer.valueOf(0));
				return;
			}
			lss.sessions.remove(session);
		} else if (!lss.sessions.containsKey(session)) {
			lss.sessions.put(session, new ArrayList<Volume>());
		}
	}

	/** Adds (or, with byte 1 bit 0, removes) the volumes listed from byte 20 on to the session. */
	private static void manageSessionMembers(Box box, byte[] c, List<Integer> failed) {
		Lss lss = box.lsss.get(Integer.valueOf(u(c[2])));
		List<Volume> members = lss == null ? null : lss.sessions.get(Integer.valueOf(u(c[15])));
		if (members == null) {
			failed.add(Integer.valueOf(0));
			return;
		}
		int count = ByteBuffer.wrap(c, 18, 2).getShort() & 0xFFFF;
		int entry = bit(c, 1, 5) ? 28 : 2;
		for (int i = 0; i < count && 20 + i * entry + 1 < c.length; i++) {
			Volume v = lss.volumes.get(Integer.valueOf(u(c[20 + i * entry + 1])));
			if (v == null) {
				failed.add(Integer.valueOf(u(c[20 + i * entry + 1])));
			} else if (bit(c, 1, 0)) {
				members.remove(v);
			} else if (!members.contains(v)) {
				members.add(v);
			}
		}
	}

	/** Start or resume (0x78), pause or terminate (0x79) a Global Mirror session on its master. */
	private static void globalMirror(Box box, byte[] c, List<Integer> failed, boolean start) {
		int session = u(c[3]);
		Box masterBox = StorageFacility.boxBySerial(ebcdic(c, start ? 10 : 8, 10));
		if (masterBox == null) {
			masterBox = box;
		}
		Master master = masterBox.masters.get(Integer.valueOf(session));
		if (start) {
			if (master == null) {
				Lss lss = null;
				for (Lss l : masterBox.lsss.values()) {
					if (l.sessions.containsKey(Integer.valueOf(session))) {
						lss = l;
						break;
					}
				}
				if (lss == null) {
					failed.add(Integer.valueOf(0));
					return;
				}
				master = new Master(lss, session);
				masterBox.masters.put(Integer.valueOf(session), master);
			}
			master.formConsistencyGroups();
			master.running = true;
			master.paused = false;
			master.cgInterval = ByteBuffer.wrap(c, 4, 2).getShort() & 0xFFFF;
			master.maxCoordinationTime = ByteBuffer.wrap(c, 6, 2).getShort() & 0xFFFF;
			master.maxDrainTime = ByteBuffer.wrap(c, 8, 2).getShort() & 0xFFFF;
			master.subordinates.clear();
			int count = ByteBuffer.wrap(c, 20, 2).getShort() & 0xFFFF;
			for (int i = 0; i < count && 22 + i * 14 + 14 <= c.length; i++) {
				master.subordinates.add(ebcdic(c, 22 + i * 14 + 4, 10));
			}
			return;
		}
		if (master == null) {
			failed.add(Integer.valueOf(0));
			return;
		}
		if (bit(c, 1, 1) || bit(c, 1, 3)) {
			masterBox.masters.remove(Integer.valueOf(session));
		} else if (bit(c, 1, 0)) {
			master.formConsistencyGroups();
			master.paused = true;
			master.pausedWithConsistency = bit(c, 1, 5);
		}
	}

	// ------------------------------------------------------------------ queries

	private static Reply query(Box box, byte[] c) {
		int lssNumber = u(c[4]);
		int volNumber = u(c[5]);
		Lss lss = box.lsss.get(Integer.valueOf(lssNumber));
		Volume vol = box.volume(lssNumber, volNumber);
		switch (c[6]) {
		case 0x0F:
			return vol == null ? volumeSense(volNumber) : new Reply(RC_OK, pprcQuery(vol));
		case 0x50:
			return vol == null ? volumeSense(volNumber) : new Reply(RC_OK, pprcQueryExtended(vol, u(c[7])));
		case 0x45:
			return vol == null ? volumeSense(volNumber) : new Reply(RC_OK, bitmap(vol));
		case 0x46:
			return vol == null ? volumeSense(volNumber) : new Reply(RC_OK, flashQuery(vol));
		case 0x41:
			return new Reply(RC_OK, featureCodes());
		case 0x49:
			return lss == null ? volumeSense(volNumber)
					: new Reply(RC_OK, fibrePorts(box, ByteBuffer.wrap(c, 8, 8).getLong()));
		case 0x4C:
			return lss == null ? volumeSense(volNumber) : new Reply(RC_OK, sessions(lss, 0, false));
		case 0x4A:
		case 0x4B:
			return lss == null ? volumeSense(volNumber) : new Reply(RC_OK, sessions(lss, u(c[9]), true));
		case 0x51:
			return lss == null ? volumeSense(volNumber) : new Reply(RC_OK, asyncStatus(box, u(c[9])));
		default:
			return volumeSense(volNumber);
		}
	}

	private static Reply volumeSense(int volNumber) {
		List<Integer> failed = new ArrayList<Integer>();
		failed.add(Integer.valueOf(volNumber));
		return new Reply(RC_SENSE, sense(failed));
	}

	/**
	 * The remote copy state of the volume (the pair it is primary of, else the one it is secondary
	 * of) and the paths of its LSS, in the layout PPRCQueryResult and PathQueryResult read.
	 */
	private static byte[] pprcQuery(Volume vol) {
		byte[] r = new byte[PPRC_QUERY_SIZE];
		Pair pair = vol.primaryOf.isEmpty() ? vol.secondaryOf : vol.primaryOf.get(0);
		Volume primary = pairState(r, 0, vol, pair);
		if (pair != null) {
			ByteBuffer.wrap(r, 42, 8).putLong(pair.outOfSyncTracks());
		}
		r[51] = (byte) (vol.trackSize() >> 16);
		r[52] = (byte) (vol.trackSize() >> 8);
		r[53] = (byte) vol.trackSize();
		ByteBuffer.wrap(r, 54, 4).putInt((int) vol.tracks());
		ByteBuffer.wrap(r, 384, 8).putLong(primary.lss.box.wwnn);
		if (pair != null && pair.primary != vol) {
			ByteBuffer.wrap(r, 392, 8).putLong(vol.lss.box.wwnn);
			return r;
		}
		int entry = 0;
		for (Path p : vol.lss.paths.values()) {
			int o = 60 + 80 * entry;
			putEbcdic(r, o, "00", 2);
			putEbcdic(r, o + 2, serial(p.targetBox), 10);
			putShort(r, o + 12, p.targetSsid);
			r[o + 14] = (byte) p.targetLss;
			r[o + 15] = (byte) p.sourcePorts.length;
			for (int i = 0; i < p.sourcePorts.length; i++) {
				putShort(r, o + 16 + 8 * i, p.sourcePorts[i]);
				putShort(r, o + 20 + 8 * i, p.targetPorts[i]);
				r[o + 23 + 8 * i] = 0x13;
			}
			ByteBuffer.wrap(r, 392 + 8 * entry, 8).putLong(p.targetBox.wwnn);
			entry++;
		}
		return r;
	}

	/**
	 * Writes the fields every remote copy query shares (bytes 0 to 37 from offset o): state, flags,
	 * primary and secondary LSS, volume, sequence and SSID. Without a pair the volume stands on both
	 * sides. Returns the primary volume.
	 */
	private static Volume pairState(byte[] r, int o, Volume vol, Pair pair) {
		Volume primary = pair == null ? vol : pair.primary;
		Volume secondary = pair == null ? vol : pair.secondary;
		if (pair != null) {
			pair.advance();
			r[o] = (byte) pair.state;
			if (pair.primary != vol) {
				setBit(r, o + 1, 0);
			}
			if (!hasPath(primary.lss, secondary.lss) || pair.isSuspended()) {
				setBit(r, o + 1, 1);
			}
			if (pair.state == StorageFacility.PAIR_COPY_PENDING && !pair.copyDone()) {
				setBit(r, o + 3, 0);
			}
			int volumeState = pair.isSuspended() ? 4 : pair.state == StorageFacility.PAIR_FULL_DUPLEX ? 7 : 1;
			r[o + 3] |= (byte) (volumeState << 3);
			if (!vol.primaryOf.isEmpty() && vol.secondaryOf != null) {
				setBit(r, o + 3, 6);
			}
		}
		if (vol.lss.fb) {
			setBit(r, o + 1, 7);
		}
		r[o + 4] = (byte) primary.lss.number;
		r[o + 5] = (byte) primary.number;
		r[o + 6] = (byte) secondary.lss.number;
		r[o + 7] = (byte) secondary.number;
		putEbcdic(r, o + 12, serial(primary.lss.box), 10);
		putShort(r, o + 22, primary.lss.ssid);
		putEbcdic(r, o + 24, "00", 2);
		putEbcdic(r, o + 26, serial(secondary.lss.box), 10);
		putShort(r, o + 36, secondary.lss.ssid);
		return primary;
	}

	/**
	 * The extended remote copy query, in the layout PPRCQueryExtendedResult reads: scope (byte 7 of
	 * the CCW) 0 to 2 give one 128 byte device entry (with scope 0 followed by 99 byte path entries,
	 * their count in byte 127); 3 to 5 give an 8 byte header and one device entry per pair of the
	 * volume (and with scope 3 the path entries).
	 */
	private static byte[] pprcQueryExtended(Volume vol, int scope) {
		List<Pair> pairs = new ArrayList<Pair>(vol.primaryOf);
		if (vol.secondaryOf != null) {
			pairs.add(vol.secondaryOf);
		}
		if (pairs.isEmpty() || scope < 3) {
			pairs = new ArrayList<Pair>();
			pairs.add(vol.primaryOf.isEmpty() ? vol.secondaryOf : vol.primaryOf.get(0));
		}
		boolean withPaths = scope == 0 || scope == 3;
		List<Path> paths = withPaths ? new ArrayList<Path>(vol.lss.paths.values()) : new ArrayList<Path>();
		int header = scope < 3 ? 0 : 8;
		byte[] r = new byte[header + 128 * pairs.size() + 99 * paths.size()];
		if (scope >= 3) {
			r[0] = (byte) pairs.size();
			putShort(r, 2, 128);
			r[4] = (byte) paths.size();
			putShort(r, 6, 99);
		}
		for (int i = 0; i < pairs.size(); i++) {
			int o = header + 128 * i;
			Pair pair = pairs.get(i);
			Volume primary = pairState(r, o, vol, pair);
			ByteBuffer.wrap(r, o + 56, 8).putLong(pair == null ? 0 : pair.outOfSyncTracks());
			ByteBuffer.wrap(r, o + 64, 8).putLong(vol.trackSize());
			ByteBuffer.wrap(r, o + 72, 8).putLong(vol.tracks());
			ByteBuffer.wrap(r, o + 80, 8).putLong(primary.lss.box.wwnn);
			putEbcdic(r, o + 96, "00" + vol.lss.box.type, 6);
			putEbcdic(r, o + 105, "00", 2);
			ByteBuffer.wrap(r, o + 117, 8).putLong(vol.lss.box.wwnn);
		}
		if (scope == 0) {
			r[127] = (byte) paths.size();
		}
		for (int i = 0; i < paths.size(); i++) {
			Path p = paths.get(i);
			int o = header + 128 * pairs.size() + 99 * i;
			putEbcdic(r, o + 2, serial(p.targetBox), 10);
			ByteBuffer.wrap(r, o + 12, 8).putLong(p.targetBox.wwnn);
			putShort(r, o + 20, p.targetSsid);
			r[o + 22] = (byte) p.targetLss;
			putEbcdic(r, o + 23, "00" + p.targetBox.type, 6);
			putEbcdic(r, o + 32, "00", 2);
			r[o + 34] = (byte) p.sourcePorts.length;
			for (int j = 0; j < p.sourcePorts.length; j++) {
				putShort(r, o + 35 + 8 * j, p.sourcePorts[j]);
				putShort(r, o + 39 + 8 * j, p.targetPorts[j]);
				r[o + 42 + 8 * j] = 0x13;
			}
		}
		return r;
	}

	/** The FlashCopy relationships of the volume, 40 bytes each after a 16 byte header. */
	private static byte[] flashQuery(Volume vol) {
		List<Flash> flashes = new ArrayList<Flash>();
		for (Flash f : new ArrayList<Flash>(vol.flashes)) {
			if (f.backgroundCopy && !f.persistent && f.tracksRemaining() == 0) {
				// A copy that finished ends a relationship that is not persistent.
				f.source.flashes.remove(f);
				f.target.flashes.remove(f);
			} else {
				flashes.add(f);
			}
		}
		ByteBuffer r = ByteBuffer.allocate(16 + 40 * flashes.size());
		r.putInt(0, flashes.size());
		r.put(4, (byte) 40);
		if (!flashes.isEmpty() && flashes.get(0).target == vol) {
			r.put(5, (byte) 0x08);
		}
		r.putInt(8, flashes.size());
		for (int i = 0; i < flashes.size(); i++) {
			Flash f = flashes.get(i);
			int o = 16 + 40 * i;
			Volume peer = f.source == vol ? f.target : f.source;
			r.put(o, (byte) peer.lss.number);
			r.put(o + 1, (byte) peer.number);
			int b18 = 0x40;
			b18 |= f.source == vol ? 0 : 0x80;
			b18 |= f.backgroundCopy ? 0x20 : 0;
			b18 |= f.backgroundCopy && f.tracksRemaining() > 0 ? 0x10 : 0;
			b18 |= f.persistent ? 0x08 : 0;
			b18 |= f.targetWriteInhibited ? 0x04 : 0;
			b18 |= f.changeRecording ? 0x01 : 0;
			r.put(o + 2, (byte) b18);
			int b19 = (f.revertible ? 0x80 : 0) | (f.sourceWriteInhibited ? 0x40 : 0)
					| (f.spaceEfficientTarget ? 0x10 : 0);
			r.put(o + 3, (byte) b19);
			r.putInt(o + 4, f.sequenceNumber);
			r.putShort(o + 8, (short) f.target.lss.ssid);
			r.putInt(o + 12, (int) f.source.tracks());
			r.putInt(o + 24, (int) f.tracksRemaining());
			r.putInt(o + 28, f.established);
			r.putInt(o + 32, f.established);
		}
		return r.array();
	}

	/**
	 * The change recording bitmap answer: byte 0 bit 0 set when the volume is in no remote copy
	 * pair and so keeps no bitmap; bytes 16 to 23 the tracks of the volume.
	 */
	private static byte[] bitmap(Volume vol) {
		byte[] r = new byte[24];
		if (vol.primaryOf.isEmpty() && vol.secondaryOf == null) {
			setBit(r, 0, 0);
		}
		ByteBuffer.wrap(r, 16, 8).putLong(vol.tracks());
		return r;
	}

	/** Microcode 8.8.50.0 with every remote copy and FlashCopy function installed. */
	private static byte[] featureCodes() {
		// Every box answers with this same fixed microcode level and all-ones feature bytes; a
		// real storage system reports the level and the features it actually has installed.
		byte[] r = new byte[40];
		r[1] = 8;
		r[3] = 8;
		r[5] = 50;
		setBit(r, 12, 6);
		for (int i = 24; i < 40; i++) {
			r[i] = (byte) 0xFF;
		}
		return r;
	}

	/** The ports of this box, each of which reaches the port of the same index on the target. */
	private static byte[] fibrePorts(Box box, long targetWWNN) {
		// Every box answers with the same eight ports from PORTS, all of them reachable whenever
		// the target WWNN names a known box; a real storage system reports its own ports and what
		// each of them actually reaches.
		int n = PORTS.length;
		ByteBuffer r = ByteBuffer.allocate(24 + 2 * n + 4 + n * 5);
		r.putInt(0, r.capacity());
		r.putShort(6, (short) n);
		r.putLong(8, box.wwnn);
		r.putLong(16, targetWWNN);
		for (int i = 0; i < n; i++) {
			r.putShort(24 + 2 * i, (short) PORTS[i]);
		}
		boolean reachable = StorageFacility.boxByWWNN(targetWWNN) != null;
		int o = 24 + 2 * n;
		r.putShort(o, (short) n);
		o += 4;
		for (int i = 0; i < n; i++) {
			r.putShort(o, (short) PORTS[i]);
			r.putShort(o + 2, (short) (reachable ? 0 : 6));
			r.put(o + 4, (byte) (reachable ? 0x80 >> i : 0));
			o += 5;
		}
		return r.array();
	}

	/**
	 * The Global Mirror sessions of the LSS: total size (2 bytes), number of sessions, error byte,
	 * then per session its number, its state on the LSS (0 normal, the only state kept here) and
	 * member count (2 bytes), and per member 5 bytes: LSS, volume, the copy state of the pair it is
	 * primary of and of the pair it is secondary of (0 none), and flags (0x80 join pending, 0x40
	 * remove pending; members join and leave at once here). With outOfSync (increment and out of
	 * sync status queries) each member has 4 more bytes, its out of sync tracks.
	 */
	private static byte[] sessions(Lss lss, int session, boolean outOfSync) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(0);
			int count = 0;
			for (Integer id : lss.sessions.keySet()) {
				count += session == 0 || id.intValue() == session ? 1 : 0;
			}
			out.writeByte(count);
			out.writeByte(0);
			for (java.util.Map.Entry<Integer, List<Volume>> e : lss.sessions.entrySet()) {
				if (session != 0 && e.getKey().intValue() != session) {
					continue;
				}
				out.writeByte(e.getKey().intValue());
				out.writeByte(0);
				out.writeShort(e.getValue().size());
				for (Volume v : e.getValue()) {
					Pair p = v.primaryOf.isEmpty() ? null : v.primaryOf.get(0);
					out.writeByte(lss.number);
					out.writeByte(v.number);
					out.writeByte(p == null ? 0 : p.state);
					out.writeByte(v.secondaryOf == null ? 0 : v.secondaryOf.state);
					out.writeByte(0);
					if (outOfSync) {
						out.writeInt(p == null ? 0 : (int) p.outOfSyncTracks());
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] r = bytes.toByteArray();
		putShort(r, 0, r.length);
		return r;
	}

	/**
	 * The Global Mirror masters of the box (or only session number session when it is not 0): total
	 * size (2 bytes), number of sessions, error byte, then per master its session number, state (1
	 * running, 2 paused, 7 paused with consistency), master LSS, flags (0x80 data not accessible,
	 * never here), consistency group interval, maximum coordination and drain times (2 bytes
	 * each), consistency groups formed (4 bytes), the subordinate count (2 bytes) and the time of the
	 * last consistency group formed (4 bytes, seconds since 1970, 0 when none was formed yet).
	 */
	private static byte[] asyncStatus(Box box, int session) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(0);
			List<Master> masters = new ArrayList<Master>();
			for (Master m : box.masters.values()) {
				if (session == 0 || m.session == session) {
					masters.add(m);
				}
			}
			out.writeByte(masters.size());
			out.writeByte(0);
			for (Master m : masters) {
				m.formConsistencyGroups();
				out.writeByte(m.session);
				out.writeByte(!m.paused ? 1 : m.pausedWithConsistency ? 7 : 2);
				out.writeByte(m.lss.number);
				out.writeByte(0);
				out.writeShort(m.cgInterval);
				out.writeShort(m.maxCoordinationTime);
				out.writeShort(m.maxDrainTime);
				out.writeInt((int) m.consistencyGroups);
				out.writeShort(m.subordinates.size());
				out.writeInt((int) (m.lastConsistencyGroup / 1000));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] r = bytes.toByteArray();
		putShort(r, 0, r.length);
		return r;
	}

	/** The box, its LSSs and volumes in the layout ConfigBuilder reads (version 3). */
	static byte[] configuration(Box box) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(3);
			writeString(out, box.sequence);
			writeString(out, Long.toString(box.wwnn));
			writeString(out, box.type);
			writeString(out, box.model);
			out.writeInt(box.lsss.size());
			for (Lss lss : box.lsss.values()) {
				out.writeInt(lss.number);
				out.writeInt(lss.ssid);
				writeString(out, lss.fb ? "fb" : "ckd");
				out.writeInt(lss.volumes.size());
				for (Volume v : lss.volumes.values()) {
					out.writeInt(v.number);
					writeString(out, box.sequence + String.format("%02X%02X", lss.number, v.number));
					writeString(out, "");
					out.writeInt(lss.fb ? 4 : 2);
					writeString(out, Long.toString(v.capacity));
					out.write(new byte[8]);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------ bytes

	/**
	 * 32 bytes of sense for each of the 256 volume numbers: a command reject for each volume that
	 * failed, zeros (done) for the others.
	 */
	private static byte[] sense(List<Integer> failed) {
		byte[] r = new byte[32 * 256];
		for (Integer v : failed) {
			r[32 * v.intValue()] = (byte) 0x80;
			r[32 * v.intValue() + 7] = 0x0F;
			r[32 * v.intValue() + 8] = 0x0E;
		}
		return r;
	}

	/** The ten character name of a box in CCWs: its sequence, zero filled. */
	static String serial(Box box) {
		StringBuilder s = new StringBuilder(box.sequence);
		while (s.length() < 10) {
			s.insert(0, '0');
		}
		return s.substring(s.length() - 10);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes();
		out.writeInt(b.length);
		out.write(b);
	}

	private static String ebcdic(byte[] c, int offset, int length) {
		return offset + length > c.length ? "" : new String(c, offset, length, EBCDIC);
	}

	private static void putEbcdic(byte[] r, int offset, String s, int length) {
		byte[] b = s.getBytes(EBCDIC);
		System.arraycopy(b, 0, r, offset, Math.min(length, b.length));
	}

	private static void putShort(byte[] r, int offset, int value) {
		r[offset] = (byte) (value >> 8);
		r[offset + 1] = (byte) value;
	}

	private static int u(byte b) {
		return b & 0xFF;
	}

	/** Bit bitIndex (0 = high order) of byte byteIndex; false past the end of the buffer. */
	private static boolean bit(byte[] c, int byteIndex, int bitIndex) {
		return byteIndex < c.length && (c[byteIndex] & (0x80 >> bitIndex)) != 0;
	}

	/** A bit by its flat index, byte index times 8 plus bit. */
	private static boolean bitAt(byte[] c, int flatIndex) {
		return bit(c, flatIndex / 8, flatIndex % 8);
	}

	private static void setBit(byte[] r, int byteIndex, int bitIndex) {
		r[byteIndex] |= (byte) (0x80 >> bitIndex);
	}
}
