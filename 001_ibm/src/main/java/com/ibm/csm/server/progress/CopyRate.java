package com.ibm.csm.server.progress;

import com.ibm.csm.server.log.RMLog;

/**
 * This class represents the approximate speed with which copies are occurring.
 * Two data points are required to calculate the rate; without them a NotEnoughDataPointsException is thrown.
 * The rate is calculated as the difference between the oldest and most recent data points.
 *        RATE = (OUT_OF_SYNC_OLD - OUT_OF_SYNC_NEW) / (TIMESTAMP_NEW - TIMESTAMP_OLD)
 */
public class CopyRate {

    private DataPoint initial = null;
    private DataPoint latest = null;

    public CopyRate() { }

    /**
     * Each setter replaces any earlier point, so the rate uses only the most recent initial and
     * latest points.
     */
    public void setInitialDataPoint(long timestamp, long oosCount){
        initial = new DataPoint(timestamp, oosCount);
    }

    public void setLatestDataPoint(long timestamp, long oosCount){
        latest = new DataPoint(timestamp, oosCount);
    }

    /**
     * A positive rate means the out-of-sync count is shrinking and a negative one means it grew.
     * Example: 1000 tracks at time 0 and 400 at time 2000 give 0.3 per millisecond.
     */
    public double getRate() throws NotEnoughDataPointsException {
        //Cannot determine rate if there are no data points (at least 2) specified.
        if (initial == null || latest == null) {
            throw new NotEnoughDataPointsException();
        }

        RMLog.log.trace(this, "getRate()", "latest.getOutOfSyncCount = "+latest.getOutOfSyncCount()+", latest.getTimestamp() = "+latest.getTimestamp()
            +", initial.getOutOfSyncCount = "+initial.getOutOfSyncCount()+", initial.getTimestamp() = "+initial.getTimestamp());

        if (initial.getTimestamp() == latest.getTimestamp())
            // To avoid divide by 0 if the timestamp has not been changed. 
            return 0.0;
        
        //Calculate the change in out of sync over the time period between the initial and latest data points.
        long oosDelta = initial.getOutOfSyncCount() - latest.getOutOfSyncCount();
        long timeDelta = latest.getTimestamp() - initial.getTimestamp();
        // Multiplying by 1.0 forces floating-point division; integer division would truncate 600 /
        // 2000 to 0.
        double rate = (oosDelta * 1.0) / timeDelta;
        
        return rate;
    }

    private static class DataPoint {
        private final long timestamp;
        private final long oosCount;

        public DataPoint(long timestamp, long oosCount) {
            this.timestamp = timestamp;
            this.oosCount = oosCount;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getOutOfSyncCount(){
            return oosCount;
        }
    }
}
