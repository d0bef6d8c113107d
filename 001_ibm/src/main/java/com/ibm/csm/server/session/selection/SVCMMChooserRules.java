/*
 * Decides whether a source and a target volume may join a session's sequence as a copy set, and
 * returns the outcome as a CmdResult message key with inserts. isCompatible parses both internal
 * names into SVCVolumeIdentification and asks checkPartnership whether any driver already joins
 * the two clusters in either direction. When none does and the clusters differ, it loads the
 * cluster path table through the SVC hardware proxy. The private checkCompatibility then runs
 * ordered checks that return 0 or a failure code, and isCompatible maps that code to a key. Two
 * pieces of instance state carry across calls: setup, which remembers whether the sequence is
 * intracluster or intercluster, and paths, the cached table of usable paths.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.SVCBaseDriver;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Generic SVC MM compatibility logic.
 */
public class SVCMMChooserRules extends BaseChooserRules implements ICompatibleSequence{
    /**
     * Failure codes returned by checkCompatibility; 0 means compatible. isCompatible maps each
     * code to its own message key.
     */
    private static final int WRONG_DEVICE_TYPE = 1;
    private static final int NO_PATH = 2;
    private static final int WRONG_SIZE = 3;
    private static final int WRONG_PAIR_ELEMENT_TYPE = 4;
    private static final int SESSION_INTER_NOT_INTRA = 5;
    private static final int SESSION_INTRA_NOT_INTER = 6;
    private static final int SESSION_INTRA_NOT_SAME_IOGROUP = 7;
    private static final int SRC_NOT_ON_SAME_CLUSTER = 8;
    private static final int TGT_NOT_ON_SAME_CLUSTER = 9;
    private static final int SAME_DEVICE = 10;
    /**
     * Used with DOUBLECOLON by checkPartnership to build driver name patterns of the form
     * WILDCARD:source::WILDCARD:target.
     */
    public static final String WILDCARD = "%";
    public static final String DOUBLECOLON = "::";
    
    boolean wrongDeviceTypeError = false;
    boolean noPathError = false;
    boolean wrongSizeError = false;
    boolean wrongElementTypeError = false;
    boolean markingUnavailableError = false;
    boolean noClusterPartners = false;
    boolean noPathForLSS = false;
    /** indicates whether the transaction level should be set. */
    boolean setTransactionLevel = true;
    /**
     * Holds one of NOT_SETUP, INTERCLUSTER_SETUP or INTRACLUSTER_SETUP. Once it is nonzero,
     * determineSetup returns it without querying drivers, and later pairs checked on this instance
     * must match that kind.
     */
    int setup=0;
    
    /**
     * Stays null if CSM.getSvcHwMgr throws. setPaths calls it inside a try block, so a missing
     * proxy only logs an exception and leaves paths empty.
     */
    SvcManager svcHardwareProxy = null;
    
    /**
     * Two levels: source cluster name maps to a Hashtable of target cluster name to the
     * GenericPathIdentification of a usable path.
     */
    private Hashtable paths = new Hashtable();
    
    final public static int NOT_SETUP  = 0;
    final public static int INTERCLUSTER_SETUP = 1;
    final public static int INTRACLUSTER_SETUP = 2;
    
    public SVCMMChooserRules(String sessionName, String seqName) {
        super(sessionName, seqName);
        RMLog.log.trace(this, "constructor()", "no targets specified.");
        try {
            svcHardwareProxy = CSM.getSvcHwMgr();
        } catch (Exception ex) { 
            RMLog.log.exception("SVCContinuousChooserRules", "collection", ex);
        }
        // Overrides the field's default of true, so instances built here report false from
        // isSetTransactionLevel unless it is set again.
        setSetTransactionLevel(false);
    }


    /**
     * Checks to see if two Elements are compatible of prepaired as
     * a SourceTarget copyset.
     */

