/*
 * Turns a Capacity into a track count by its type: track counts pass through, cylinders are
 * multiplied by 15, and anything else goes through its byte size.
 */
package com.ibm.csm.util;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;

/**
 * Converts volume capacities to the tracks that the ESS/DS8000 copy functions count (out-of-sync
 * tracks, copy progress).
 */
public final class CapacityTools {

	/** Tracks in a count-key-data cylinder. */
	private static final long TRACKS_PER_CYLINDER = 15L;

	/** Bytes in a fixed-block track: 128 blocks of 512 bytes. */
	private static final long FB_TRACK_BYTES = 128L * 512L;

	private CapacityTools() {
	}

	/**
	 * @return the tracks of the capacity: CKD capacities count their own tracks, fixed-block ones
	 *         count 64 KiB tracks (a partial track counts as one); 0 for null
	 */
	public static long getTracks(Capacity capacity) {
		if (capacity == null) {
			return 0L;
		}
		if (capacity.getType() == CapacityType.TRACKS) {
			return capacity.getValue();
		}
		if (capacity.getType() == CapacityType.CYLINDERS) {
			// For example, 10 cylinders give 150 tracks.
			return capacity.getValue() * TRACKS_PER_CYLINDER;
		}
		long bytes = capacity.getBytes();
		// Ceiling division: 100,000 bytes give (100,000 + 65,535) / 65,536 = 2 tracks, and 0 bytes
		// give 0.
		return (bytes + FB_TRACK_BYTES - 1) / FB_TRACK_BYTES;
	}
}
