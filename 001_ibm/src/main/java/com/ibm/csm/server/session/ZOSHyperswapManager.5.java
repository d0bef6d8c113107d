package com.ibm.csm.server.session;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager
{

    private static final String CLASS = ZOSHyperswapManager.class.getName();
    private static final ZOSHyperswapManager instance = new ZOSHyperswapManager();


    /**
     * Wraps the 84-byte SDM SSID reply. Bytes 0-31 are the source NED and bytes 32-63 the target
     * NED. The last 20 bytes are never read here.
     */
    private class SDMSSIDReturnBuffer
    {
        private byte[] array;

        SDMSSIDReturnBuffer(byte[] array)
        {
            if (array != null && array.length == 84)
            {
                this.array = array;
            }
            else
            {
                throw new IllegalArgumentException("Array must be 84 bytes");
            }
        }

        /**
         * Returns a fresh copy, so callers cannot alter the wrapped buffer.
         */
        private byte[] getSourceTokenNED()
        {
            byte[] retVal = new byte[32];
            System.arraycopy(this.array, 0, retVal, 0, retVal.length);
            return retVal;
        }

        /**
         * gets the source ned sdm return code. if the source ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getSourceTokenNedSDMReturnCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getSourceTokenNED();
            // The return code is read from offset 16 of the NED only when the not-found marker is
            // present; a found NED always yields 0 rather than whatever those bytes hold.
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 16) : 0;
        }
        
        private boolean isSourceTokenNEDFound() throws UnsupportedEncodingException
        {
            byte[] ned = this.getSourceTokenNED();
            return isNedFound(ned);
        }

        /**
         * gets the source ned sdm reason code. if the source ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getSourceTokenNedSDMReasonCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getSourceTokenNED();
            // Same rule as the return code, but the reason code sits at offset 20, right after the
            // 4-byte return code at offset 16.
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 20) : 0;
        }

        private byte[] getTargetTokenNED()
        {
            byte[] retVal = new byte[32];
            // The target NED starts right after the 32-byte source NED.
            System.arraycopy(this.array, 32, retVal, 0, retVal.length);
            return retVal;
        }


        private boolean isTargetTokenNEDFound() throws UnsupportedEncodingException
        {
            byte[] ned = this.getTargetTokenNED();
            return isNedFound(ned);
        }

        /**
         * gets the target ned sdm return code. if the target ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getTargetTokenNedSDMReturnCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getTargetTokenNED();
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 16) : 0;
        }

        /**
         * gets the target ned sdm reason code. if the target ned was found, will return 0.
         * 
         * @throws UnsupportedEncodingException
         */
        private int getTargetTokenNedSDMReasonCode() throws UnsupportedEncodingException
        {
            byte[] ned = this.getTargetTokenNED();
            return !isNedFound(ned) ? getIntegerFromPortionOfByteArray(ned, 20) : 0;
        }

    }

    /**
     * determines if this {@link SDMSSIDReturnBuffer} reflects a found or not found NED
     * 
     * @param ned
     * @throws UnsupportedEncodingException
     */
    private static boolean isNedFound(byte[] ned) throws UnsupportedEncodingException
    {
        // The marker is 8 bytes long, so this compares bytes 8 through 15 of the 32-byte NED; the
        // NED must hold at least 16 bytes or the copy throws.
        byte[] tester = new byte["dfsmsned".length()];
        System.arraycopy(ned, 8, tester, 0, tester.length);
        // The marker test is inverted: finding "dfsmsned" in the EBCDIC (Cp1047) bytes means the
        // NED was not found, so this returns false on a match and true otherwise.
        return new String(tester, "Cp1047").equals("dfsmsned") ? false : true;
    }
    
    
    private int getIntegerFromPortionOfByteArray(byte[] buffer, int start) throws IllegalArgumentException
    {
        // At least 4 bytes must remain from start. For a 32-byte NED, start 20 leaves 12 and
        // passes, while start 29 leaves 3 and throws.
        if (buffer.length - start < 4 || start < 0)
        {
            throw new IllegalArgumentException("Index into buffer is invalid.");
        }

        byte[] intBytes = new byte[4];
        System.arraycopy(buffer, start, intBytes, 0, intBytes.length);
        return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
    }
    
    
    /**
     * Returns null, not a CmdResult, when no z/OS connection, instance or handler is found, so
     * callers must allow for null.
     */
    public static CmdResult changeHyperswapOptions(String sessionName, Map<String, Options> origOptionsTable,
                                                   Hashtable<String, Options> newOptionsTable, boolean callerHasLock,
                                                   String sequenceName)
    {
        final String METHOD = "changeHyperswapOptions";

        Log.info(CLASS, METHOD, "sessionName = " + sessionName);

        SessionMgr sessionMgr = CSM.getCSM().getSessionManager();

        if (sessionMgr == null)
        {
            Log.exit(CLASS, METHOD, "sessionMgr is null, doing nothing.");
            return new CmdResult("IWNR1502E", new String[] { sessionName });
        }

        IZOSConnectionMonitor conn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName,
                                                                                              sessionMgr.getSessionStateMgr(sessionName));

        ZOSID zosid = null;

        if (conn != null)
        {
            zosid = conn.getID();
        }

        if (zosid == null)
        {
            Log.trace(CLASS, METHOD, "ZOSID not found");
            return null;
        }

        if (instance == null)
        {
            Log.trace(CLASS, METHOD, "instance was null, this could be expected in some cases");
            return null;
        }

        ZOSHyperswapHandler hyperswapHandler = instance.getHyperswapHandler(zosid);

        if (hyperswapHandler == null)
        {
            Log.trace(CLASS, METHOD, "hyperswapHandler was null, this could be expected in some cases");
            return null;
        }

        //sleep for 30 seconds if we are in the middle of a operation
        if (hyperswapHandler.isLoading() || hyperswapHandler.isPurging() || hyperswapHandler.isSwapping())
        {
            Log.warning(CLASS, METHOD, "HyperSwap Operation in Progress - wait 30 seconds");

            try
            {
                Thread.sleep(30 * 1000);
            }
            catch (InterruptedException ie)
            {
                Log.exception(CLASS, METHOD, ie);
                // The interrupt flag is restored and the busy checks still run, so an interrupted
                // wait just ends early.
                Thread.currentThread().interrupt();
            }
        }

        if (hyperswapHandler.isLoading())
        {
            Log.info(CLASS, METHOD, "In process of load - aborting change options");
            return new CmdResult("IWNR5434E", new String[] { sessionName });
        }
        if (hyperswapHandler.isPurging())
        {
            Log.info(CLASS, METHOD, "In process of purge - aborting change options");
            return new CmdResult("IWNR5436E", new String[] { sessionName });
        }
        if (hyperswapHandler.isSwapping())
        {
            Log.info(CLASS, METHOD, "In process of swap - aborting change options");
            return new CmdResult("IWNR5435E", new String[] { sessionName });
        }

        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);

        // Get original value to check if hyperswap enabled has changed
        Object origOpt = stateMgr.isMultiTargetMMRules() ? origOptionsTable.get("HYPERSWAP" + sequenceName)
                                                         : origOptionsTable.get("HYPERSWAP");

        // Then get the new value
        Object newOpt = stateMgr.isMultiTargetMMRules() ? newOptionsTable.get("HYPERSWAP" + sequenceName)
                                                        : newOptionsTable.get("HYPERSWAP");

        // Pushes this session's current MMHYPER options to other sessions whose sequences share
        // the user-defined name. Any failure is only logged, so the option change for this session
        // still goes ahead.
        try
        {
            Options newHSOptions = (stateMgr.getCopyRules().getOptions()).get("MMHYPER");
            MMHyperswapOptions newMMHSOptions;
            if (newHSOptions != null)
            {
                newMMHSOptions = (MMHyperswapOptions) newHSOptions;

                // get list of Sequences that have the same user defined configuration
                // name as the sequence name passed in
                ArrayList<SequenceInfo> seqsToLoad = getInstance().findSequencesToLoad(sessionName, sequenceName);

                // copy the MMHYPER options to every sequence in this list
                // that does not belong to the original sessionName supplied
                for (SequenceInfo seq : seqsToLoad)
                {
                    // This session is skipped because its own options are handled by the rest of
                    // this method.
                    if (!sessionName.equals(seq.getSessionName()))
                    {
                        StateMgr seqSM = sessionMgr.getSessionStateMgr(seq.getSessionName());
                        CopyRules seqRules = seqSM.getCopyRules();
                        Hashtable<String, Options> allSeqOptions = seqRules.getOptions();
                        allSeqOptions.put("MMHYPER", newMMHSOptions);
                        seqRules.setOptions(allSeqOptions);

                        Log.trace(ZOSHyperswapManager.class, "changeHyperswapOptions",
                                  "update the MMHyperswapOptions for session " + seq.getSessionName() + " which shares the same user defined cg name");

                        seqSM.changeSessionCopyRules(seqRules);

                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(ZOSHyperswapManager.class, "changeHyperswapOptions", e);
        }

        boolean allowSetMMHyperOptions = false;

        // MMHyperswapRules marks the older technique. It always allows setting MMHYPER options and
        // skips the load and Prepared checks below.
        boolean oldHSTechnique = false;

        if (stateMgr.getCopyRules() instanceof MMHyperswapRules)
        {
            oldHSTechnique = true;
        }

        boolean checkForHSLoadInCopyRules = false;

        if (newOpt != null && newOpt instanceof HyperswapOptions)
        {
            HyperswapOptions hNewOpt = (HyperswapOptions) newOpt;
            allowSetMMHyperOptions = hNewOpt.isSet();
            if (origOpt != null && origOpt instanceof HyperswapOptions)
            {
                HyperswapOptions hOrigOpt = (HyperswapOptions) origOpt;
                // Work here happens only when the HyperSwap set flag flips; an unchanged flag goes
                // straight to the checks further down.
                if (hOrigOpt.isSet() != hNewOpt.isSet())
                {
                    CmdResult res = new CmdResult("IWNH1000I", new String[] {});
                    // if new value is false, then must run purge
                    if (!hNewOpt.isSet())
                    {
                        // must clear last cmd res since we've acted on command
                        Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
                        Iterator<String> itr = drivers.iterator();
                        while (itr.hasNext())
                        {
                            String driverName = itr.next();
                            Repository.pair.updatePairLastResultsByDriver(driverName, sessionName, res, sequenceName);
                        }

                        // A Defined session gets no purge. Only the IOS load state is set, based
                        // on whether the freeze option is still on.
                        if (!stateMgr.getState().equals("Defined"))
                        {
                            if (instance != null)
                            {
                                //purge HS config
                                instance.sendPurgeHSConfiguration(sessionName, sequenceName);

                                // reload freeze policy config only if freeze policy is still on
                                if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable))
                                {
                                    // The state is set to HF_Not_Loaded and retry is flagged
                                    // before loadOnStart, so the freeze config load starts from a
                                    // not-loaded state.
                                    stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                                    instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
                                    instance.loadOnStart(sessionName, callerHasLock, sequenceName);
                                }
                                else
                                {
                                    stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
                                }
                            }
                        }
                        else
                        {
                            // claiming Defined state has HF NOT loaded
                            if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable))
                            {
                                stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
                            }
                            else
                            {
                                stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
                            }
                        }
                        //set state in stateMgr to HyperSwap Disabled for that sequence
                        StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP");
                        sce.setSequenceName(sequenceName);
                        stateMgr.processEvent(sce);
                    }
                    else
                    {

                        // if freeze policy was set and its config has
                        // been successfully loaded before
                        // then make the purge call
                        if (instance.isZOSHFOptionSet(sessionName, sequenceName, origOptionsTable))
                        {
                            boolean hasHFBeenLoaded = stateMgr.hasHardenedFreezeConfigBeenLoaded(sequenceName);

                            Log.trace(ZOSHyperswapManager.class, "changeHyperswapOptions", "hasHFBeenLoaded: " + hasHFBeenLoaded);

                            if (hasHFBeenLoaded)
                            {
                                instance.purgeMMConfiguration(sessionName, sequenceName);
                            }
                        }

                        //change the state to NOT_LOADED when hyperswap is ON on driver.
                        stateMgr.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded, SequenceInfo.NOT_HS_STATES);

                        // Flags a retry so the HyperSwap config is loaded again after being turned
                        // on.
                        instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
                        //update the session state mgr information
                        stateMgr.updateStateMgrInformation(false, false);

                        //mark mode as activated
                        StateChangeEvent sce = new StateChangeEvent("MODE_ACTIVATED");
                        sce.setSequenceName(sequenceName);
                        stateMgr.processEvent(sce);

                        // With the newer rules the config load comes from copy rules, so the
                        // option send at the end of this method is suppressed.
                        if (!oldHSTechnique)
                        {
                            checkForHSLoadInCopyRules = true;
                        }

                    }
                }
            }
        }

        boolean doNotUpdateOptionsYet = false;

        // This runs only when HyperSwap was not just turned on. It decides whether sending options
        // must wait for the config load or for the pairs to be Prepared.
        if (!checkForHSLoadInCopyRules && !oldHSTechnique)
        {

            boolean hasConfigBeenLoaded = stateMgr.hasHyperswapConfigBeenLoaded(sequenceName);

            boolean hasDisabledBeenModified = false;

            // Any failure while comparing the enabled flags leaves hasDisabledBeenModified false,
            // so the outcome then rests on hasConfigBeenLoaded alone.
            try
            {
                MMHyperswapOptions oldmmhOptions = (MMHyperswapOptions) origOptionsTable.get("MMHYPER");
                if (stateMgr.isMultiTargetMMRules())
                {
                    oldmmhOptions = (MMHyperswapOptions) origOptionsTable.get("MMHYPER" + sequenceName);
                }

                MMHyperswapOptions newmmhOptions = (MMHyperswapOptions) newOptionsTable.get("MMHYPER");
                if (stateMgr.isMultiTargetMMRules())
                {
                    newmmhOptions = (MMHyperswapOptions) newOptionsTable.get("MMHYPER" + sequenceName);
                }

                if (oldmmhOptions != null && newmmhOptions != null
                    && oldmmhOptions.isHyperswapEnabled() != newmmhOptions.isHyperswapEnabled())
                {
                    hasDisabledBeenModified = true;
                }
            }
            catch (Exception e)
            {

            }

            Log.trace(CLASS, METHOD, "hasConfigBeenLoaded: " + hasConfigBeenLoaded + "  hasDisabledBeenModified: " + hasDisabledBeenModified);

            // With nothing loaded and enablement unchanged, there is nothing on the host to update
            // yet, so the options are left unsent.
            if (!hasConfigBeenLoaded && !hasDisabledBeenModified)
            {
                Log.trace(CLASS, METHOD, "configuration not yet loaded and disabled not modified - don't update options");
                doNotUpdateOptionsYet = true;
            }
            else
            {
                if (hasConfigBeenLoaded)
                {
                    // Once a config is loaded, options are sent only when every pair in the
                    // sequence is Prepared.
                    if (!Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared"))
                    {
                        doNotUpdateOptionsYet = true;
                        Log.trace(CLASS, METHOD, "configuration was loaded but not all the pairs are Prepared - don't update options");
                    }
                }

            }

        }

        //default to true for the old hyperswap technique
        if (!allowSetMMHyperOptions && oldHSTechnique)
        {
            allowSetMMHyperOptions = true;
        }

        Log.info(CLASS, METHOD, "allowSetMMHyperOptions = " + allowSetMMHyperOptions + " loaded by copy rules = " + checkForHSLoadInCopyRules);

        // only change options if not loaded by copy rules
        if (allowSetMMHyperOptions && !checkForHSLoadInCopyRules && !doNotUpdateOptionsYet)
        {
            Object obj = origOptionsTable.get("MMHYPER");
            if (stateMgr.isMultiTargetMMRules())
            {
                obj = origOptionsTable.get("MMHYPER" + sequenceName);
            }

            MMHyperswapOptions origOptions = null;

            if (obj != null && obj instanceof MMHyperswapOptions)
            {
                origOptions = (MMHyperswapOptions) obj;
            }

            Object newObj = newOptionsTable.get("MMHYPER");
            if (stateMgr.isMultiTargetMMRules())
            {
                newObj = newOptionsTable.get("MMHYPER" + sequenceName);
            }

            MMHyperswapOptions newOptions = null;

            if (newObj != null && newObj instanceof MMHyperswapOptions)
            {
                newOptions = (MMHyperswapOptions) newObj;
            }

            // With no MMHYPER options in the new table nothing is sent, yet the caller still gets
            // the IWNR1228I result.
            if (newOptions == null)
            {
                Log.info(CLASS, METHOD, "MMHyperswap Options are null");
                return new CmdResult("IWNR1228I", new String[] { sessionName });
            }

            // diff the freeze policy option
            boolean freezePolicyChanged = false;
            FreezePolicyOption oldFreeze = (FreezePolicyOption) origOptionsTable.get("FREEZE_POLICY");
            FreezePolicyOption newFreeze = (FreezePolicyOption) newOptionsTable.get("FREEZE_POLICY");

            if (stateMgr.isMultiTargetMMRules())
            {
                oldFreeze = (FreezePolicyOption) origOptionsTable.get("FREEZE_POLICY" + sequenceName);
                newFreeze = (FreezePolicyOption) newOptionsTable.get("FREEZE_POLICY" + sequenceName);
            }

            // A freeze policy missing on either side counts as unchanged; only a flip of isSet
            // between two present values counts.
            if (oldFreeze != null && newFreeze != null)
            {
                freezePolicyChanged = oldFreeze.isSet() != newFreeze.isSet();
            }

            return instance.changeHyperswapOptions(sessionName, sequenceName, origOptions, newOptions, callerHasLock, freezePolicyChanged);
        }

        // This is the result when nothing was sent, for any of the reasons above.
        return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });

    }
    /**
     * Sends a Purge of HS Config
     * 
     * @param sessionName
     */
    private void sendPurgeHSConfiguration(String sessionName, String sequenceName)
    {
        Log.info(this, "sendPurgeHSConfiguration", sessionName + ":" + sequenceName);
        this.purgeConfiguration(sessionName, sequenceName, PurgeType.HS, false);
    }
    
    public void purgeMMConfiguration(String sessionName,String sequenceName)
    {
        Log.info(this, "sendPurgeMMConfiguration", sessionName + ":" + sequenceName);
        this.purgeConfiguration(sessionName, sequenceName, PurgeType.MM, false);
    }

    /**
     * Sends changed hyperswap options for this sequence and enables or disables HSIB as needed
     * 
     * @param sessionName
     * @param origOptions
     * @param newOptions
     */
    private CmdResult changeHyperswapOptions(String sessionName, String sequenceName,
                                             MMHyperswapOptions origOptions, MMHyperswapOptions newOptions,
                                             boolean callerHasLock, boolean freezePolicyChanged)
    {
        final String METHOD = "changeHyperswapOptions";
        Log.info(this, METHOD, "sessionName = " + sessionName +
                               "sequenceName" + sequenceName +
                               ", freezePolicyChanged = " + freezePolicyChanged);

        StateMgr statemgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (!statemgr.getState().equals("Defined"))
        {
            ZOSID zosid = getZOSHSContext(sessionName, sequenceName).getZOSID();
            // Options are not pushed until all role pairs are Prepared; until then the change is
            // reported without being sent.
            if (!statemgr.isRolePairAllPrepared(sequenceName))
            {
                return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
            }
            // if HSIB is not enabled, none of the code below needs to be done
            if ((!isHsibEnabled(sessionName, sequenceName)) && (freezePolicyChanged == false))
            {
                return new HSIBCmdResult("IWNR1824E", new String[] { sessionName });
            }

            if (!(isHsibEnabled(sessionName, sequenceName)) && (freezePolicyChanged == true))
            {
                return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
            }

            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);

            if (hyperswapHandler == null)
            {
                return new HSIBCmdResult("IWNR5425E",
                                         new String[] { sessionName, Integer.toString(100), "0" });

            }

            // get list of Sequences that have the same user defined configuration
            // name as the sequence name passed in
            ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

            // The configuration is resent when there are no earlier options, the byte form
            // changed, or the freeze policy flipped.
            if ((origOptions == null) || (origOptions.getOptionsInByteForm() != newOptions.getOptionsInByteForm())
                || (freezePolicyChanged == true))
            {
                // The config sync goes before the HSIB enable or disable below, and it covers
                // every sequence that shares the user-defined name.
                sendSessionConfigurationSync(sessionName, sequenceName, hyperswapHandler.getDefaultTimeout(), false, callerHasLock, seqsToLoad);
            }
            else
            {
                Log.info(this, METHOD,
                         "bytes didn't change: new: " + newOptions.getOptionsInByteForm() + ", orig: "
                                                       + origOptions.getOptionsInByteForm());
            }

            // HSIB is enabled or disabled only when the flag changed or no earlier options exist.
            // A nonzero return code stops here with a failure result.
            if ((origOptions != null) && (origOptions.isHyperswapEnabled() == newOptions.isHyperswapEnabled()))
            {
                Log.info(this, METHOD,
                         "enabled didn't change: new: " + newOptions.isHyperswapEnabled() + ", orig: "
                                                       + origOptions.isHyperswapEnabled());
            }
            else
            {
                if (newOptions.isHyperswapEnabled())
                {
                    HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName,
                                                                                hyperswapHandler.getDefaultTimeout(),
                                                                                callerHasLock,
                                                                                sequenceName);

                    if (res.getReturnCode() != 0)
                    {
                        return buildHSIBCmdFailedResult(sessionName, res);
                    }

                }
                else
                {
                    HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName,
                                                                                 hyperswapHandler.getDefaultTimeout(),
                                                                                 callerHasLock, sequenceName);

                    if (res.getReturnCode() != 0)
                    {
                        return buildHSIBCmdFailedResult(sessionName, res);
                    }
                }
            }

        }
        else
        {
            // A Defined session has nothing loaded on the host, so only the stored options change.
            Log.info(this, METHOD, "Session isn't running");
        }

        return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });

    }


    /**
     * Defaults callerHasLock to false.
     */
    public void processEnablementEvent(String sessionName, boolean enabled, String sequenceName)
    {
        processEnablementEvent(sessionName,
                               enabled,
                               false,
                               sequenceName);
    }

    public void processEnablementEvent(String sessionName, boolean enabled, boolean callerHasLock, String sequenceName)
    {
        final String METHOD = "processEnablementEvent";
        Log.entry(this, METHOD, sessionName + "|" + sequenceName);

        // Check to see if options changed
        OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
        Options[] options = optionInfo.getOptions();

        boolean changed = false;

        // Every MMHyperswapOptions entry in the session is updated, whatever its sequence, not
        // just the one named by sequenceName.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i] instanceof MMHyperswapOptions)
            {
                MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) options[i];

                if (hyperswapOptions.isHyperswapEnabled() != enabled)
                {
                    Log.info(this, METHOD,
                             "Enablement changed to " + enabled + " for session " + sessionName +
                                                    " and sequence "+options[i].getSequenceName());
                    // Only the enabled flag changes. The configuration load, planned swap and
                    // unplanned swap flags keep their current values.
                    hyperswapOptions.setHSIBOptions(enabled, hyperswapOptions.isConfigurationDataLoad(), hyperswapOptions.isPlannedSwap(),
                                                       hyperswapOptions.isUnplannedSwap());
                    changed = true;
                }
            }
        }

        // Options are written back only when at least one entry changed, so a repeated event with
        // the same value stores nothing.
        if (changed)
        {
            getSessionMgr().setOptions(sessionName, options, callerHasLock);
        }

    }

    public void processSwapEvent(String sessionName, String sequenceName)
    {
        processSwapEvent(sessionName,
                         false,
                         sequenceName,
                         true);
    }

}