    private int checkCompatibility(Element source, Element target, boolean checkPartnership)  {
        int compatible = 0;
        
        RMLog.log.trace(this, "checkCompatibility", source.getElementID() + " " + target.getElementID());
        
        // QUALITY CHECK #0 Source and target are the same
        if (source.getElementID().equals(target.getElementID())) {
            return SAME_DEVICE;
        }
        
        // QUALITY CHECK #1 Can source and target be paired?
        if (!source.getSpecificType().equals(target.getSpecificType())) {
            RMLog.log.trace("ESSContinuousChooserRules","checkCompatibility", "wrong deviceType => source deviceType " + source.getSpecificType() 
                    + " target deviceType " + target.getSpecificType());
            return WRONG_DEVICE_TYPE;
        }

        SVCVolumeIdentification srcVol = null;
        SVCVolumeIdentification tgtVol = null;
        try {
            srcVol = new SVCVolumeIdentification(source.getInternalName());
            tgtVol = new SVCVolumeIdentification(target.getInternalName());
        } catch (VolumeBuildException vbe) {
            RMLog.log.exception(this, "isCompatible", vbe);
            return compatible;
        }

        String srcCluster = srcVol.getSystemName();
        String tgtCluster = tgtVol.getSystemName();
        
        // Every driver already in the sequence must use the same source cluster and the same
        // target cluster as this pair. With no drivers, the loop passes straight through.
        Collection drivers = getDriversBySequence(getSequenceName(), getSessionName());
        Iterator driverIterator = drivers.iterator();
        
        while (driverIterator.hasNext()) {
            Object obj = driverIterator.next();
            DriverLocal driver = (DriverLocal) obj;
            SVCBaseDriver svcdriver = (SVCBaseDriver)driver.getCgInfo();
            if (!svcdriver.getSourceSystemName().equals(srcCluster)) {
                //this is a source vol, and it is not on the same cluster
                //as the other source volumes in the sequence.
                return SRC_NOT_ON_SAME_CLUSTER;
            }
            if (!svcdriver.getTargetSystemName().equals(tgtCluster)) {
                //this is a target vol, and it is not on the same cluster
                //as the other target volumes in the sequence.
                return TGT_NOT_ON_SAME_CLUSTER;
            }
        }
        
        // Uses the cached kind when it is known; otherwise the kind is derived from the sequence's
        // first driver name, and 0 means the sequence has no drivers yet.
        setup = determineSetup();  

        boolean onSameIOGroup = false;
        // Compares element IDs with their final colon segment removed, so only the parts that
        // identify the cluster are compared.
        boolean onSameCluster = areElementsOnSameCluster(source.getElementID(), target.getElementID());
        
        if (onSameCluster) {  
            // The parent ID is treated as the I/O group, and it is compared only when both volumes
            // are on one cluster.
            onSameIOGroup = source.getParentID().equals(target.getParentID());
        }
        
        // Example: an intercluster sequence gets a pair on one cluster and returns
        // SESSION_INTER_NOT_INTRA; an intracluster sequence gets a cross-cluster pair and returns
        // SESSION_INTRA_NOT_INTER.
        if ((setup == INTERCLUSTER_SETUP) && onSameCluster) {
            return SESSION_INTER_NOT_INTRA;            
        }

        if ((setup == INTRACLUSTER_SETUP) && !onSameCluster) {
            return SESSION_INTRA_NOT_INTER;            
        }
        
        // An intracluster pair must also share an I/O group, whatever kind the sequence already
        // has.
        if (onSameCluster && !onSameIOGroup) {
            return SESSION_INTRA_NOT_SAME_IOGROUP;            
        }
                
        // QUALITY CHECK #2 Can source and target be paired?
        if (source.getCapacity() != target.getCapacity()){
            RMLog.log.trace("ESSContinuousChooserRules", "checkCompatibility", 
                    "wrogn size => source size " + source.getCapacity() + " target size " + target.getCapacity());
            return WRONG_SIZE;

        }

        // The path check runs only when isCompatible found no driver that already joins these two
        // clusters; otherwise that partnership is taken as established.
        if (checkPartnership){
        
        // QUALITY CHECK #3 Can source and target be paired?
        if (!onSameCluster){
            if (paths != null){
                if (srcVol != null){
                    RMLog.log.trace("ESSContinuousChooserRules", "checkCompatibility", "sourceVolume systemName => " + srcVol.getSystemName());

                    String systemName = srcVol.getSystemName();
                    if (systemName != null){
                        Hashtable targetPaths = (Hashtable)paths.get(systemName);
                        // NO_PATH applies in two cases: when no usable path leaves the source
                        // cluster, and when none of its paths reaches the target cluster.
                        if (targetPaths == null) return NO_PATH;

                        GenericPathIdentification targetPath = (GenericPathIdentification)targetPaths.get( tgtVol.getSystemName() );

                        if (targetPath == null) {
                            return NO_PATH;
                        }                        
                    }

                }
                else{
                    RMLog.log.trace("ESSContinuousChooserRules", "checkCompatibility", "source Volume was null  ");
                }
            }
        }
        
        }
        
        // Reaching here means every check passed, so the pair fixes the kind for this instance.
        // Example: a first pair on different clusters sets INTERCLUSTER_SETUP, and later calls
        // will then reject same-cluster pairs.
        if (compatible == 0 && onSameCluster){
            setup = INTRACLUSTER_SETUP;
        }
        else if ( (compatible == 0) && !onSameCluster){
            setup = INTERCLUSTER_SETUP;            
        }
        return compatible;
    }
    
