/*
 * Builds the Progress for one sequence of a session, which is null for no progress, an
 * UnknownProgress, a join percentage or a data exposure. calculateProgress first checks that the
 * sequence still participates, that no pair is unknown and that pairs exist. SVC sessions then go
 * to the remote copy calculator or to the SVC exposure path, depending on change volumes and
 * state. Otherwise the counts of Preparing and Prepared pairs pick the branch. Both exposure paths
 * write an RPO row to the reporting database, and the ESS path also writes out-of-sync history for
 * each LSS.
 */
package com.ibm.csm.server.progress;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.JoinProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.LssOosHistory;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SVCGMSessionRPO;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.SVCGMwCVQueryLogger;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.ReportingDB;
import com.ibm.csm.server.log.db.SVCGMReportingDB;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.SVCGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class GMProgressCalculator extends ProgressCalculator {
    /**
     * Built once in the constructor for the same state manager and sequence. It is used for SVC
     * sessions without change volumes and for SVC sequences that still have Preparing pairs.
     */
    private RemoteCopyProgressCalculator remoteCopyCalculator = null;
    private final boolean debug = true;

    public GMProgressCalculator(StateMgr stateMgr, String sequenceName) {
        super(stateMgr, sequenceName);
        remoteCopyCalculator = new RemoteCopyProgressCalculator(stateMgr, sequenceName);
    }

    @Override
    public Progress calculateProgress(){
        final String METHOD = "calculateProgress()";
        RMLog.log.entry(this, METHOD);

        // Check that the sequenceName is still a member of the session
        StateMgr sm = StateMgr.getStateMgr(getSessionName());
        // A missing state manager or a sequence that no longer participates gives null. sm is
        // reused below for the session info, the copy rules and the state.
        if (sm == null || !sm.isSequenceParticipating(getSequenceName())) {
        	RMLog.log.exit(this, METHOD, "sequence " + getSequenceName() + " in session " + getSessionName() + " is not participating");
        	return null;
    	}
    	
        // If any pair is unknown then we report an unknown progress.
        if (isOnePairUnknown()) {
            RMLog.log.exit(this, METHOD, "At least one pair is unknown - return unknown progress");
            return new UnknownProgress();
        }

        Collection<PairLocal> pairsInSequence = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
        // Returning here keeps the pair count passed to JoinProgress below from ever being zero.
        if (pairsInSequence.isEmpty()) {
            RMLog.log.exit(this, METHOD, "No pairs to calculate the progress for");
            return null;
        }

        // SVC sessions without change volumes use the remote copy calculator; suspended ones with change volumes report data exposure
        if (sm.getSessionInfo().containsSVCCopySets()) {
            boolean isUsingChangeVols = SVCGMDriver.isUsingChangeVolumes(sm.getCopyRules());
            RMLog.log.debug(this, METHOD, "Session "+getSessionName()+" is using change vols: "+isUsingChangeVols);
            // Without change volumes, the remote copy calculator builds the whole result. With
            // change volumes, only the Suspended state returns early, and every other state falls
            // through to the counting below.
            if (!isUsingChangeVols) return remoteCopyCalculator.calculateProgress();
            else if ("Suspended".equals(sm.getState())) return getSVCDataExposureProgress();
        }
        
        // Each pair counts at most once, because Preparing pairs skip the Prepared test through
        // continue. Pairs in any other state add to neither count.
        int prepared = 0;
        int preparing = 0;
        for (PairLocal pair : pairsInSequence) {
            if (pair.getState().equals("Preparing")) {
                ++preparing;
                continue;
            }
            if (pair.getState().equals("Prepared")) {
                ++prepared;
            }
        }
        Progress progress = null;
        // For example, 3 Prepared and 1 Preparing out of 4 pairs take the join branch with 3 of 4
        // done. 4 Prepared take the exposure branch, and 0 of either returns null.
        if (prepared + preparing == 0) {// No pairs are preparing or prepared.
            RMLog.log.exit(this, METHOD, "None of the pairs in sequence are preparing or prepared");
            return null;
        } else if (preparing > 0) {
            // In an SVC session a Preparing pair still hands off to the remote copy calculator, so
            // only non-SVC sessions build a JoinProgress.
            if (sm.getSessionInfo().containsSVCCopySets()) return remoteCopyCalculator.calculateProgress();
            progress = new JoinProgress(prepared, pairsInSequence.size());
            // The message arguments are the percent from JoinProgress and then the sequence name.
            progress.setMessage(new CmdResult("IWNR6014I", new String[] {
                Integer.toString(progress.getPercentComplete()), getSequenceName() }));
        } else {
            if (sm.getSessionInfo().containsSVCCopySets()) progress = getSVCDataExposureProgress();
            else progress = getDataExposureProgress();
            // Both kinds of exposure result go through the session's RPO threshold check, together
            // with this sequence's name.
            sm.verifyRpoThreshold(progress, this.sequenceName);
        }
        RMLog.log.exit(this, METHOD, "Progress = "+progress);
        return progress;
    }

    /**
     * Takes the first GMESSSequenceSpecifics whose master status is not null and ignores later
     * entries. With none found it returns null and writes no history. Otherwise it wraps the
     * status in a DataExposure and records it before returning it.
     */
    private DataExposure getDataExposureProgress() {
        RMLog.log.entry(this, "getDataExposureProgress()");
        SequenceSpecificsResult sequenceSpecificResults =
            CSM.getCSM().getSessionManager().getSequenceSpecifics(getSessionName(), getSequenceName());
        QueryAsyncMasterStatusResultDetailed masterStatus = null;
        SequenceSpecifics[] sequenceSpecifics = sequenceSpecificResults.getSeqSpecifics();
        int i = 0;
        if (sequenceSpecifics != null) {
            for(SequenceSpecifics ss : sequenceSpecifics) {
                if (ss instanceof GMESSSequenceSpecifics) {
                    QueryAsyncMasterStatusResultDetailed masterStatusResult =
                        (QueryAsyncMasterStatusResultDetailed) ((GMESSSequenceSpecifics) ss).getGMSpecifics();
                    if (masterStatusResult != null) {
                        masterStatus = masterStatusResult;
                        break;
                    }
                }
                i++;
            }
        }
        if (masterStatus == null) {
            RMLog.log.exit(this, "getDataExposureProgress()", "No master status found");
            return null;
        }
        DataExposure de = new DataExposure(masterStatus);
        recordHistory(masterStatus, de);
        RMLog.log.exit(this, "getDataExposureProgress()", "DataExposure = " + de);
        return de;
    }

    /**
     * Records the RPO row of the master's status (where the RPO history reads it) and the out of
     * sync tracks of each source LSS of the Global Copy pairs of the master's session.
     */
    private void recordHistory(QueryAsyncMasterStatusResultDetailed masterStatus, DataExposure de) {
        // One timestamp is shared by the RPO row and every LSS row, so all rows written by one
        // call carry the same insert time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The session number goes in as hex text, in the same constructor position where the SVC
        // path passes the consistency group name.
        SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource()).insertSessionRPO(new SVCGMSessionRPO(getSessionName(),
            getSequenceName(), now, Integer.toHexString(masterStatus.getSessionNumber()), de.getQueryTimeInterval(),
            de.exposureTimeAsString(), de.getExposureTimeInMillis()));
        Map<String, LssOosHistory> lssHistory = new LinkedHashMap<String, LssOosHistory>();
        for (DriverLocal dl : Repository.driver.findDriversBySequence(getSequenceName(), getSessionName())) {
            if (!(dl.getCgInfo() instanceof ESSGMDriver)) continue;
            // The pairs read here belong to each ESSGMDriver's XD sequence, not to this sequence.
            for (PairLocal pair : Repository.pair.findPairsBySequence(((ESSGMDriver) dl.getCgInfo()).getXdSequence(), getSessionName())) {
                try {
                    ESSVolumeIdentification source = new ESSVolumeIdentification(pair.getSourceID());
                    // Rows are keyed as box:lss, and the LinkedHashMap keeps them in the order
                    // each LSS is first seen.
                    String lss = source.getBoxName() + ":" + source.getLss();
                    // The first pair seen on an LSS creates its row with an out-of-sync count of
                    // 0, storing the master's current time beside the insert time.
                    if (!lssHistory.containsKey(lss))
                        lssHistory.put(lss, new LssOosHistory(getSessionName(), getSequenceName(), now, new Timestamp(masterStatus.getCurrentTime()),
                            de.getQueryTimeInterval(), masterStatus.getSessionNumber(), source.getBoxName(), source.getLss(), 0));
                    // Math.max turns negative counts into 0. For example, counts of 100, -1 and 40
                    // on one LSS add up to 140.
                    lssHistory.get(lss).setOos(lssHistory.get(lss).getOos() + Math.max(0, pair.getOutOfSyncCounts()[0]));
                } catch (VolumeBuildException e) {
                    RMLog.log.exception(this, "recordHistory", e);
                }
            }
        }
        // All LSS rows are inserted in one call after the loops. If no ESSGMDriver or pair was
        // found, the collection passed is empty.
        ReportingDB.insertLssOosHistory(lssHistory.values());
    }
    
    /**
     * Uses only the first GMSVCSequenceSpecifics found. It logs that query and inserts an RPO row
     * that carries the consistency group name. If no such entry exists, it writes nothing and
     * returns the default result.
     */
    private SVCDataExposure getSVCDataExposureProgress() {
    	final String METHOD = "getSVCDataExposureProgress";
        RMLog.log.entry(this, "getSVCDataExposureProgress()");
        SequenceSpecificsResult sequenceSpecificResults =
            CSM.getCSM().getSessionManager().getSequenceSpecifics(getSessionName(), getSequenceName());
        SequenceSpecifics[] sequenceSpecifics = sequenceSpecificResults.getSeqSpecifics();
        int queryIntervalTime = 0;
        long exposureTime = -1;
        // This default, with interval 0 and exposure -1, is returned when no SVC specifics exist,
        // so the return value is never null.
        SVCDataExposure de = new SVCDataExposure(queryIntervalTime, exposureTime);
        if (sequenceSpecifics != null) {
            for (SequenceSpecifics ss : sequenceSpecifics) {
                if (ss instanceof GMSVCSequenceSpecifics) {
                    GMSVCSequenceSpecifics sssvcgm = (GMSVCSequenceSpecifics) ss;
                    queryIntervalTime = sssvcgm.getQueryInterval();
                    String cgName = sssvcgm.getCgName();
                    exposureTime = sssvcgm.getExposureTime();
                    de = new SVCDataExposure(queryIntervalTime, exposureTime);
                    
                    // One Date instant feeds both the log string, formatted with milliseconds and
                    // zone offset, and the SQL timestamp for the RPO row.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
                    Date currDateTime = new Date();
                    String currTimeStr = df.format(currDateTime);
                    Timestamp currTimeSQL = new Timestamp(currDateTime.getTime());
                    
                    SVCGMwCVQueryLogger.log.logGMQuery(this, METHOD, getSessionName(), getSequenceName(),
                    	cgName, currTimeStr, sssvcgm, de);
                    
                    SVCGMReportingDB db = SVCGMReportingDB.getReportingDB(DB.getDB().getDatasource());
                    db.insertSessionRPO(new SVCGMSessionRPO(getSessionName(), getSequenceName(), currTimeSQL, cgName,
                        sssvcgm.getQueryInterval(), de.getExposureTimeAsString(), de.getExposureTimeInMillis()));
                    break;
                }
            }
        }
        RMLog.log.exit(this, "getDataExposureProgress()", "DataExposure = " + de);
        return de;
    }

}
