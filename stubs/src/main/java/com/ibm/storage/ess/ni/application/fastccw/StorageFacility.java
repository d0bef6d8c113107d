/*
 * Device stand-in behind the HMC client library (outside code): the storage systems the HMC
 * manages, kept in memory. They are configured from the data file ess-storage-systems.txt and hold
 * the remote copy pairs, FlashCopy relationships, paths and Global Mirror sessions that the
 * commands create. Copies take COPY_MILLIS to complete.
 */
package com.ibm.storage.ess.ni.application.fastccw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class StorageFacility {

	static final String DATA_FILE = "ess-storage-systems.txt";

	/** How long an initial copy or a background copy runs. */
	static final long COPY_MILLIS = 5000;

	/** Pair states, as the PPRC query reports them. */
	static final int PAIR_COPY_PENDING = 1;
	static final int PAIR_FULL_DUPLEX = 2;
	static final int PAIR_SUSPENDED_HOST_PRIMARY = 3;
	static final int PAIR_SUSPENDED_HOST_SECONDARY = 4;
	static final int PAIR_SUSPENDED_FREEZE = 10;

	static final class Box {
		final String type;
		final String sequence;
		final String model;
		final long wwnn;
		final Map<Integer, Lss> lsss = new TreeMap<Integer, Lss>();
		/** Global Mirror sessions that run with a master on this box, by session number. */
		final Map<Integer, Master> masters = new TreeMap<Integer, Master>();

		Box(String type, String sequence, String model, long wwnn) {
			this.type = type;
			this.sequence = sequence;
			this.model = model;
			this.wwnn = wwnn;
		}

		String getName() {
			return type + "." + sequence;
		}

		Volume volume(int lss, int vol) {
			Lss l = lsss.get(Integer.valueOf(lss));
			return l == null ? null : l.volumes.get(Integer.valueOf(vol));
		}
	}

	static final class Lss {
		final Box box;
		final int number;
		final int ssid;
		final boolean fb;
		final Map<Integer, Volume> volumes = new TreeMap<Integer, Volume>();
		/** Paths from this LSS, by target box name and LSS. */
		final Map<String, Path> paths = new LinkedHashMap<String, Path>();
		/** Global Mirror sessions opened on this LSS, by session number, with their member volumes. */
		final Map<Integer, List<Volume>> sessions = new TreeMap<Integer, List<Volume>>();

		Lss(Box box, int number, int ssid, boolean fb) {
			this.box = box;
			this.number = number;
			this.ssid = ssid;
			this.fb = fb;
		}
	}

	static final class Volume {
		final Lss lss;
		final int number;
		final long capacity;
		final List<Pair> primaryOf = new ArrayList<Pair>();
		Pair secondaryOf;
		final List<Flash> flashes = new ArrayList<Flash>();

		Volume(Lss lss, int number, long capacity) {
			this.lss = lss;
			this.number = number;
			this.capacity = capacity;
		}

		int trackSize() {
			return lss.fb ? 65536 : 56664;
		}

		long tracks() {
			return capacity / trackSize();
		}

		Pair pairTo(Volume secondary) {
			for (Pair p : primaryOf) {
				if (p.secondary == secondary) {
					return p;
				}
			}
			return null;
		}

		Flash flashWith(Volume other) {
			for (Flash f : flashes) {
				if (f.source == other || f.target == other) {
					return f;
				}
			}
			return null;
		}

		String id() {
			return lss.box.getName() + "/" + String.format("%02X%02X", lss.number, number);
		}
	}

	/** A remote copy pair. */
	static final class Pair {
		final Volume primary;
		final Volume secondary;
		int state;
		boolean extendedDistance;
		long copyStart;

		Pair(Volume primary, Volume secondary) {
			this.primary = primary;
			this.secondary = secondary;
		}

		/** Moves a running copy on to full duplex once it had its time; Global Copy stays pending. */
		void advance() {
			if (state == PAIR_COPY_PENDING && !extendedDistance && copyDone()) {
				state = PAIR_FULL_DUPLEX;
			}
		}

		boolean copyDone() {
			return System.currentTimeMillis() - copyStart >= COPY_MILLIS;
		}

		/**
		 * The count follows only from elapsed time. A pending copy starts at all of the primary's
		 * tracks and falls linearly to zero over COPY_MILLIS, whatever is written meanwhile: with
		 * 1000 tracks and 2000 ms gone it gives 1000 * 3000 / 5000 = 600. A suspended pair always
		 * reports 0 here, unlike a real storage system, which counts the tracks changed and still
		 * to copy.
		 */
		long outOfSyncTracks() {
			if (state == PAIR_COPY_PENDING && !copyDone()) {
				long left = COPY_MILLIS - (System.currentTimeMillis() - copyStart);
				return primary.tracks() * left / COPY_MILLIS;
			}
			return 0;
		}

		/** Whether the pair is suspended, seen from either side. */
		boolean isSuspended() {
			return state >= PAIR_SUSPENDED_HOST_PRIMARY;
		}
	}

	/** A FlashCopy relationship. */
	static final class Flash {
		final Volume source;
		final Volume target;
		final int sequenceNumber;
		final int established;
		boolean backgroundCopy;
		boolean persistent;
		boolean changeRecording;
		boolean targetWriteInhibited;
		boolean sourceWriteInhibited;
		boolean revertible;
		boolean spaceEfficientTarget;
		long copyStart;

		Flash(Volume source, Volume target, int sequenceNumber) {
			this.source = source;
			this.target = target;
			this.sequenceNumber = sequenceNumber;
			this.established = (int) (System.currentTimeMillis() / 1000);
			this.copyStart = System.currentTimeMillis();
		}

		/**
		 * Without background copy, every source track is reported as remaining. With it, the count
		 * falls linearly to zero over COPY_MILLIS from copyStart, timed by the clock rather than
		 * by tracks actually copied.
		 */
		long tracksRemaining() {
			if (!backgroundCopy) {
				return source.tracks();
			}
			long left = COPY_MILLIS - (System.currentTimeMillis() - copyStart);
			return left <= 0 ? 0 : source.tracks() * left / COPY_MILLIS;
		}
	}

	/** The logical paths from one LSS to an LSS of another box. */
	static final class Path {
		final Box targetBox;
		final int targetLss;
		final int targetSsid;
		final int[] sourcePorts;
		final int[] targetPorts;
		final boolean consistencyGroup;

		Path(Box targetBox, int targetLss, int targetSsid, int[] sourcePorts, int[] targetPorts,
				boolean consistencyGroup) {
			this.targetBox = targetBox;
			this.targetLss = targetLss;
			this.targetSsid = targetSsid;
			this.sourcePorts = sourcePorts;
			this.targetPorts = targetPorts;
			this.consistencyGroup = consistencyGroup;
		}
	}

	/** A Global Mirror session run by a master LSS. */
	static final class Master {
		final Lss lss;
		final int session;
		boolean running;
		boolean paused;
		boolean pausedWithConsistency;
		int cgInterval;
		int maxCoordinationTime;
		int maxDrainTime;
		final List<String> subordinates = new ArrayList<String>();
		/** consistency groups formed, the time (ms) of the last one (0: none yet) and the time the next interval runs from */
		long consistencyGroups;
		long lastConsistencyGroup;
		private long since = System.currentTimeMillis();

		Master(Lss lss, int session) {
			this.lss = lss;
			this.session = session;
		}

		/** Forms the consistency groups due since the last call: one per interval (at least a second) while running. */
		void formConsistencyGroups() {
			long now = System.currentTimeMillis();
			long interval = Math.max(1, cgInterval) * 1000L;
			if (!running || paused) {
				since = now;
				return;
			}
			// Groups are counted purely by the clock, one per whole interval elapsed; for example
			// 25 s at a 10 s interval forms 2 and moves since on by 20 s. None ever fails to form,
			// as real coordination and drain limits (maxCoordinationTime, maxDrainTime) are stored
			// but never consulted.
			long formed = (now - since) / interval;
			if (formed > 0) {
				consistencyGroups += formed;
				since += formed * interval;
				lastConsistencyGroup = since;
			}
		}
	}

	private static Map<String, Box> boxes;

	private StorageFacility() {
	}

	/** All storage systems, by name (type.sequence); read from the data file on first use. */
	static synchronized Map<String, Box> boxes() {
		if (boxes == null) {
			boxes = load();
		}
		return boxes;
	}

	static Box box(String name) {
		return boxes().get(name);
	}

	/**
	 * The box a CCW names by its ten character field (a zero filled sequence, or type, plant and
	 * sequence): the one whose sequence ends the same five characters.
	 */
	static Box boxBySerial(String field) {
		String f = field.trim();
		String tail = f.length() > 5 ? f.substring(f.length() - 5) : f;
		for (Box b : tail.isEmpty() ? new ArrayList<Box>() : boxes().values()) {
			if (b.sequence.endsWith(tail)) {
				return b;
			}
		}
		return null;
	}

	static Box boxByWWNN(long wwnn) {
		for (Box b : boxes().values()) {
			if (b.wwnn == wwnn) {
				return b;
			}
		}
		return null;
	}

	private static Map<String, Box> load() {
		Map<String, Box> result = new LinkedHashMap<String, Box>();
		InputStream in = StorageFacility.class.getClassLoader().getResourceAsStream(DATA_FILE);
		if (in == null) {
			return result;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			Box box = null;
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("box") && f.length >= 5) {
					box = new Box(f[1], f[2], f[3], Long.parseUnsignedLong(f[4], 16));
					result.put(box.getName(), box);
				} else if (f[0].equals("lss") && f.length >= 6 && box != null) {
					Lss lss = new Lss(box, Integer.parseInt(f[1], 16), Integer.parseInt(f[2], 16), f[3].equals("fb"));
					String[] range = f[4].split("-");
					long capacity = Long.parseLong(f[5]) << 30;
					for (int v = Integer.parseInt(range[0], 16); v <= Integer.parseInt(range[range.length - 1], 16); v++) {
						lss.volumes.put(Integer.valueOf(v), new Volume(lss, v, capacity));
					}
					box.lsss.put(Integer.valueOf(lss.number), lss);
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Cannot read " + DATA_FILE + ": " + e, e);
		}
		return result;
	}
}