    /**
     * 
     * @see BaseChooserRules#isCompatible(Element, Element, String, Date)
     */
    public CmdResult isCompatible(Element source, Element target, String copysetID, Date cmdDate) {
        RMLog.log.entry("SVCContinuousChooserRules", "isCompatible", getSessionName() + " : " + copysetID + " : " + getSequenceName());
        
        // Starts as the success key with only two inserts; every branch below sets both the key
        // and the inserts again.
        CmdResult result = new CmdResult("IWNR5006I", new String[] {source.getElementID(), target.getElementID()}, cmdDate);
        SVCVolumeIdentification sourceVolume;
        SVCVolumeIdentification targetVolume;
        try {
            sourceVolume = new SVCVolumeIdentification(source.getInternalName());
            targetVolume = new SVCVolumeIdentification(target.getInternalName());
        } catch (VolumeBuildException vbe) {
            RMLog.log.exception("SVCContinuousChooserRules", "isCompatible", vbe);
            // A name that cannot be parsed stops the check here, and the exception text is the
            // only insert.
            return new CmdResult("IWNR5599E", new String[] { vbe.getMessage() }, cmdDate);
        }        
        
        String srcCluster = sourceVolume.getSystemName();
        String tgtCluster = targetVolume.getSystemName();
        
        boolean checkPartnership = checkPartnership(srcCluster, tgtCluster);

        // Paths are loaded only for a cross-cluster pair whose source cluster is not yet in the
        // table. If the earlier query found no usable path from that cluster, the key is still
        // absent and the query repeats on each call.
        if (checkPartnership && (!srcCluster.equalsIgnoreCase(tgtCluster) && !paths.containsKey(srcCluster))) {
            setPaths(sourceVolume);
        }

        // checkPartnership is true when there are no drivers
        // having the same source and target partner also;
        // i.e. this is the first driver for this partnership
		// then we should check it
        
        int compatibility = checkCompatibility(source, target, checkPartnership);
        RMLog.log.trace(this, "isCompatible", "checkCompatibility returned: " + compatibility);
        if (compatibility == 0) {
            // For success and NO_PATH, the copy set ID comes before the sequence name in the
            // inserts; the other keys put the sequence name first.
            result.setMsgKey("IWNR5006I");
            result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), copysetID, getSequenceName()});
        } else if (compatibility == SRC_NOT_ON_SAME_CLUSTER){
             result.setMsgKey("IWNR5216E");
             result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
             return result;
       } else if (compatibility == TGT_NOT_ON_SAME_CLUSTER){
            result.setMsgKey("IWNR5217E");
            result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
            return result;
        } else if (compatibility == SESSION_INTER_NOT_INTRA){
            result.setMsgKey("IWNR5213E");
            result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
            return result;
        } else if (compatibility == SESSION_INTRA_NOT_INTER){
            result.setMsgKey("IWNR5214E");
            result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
            return result;
        }
        else if (compatibility == SESSION_INTRA_NOT_SAME_IOGROUP){
            result.setMsgKey("IWNR5215E");
            result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
            return result;
        }
        else {
            
            if (compatibility == WRONG_DEVICE_TYPE) {
                result.setMsgKey("IWNR5209E");
                result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID });
            } else if (compatibility == WRONG_PAIR_ELEMENT_TYPE) {
                result.setMsgKey("IWNR5209E");
                result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID });
            } else if (compatibility == WRONG_SIZE) { 
                result.setMsgKey("IWNR5210E");
                result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID });     
            } else if (compatibility == NO_PATH) { 
                result.setMsgKey("IWNR5212E");
                result.setInserts(new String[] { source.getElementID(), target.getElementID(), getSessionName(), copysetID, getSequenceName()});
            } else if (compatibility == SAME_DEVICE){
                result.setMsgKey("IWNR5223E");
                result.setInserts (new String[] {source.getElementID(), copysetID, 
                        getSessionName(), getSequenceName()});
             }

        }
        RMLog.log.trace(this, "isCompatible", "MsgKey: " + result.getMsgKey());
        RMLog.log.exit("SVCContinuousChooserRules", "isCompatible", getSessionName() + " : " + copysetID + " : " + getSequenceName());
        return result;
    }

    /**
     * populates the paths Hashtable
     * @param sourceVolume used only for logging when no paths are found
     */
    private void setPaths(SVCVolumeIdentification sourceVolume) {

        GenericPathStateResult genericPathStateResult = null;
        try {
            RMLog.log.trace("SVCContinuousChooserRules", "setPaths", "about to query paths");
            // On any exception, paths is left as it was and the caller goes on to
            // checkCompatibility with whatever the table already holds.
            genericPathStateResult = svcHardwareProxy.queryAllGenericPaths();
            RMLog.log.trace("ESSContinuousChooserRules", "setPaths", "returned from querying paths" );
        } catch (Exception ex) {
            RMLog.log.exception("ESSContinuousChooserRules", "setPaths", ex);
            return;
        }
           
        // A nonzero result type is only traced; the path list is still read from the result.
        if (genericPathStateResult.getResultType() != 0)
            RMLog.log.trace("ESSContinuousChooserRules", "setPaths", genericPathStateResult.getMsgKey());
     
        GenericPathIdentification[] genericPaths = genericPathStateResult.getThePaths();

        if (genericPaths != null && genericPaths.length != 0){

            String srcCluster = null;
            String tgtCluster = null;

            for (int i = 0; i < genericPaths.length; i++){

                GenericPathIdentification genPath = genericPaths[i];
                
                srcCluster = genPath.getPathSourceID();
                tgtCluster = genPath.getPathTargetID();
                
                
                RMLog.log.trace(this, "setPaths", "srcCluster : " + srcCluster + " tgtCluster : " + tgtCluster +
                        " state = " + genPath.getState() +
                        " detailed state = " + genPath.getDetailedState());

                // Only paths whose detailed state equals 100 are recorded; all others are ignored.
                if ( genPath.getDetailedState() == 100 ){
                    RMLog.log.trace(this, "setPaths", "a path was found.");

                    // check the keys
                    if (paths.containsKey(srcCluster)){
                        Hashtable genericPathIdentification = (Hashtable)paths.get(srcCluster);
                        genericPathIdentification.put(tgtCluster, genPath);
                        paths.put(srcCluster, genericPathIdentification);
                    } else {
                        Hashtable genericPathIdentification = new Hashtable();
                        genericPathIdentification.put(tgtCluster, genPath);
                        paths.put(srcCluster, genericPathIdentification);
                    }
                }
            }
        } else {
            RMLog.log.trace(this, "setPaths", "no paths were found for source volume: " + sourceVolume.getElementKey());
        }
    }

    private static void debugMessage(String message) {
        Date today = new Date();
        String logLine = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(today) + " " + message;
        System.out.println(logLine);
    }
    
    
    
    /**
     * Returns the cached kind when it is set. Otherwise it looks only at the first driver name of
     * the sequence, because both branches inside the loop return, and it returns 0 when the
     * sequence has no drivers.
     */
    private int determineSetup(){
        if (setup == NOT_SETUP){
            int setup = 0;
            RMLog.log.trace(this, "determineSetup", "entry");
            boolean pairFound = false;
            Collection drivers = getDriverNamesBySequence(getSequenceName(), getSessionName());
            RMLog.log.trace(this, "determineSetup", "sessionName " + getSessionName());
            RMLog.log.trace(this, "determineSetup", "seqName " + getSequenceName());
            RMLog.log.trace(this, "determineSetup", "number drivers found = " + drivers.size());
            Iterator driverIterator = drivers.iterator();
            while (driverIterator.hasNext() && !pairFound) {
                String driverName = (String)driverIterator.next();
                RMLog.log.trace(this, "determineSetup", "checking driver " + driverName);
                // Uses the driver-name overload, which compares the source and target cluster
                // parts of the name.
                boolean onSameCluster = areElementsOnSameCluster(driverName);
                if (onSameCluster) {
                    //one intracluster copyset is enough.
                    RMLog.log.trace(this, "determineSetup", "exit intracluster2");
                    return INTRACLUSTER_SETUP;
                }
                // only need to check one to determine..
                // all have to be intra or inter.                
                RMLog.log.trace(this, "determineSetup", "exit intercluster1");
                return INTERCLUSTER_SETUP;
            }            
            RMLog.log.trace(this, "determineSetup", "exit " + setup);
            return setup;
        } else {
            RMLog.log.trace(this, "determineSetup", "exit " + setup);
            return setup;
        }
    }
    
    /**
     * checks to see if the srcID  and tgtID are on the same cluster
     * by comparing the parts before the last ":"
     * Ex: srcID = hosta01:203.0.113.10:CLUSTERA:2145:50790DC4E (host:lun)
     *     tgtID = hostb02:203.0.113.10:CLUSTERA:2145:50790DCCB  (host:lun)
     * @param srcID
     * @param tgtID
     * @return true if the parts before the last ":" are equal
     */
    public boolean areElementsOnSameCluster(String srcID, String tgtID) {
        // strip everything from the last colon of the srcID and tgtID
        // and compare the rest.
        
        int colon1 = srcID.lastIndexOf(":");
        // Both IDs must contain a colon; with none, lastIndexOf gives -1 and substring(0, -1)
        // throws. Example: "a:b:X:1" and "a:b:X:2" both reduce to "a:b:X", which gives true.
        srcID = srcID.substring(0,colon1);
        
        RMLog.log.trace(this, "areElementsOnSameCluster", "srcID " + srcID );
        
        colon1 = tgtID.lastIndexOf(":");
        tgtID = tgtID.substring(0,colon1);
        
        RMLog.log.trace(this, "areElementsOnSameCluster", "tgtID " + tgtID);
        
        if (srcID.equals(tgtID)) {
            RMLog.log.trace(this, "areElementsOnSameCluster", "exit true");
            return true;
        } else {
            RMLog.log.trace(this, "areElementsOnSameCluster", "exit false" );
            return false;            
        }
    }
         
    /**
     * Example: "n1:CL1::n2:CL1" becomes "CL1::n2:CL1" after the first colon. The source part is
     * "CL1", the target section is "n2:CL1" and the target cluster is "CL1", so the result is
     * true. A name without "::" makes substring throw.
     */
    public boolean areElementsOnSameCluster(String driverID) {
        // driver IDs have the form name:srcCluster::name:tgtCluster;
        // compare the source cluster with the target cluster.
        
        int colon1 = driverID.indexOf(":");
        String clusterIPs = driverID.substring(colon1 + 1,driverID.length());
                
        int doublecolon = clusterIPs.indexOf("::");
        
        String srcCluster = clusterIPs.substring(0, doublecolon);
        
        String tgtClusterSection = clusterIPs.substring(doublecolon + 2, 
                clusterIPs.length());

        int tgtcolon = tgtClusterSection.indexOf(":");
        
        String tgtCluster = tgtClusterSection.substring(tgtcolon + 1, 
                tgtClusterSection.length());
        
        if (srcCluster.equals(tgtCluster)) {
            RMLog.log.trace(this, "areElementsOnSameCluster", "exit true");
            return true;
        } else {
            RMLog.log.trace(this, "areElementsOnSameCluster", "exit false" );
            return false;            
        }
    }

    /**
     * @see com.ibm.csm.server.session.selection.ICompatibleSequence#isSetTransactionLevel() 
     */
    public boolean isSetTransactionLevel() {
        return setTransactionLevel;
    }

    /**
     * @param b
     */
    public void setSetTransactionLevel(boolean b) {
        // Read by callers through isSetTransactionLevel; the constructor sets it to false.
        setTransactionLevel = b;
    }

      /**
    * Checks if a driver exists for the source and target clusters, in either
    *  direction. Returns true if no such driver exists, so the partnership
    *  should be checked. False otherwise.
    */
   protected boolean checkPartnership(String srcSystemName, String tgtSystemName) {
       
       // Returned when drivers were found, so a false result means the partnership does not need
       // to be checked.
       boolean checkPartnership = false;
      
       // Two patterns cover both directions. Example: source C1 and target C2 give "%:C1::%:C2"
       // and "%:C2::%:C1".
       String driverName1 = WILDCARD + ":" + srcSystemName + DOUBLECOLON + WILDCARD + ":" + tgtSystemName;
       String driverName2 = WILDCARD + ":" + tgtSystemName + DOUBLECOLON + WILDCARD + ":" + srcSystemName;
      
       Collection<DriverLocal> drivers = Repository.driver.findAllDrivers(driverName1, driverName2);
       RMLog.log.trace(this, "checkPartnership","Num drivers found = " + drivers.size());
      
       // The size is read without a null check, so the repository lookup must return a collection
       // even when there are no matches.
       if (drivers.size() == 0) {
           RMLog.log.exit(this, "checkPartnership","No drivers exist, should check the partnership");
           return true;
       } else {
           RMLog.log.exit(this, "checkPartnership","No need to check the partnership...drivers already exist");
           return checkPartnership;
       }
   }

   /**
    * Repository lookups go through these protected methods, so a subclass can override them to
    * supply drivers without going to the repository.
    */
   protected Collection<DriverLocal> getDriversBySequence(String seqName, String sessionName) {
    return Repository.driver.findDriversBySequence(seqName, sessionName);
   }

   protected Collection<String> getDriverNamesBySequence(String seqName, String sessionName) {
       return Repository.driver.findDriverNamesBySequence(seqName, sessionName);
   }
}
