/*
 * Common base for SVC storage drivers. It derives the source and target cluster names from the
 * driver name, and at startup it waits for the SVC hardware manager and then for the cluster
 * picked by the sequence direction. It also wraps every hardware command and query sent through
 * that manager. The pair-based hw* overloads turn pairs into parallel SVCVolumeIdentification
 * arrays, optionally swapping source and target, and pass them to array overloads that trace the
 * request and call the lazily cached SvcManager proxy. Most of those calls convert any proxy
 * exception into an HWException message ID through hwProxyException; the FC group query and the
 * clock query return an error result or null instead. Pairs not in "Target Available" are marked
 * Unknown after a failed state check, and pair and consistency group events are routed to state
 * changes.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.CopyTypeFlags;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class SVCBaseDriver extends DriverControl
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Seconds handed to SvcManager.waitForStartup in startup. This is separate from the fixed 15
     * polls of 3 seconds that wait for the manager itself to exist.
     */
    protected static final int WAIT_TIME_STARTUP_SECS = 60;
    
    /**
     * Cluster names parsed out of the driver name in the constructor. The setters below may
     * replace them later, but only with non-empty values, and startup picks one of them by
     * sequence direction.
     */
    protected String sourceSystemName;
    protected String targetSystemName;
    
    /**
     * 
     * @param driverName  full driver name
     * @param sessionName
     * @param sequenceName
     */
    SVCBaseDriver(String driverName, String sessionName, String sequenceName) 
    {
        super(driverName, sessionName, sequenceName);
        RMLog.log.entry(this,"<init>",driverName);
        // SVCHelper.parseName returns an untyped array whose slots are chosen by the SVCHelper
        // index constants; the casts below assume those slots hold Strings.
        Object[] result = SVCHelper.parseName(driverName);        
        sourceSystemName = (String) result[SVCHelper.SOURCE_SYSTEM_NAME];
        targetSystemName = (String) result[SVCHelper.TARGET_SYSTEM_NAME];
        
        RMLog.log.exit(this,"<init>");
    }

    /**
     * Reads the hardware consistency group name stored in the repository cache for this driver,
     * session and sequence.
     */
    protected String getHwConsistencyGroupName()
    {
        String cgName = Repository.driver.findDriverHWCGName(this.driverName, this.sessionName, this.sequenceName);
        // An empty stored name becomes null, so callers need only a null test. A null from the
        // repository stays null, because the literal's equals is false for a null argument.
        if ("".equals(cgName))
            cgName = null;
        
        return cgName;
    }

    
    public void startup()
    {
        final String METHOD = "startup";
        try 
        {
            // The direction decides which cluster to wait for: true selects the source system and
            // false the target system.
            boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);

            // The manager may not exist yet while the server is starting, so it is fetched up to
            // 15 more times with a 3 second sleep after each try, about 45 seconds at most. An
            // interrupt during a sleep is logged and polling goes on.
            SvcManager svc = CSM.getSvcHwMgr();
            for (int i = 0; i < 15 && svc == null; i++)
            {
                Log.warning(this, METHOD, "SVCManager is null; waiting for startup: count=" + i);
                svc = CSM.getSvcHwMgr();
                try { Thread.sleep(3000); } catch (InterruptedException ex) { Log.exception(this, METHOD, ex); }
            }
            
            // If the manager never appears, the cluster wait is skipped and startup ends after the
            // warnings.
            if (svc != null)
            {
                // The drivers hold cluster names; the catalog lookup below takes the cluster's ID alias.
                String clusterID = SVCMemoryMap.getClusterIDByName(sequenceDirection ? this.getSourceSystemName() : this.getTargetSystemName());
                // The catalog nickname found for the cluster ID is the name that waitForStartup
                // receives.
                String svcName = this.getClusterNameFromID(clusterID);
                Log.debug(this, METHOD, "Waiting for SVC to complete initialization: svc=" + svcName);
                // Blocks for up to WAIT_TIME_STARTUP_SECS, 60 seconds. A false return is only
                // logged, so startup completes either way.
                if (svc.waitForStartup(svcName, WAIT_TIME_STARTUP_SECS))
                    Log.debug(this, METHOD, "SVC has completed initialization: svc=" + svcName);
                else
                    Log.error(this, METHOD, "SVC has not started up yet: svc=" + svcName);
            }
        } 
        catch (CSMDBException | ClusterNotFoundException e) 
        {
            // A DB failure reading the sequence direction or an unknown cluster name ends the wait
            // early; the exception is logged and not rethrown.
            Log.exception(this, METHOD, e);
        }
        
        Log.exit(this, METHOD);
    }
    
    /**
     * Looks the cluster up in the element catalog by internal name and returns its nickname. It
     * returns null when the query fails or finds no entity.
     */
    protected String getClusterNameFromID(String clusterID)
    {
        final String METHOD = "getClusterNameFromID";
        Log.entry(this, METHOD, clusterID);
        
        Hashtable<String, String> ht = new Hashtable<String, String>();
        // The filter value is "%:CLUSTER:" followed by the ID; for clusterID "123" it is
        // "%:CLUSTER:123".
        ht.put("internalName", "%:" + "CLUSTER" + ":" + clusterID);
        ElementCatalogResult result = CSM.getECMgr().getElement(ht);
        if (!result.isSuccessful())
        {
            Log.error(this, METHOD, "Query was not successful: " + result);
            return null;
        }
        
        if ( result.getEntities() != null && result.getEntities().length > 0)
        {
            // Only the first entity is used; any further matches are ignored.
            Element element = (Element) result.getEntities()[0]; // must be only one 
            return element.getNickname();
        }
        
        Log.error(this, METHOD, "No results were found!");
        return null;
    }
    
    public void setSourceSystemName(String sourceSystemName)
    {
        // Null and empty names are ignored, so the value parsed in the constructor is kept.
        if (sourceSystemName!=null && !"".equals(sourceSystemName))
            this.sourceSystemName = sourceSystemName;
    }
    
    public void setTargetSystemName(String targetSystemName)
    {
        if (targetSystemName!=null && !"".equals(targetSystemName))
            this.targetSystemName = targetSystemName;
    }


    ///////////////////////////////////////////////////////////////////////////
    //            H A R D W A R E     P R O X Y    M E T H O D S
    ///////////////////////////////////////////////////////////////////////////
    
    /** The hardware proxy used by the SVC driver. */
    private transient SvcManager hwProxy = null;
    
    /**
     * Gets the hardware proxy for SVC hardware.
     */
    SvcManager hwGetProxy()
    {
        // hwProxy is transient, so it is null after deserialization and is fetched again here on
        // first use. If CSM has no manager yet, the field stays null and the next call tries
        // again. A call made through a null proxy fails inside the callers' try blocks and
        // surfaces as HWException IWNR2310E.
        if (this.hwProxy == null)
            hwProxy = CSM.getSvcHwMgr();
        
        return hwProxy;
    }
    
    /**
     * Checks the StateMgr to see if the session status is "No_Status".
     * 
     * @return true if one of the following occurs:
     *              there is no state manager for the session
     *              the session status is "No_Status"
     * @see StateMgr#getStatus()
     */
    protected boolean isSessionInactive() 
    {
        final String METHOD = "isSessionInactive";
        StateMgr stateMgr = StateMgr.getStateMgr(this.getSessionName());
        if (stateMgr == null) 
        {
            Log.exit(this,METHOD, "No state manager for session "+this.getSessionName());
            return true;
        }
        // Status -1 is the value treated as no status. Only the two inactive exits log their
        // reason; the active path returns false without logging.
        if (stateMgr.getStatus() == -1) 
        {
            Log.exit(this,METHOD,"Session "+this.getSessionName()+" has NO_STATUS");
            return true;
        }
        return false;
    }

    /**
     * For state change failures.
     * The strategy is to look up the pairs of this driver that are not
     * "Target Available" and mark them as "Unknown".
     */
    protected void updatePairsInCGForFailedStateCheck()
    {
        final String METHOD = "updatePairInformationAfterFailedStateCheck"; //$NON-NLS-1$
        Log.entry(this,METHOD);
        
        // Takes every pair of this driver from the repository cache, in the collection's iteration
        // order.
        Collection<PairLocal> pairsInDriver = 
            Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName());
        
        // Set the pairs to unknown
        Collection<PairExtended> updatedPairs = new ArrayList<PairExtended>(pairsInDriver.size());
        for (PairLocal pair : pairsInDriver)
        {
            // Pairs already in "Target Available" keep their state. Every other pair, whatever its
            // current state, is wrapped and marked Unknown. The comparison is exact and case
            // sensitive.
            if ( "Target Available".equals(pair.getState()) )
                continue;
            
            PairExtended pEx = new PairExtended(pair);
            updatedPairs.add(pEx);
        }
        
        // When no pair needs changing, no DB update is made.
        if ( !updatedPairs.isEmpty() )
            this.setPairsAsUnknown(updatedPairs);
        
        Log.exit(this,METHOD);
    }
    
    protected void setPairsAsUnknown(Collection<PairExtended> pairs)
    {
        final String METHOD = "setPairsAsUnknown";
        Log.entry(this,METHOD);
        
        // An empty collection skips both the state change and the DB write.
        if (!pairs.isEmpty())
        {
            // Set the pairs to state "Unknown" & msgID IWNR2110E
            Date timestamp = new Date();
            // One timestamp is taken before the loop, so every pair in the batch carries the same
            // message time.
            for (PairExtended pEx : pairs)
            {
                pEx.setNewState("Unknown");
                pEx.setNewMsgID("IWNR2110E", timestamp);
            }
            // Update the in-memory and db copy. 
            this.updatePairsInDB(pairs);
        }
        
        Log.exit(this,METHOD);
    }
  
    /**
     * Maps any exception from a proxy call to an HWException that carries only a message ID: a
     * NullPointerException gives IWNR2310E and anything else gives IWNR2311E. The original
     * exception is written to the RM log but is not attached to the returned HWException.
     */
    HWException hwProxyException(Exception e)
    {
        RMLog.log.entry(this,"hwProxyException");
        RMLog.log.exception(this,"hwProxyException",e);

        String msgID = null;
        // instanceof also matches subclasses of NullPointerException, so they get IWNR2310E too.
        if (e instanceof NullPointerException)
            msgID = "IWNR2310E"; // NullPointerException
        else
            msgID = "IWNR2311E"; // HardWare exception

        HWException hwEx = new HWException(msgID); 
        
        RMLog.log.exit(this,"hwProxyException");
        return hwEx;
    }

    /**
     * Implemented at the driver level.
     */
    ResultPackage copyCmd(ResultPackage resultPackage,
                          Collection    pairs,
                          String        pendState, 
                          CopyTypeFlags flags, 
                          DriverLocal   driver, 
                          String        successMsgID, 
                          String        cmdTimestamp)
    {
        return null;
    }


    
    /**
     * Sends one command to an FC consistency group through the proxy. The flags carry the command,
     * and commandType is used only in the trace. Any exception, including one raised while
     * building the trace text or reading the result key, becomes an HWException through
     * hwProxyException.
     */
    protected CommandResult hwFCGroupCmd(FCCGFlags flags, SVCFCConsistencyGroup cGroup, SVCPITRelationship relationship, String commandType)
            throws HWException
    {
        SvcManager proxy = hwGetProxy();
        CommandResult hwResult = null;
        try 
        {
            RMLog.log.trace(this,"fcGroupCommand","Issuing command with the following parameters: "+EOL +
                            "\tcommand: "+commandType+EOL+
                            "\tflags: "+flags+EOL+
                            "\tConsistency Group Name: "+cGroup.getCGroupName()+EOL+
                            "\tSVCPITRelationship: "+relationship);
            
            hwResult = proxy.fcCGroupCommand(flags,cGroup,relationship);
            RMLog.log.trace(this,"fcGroupCommand","Command result: "+hwResult.getMsgKey());
        } 
        catch (Exception e) 
        {
            throw hwProxyException (e);
        }
        
        return hwResult;
    }

    protected CommandResult hwFCCmd(FCFlags flags, Collection<PairLocal> pairs, String commandType) throws HWException
    {
        // The source and target lists are filled in step, so index i of each belongs to the same
        // pair. Both lists are presized to the pair count.
        ArrayList<SVCVolumeIdentification> sources = new ArrayList<SVCVolumeIdentification>(pairs.size());
        ArrayList<SVCVolumeIdentification> targets = new ArrayList<SVCVolumeIdentification>(pairs.size());

        try
        {
            for (PairLocal pair : pairs)
            {
                sources.add(new SVCVolumeIdentification(pair.getSourceID()));
                targets.add(new SVCVolumeIdentification(pair.getTargetID()));
            }
        }
        catch (VolumeBuildException vbe)
        {
            // A volume ID that cannot be built stops the whole command before anything is sent.
            // Unlike proxy failures, the cause is kept inside the HWException under IWNH1215E.
            throw new HWException("IWNH1215E", vbe);   
        }

        return hwFCCmd(flags, sources, targets, commandType);
    }
    
    protected CommandResult hwFCCmd(FCFlags flags, Collection<SVCVolumeIdentification> sourceVolumes, Collection<SVCVolumeIdentification> targetVolumes, String commandType) throws HWException
    {
        // Converts both collections to arrays in iteration order. The pairing holds only if both
        // collections list matching volumes in the same order.
        SVCVolumeIdentification sources[] = sourceVolumes.toArray(new SVCVolumeIdentification[sourceVolumes.size()]);
        SVCVolumeIdentification targets[] = targetVolumes.toArray(new SVCVolumeIdentification[targetVolumes.size()]);
        return this.hwFCCmd(flags, sources, targets, commandType);
    }

    /**
     * Last step of the FC command chain: it traces the parameters, issues proxy.fcCommand and
     * returns that result.
     */
    protected CommandResult hwFCCmd(FCFlags flags, SVCVolumeIdentification[] sourceVolume,SVCVolumeIdentification[] targetVolume, String commandType) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        CommandResult hwResult = null;

        try 
        {
            RMLog.log.trace(this,"hwFCCmd", 
                            "Issuing command with the following parameters: ",
                            new String[] {   
                                            " command     "+commandType,
                                            " flags:        "+flags});
            // The per-pair trace is written only when both arrays are present and of equal length.
            // Otherwise the command is still sent, just without the per-pair trace.
            if (sourceVolume!=null && 
                targetVolume!=null && 
                sourceVolume.length ==targetVolume.length)                         
            {
               ArrayList<String> rcpairs = new ArrayList<String> ();
               for (int i=0; i< sourceVolume.length;i++)
               {
                   // Each trace line is a tab, the source element ID, a tab and the target element
                   // ID.
                   rcpairs.add("\t"+sourceVolume[i].getElementID() + 
                           "\t"+targetVolume[i].getElementID());
               }
               RMLog.log.trace(this,"hwFCCmd", "Command issued to pairs: ",rcpairs.toArray(new String[rcpairs.size()]));  
            }
            
            hwResult = proxy.fcCommand(flags,sourceVolume,targetVolume);
            RMLog.log.trace(this,"hwFCCmd","Command result: "+hwResult.getMsgKey());
        } 
        catch (Exception e) 
        {
            throw hwProxyException (e);
        }
        
        return hwResult;
    }

    /**
     * Follows the same pattern as hwFCGroupCmd for a remote copy consistency group. The group and
     * the relationship are traced through their toString.
     */
    protected CommandResult hwRemoteCopyGroupCmd(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup sGroup, SVCContinuousRelationship relationship, String commandType)
    throws HWException 
    {
        SvcManager proxy = hwGetProxy();
        CommandResult hwResult = null;
        try 
        {
            RMLog.log.trace(this,"hwRemoteCopyGroupCmd",
                    "Issuing command with the following parameters: ",
                    new String[] {   
                                    " command     "+commandType,
                                    " flags:        "+flags,
                                    " Consistency Group:       "+sGroup,
                                    " SVCContinuousRelationship:             "+relationship});
            hwResult = proxy.remoteCopyConsistencyGroupCommand(flags,sGroup,relationship);
            RMLog.log.trace(this,"hwRemoteCopyGroupCmd","Command result: "+hwResult.getMsgKey());
        }
        catch (Exception e) 
        {
            throw hwProxyException (e);
        }
        
        return hwResult;
    }
    
    /**
     * Shorthand that keeps each pair in its stored direction.
     */
    protected CommandResult hwRemoteCopyCmd(RemoteCopyFlags flags,Collection<? extends PairLocal> pairs,String commandType) throws HWException, VolumeBuildException
    {
        return this.hwRemoteCopyCmd(flags, pairs, false, commandType);
    }
        
    /**
     * With reversePair true, each pair's target becomes the source and its source the target, so a
     * pair from volume A to volume B is sent as B to A. Unlike in hwFCCmd, a VolumeBuildException
     * is not converted here and reaches the caller unchanged.
     */
    protected CommandResult hwRemoteCopyCmd(RemoteCopyFlags flags,Collection<? extends PairLocal> pairs, boolean reversePair, String commandType) throws HWException, VolumeBuildException
    {
        Log.trace(this,"hwRemoteCopyCmd(RemoteCopyFlags,Collection,boolean,String)","flags = "+flags+", pairs = "+pairs+", reversePair = "+reversePair+", commandType = "+commandType);
        // The arrays are sized from pairs.size(), and i advances once per pair, so every slot is
        // filled.
        SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
        SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
        
        int i = 0;
        
        for(PairLocal pair : pairs)
        {   
            if(!reversePair)
            {
                sources[i] = new SVCVolumeIdentification(pair.getSourceID());
                targets[i] = new SVCVolumeIdentification(pair.getTargetID());
            }
            else
            {
                sources[i] = new SVCVolumeIdentification(pair.getTargetID());
                targets[i] = new SVCVolumeIdentification(pair.getSourceID());
            }
            
            i++;
        }
        
        return this.hwRemoteCopyCmd(flags,sources,targets,commandType);

    }
    
    /**
     * Issues the remote copy command through proxy.remoteCopyCommand. The trace also names this
     * driver, and the pair list is traced under the same equal-length condition as in hwFCCmd.
     */
    protected CommandResult hwRemoteCopyCmd(RemoteCopyFlags flags,SVCVolumeIdentification[] sourceVolume,SVCVolumeIdentification[] targetVolume,String commandType) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        CommandResult hwResult = null;
        try 
        {
            RMLog.log.trace(this,"hwRemoteCopyCmd",
                    "Issuing command with the following parameters: ",
                    new String[] {   
                                    " command     "+commandType,
                                    " flags:        "+flags,
                                    " driver: \t\t"+driverName});
            if (sourceVolume!=null && 
                targetVolume!=null 
                && sourceVolume.length ==targetVolume.length)                         
            {
               ArrayList<String> rcpairs = new ArrayList<String> ();
               for (int i=0; i< sourceVolume.length;i++)
               {
                   rcpairs.add("\t"+sourceVolume[i].getElementID() + 
                           "\t"+targetVolume[i].getElementID());
               }
               RMLog.log.trace(this,"hwRemoteCopyCmd","Command issued to pairs: ",
                        rcpairs.toArray(new String[rcpairs.size()])); 
            }
            
            hwResult = proxy.remoteCopyCommand(flags,sourceVolume,targetVolume);
            RMLog.log.trace(this,"hwRemoteCopyCmd","Command result: "+hwResult.getMsgKey());
        }
        catch (Exception e) 
        {
            throw hwProxyException (e);
        }
        
        return hwResult;
    }
    
    /**
     * Queries a remote copy consistency group without flags. The copy type is traced only for a
     * non-null group, and any failure becomes an HWException.
     */
    protected QueryConsistencyGroupResult hwQueryGroup(SVCRemoteCopyConsistencyGroup sGroup) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        QueryConsistencyGroupResult qResult = null;
        
        try 
        {
            RMLog.log.trace(this,"hwQueryGroup",
                    "Issuing command with the following parameters: Consistency Group:       "+sGroup);
            if( null != sGroup) {
            	RMLog.log.trace(this,"hwQueryGroup","copyType="+sGroup.getCopyType());
            }
            
            qResult = proxy.queryConsistencyGroup(sGroup);
            RMLog.log.trace(this,"hwQueryGroup","Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            //CSM HW exception
            throw hwProxyException (e);
        }

        return qResult;
    }

 /**
  * The trace text here reads sGroup.getCopyType() and flags.toString() directly. An exception from
  * those calls, like one from the query itself, becomes an HWException.
  */
 protected QueryConsistencyGroupResult hwQueryGroup(CGFlags flags,SVCRemoteCopyConsistencyGroup sGroup) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        QueryConsistencyGroupResult qResult = null;
        
        try 
        {
            RMLog.log.trace(this,"queryConsistencyGroup with flags",
                    "Issuing command with the following parameters: "+
                    " Consistency Group:       "+sGroup+
                    "|copyType="+sGroup.getCopyType()+
                    " flags: "+flags.toString());
            
            qResult = proxy.queryConsistencyGroup(flags,sGroup);
            RMLog.log.trace(this,"queryConsistencyGroup with flags","Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            //CSM HW exception
            throw hwProxyException (e);
        }

        return qResult;
    }
    
    /**
     * Does not throw a HWException because we don't care if there is a HW exception;
     * an error result is returned instead.
     */
    protected QueryConsistencyGroupResult hwQueryGroup(SVCFCConsistencyGroup sGroup)
    {
        final String METHOD = "queryConsistencyGroup";
        SvcManager proxy = hwGetProxy();
        QueryConsistencyGroupResult qResult = null;
        
        try 
        {
            Log.trace(this,METHOD,"Issuing command with the following parameters: "+
                                  " Consistency Group:       "+sGroup);
            
            qResult = proxy.queryConsistencyGroup(sGroup);
            Log.trace(this,METHOD,"Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            //CSM HW exception
            Log.exception(this,METHOD, e);
            // The error result has message IWNR2999E and no message arguments, so callers tell
            // failure from success by inspecting the result rather than by catching.
            qResult = new QueryConsistencyGroupResult("IWNR2999E", new String[]{});
        }
   
        return qResult;
    }

    /**
     * FC pair query. It builds parallel volume arrays, reversed per pair when reversePair is true,
     * then delegates to the array form. A VolumeBuildException is logged and rethrown as
     * HWException IWNH1215E.
     */
    protected RelationshipResult hwQueryFCPairs(Collection<PairLocal> pairs, boolean reversePair) throws HWException
    {
        SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
        SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];

        Iterator<PairLocal> pairIterator = pairs.iterator();
        try
        {
            int i = 0;
            while (pairIterator.hasNext())
            {
                PairLocal pair = pairIterator.next();
                
                if(!reversePair)
                {
                    sources[i] = new SVCVolumeIdentification(pair.getSourceID());
                    targets[i] = new SVCVolumeIdentification(pair.getTargetID());
                }
                else
                {
                    sources[i] = new SVCVolumeIdentification(pair.getTargetID());
                    targets[i] = new SVCVolumeIdentification(pair.getSourceID());
                }

                
                i++;
            }
        }
        catch (VolumeBuildException vbe)
        {
            RMLog.log.exception(this,"hwQueryFCPairs",vbe);
            throw new HWException("IWNH1215E", vbe);   //$NON-NLS-1$
        }

        return hwQueryFCPairs(sources, targets);
    }
    
    /**
     * Asks the proxy for the FC relationships between matching source and target volumes, tracing
     * both arrays in full with Arrays.toString.
     */
    protected RelationshipResult hwQueryFCPairs(SVCVolumeIdentification[] sourceVolume,SVCVolumeIdentification[] targetVolume) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        RelationshipResult qResult = null;
        
        try 
        {
            RMLog.log.trace(this,"hwQueryFCPairs","Issuing command with the following parameters: "+
                                        " sourceVolume:       "+Arrays.toString(sourceVolume)+
                                        " targetVolume:       "+Arrays.toString(targetVolume));
            
            qResult = proxy.queryFCRelationships(sourceVolume,targetVolume);
            RMLog.log.trace(this,"hwQueryFCPairs","Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            //CSM HW exception
            throw hwProxyException (e);
        }
        return qResult;
    }
    
    /**
     * Each element of the raw collection is cast to PairLocal. As in hwRemoteCopyCmd, a
     * VolumeBuildException propagates unconverted, and copyType is passed on unchanged.
     */
    protected RelationshipResult hwQueryRemoteCopyPairs(Collection pairs,boolean reversePair,int copyType) throws HWException, VolumeBuildException
    {
        SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
        SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
        Iterator pairIterator = pairs.iterator();
        int i = 0;
        while(pairIterator.hasNext())
        {
            PairLocal pair = (PairLocal)pairIterator.next();
            if(!reversePair)
            {
                sources[i] = new SVCVolumeIdentification(pair.getSourceID());
                targets[i] = new SVCVolumeIdentification(pair.getTargetID());
            }
            else
            {
                sources[i] = new SVCVolumeIdentification(pair.getTargetID());
                targets[i] = new SVCVolumeIdentification(pair.getSourceID());
            }
            
            i++;
        }
        
        return hwQueryRemoteCopyPairs (sources,targets,copyType);
    }
    
    /**
     * copyType goes to the proxy untouched and also appears in the trace.
     */
    protected RelationshipResult hwQueryRemoteCopyPairs(SVCVolumeIdentification[] sourceVolume,SVCVolumeIdentification[] targetVolume,int copyType) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        RelationshipResult qResult = null;
        
        try 
        {
            RMLog.log.trace(this,"hwQueryRemoteCopyPairs",
                    "Issuing command with the following parameters: "+
                    " sourceVolume:       "+Arrays.toString(sourceVolume)+
                    " targetVolume:       "+Arrays.toString(targetVolume)+
                    " copyType:       "+copyType);
            
            qResult = proxy.queryRemoteCopyRelationships(sourceVolume,targetVolume,copyType);
            RMLog.log.trace(this,"hwQueryRemoteCopyPairs","Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            //CSM HW exception
            throw hwProxyException (e);
        }
        return qResult;
    }

    /**
     * Queries the event log of one named cluster with the given filter map. The filters go to the
     * proxy unchanged, and only the cluster name is traced.
     */
    protected SVCEventLogResult hwQueryEventLog(HashMap<String, String[]> filters, String clusterName) throws HWException
    {
        SvcManager proxy = this.hwGetProxy();
        SVCEventLogResult qResult = null;
        try
            {
            RMLog.log.trace(this,"queryEventLog with filters", 
                                                                "Issuing command to cluster: "+clusterName);

            qResult = proxy.queryEventLog(filters, clusterName);
            RMLog.log.trace(this,"queryEventLog with filters:","Command result: "+qResult.getMsgKey());
        }
        catch (Exception e)
        {
            throw hwProxyException(e); 
        }
        return qResult;
                                                                 
       
    
    }
    /**
     * Queries one virtual disk. The name is passed to the proxy and also labels the trace entries,
     * and volumeID.toString() is read inside the try before the call.
     */
    protected SVCSingleVolumeQueryResult hwQueryVDisk(String name,SVCVolumeIdentification volumeID) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        SVCSingleVolumeQueryResult qResult = null;
        
        try 
        {
            RMLog.log.trace(this,"hwqueryVDisk for volume "+name,
                    "Issuing command to volume ID: "+volumeID.toString());
            
            qResult = proxy.queryVDisk(name,volumeID);
            RMLog.log.trace(this,"hwqueryVDisk for volume "+name,
                    "Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            //CSM HW exception
            throw hwProxyException (e);
        }
        return qResult;
    }
   
    
    /**
     * Fetches the details of the named system; any failure becomes an HWException.
     */
    protected SVCDetailsResult hwQuerySystem(String systemName) throws HWException
    {
        SvcManager proxy = hwGetProxy();
        SVCDetailsResult qResult = null;
        try 
        {
            RMLog.log.trace(this,"hwquerySystem",
                    "System:" +systemName);
            
            qResult = proxy.querySystemDetails(systemName);
            RMLog.log.trace(this,"hwquerySystem for system "+systemName,
                    "Command result: "+qResult.getMsgKey());
        }
        catch (Exception e) 
        {
            throw hwProxyException (e);
        }
        return qResult;
    }
    
    /**
     * Unlike the other system queries, this one never throws: an exception is only logged, and the
     * method then returns null.
     */
    protected SVCClockResult hwQuerySystemClock(String systemName)
    {
        final String METHOD = "hwQuerySystemClock";
        SvcManager proxy = hwGetProxy();
        SVCClockResult clockResult = null;
        try 
        {
            RMLog.log.trace(this,METHOD,
                    "System:" +systemName);
            
            clockResult = proxy.querySystemClock(systemName);
            // "unknown" is traced when the query reports failure or returns no clock value.
            String traceClock = "unknown";
            
            if (clockResult.isSuccessful())
                if (clockResult.getSystemClock() != null)
                    traceClock = clockResult.getSystemClock();
            
            RMLog.log.trace(this,METHOD,
                    "System:" +systemName+"Result: "+ traceClock);
        }
        catch (Exception e) 
        {
            RMLog.log.exception(this,METHOD, e);
    
        }
        
        // null if the query failed with an exception
        return clockResult; 
    }

    
 
    /**
     * Can be used to update a pair's state and msgID in the DB.
     * The in-memory copy of the pair is also updated.
     * 
     * @param pair The pair must be updated beforehand.
     */
    protected void updatePairInDB(PairExtended pair)
    {
        // Wraps the single pair in a one-element list, so it follows the same batch path through
        // updatePairsInDB as several pairs would.
        ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
        pairs.add(pair);
        updatePairsInDB(pairs); 
    }


    ///////////////////////////////////////////////////////////////////////////
    //                    G E T        A N D    S E T   M E T H O D S
    ///////////////////////////////////////////////////////////////////////////
    
    public String getSourceSystemName()
    {
        return sourceSystemName;
    }
    
    public String getTargetSystemName()
    {
        return targetSystemName;
    }

    /**
     * The platform line separator, used to split the multi-line trace in hwFCGroupCmd. As a static
     * final, it is set at class initialization, before any instance method reads it.
     */
    private static final String EOL = System.getProperty("line.separator");

   

	/**
	 * Each pair event brings its pair to the state of its relationship; the events that follow go
	 * to the state manager.
	 */
	@Override
	public void changePairStates(Collection<PairEvent> events, StateChangeEventListener listener) {
		// Events are handled one at a time in the collection's order. When changePairState returns
		// null for an event, nothing is sent to the listener for it.
		for (PairEvent evt : events) {
			StateChangeEvent sce = changePairState(evt.getPair(), evt.getRelationship());
			// Each event goes to the listener together with this driver's DriverLocal reference.
			if (sce != null)
				listener.stateChangeEvent(getRefToDriverLocal(), sce);
		}
	}

	/**
	 * A change of the driver's consistency group is read back from the cluster by a state check.
	 */
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent cause) {
		// The cause is not read. Returning null means no event comes back directly from this
		// method.
		stateCheck();
		return null;
	}

	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String traceToken) throws ControlException {
		// Wraps the single pair so deletion goes through the batch deletePairs path with the same
		// flags and trace token.
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);
		return deletePairs(pairs, flags, traceToken);
	}

	/**
	 * @return the pairs that exist on the clusters (all but the Defined ones)
	 */
	protected static List<PairExtended> existingPairs(Collection<PairLocal> pairs) {
		// Builds a new list on each call. A pair whose state is null also counts as existing,
		// since only the exact string "Defined" is filtered out. Empty input yields an empty list.
		List<PairExtended> existing = new ArrayList<PairExtended>();
		for (PairLocal p : pairs)
			if (!"Defined".equals(p.getState()))
				existing.add(new PairExtended(p));
		return existing;
	}
}
