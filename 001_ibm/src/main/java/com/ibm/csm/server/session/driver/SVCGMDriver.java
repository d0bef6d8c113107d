package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCDataExposureMonitor;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;

import java.util.ArrayList;

/**
 * SVCGMDriver is the driver/plugin which controls an SVC global mirror volume pair
 */
public class SVCGMDriver extends SVCMMDriver implements MMInterface {
    private static final long serialVersionUID = 189839642L;
    

    /**
     * Reports the global mirror details, including the data exposure time read from the
     * consistency group on the source side.
     */
    @Override
    public SequenceSpecifics getSequenceSpecifics() throws ControlException {
        final String METHOD = "getSequenceSpecifics";
        GMSVCSequenceSpecifics specifics = null;
        try {
            // Either lookup can throw ClusterNotFoundException, which is turned into
            // ControlException IWNH1204E naming the missing device.
            Element sourceElement = SVCMemoryMap.getClusterElementByNameOrID(sourceSystemName);
            Element targetElement = SVCMemoryMap.getClusterElementByNameOrID(targetSystemName);
            SVCRemoteCopyConsistencyGroup consistencyGroup = this.getConsistencyGroup();

            // Get the data exposure time from the subordinate monitor
            RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2);
            // The query has to run against the source
            if (this.getSequenceDirection())
                queryFlags.addOption(509);
            else
                queryFlags.addOption(510);
            
            QueryConsistencyGroupResult qr = CSM.getSvcHwMgr().queryConsistencyGroup(queryFlags, consistencyGroup);
            
            // Query the data exposure monitoring interval
            int monitorQueryInterval = SVCDataExposureMonitor.getSVCDateExposureIntervalTime();

            // Stays null when the driver has no consistency group.
            String cgName = null;
            if (consistencyGroup != null)
                cgName = consistencyGroup.getConsistencyGroupName();
            
            if (qr != null && qr.isSuccessful()) {
                // Assumes a successful result carries an SVCRemoteCopyConsistencyGroup.
                SVCRemoteCopyConsistencyGroup cg = (SVCRemoteCopyConsistencyGroup)qr.getTheConsistencyGroup();
                specifics = new GMSVCSequenceSpecifics(
                    type, 
                    new String[] { sourceElement.getElementID() },
                    new String[] { targetElement.getElementID() },
                    ioGroup, 
                    monitorQueryInterval, 
                    cg.getDataExposureTime(),
                    cgName);
            } else {
                // The query failed, so the data exposure time is unknown
                specifics = new GMSVCSequenceSpecifics(
                        type, 
                        new String[] { sourceElement.getElementID() },
                        new String[] { targetElement.getElementID() },
                        ioGroup, 
                        monitorQueryInterval,
                        -1L,
                        cgName);
            }
            return specifics;
        } catch (ClusterNotFoundException cnfe) {
            Log.exception(this, METHOD, cnfe);
            throw new ControlException("IWNH1204E",
                    new String[]{cnfe.getDeviceName()});
        }
    }

    /**
     * Constructor.
     * 
     * @param driverName
     * @param sessionName
     * @param sequenceName
     */
    public SVCGMDriver(String driverName, String sessionName, String sequenceName) {
        super(driverName, sessionName, sequenceName);

    }

    /**
     * Create a pair
     * @param pair
     * @param flags
     * @return
     * @throws ControlException
     */
    @Override
    public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String traceToken)
    		throws ControlException {
        // Null flags are replaced so the asynchronous option can always be added. Every command
        // override in this class does the same before delegating to SVCMMDriver.
        if (flags == null)
        	flags = new CmdFlags();
        // The option is added to the caller's flags object itself, so it remains set after the
        // call returns.
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.createPair(pair, flags, traceToken);
    }

    /**
     * Add details to the status message in some cases 
     *
     * @param flags
     */
    @Override
    protected void addDetailedStatusMessage(CmdFlags flags) {
        // Overrides the inherited behaviour with no detail at all; only entry and exit are traced.
        final String METHOD = "addDetailedStatusMessage";
        RMLog.log.entry(this, METHOD);
        RMLog.log.exit(this, METHOD);
    }
    
    /**
     * Delete a pair
     * 
     * @param flags
     * @return
     * @throws ControlException 
     */
    @Override
    public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String traceToken)
    throws ControlException {
        if (flags == null)
        	flags = new CmdFlags();
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.deletePair(pair, flags, traceToken);
    }

    @Override
    public CmdResult[] deletePairs(ArrayList<PairLocal> allPairs, CmdFlags flags, String traceToken) throws ControlException {
        if (flags == null)
        	flags = new CmdFlags();
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.deletePairs(allPairs, flags, traceToken);
    }
    
    /**
     * Not supported; returns null.
     */
    @Override
    public CmdResult[] setOptions() {
        return null;
    }
    
    /**
     * Start 
     * 
     * @param flags
     * @return
     * @throws ControlException 
     */
    @Override
    public CmdResult[] start(CmdFlags flags, String traceToken) throws ControlException {
        if (flags == null)
        	flags = new CmdFlags();
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.start(flags, traceToken);
    }
    
    /**
     * 
     * @param flags
     * @return
     * @throws ControlException 
     */
    @Override
    public CmdResult[] terminate(CmdFlags flags, String traceToken) throws ControlException {
        if (flags == null)
        	flags = new CmdFlags();
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.terminate(flags, traceToken);
    }
    
    /**
     * 
     * @param flags
     * @return
     * @throws ControlException 
     */
    @Override
    public CmdResult[] freeze(CmdFlags flags, String traceToken) throws ControlException {
        if (flags == null)
        	flags = new CmdFlags();
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.freeze(flags, traceToken);
    }
    
    /**
     * Failover that must be Async
     * @param flags
     * @return 
     * @throws ControlException 
     */
    @Override
    public CmdResult[] failover(CmdFlags flags, String traceToken) throws ControlException {
        if (flags == null)
        	flags = new CmdFlags();
        // Failover is forced asynchronous like the other commands.
        flags.addCmdOption(ContinuousCmdOption.ASYNCHRONOUS);
        return super.failover(flags, traceToken);
    }

    /**
     * Return the copy type.
     */
    @Override
    protected int getCopyType()
    {
    	return 2;
    }

    /**
     * Checks whether this driver has change volume capabilities.
     */
    public boolean isChangeVolumeCapable() {
        // Change volume capability is decided only by whether a master change sequence is present.
        return (masterchangeSeq != null);
    }
	
    /**
     * Check if the sessionPolicy uses change volumes
     * @param sessionPolicy to check to see if it has options
     * @return
     */
    public static boolean isUsingChangeVolumes(CopyRules sessionPolicy) {
        // A null policy does not use change volumes
        if (sessionPolicy == null) {
            return false;  
        }
        // Look up the change volumes option in the policy's options
        EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption) sessionPolicy.getOptions().get("Enable Change Volumes");
        // There was no option added to the policy.  Assume the default, which is that it is not on.
        if (changeVolumeOption == null) {
            return false;
        }
        // The cast throws ClassCastException if the entry under this key is of another type.
        return changeVolumeOption.isSet();
    }
}
