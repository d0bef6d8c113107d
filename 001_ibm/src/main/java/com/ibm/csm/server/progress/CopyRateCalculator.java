package com.ibm.csm.server.progress;

import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class will determine the current copy rate for a set of pairs.
 * The information there-in will be stored in CopyRate object so it can persist for later use after pair updates.
 */
public class CopyRateCalculator {

    private Collection<PairLocal> pairs = new ArrayList<PairLocal>();

    public CopyRateCalculator() { }
    
    public CopyRateCalculator(Collection<PairLocal> pairs) {
        setPairs(pairs);
    }

    /**
     * A null argument is ignored and the previous collection is kept.
     */
    public void setPairs(Collection<PairLocal> newPairs){
        if (newPairs != null)
            pairs = newPairs;
    }

    /**
     * Combines all pairs into one CopyRate from two sums: counts at the oldest slot and counts at
     * slot 0, with the earliest and latest timestamps. When nothing usable is found it returns a
     * CopyRate without data points, so getRate then throws.
     */
    public CopyRate getCopyRate() throws NotEnoughDataPointsException{

        if (pairs == null)
            throw new NotEnoughDataPointsException();

        CopyRate copyRate = new CopyRate();

        // Target oldest timestamp
        long oldestTimestamp = Long.MAX_VALUE; // The oldest timestamp across all pairs.
        // Example: oldest counts of 500 and 300 sum to 800, and oldest timestamps of 1000 and 900
        // leave 900.
        long oldestOutOfSyncCount = 0;         // The total oos count from the oldest timestamp of all pairs.

        // Target newest timestamp
        long mostRecentTimestamp = -1;         // The most recent timestamp across all pairs.
        long mostRecentOutOfSyncCount = 0;     // The total oos count from the most recent timestamp of all pairs.

        // The same index is used for the oldest data point of every pair; it is determined from the first pair with data.
        int indexOfOldest = -1; // Index of the oldest dataPoint for the pairs.

        // A pair whose count at indexOfOldest is negative adds to neither sum. A pair with a
        // negative count at slot 0 adds only to the oldest sum.
        for (PairLocal pair : pairs) {
            // Get data for current pair
            long[] oosCounts = pair.getOutOfSyncCounts();
            long[] oosTimestamps = pair.getOutOfSyncTimestamps();

            // Initialize the indexOfOldest from the oldest valid entry
            if (indexOfOldest < 0){ // no indexOfOldest initialized
                // The scan runs from the end of the array toward index 1 and picks the first
                // non-negative count. Index 0 is never chosen, and an array with one entry or
                // fewer leaves the index unset.
                for (int i = oosCounts.length - 1; i > 0; i--) {
                    if (oosCounts[i] >= 0) {
                        indexOfOldest = i;
                        break; // After finding a valid point, exit.
                    }
                }
                if (indexOfOldest < 0) continue; // Only report the load point if data was present.
            }

            // If the Out-Of-Sync counter is unknown at the load point, then skip this pair when determining the copy rate.
            if (oosCounts[indexOfOldest] < 0) {
                continue;
            }

            // Add all out of sync counts from the earliest indexOfOldest for each pair.
            oldestOutOfSyncCount += oosCounts[indexOfOldest];

            // Record the earliest timestamp from each pair
            if (oosTimestamps[indexOfOldest] < oldestTimestamp){
                oldestTimestamp = oosTimestamps[indexOfOldest];
            }

            // Collect data for the newest entry if it is set.
            if (oosCounts[0] >= 0) {
                // Add all out of sync counts from the most recent timestamp for each pair.
                mostRecentOutOfSyncCount += oosCounts[0];

                // Record the most recent timestamp from each pair
                if (oosTimestamps[0] > mostRecentTimestamp){
                    mostRecentTimestamp = oosTimestamps[0];
                }
            }
        }

        // If a valid last point was never found, then cannot calculate the rate
        if (indexOfOldest < 0) return copyRate;
        // If a valid first timestamp was never retrieved for any pair, then cannot calculate the rate
        if (oldestTimestamp == Long.MAX_VALUE) return copyRate;
        // If a valid timestamp was never retrieved for any pair, then cannot calculate the rate
        if (mostRecentTimestamp < 0) return copyRate;

        // Set the DataPoint values in the return copyRate
        copyRate.setInitialDataPoint(oldestTimestamp, oldestOutOfSyncCount);
        copyRate.setLatestDataPoint(mostRecentTimestamp, mostRecentOutOfSyncCount);

        return copyRate;
    }
}
