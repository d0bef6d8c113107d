package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.CopyTypeFlags;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.BinarySessionOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.PropertyReader;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class ESSBaseDriver extends DriverControl
{
    private static final long serialVersionUID = 1L;

    /** Amount of time, in seconds, to wait for ESS startup during ESSDriver startup */
    protected static final int WAIT_TIME_ESS_STARTUP_SECS = 60;

    /**
     * This refers to the same array object as SenseHelper's, so writing an element changes both.
     */
    protected static final int[] BYTE_9_ERROR_CODES = SenseHelper.BYTE_9_ERROR_CODES;

    /**
     * These six fields are set only in the constructor, from the parsed driver name. The hw
     * command methods swap source and target when direction is false.
     */
    protected String sourceBox;
    protected int sourceSSID;
    protected int sourceLSS;
    protected String targetBox;
    protected int targetSSID;
    protected int targetLSS;  
    
    ESSBaseDriver(String driverName, String sessionName, String sequenceName)
    {
        super(driverName, sessionName, sequenceName);
        
        // The null check comes after super because Java requires the super call first. The super
        // call therefore receives a null driver name before this exception is thrown.
        if (driverName == null)
        {
            throw new IllegalArgumentException("Driver name cannot be null.");
        }
        
        Log.entry(this, "ESSBaseDriver", driverName);
        // The box, LSS and SSID fields are parsed only when the driver name differs from both the
        // session and sequence names; otherwise they stay null or 0. sessionName must not be null
        // here, or equals throws.
        if (!sessionName.equals(driverName) && !sequenceName.equals(driverName))
        {
            Object[] result = ESSHelper.parseName(driverName);
            this.sourceBox = (String)result[ESSHelper.SOURCE_BOX];
            this.sourceLSS = (Integer)result[ESSHelper.SOURCE_LSS];
            this.sourceSSID = (Integer)result[ESSHelper.SOURCE_SSID];
            this.targetBox = (String)result[ESSHelper.TARGET_BOX];
            this.targetLSS = (Integer)result[ESSHelper.TARGET_LSS];
            this.targetSSID = (Integer)result[ESSHelper.TARGET_SSID];
        }

        Log.exit(this, "ESSBaseDriver");
    }

    /**
     * Overrides the base class startup() to wait for the ESS to start up.
     */
    @Override
    public void startup()
    {
        Log.entry(this, "startup():ESSBaseDriver");
        
        try
        {
            boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);

            ESSManager ess = CSM.getEssHwMgr();

            // This waits for the manager at most 15 times, with a 3000 ms sleep each, for about 45
            // seconds. An interrupt is only logged and the wait continues. If the manager is still
            // null, the ESS startup wait is skipped.
            for(int i= 0; i < 15 && ess == null; i++)
            {
                Log.warning(this, "startup()", "ESSManager is null; waiting for startup: count=" + i);
                ess = CSM.getEssHwMgr();
                
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException ex)
                {
                    Log.exception(this, "startup().sleep", ex);
                }
            }
            
            if (ess != null)
            {
                // The box waited on follows the sequence direction: true waits on the source box,
                // false on the target box.
                String essName = sequenceDirection?sourceBox:targetBox;
                Log.debug(this, "startup()", "Waiting for ESS to complete initialization: ess="+ essName);
                if (ess.waitForStartup(essName, WAIT_TIME_ESS_STARTUP_SECS))
                {
                    Log.debug(this, "startup()", "ESS has completed initialization: ess="+ essName);
                }
                else
                {
                    Log.error(this, "startup()", "ESS has not started up yet: ess="+ essName);
                }
            }
        }
        catch (CSMDBException e)
        {
            Log.exception(this, "exception getting sequence direction during driver startup", e);
        }

        Log.exit(this, "startup():ESSBaseDriver");
    }
    
    /* ================================================================================
     *   Operate on hardware
     * ==============================================================================*/

    private transient ESSManager hwProxy = null;

    /**
     * Obtain a reference to the hardware proxy.
     * 
     * @return reference to the hardware proxy.
     */
    public ESSMgrInterface hwGetProxy()
    {
        if(hwProxy == null)
        {
            // The proxy is cached after the first non-null lookup. The field is transient, so
            // after deserialization it is null and is looked up again. A null lookup is not
            // cached, so the next call tries again.
            hwProxy = CSM.getEssHwMgr();
        }
        return hwProxy;
    }
    
    /**
     * Generate a internal error exception to match a an exception caught from hw proxy call.
     * @param e The original error.
     * @return an internal error exception to match the original error.
     */
    public static HWException hwProxyException(Exception e)
    {
        String msgID;
        
        Log.exception("ESSBaseDriver", "hwProxyException", e);
        
        // A NullPointerException maps to IWNR2310E and every other exception to IWNR2311E. A null
        // proxy or a null command result inside the callers' try blocks arrives here as a
        // NullPointerException.
        if(e instanceof NullPointerException)
        {
            msgID = "IWNR2310E";
        }
        else
        {
            msgID = "IWNR2311E";
        }
        
        HWException hwEx = new HWException(msgID);
        Log.exit("ESSBaseDriver", "hwProxyException");
        return hwEx;    
    }
    
    /**
     * Convert an int[] to a string for output.
     * @param intArray
     * @return string describing the int[]
     */
    String intArrayToString(int[] intArray)
    {
        StringBuffer str = new StringBuffer();
        // Each value is followed by a space, so {3, 4} becomes "3 4 ". An empty array gives "".
        for(int i=0;i<intArray.length;i++)
        {
            str.append(intArray[i]);
            str.append(" ");
        }
        return str.toString();
    }
    
    

    /* ================================================================================
     *   PPRC and FlashCopy commands
     * ==============================================================================*/    
    
    /**
     * Issue a copy command (e.g. establish, withdraw, suspend) for the specified set of pairs.<p>
     * The driver layer will call the hw layer and update db with results.
     * 
     * <p><b>NOTE:</b> This method is used for the source to target direction.
     * 
     * @param pairs Set of pairs.
     * @param pendState Pending state to set for the command (can be null).
     * @param flags H/W flags.
     * @param successMsgID The non-failure message key that specifies the task result.
     * @throws ControlException 
     */
    Collection<CmdResult> copyCmd(Collection<PairExtended> pairs, String pendState, CopyTypeFlags flags, String successMsgID, String cmdTimestamp) 
                        throws ControlException
    {
        return copyCmd(true, pairs, pendState, flags, successMsgID, cmdTimestamp);
    }
    
    /**
     * Issue a copy command (e.g. establish, withdraw, suspend) for the specified set of pairs.<p>
     * The driver layer will call the hw layer and update db with results.
     * @param direction true = source to target, false = target to source
     * @param pairs Set of pairs
     * @param pendState Pending state to set for the command (can be null).
     * @param flags H/W flags.
     * @param successMsgID The non-failure message key that specifies the task result.
     * @throws ControlException 
     */
    protected Collection<CmdResult> copyCmd(boolean direction, Collection<PairExtended> pairs, String pendState, CopyTypeFlags flags, String successMsgID, String cmdTimestamp) 
                        throws ControlException
    {
        return copyCmd(direction, pairs, pendState, flags, successMsgID, cmdTimestamp, false);
    }
    
    /**
     * Issue a copy command (e.g. establish, withdraw, suspend) for the specified target.<p>
     * The driver layer will call the hw layer and update db with results.
     * 
     * @param pair Pair to issue the command to
     * @param pendState Pending state to set for the command (can be null).
     * @param flags Flags parsed from the command.
     * @param msgID Message id to apply on successful command completion.
     * @param cmdTimestamp The timestamp for the command
     * @throws ControlException 
     */
    protected Collection<CmdResult> copyCmd(boolean direction, PairExtended pair, String pendState, CopyTypeFlags flags, String msgID, String cmdTimestamp) 
                        throws ControlException
    {
        return copyCmd(direction, pair, pendState, flags, msgID, cmdTimestamp, false);
    }
    
    /**
     * Issue a copy command (e.g. establish, withdraw, suspend) for the specified target.<p>
     * The driver layer will call the hw layer and update db with results.
     * 
     * @param pair Pair to issue the command to
     * @param pendState Pending state to set for the command (can be null).
     * @param flags Flags parsed from the command.
     * @param msgID Message id to apply on successful command completion.
     * @param cmdTimestamp The timestamp for the command
     * @param softDelete Is this pair being deleted from the session?
     * @throws ControlException 
     */
    protected Collection<CmdResult> copyCmd(boolean direction, PairExtended pair, String pendState, CopyTypeFlags flags, String msgID, String cmdTimestamp, boolean softDelete) 
                        throws ControlException
    {
        // This wraps the single pair so it goes through the same path as a collection, including
        // the empty, bypass and TFD checks.
        List<PairExtended> pairs = new ArrayList<PairExtended>(1);
        pairs.add(pair);
        return copyCmd(direction, pairs, pendState, flags, msgID, cmdTimestamp, softDelete);
    }

    /**
     * Check to see if the pprc command may cause a TFD mismatch
     * @param flags output mode flags
     * @return true if the command may cause a TFD mismatch.
     */
    protected boolean pprcCommandMayCauseTFDMismatch(CopyTypeFlags flags)
    {
        // This is true only for PPRC command 1 with option 44 set. Any of options 6, 7 or 8 makes
        // it false.
        if(!(flags instanceof PPRCFlags))
        {
            return false;
        }
        if(flags.getCommand() != 1)
        {
            return false;
        }
        if(!flags.hasOption(44) )
        { // doesn't matter if tfd is not sent to the hardware.
            return false;
        }
        if(flags.hasOption(6) )
        { // doesn't matter when no copy is used.
            return false;
        }
        if(flags.hasOption(8) || flags.hasOption(7) )
        { // doesn't matter when a full copy is used.
            return false;
        }

        return true;
    }
    
    /**
     * Check if the state of the pair and the new state are such that the pair is 
     * actively copying.
     * @param pair The pair to check
     * @return true if the pair is actively copying.
     */
    protected boolean isPairActive(PairExtended pair)
    {
        if(pair == null)
        {
            return false;
        }
        // Both the current state and the new state are checked, so a pair still moving to Prepared
        // or Preparing counts as active.
        if("Prepared".equals(pair.getState()) ||
                "Preparing".equals(pair.getState()) ||
                "Prepared".equals(pair.getNewState()) ||
                "Preparing".equals(pair.getNewState()) )
        {
            return true;
        }
        
        return  false;
    }
    
    /**
     * Issue multiple copy commands (e.g. establish, withdraw, suspend) for the specified set of pairs.
     * The driver layer will call the hw layer and update db with results.
     * @param direction true = source to target, false = target to source
     * @param pairs Set of pairs.
     * @param pendState Pending state to set for the command (can be null).
     * @param flags Flags parsed from the command.
     * @param msgID Message id to apply on successful command completion.
     * @param cmdTimestamp Time command was received by CSM
     * @throws ControlException 
     */
    protected Collection<CmdResult> copyCmd(boolean direction, Collection<PairExtended> pairs, String pendState, CopyTypeFlags flags, String msgID, 
            String cmdTimestamp, boolean softDelete) throws ControlException
    {
        String METHOD = "copyCmd"; 
        Log.entry(this, METHOD, "Timestamp = " + cmdTimestamp + " softDelete = " + softDelete);

        Date cmdResultTimestamp = RMUtil.parseFormattedDate(cmdTimestamp);

        // create collection for storing any non-failure pair messages to be returned on the command result
        Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
        
        CommandResult result = null;

        // if the pair list collection is empty then return immediately
        if(pairs.isEmpty()) 
        {
            Log.exit(this, METHOD, "There are no pairs to issue the command to!");
            return additionalMessages;
        }

        // A bypassed command marks every pair with the success message as if the hardware had
        // completed it.
        if (this.bypassHardware(flags, softDelete))
        {
            this.setPairResults(pairs, msgID, cmdResultTimestamp);
            Log.exit(this, METHOD, "Bypassing the hardware and setting pairs to success.");
            return additionalMessages;
        }        
     
        CCAPairList ccaPairs = new CCAPairList();		// pairs issued with the command's flags
        CCAPairList ccaPairsNoCopy = new CCAPairList();		// pairs issued with the no copy option
        Hashtable<String, PairExtended> sourceIDMapToPairLocal = new Hashtable<String, PairExtended>();
        boolean pprcTFD = this.pprcCommandMayCauseTFDMismatch(flags);
        if (pprcTFD)
        {
            Log.warning(this, METHOD, "PPRC flags specified may cause a TFD mismatch!");
        }
       
        ArrayList<PairExtended> pairsSentToHWLayer = new ArrayList<PairExtended>();
        ArrayList<PairExtended> pairsSentWithFlags = new ArrayList<PairExtended>();	// pairs sent in ccaPairs
        ArrayList<PairExtended> pairsSentNoCopy = new ArrayList<PairExtended>();	// pairs sent in ccaPairsNoCopy
        ArrayList<Collection<PairExtended>> hwResultPairs = new ArrayList<Collection<PairExtended>>();	// pairs for each entry in hwResults
        
        /**
         *  determine if the incoming command is a full copy, so the full copy option can be
         *  restored on the flags after any no copy pairs have been issued.
         */
        boolean fullCopySet = false;
        // This is read before the loop and before any hardware call changes the flags, so it
        // records what the caller asked for.
        if(flags.hasOption(7))
            fullCopySet = true;     

        //now ready to execute command on CCA pairs; loop through the local pair list
        Iterator<PairExtended> pairIter = pairs.iterator();
        while(pairIter.hasNext()) 
        {
            PairExtended pair = pairIter.next();
            
            // Default to the list issued with the command's flags
            CCAPairList ccaList = ccaPairs;
            
            // For resync or establish commands, check whether the no copy property is set for this pair's session and sequence
            if(flags instanceof PPRCFlags && isPPRCResyncOrEstablishCommand((PPRCFlags) flags))
            {
                String nocopykey = CmdChecker.getNoCopyKeyForSession(pair.getSessionName(), pair.getSequenceName());
                boolean nocopy = CSMConfiguration.get(nocopykey, false);
                if(nocopy)
                {
                    Log.warning(this, METHOD, "Property " + nocopykey + " is true.");
                    Log.warning(this, METHOD, "Using No Copy flag with session "+ pair.getSessionName() +" sequence " + pair.getSequenceName());
                    ccaList = ccaPairsNoCopy;
                }
            }

            String sID;

            // While the flags may cause a TFD mismatch, only pairs in or moving to Prepared or
            // Preparing are sent. Every other pair gets IWNR2118E, loses its pending state, is
            // added to the returned messages and is left out of pairsSentToHWLayer.
            if (pprcTFD && !this.isPairActive(pair))
            {
                pair.setNewMsgID("IWNR2118E", cmdResultTimestamp);
                pair.setNewPendingState("");

                additionalMessages.add(pair.getLastResult());
              
                continue;
            }

            // Determine the source and target based on the direction of the command
            if(direction)
            {
                sID = pair.getSourceID();
                ccaList.addPair(pair.getSrcCCA(), pair.getTgtCCA());
            } 
            else 
            { // swap source and target for managing the builtPairs collection
                sID = pair.getTargetID();
                ccaList.addPair(pair.getTgtCCA(), pair.getSrcCCA());
            } 

            // A null pending state leaves each pair's pending state unchanged.
            if(pendState != null)
                pair.setNewPendingState(pendState);
        
            // Save this mapping for the pair, when the results are returned
            try
            {
                String mdmID = ESSVolumeIdentification.buildElementIDFromKey(sID);
                // The map key is built from the same side ID that was sent as source, so results
                // can be found by storage identifier. If the build fails, the pair is still sent,
                // but its per-pair result is logged as unknown and the pair is left unset. Two
                // pairs with the same key leave only the later one in the map.
                sourceIDMapToPairLocal.put(mdmID, pair);
            }
            catch (VolumeBuildException vbe)
            {
                Log.exception(this, METHOD, vbe);
            }
            pairsSentToHWLayer.add(pair);	// accumulate the list of valid pairs being sent to the hw layer so the list of pairs can be parsed for errors.
            (ccaList == ccaPairsNoCopy ? pairsSentNoCopy : pairsSentWithFlags).add(pair);
        }	// end of the pair loop
        
        // No command to send, just return
        if (ccaPairs.size() == 0 && ccaPairsNoCopy.size() == 0)
        {
            Log.exit(this, METHOD);
            return additionalMessages;
        }
        
        //Send the command to the hardware layer
        CommandResult hwResult;
        ArrayList<CommandResult> hwResults = new ArrayList<CommandResult>();
        try
        {
        	if (flags instanceof PPRCFlags)
        	{
        	   if (ccaPairs.size() > 0)
            	{
        	        hwResultPairs.add(pairsSentWithFlags);
        	        result = this.hwPPRCCmd(direction, (PPRCFlags) flags, ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs());
        	        hwResults.add(result);
            	}	        	            	

    	        // if there were any nocopy pairs, remove the 'full' option and add the nocopy option here
        	    if(ccaPairsNoCopy.size() > 0)
        	    {
        	        // Flags is the caller's object and is changed in place. Option 7, which the
        	        // code treats as full copy, is replaced by option 6, which it treats as no
        	        // copy, only when 7 is present. The block after the try puts 7 back so the
        	        // caller sees the flags it passed in.
        	        if(flags.hasOption(7))
        	        {
        	            flags.removeOption(7);
        	            flags.addOption(6);
        	        }
         	       hwResultPairs.add(pairsSentNoCopy);
         	       result = this.hwPPRCCmd(direction, (PPRCFlags) flags, ccaPairsNoCopy.getSrcCCAs(), ccaPairsNoCopy.getTgtCCAs());
         	       hwResults.add(result);
        	    }        	    
        	}
        	else if (flags instanceof FCFlags)
        	{
                // ccaPairsNoCopy is filled only for PPRCFlags, so FlashCopy always goes out as a
                // single command for ccaPairs.
                hwResultPairs.add(pairsSentWithFlags);
                result = this.hwFCCmd(direction, (FCFlags)flags, ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs());
                hwResults.add(result);  
        	}     
        }
        catch (HWException hwe)
        {
            Log.exception(this, METHOD, hwe);
            // A thrown hardware error marks every sent pair with the exception's message and
            // returns it as one extra result. Pairs skipped for TFD keep the IWNR2118E set
            // earlier.
            setPairResults(pairsSentToHWLayer, hwe.msgID, cmdResultTimestamp);
            CmdResult cr = new CmdResult();
            cr.setMsgKey(hwe.msgID);
            additionalMessages.add(cr);
            return additionalMessages;
        }
    
        
        /**
         * Restore the full copy option on the flags if it was replaced for the no copy pairs.
         */
        if(fullCopySet && !flags.hasOption(7))
        {
            if(flags.hasOption(6))
                flags.removeOption(6);
                
            flags.addOption(7);
        }
        
        // Process the results from the hardware layer and update the pairs
        if (result != null && !hwResults.isEmpty())
        {
            Iterator<CommandResult> resultsIt = hwResults.iterator();
            Iterator<Collection<PairExtended>> resultPairsIt = hwResultPairs.iterator();
            while(resultsIt.hasNext())
            {
                hwResult = resultsIt.next();
                Collection<PairExtended> cmdPairs = resultPairsIt.next();
                // Per-pair results are matched back to pairs by the storage identifier string.
                // Without them, the single command result is applied to every pair that was sent
                // with that command.
                if (hwResult.getTheResults() != null)
                {
                    int resultLength = hwResult.getTheResults().length;
                    CommandResult[] theResults = hwResult.getTheResults();            
                    for (int i=0; i < resultLength; i++)
                    {
                        StringBuffer text = new StringBuffer();
                        
                        text.append("Results for pair: ");
                        text.append(theResults[i].getStorageIdentifier().toString()).append(" ");
                        text.append(theResults[i].getMsgKey()).append(" ");
                        text.append("rc = ").append(Integer.toString(theResults[i].getCommandReturnCode())).append(" ");
                        text.append("inserts = ").append(Arrays.toString(theResults[i].getInserts()));
                        
                        Log.trace(this, METHOD, text.toString());
    
                        String key = theResults[i].getStorageIdentifier().toString();
                        PairExtended pair = sourceIDMapToPairLocal.get(key);							// retrieve the pair object corresponding to this result
                                            
                        if (pair != null)														// if this is a known pair
                        {
                            // A nonzero result type means this pair failed. Its result is returned
                            // to the caller, its pending state is cleared and, below, its
                            // timestamp is cleared.
                            if(theResults[i].getResultType() != 0)
                            {
                                additionalMessages.add(theResults[i]);
                                pair.setNewPendingState("");									// clear pending state if there was an error
                                
                                byte[] sense = theResults[i].getByteArrayReturnInfo();
                                if (sense != null)
                                {
                                    String hexStrByteNine = null;												// the byte 9 subsystem status to report
                                    // The full sense string is kept as a fallback code when the
                                    // sense cannot be parsed.
                                    String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);	// the full sense data reported
                                    Log.debug(this, METHOD, "Sense data was returned for this pair." + completeSenseStr);
                                    String hexStrCode = null;
                                    
                                    try
                                    {
                                        ControlUnitSense sd = new ControlUnitSense(sense);
                                        int code = sd.getReasonCode();
                                        hexStrByteNine = SenseHelper.getHexStrByteNineOrNull(sd);
                                        // toHexString gives no leading zeros: reason code 26
                                        // becomes "1a" before zeroFillString is applied with width
                                        // 4.
                                        hexStrCode = Integer.toHexString(code);
                                        hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
                                    }
                                    catch(UnknownSenseFormatException e)
                                    {
                                        Log.trace(this, METHOD, "UnknownSenseFormatException occurred.");
                                        hexStrCode = completeSenseStr;              
                                    }
                                    catch(IllegalArgumentException iae)
                                    {
                                        // the sense data was probably polluted,
                                        // if the sense data follows the error code format, extract just the portion of the data we care about
                                        if(completeSenseStr.startsWith("ecfedcad"))
                                        {
                                            // The sense string starts with the prefix, so this
                                            // takes the eight characters at indexes 9 to 16. A
                                            // string shorter than 17 characters throws
                                            // StringIndexOutOfBoundsException here.
                                            hexStrCode = completeSenseStr.substring(9, 17);
                                        }
                                        else
                                        {                       
                                            // assume the data is the reason code a return the whole thing
                                            hexStrCode = completeSenseStr;
                                        }
                                    }
                                    
                                    // Byte 9 status takes priority and reports both the reason
                                    // code and the byte 9 text. It stays null when the sense could
                                    // not be parsed, so those cases fall through to the long-busy
                                    // or generic message.
                                    if(null != hexStrByteNine) // byte 9 status reported
                                    {
                                        pair.setNewMsgIDWithHWReturnCode("IWNR2114E", cmdResultTimestamp, hexStrCode, hexStrByteNine);
                                    }
                                    else
                                    {
                                        // A long busy is reported with an empty code, so the sense
                                        // text is not shown for it.
                                        if(SenseHelper.isLongBusy(sense))
                                        {
                                            // Long busy
                                            pair.setNewMsgIDWithHWReturnCode("IWNR2117E", cmdResultTimestamp, "");
                                        }
                                        else
                                        {
                                            // generic error
                                            pair.setNewMsgIDWithHWReturnCode("IWNR2108E", cmdResultTimestamp, hexStrCode);
                                        }
                                        
                                    }
                                }
                                else
                                {
                                    Log.debug(this, METHOD, "There was no sense data for the pair, using Command Return Code, which is " + theResults[i].getCommandReturnCode());
                                    // Without sense data, the command return code in decimal
                                    // stands in for the hex reason code.
                                    pair.setNewMsgIDWithHWReturnCode("IWNR2108E", cmdResultTimestamp, Integer.toString(theResults[i].getCommandReturnCode()));
                                }
                                pair.setNewTimestamp("");
                            }
                            else
                            {	
                                // Success applies the caller's message; the pending state set
                                // before the command is not cleared here.
                                pair.setNewMsgID(msgID, cmdResultTimestamp);					// set new msg for this pair
                            }
                        }
                        else// pair wasn't in our internal map
                        {
                            // A result whose identifier is not in the map is only traced and
                            // changes no pair.
                            Log.trace(this, METHOD, "ERROR: HWLayer returned an unknown pair.");
                        }
                    }
                }
                else
                {
                    // A nonzero type on the whole command fails every sent pair with IWNR2109E and
                    // the command's message key. A zero type gives them all the success message.
                    if(hwResult.getResultType() != 0)
                    {
                        additionalMessages.add(new CmdResult(hwResult.getMsgKey(), hwResult.getInserts()));
                        for(PairExtended pe : cmdPairs)				// apply error to all pairs in the list
                        {
                            pe.setNewPendingState("");				// clear pending state if there was an error
                            pe.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdResultTimestamp, hwResult.getMsgKey());
                        }
                    }
                    else
                    {
                        // applies to entire pair list
                        this.setPairResults(cmdPairs, msgID, cmdResultTimestamp);
                    }
                }
            }            
             
            Log.exit(this, METHOD);            
        }
        else
        {
        	 // Reached when no command was sent because the flags are neither PPRC nor FlashCopy.
        	 Log.error(this, METHOD, "ERROR: The result came back null. This is very bad.");
            throw new ControlException("IWNR2999E", new String[] {});
        }
        
        return additionalMessages;
    }
    
    /**
     * Send a PPRC Set Characteristics command for the specified set of pairs.
     * The driver layer will call the hw layer and update db with results.
     * @param direction true - source to target, target to source otherwise.
     * @param pairs Set of pairs.
     * @param cmdTimestamp Time command was received by CSM
     * @throws ControlException 
     */
    protected Collection<CmdResult> setRPFCCharacteristicCmd(boolean direction, Collection<PairExtended> pairs, String cmdTimestamp, PPRCSetCharacteristicsFlags flags) 
                        throws ControlException
    {
        String METHOD = "setRPFCCharacteristicCmd";
        String rpfckey;
        boolean rpfc;
        CommandResult result = null;
        Log.entry(this, METHOD, "Timestamp = " + cmdTimestamp);

        // create collection for storing any non-failure pair messages to be returned on the command result
        Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();
        
        // if the pair list collection is empty then return immediately
        if(pairs.isEmpty()) 
        {
            Log.exit(this, METHOD, "There are no pairs to issue the command to!");
            return additionalMessages;
        }

        CCAPairList ccaPairs = new CCAPairList();		// list for the properly setup session/sequence pairs
       
        // use the user source/target direction to build the pair list
        for(PairExtended pair: pairs)
        {
            // Only pairs whose session and sequence have the "userpfc" property set to true are
            // sent. If none do, an empty list is returned and no command is issued.
            rpfckey = CmdChecker.getPropertyKeyForSessionSequence(pair.getSessionName(), pair.getSequenceName(), "userpfc");
            rpfc = CSMConfiguration.get(rpfckey, false);
            if(rpfc)
            {
                 Log.warning(this, METHOD, "Property " + rpfckey + " is true.");
                 Log.warning(this, METHOD, "Using PPRC Set Characteristic RPFC with session "+ pair.getSessionName() +" sequence " + pair.getSequenceName());

                if(direction)
                {
                    ccaPairs.addPair(pair.getSrcCCA(), pair.getTgtCCA());
                } 
                else 
                { // swap source and target for managing the builtPairs collection
                    ccaPairs.addPair(pair.getTgtCCA(), pair.getSrcCCA());
                } 
            }
        }	// end of pair loop
        
        // No command to send, just return
        if (ccaPairs.size() == 0)
        {
            Log.exit(this, METHOD);
            return additionalMessages;
        }
        
        //Send the command to the hardware layer
        ArrayList<CommandResult> hwResults = new ArrayList<CommandResult>();
        try
        {
            if(ccaPairs.size() > 0)
            {
                result = this.hwPPRCSetCharacteristicsCmd(direction, flags, ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs());
                hwResults.add(result);
            }
            
            // After a completed send a failed hardware result is added to the returned messages.
            if (result != null && result.getResultType() != 0)
            {
                additionalMessages.add(new CmdResult(result.getMsgKey(), result.getInserts()));
            }
            return additionalMessages;
        }
        catch (HWException hwe)
        {
            Log.exception(this, METHOD, hwe);            
            CmdResult cr = new CmdResult();
            cr.setMsgKey(hwe.msgID);
            additionalMessages.add(cr);
            // On a hardware error the pairs are not updated; only the exception's message is
            // returned.
            return additionalMessages;
        }            
    }
    
    /**
     * Determine if the hardware should be bypassed based on property value.
     * 
     * @param flags The hardware flags associated with the command
     * @param softDelete If terminate command, is the pair being deleted from the session?
     * 
     * @return true, if the hardware should be bypassed, else false.
     */
    private boolean bypassHardware(CopyTypeFlags flags, boolean softDelete)
    {
        // if the terminate function is invoked and the pair is being soft deleted
        // or if the property is true, then treat this terminate command as a no-op with the ESS CU
        if (this.isHWTerminateCmd(flags) && (softDelete || this.isBypassHwPropertySet()))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Determine if the given flags are for a hareware cu terminate command
     * @param flags The hardware flags associated with the command
     * @return true, if the hardware cu terminate command
     */
    private boolean isHWTerminateCmd(CopyTypeFlags flags)
    {    
        // Terminate is command 3 for PPRC and command 2 for FlashCopy. Any other flags type is
        // never a terminate.
        if (flags instanceof PPRCFlags)
        {
            if (flags.getCommand() == 3)
            {
                return true;
            } 
        }
        else if (flags instanceof FCFlags)
        {
            if (flags.getCommand() == 2)
            {
                return true;
            }
        }
     
        return false;    
    }
    
    /**
     * Determine if the terminate bypass property is set.
     * @return true, if the hareware cu terminate should be bypassed.    
     */
    private boolean isBypassHwPropertySet()
    {
        boolean bypass = false;
        
        try
        {
            PropertyReader csmProps = CSMConfiguration.getUpdatedCSMProperties();
            // The property is read on every call rather than cached here. Boolean.valueOf is true
            // only for "true" in any case; any other text is false.
            String bypassStr = csmProps.getPropertyValue("csm.server.terminate.bypass", "false");
            if (Boolean.valueOf(bypassStr))
            {
                bypass = true;
            }
        }
        catch (Throwable t) 
        {
           Log.exception(this, "bypassHwPropSet", t);
        }
        
        return bypass;
    }
    
    /**
     * Set the command result for a the specified collection of pairs.
     * 
     * @param pairs The collection of pairs to set the command result for.
     * @param successMsgID The message to use if the command did not fail.
     * @param cmdResultTimestamp The timestamp associated with the command
     */
    private void setPairResults(Collection<PairExtended> pairs, String successMsgID, Date cmdResultTimestamp)
    {
        for (PairExtended pair : pairs)
        {
            // This is used for both success and failure message IDs; it sets only the message and
            // leaves the pending state as it is.
            pair.setNewMsgID(successMsgID, cmdResultTimestamp);
        }
    }
    
    
    /**
     * Issue a Freeze or Thaw ESS Control Unit command.
     * 
     * @param ftFlags Freeze or thaw flags.
     */    
    protected CommandResult hwFreezeThawCmd(boolean direction, FreezeThawFlags ftFlags) throws HWException
    {      
        ESSMgrInterface proxy = this.hwGetProxy();
        String sBox; int sLSS; int sSSID;
        String tBox; int tLSS; int tSSID;
        
        // When direction is false, target and source are swapped for all of box, LSS and SSID.
        if(direction)
        {
            sBox = sourceBox;
            sLSS = sourceLSS;
            sSSID = sourceSSID;
            tBox = targetBox;
            tLSS = targetLSS;
            tSSID = targetSSID;
        }
        else
        { // reverse direction to target => source
            sBox = targetBox;
            sLSS = targetLSS;
            sSSID = targetSSID;
            tBox = sourceBox;
            tLSS = sourceLSS;
            tSSID = sourceSSID;
        }

        // Send the command to the hardware layer
        CommandResult hwResult = null;
        try
        {
            // The trace omits the SSIDs, but they are sent to the hardware.
            Log.trace(this, "hwFreezeThawCmd", "Sending PPRC command with the following parameters:",
                  new String[] {
                    "Source box:   " + sBox,
                    "Source LSS:   0x" + Integer.toHexString(sLSS),
                    "Target box:   " + tBox,
                    "Target LSS:   0x" + Integer.toHexString(tLSS),
                    "Flags:        " + ftFlags
                  }
                );
            hwResult = proxy.freezeThawCommand(ftFlags, sBox, sLSS, sSSID, tBox, tLSS, tSSID);
            Log.trace(this, "hwFreezeThawCmd", "Command result: "+ hwResult.getMsgKey());
        }
        catch (Exception e)
        {
            throw hwProxyException(e);
        }
        return hwResult;
    }
    
    /**
     * Check to see if the specified option was specified.
     * @param optionName The variable identifier of the option to check.
     * @return <code>true</code> if the option is binary and is set. 
     */
    protected boolean isBinaryOptionSet(String optionName)
    {
        final String METHOD = "isBinaryOptionSet";
    
        // Obtain the state manager for this driver's session.
        StateMgr sm = StateMgr.getStateMgr(this.sessionName);
        
        // No state manager, a missing option, or an option of another type all give false.
        if(sm != null)
        {
            // Get the copy rules for this session and look for the option.
            try 
            {
                 BinarySessionOption binaryOption = (BinarySessionOption)sm.getCopyRules().getOptions().get(optionName);
    
                // If the binary option exists, look for a set value. 
                return (binaryOption == null ? false : binaryOption.isSet());
            }
            catch (ClassCastException cce)
            {
                Log.exception(this, "isBinaryOptionSet", cce);
            }
       }
       return false;
    }
    
    /**
     * Is fail Target Online options set for the pair?
     * @return <code>true</code> if property is set true
     */
    protected boolean isFailIfTargetOnlineSet()
    {
        // For a multi-target session the sequence name is appended to the option name with no
        // separator. Either the session option or the global property turns the check on.
        if(this.getStateMgr().isMultiTargetMMRules())
        {  // For a multi target session the option name includes the sequence name
            return(isBinaryOptionSet("FAIL_IF_TGT_ONLINE"+this.sequenceName) ||
                    CSMConfiguration.get("csm.server.fail_if_tgt_online", false));
        }
        else
        {
            return(isBinaryOptionSet("FAIL_IF_TGT_ONLINE") ||
                    CSMConfiguration.get("csm.server.fail_if_tgt_online", false));
            }
        }
    
    /**
     * Returns true if the supplied flags specify that a pprc resync or establish will be issued.
     * @param flags The binary flags to be used for a pprc command.
     * @return true if resync or establish will be used.
     */
    protected boolean isPPRCResyncOrEstablishCommand(PPRCFlags flags)
    {
        // Commands 1 and 2 are the PPRC establish and resync this class checks for.
        return (flags.getCommand() == 1 || flags.getCommand() == 2); 
    }
    
    /**
     * Issue a PPRC ESS Control Unit command.
     * @param direction true = source to target, false = target to source
     * @param flags H/W flags (PPRCFlags).
     * @param sourceCCA Array of source CCAs.
     * @param targetCCA Array of taret CCAs.
     */    
    protected CommandResult hwPPRCCmd(boolean direction, PPRCFlags flags, int[] sourceCCA, int[] targetCCA) throws HWException
    {      
        ESSMgrInterface proxy = this.hwGetProxy();
        String sBox; int sLSS; int sSSID;
        String tBox; int tLSS; int tSSID;
        
        // Determine direction then set source and target
        if(direction)
        {  // owner to the secondary
            sBox = sourceBox;
            sLSS = sourceLSS;
            sSSID = sourceSSID;
            tBox = targetBox;
            tLSS = targetLSS;
            tSSID = targetSSID;
        }
        else
        { // reverse direction from secondary to owner
            sBox = targetBox;
            sLSS = targetLSS;
            sSSID = targetSSID;
            tBox = sourceBox;
            tLSS = sourceLSS;
            tSSID = sourceSSID;
        }

        // Determine if this command will perform a pprc resync or establish and if the request failiftgtonline should be set
        if(isPPRCResyncOrEstablishCommand(flags) && isFailIfTargetOnlineSet())
        {
            // Option 100 is added to the caller's flags object and is not removed afterwards, so
            // it stays set for any later use of those flags.
            flags.addOption(100);
        }
        
        // Send the command to the hardware layer
        CommandResult hwResult = null;
        try
        {
            Log.trace(this, "hwPPRCCmd", "Sending PPRC command with the following parameters:",
                  this.buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox, tLSS, targetCCA, flags));
            
            hwResult = proxy.pprcCommand(flags, sBox, sLSS, sSSID, sourceCCA, tBox, tLSS, tSSID, targetCCA);
            Log.trace(this, "hwPPRCCmd", "Command result: "+ hwResult.getMsgKey());
        }
        catch (Exception e)
        {
            throw hwProxyException(e);
        }
        
        return hwResult;
    }
    
    /**
     * Issue a FlashCopy ESS Control Unit command.
     * @param direction true = source to target, false = target to source
     * @param flags H/W flags (FCFlags).
     * @param sourceCCA Array of source CCAs.
     * @param targetCCA Array of taret CCAs.
     */    
    protected CommandResult hwFCCmd(boolean direction, FCFlags flags, int[] sourceCCA, int[] targetCCA) throws HWException
    {      
        ESSMgrInterface proxy;
        String sBox; int sLSS;
        String tBox; int tLSS;
        
        // The LSS and box swap for direction false, but fcCommand takes no target box; tBox is
        // used only in the trace.
        if(direction)
        {
            sBox = sourceBox;
            sLSS = sourceLSS;
            tBox = targetBox;
            tLSS = targetLSS;
          }
        else
        { // reverse direction

            sBox = targetBox;
            sLSS = targetLSS;
            tBox = sourceBox;
            tLSS = sourceLSS;
        }
        
        proxy = this.hwGetProxy();

        // Send the command to the hardware layer
        CommandResult hwResult = null;
        try
        {
            Log.trace(this, "hwFCCmd", "Sending FlashCopy command with the following parameters:",
                      this.buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox, tLSS, targetCCA, flags));
            // No SSIDs are passed for FlashCopy, unlike the PPRC and freeze/thaw calls.
            hwResult = proxy.fcCommand(flags, sBox, sLSS, sourceCCA, tLSS, targetCCA);
            Log.trace(this, "hwFCCmd", "Command result: "+ hwResult.getMsgKey());
        }
        catch (Exception e)
        {
            throw hwProxyException(e);
        }
        
        return hwResult;
    }

    /**
     * Build an array of strings that contain information about a command to 
     * be used in an entry or trace log.
     * 
     * @param direction A-> B is true, B -> A is false
     * @param sBox The source box ID
     * @param sLSS The source LSS
     * @param sourceCCA The source CCA to command.
     * @param tBox The target box ID
     * @param tLSS The target LSS
     * @param targetCCA The target CCA to command
     * @param flags The operational flags.
     * @return String array containing the command input information.
     */
    private String[] buildCmdTraceInfo(boolean direction, String sBox, int sLSS, int[] sourceCCA, String tBox, int tLSS, int[] targetCCA, CopyTypeFlags flags)
    {
        return new String[] {
                "A - B direction: " + direction,
                "Source:          " + sBox + "   LSS 0x" + Integer.toHexString(sLSS),
                "Source CCAs:     " + this.intArrayToString(sourceCCA),
                "Target:          " + tBox + "   LSS 0x" + Integer.toHexString(tLSS),
                "Target CCAs:     " + this.intArrayToString(targetCCA),
                "Flags:           " + flags,
                "Sequence:        " + sequenceName
                };
    }
    
    /**
     * Issue a PPRC Set Characteristic command.
     * 
     * @param direction true = source to target, false = target to source
     * @param flags H/W flags (PPRCSetCharacteristics).
     * @param sourceCCA Array of source CCAs.
     * @param targetCCA Array of taret CCAs.
     */    
    protected CommandResult hwPPRCSetCharacteristicsCmd(boolean direction, PPRCSetCharacteristicsFlags flags, int[] sourceCCA, int[] targetCCA) throws HWException
    {     
        String METHOD = "hwPPRCSetCharacteristicsCmd";
        ESSMgrInterface proxy = this.hwGetProxy();
        String sBox; int sLSS;
        String tBox; int tLSS;
        
        if(direction)
        {
            sBox = sourceBox;
            sLSS = sourceLSS;
            tBox = targetBox;
            tLSS = targetLSS;
          }
        else
        { // reverse direction

            sBox = targetBox;
            sLSS = targetLSS;
            tBox = sourceBox;
            tLSS = sourceLSS;
        }
        
        // Send the command to the hardware layer
        CommandResult hwResult = null;
        try
        {
            Log.trace(this, METHOD, "Sending FlashCopy command with the following parameters:",
                      this.buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox, tLSS, targetCCA, flags));
            // Set Characteristics passes boxes and LSSs but no SSIDs.
            hwResult = proxy.setCharacteristicCommand(flags, sBox, sLSS, sourceCCA, tBox, tLSS, targetCCA);
            Log.trace(this, METHOD, "Command result: "+ hwResult.getMsgKey());
        }
        catch (Exception e)
        {
            throw hwProxyException(e);
        }
        
        return hwResult;
    }
    
    /* ================================================================================
     *   Operate on Database
     * ==============================================================================*/    

    /**
     * A wrapper to the updatePairsInDatabase with a single pair as the list.
     * 
     * @param pair Pair to update in the database.
     */
    protected void updatePairInDB(PairExtended pair)
    {
        ArrayList<PairExtended> list = new ArrayList<PairExtended>(1);
        list.add(pair);
        updatePairsInDB(list);
    }
   
    /**
     * Compare the provided source box and LSS with the box and LSS associated with this driver.
     * 
     * @param sourceBox The source box ID
     * @param sourceLSS The source LSS
     * 
     * @return true, if the source box and LSS provided match the source of this driver 
     */
    public boolean compareSourceBoxAndLSS(String sourceBox, int sourceLSS)
    {
        boolean match = false;
        
        // A null box never matches, even when this driver's box is also null.
        if ((sourceBox != null) && sourceBox.equals(this.sourceBox) && (sourceLSS == this.sourceLSS))
        {
            match = true;
        }

        return match;
    }
    
    /**
     * Compare the provided target box and LSS with the box and LSS associated with this driver.
     * 
     * @param targetBox The target box ID
     * @param targetLSS The target LSS
     * 
     * @return true, if the target box and LSS provided match the target of this driver 
     */
    public boolean compareTargetBoxAndLSS(String targetBox, int targetLSS)
    {
        boolean match = false;
        
        if ((targetBox != null) && targetBox.equals(this.targetBox) && (targetLSS == this.targetLSS))
        {
            match = true;
        }

        return match;
    }
    
    /**
     * Parses the reason code from the sense byte array.
     * @param sense Sense
     * @return String the reason code, or null if there is no sense data
     */
    public static String parseSenseForHWReturnCode(byte[] sense)
    {
       String hexStrCode = null;

       // This uses the same decoding as copyCmd but without the byte 9 check. Null sense gives
       // null.
       if(sense != null)
       {
           String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);    // the full sense data reported
           Log.debug("ESSBaseDriver", "start", "Sense data was returned for this pair." + completeSenseStr);
           
           try
           {
               ControlUnitSense sd = new ControlUnitSense(sense);
               int code = sd.getReasonCode();
               hexStrCode = Integer.toHexString(code);
               hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
           }
           catch(UnknownSenseFormatException e)
           {
               Log.trace("ESSBaseDriver", "copyCmd", "UnknownSenseFormatException occurred.");
               hexStrCode = completeSenseStr;              
           }
           catch(IllegalArgumentException iae)
           {
               // the sense data was probably polluted,
               // if the sense data follows the error code format, extract just the portion of the data we care about
               if(completeSenseStr.startsWith("ecfedcad"))
               {
                   hexStrCode = completeSenseStr.substring(9, 17);
               }
               else
               {                       
                   // assume the data is the reason code a return the whole thing
                   hexStrCode = completeSenseStr;
               }
           }
       }
       return hexStrCode;
    }

    /** Get the source box of the driver.
     * @return source box 
     */
    public String getSourceBox()
    {
        return this.sourceBox;
    }

    /** Get the target box of the driver.
     * @return target box. 
     */
    public String getTargetBox()
    {
        return this.targetBox;
    }

    /** Get the source LSS of the driver.
     * @return source LSS. 
     */
    public int getSourceLSS()
    {
        return this.sourceLSS;
    }
    
    /** Get the target LSS of the driver.
     * @return target LSS. 
     */
    public int getTargetLSS()
    {
        return this.targetLSS;
    }
    
    /**
     * Refresh the pair related information from the
     * Repository.
     * 
     * @param <P> A pair that extends the PairLocal class.
     * @param pairs Collection of pairs to refresh.
     * @return A collection of pairs with the data refreshed from the repository.
     */
    public <P extends PairLocal> Collection<PairExtended> refreshPairInfo(Collection<P> pairs)
    {
        final String METHOD = "refreshPairInfo";
        
        Log.entry(this, "refreshPairInfo");
        // The input size is only a capacity hint; the result has one new PairExtended for each
        // pair the repository returns, in its order.
        Collection<PairExtended> pairsToReturn = new ArrayList<PairExtended>(pairs.size());
        Collection<PairLocal> pairLocals = Repository.pair.refreshPairs(pairs, this.sessionName);
        for(PairLocal p : pairLocals)
           pairsToReturn.add(new PairExtended(p));
        Log.exit(this, "refreshPairInfo");
        return pairsToReturn;
    }
 
    /**
     * Source and target CCAs are kept in two parallel lists. Index i of one pairs with index i of
     * the other, and addPair is the only way to add, so both always have the same length.
     */
    private static class CCAPairList
    {
        private ArrayList<Integer> sourceCCAs = new ArrayList<Integer>();
        private ArrayList<Integer> targetCCAs = new ArrayList<Integer>();
        
        public CCAPairList()
        {
        }
        
        public void addPair(int srcCCA, int tgtCCA)
        {
            sourceCCAs.add(Integer.valueOf(srcCCA));
            targetCCAs.add(Integer.valueOf(tgtCCA));
        }
        
        /**
         * Each call builds a new array, so changes to the returned array do not affect the list.
         */
        public int[] getSrcCCAs()
        {
            return integerListToIntArray(sourceCCAs);
        }
        
        public int[] getTgtCCAs()
        {
            return integerListToIntArray(targetCCAs);
        }
        
        public int size()
        {
            return sourceCCAs.size();
        }
        
        protected int[] integerListToIntArray(Collection<Integer> list)
        {
            int[] arr = new int[list.size()];
            int index = 0;
            for (int i : list)
            {
                arr[index++] = i;
            }
            return arr;
        }
    }

    /**
     * DB failures are only logged, so the caller carries on as if the name were stored.
     */
    protected void setHWCGName(String cgName) {
        SVCFCDriver.saveGroupName(this, cgName);
    } // setHWCG
}
