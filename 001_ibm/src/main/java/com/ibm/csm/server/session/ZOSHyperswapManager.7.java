package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ZOSLSSConnection;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.HSRPPathElement;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges z/OS HyperSwap (IOS) traffic and sessions. It keeps one hyperswap handler and one LSS
 * connection per z/OS system, keyed by ZOSID, plus two pinger threads: one probes whether IOS is
 * running, the other sends FICON channel path queries.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager
{
    /*-------------- inner classes --------------*/
    public class PeriodicPinger extends Thread
    {
        /**
         * The first wait, in milliseconds, while no z/OS system is connected. It doubles on each
         * idle pass and is capped at 300000 (5 minutes): 1000, 2000, 4000 up to 256000, and the
         * next doubling to 512000 is clamped to 300000.
         */
        private int             waitTime         = 1000;
        private volatile boolean isRunning       = true;
        /**
         * The request flags are set under lock and tested before every wait. A request made before
         * the thread reaches wait() therefore skips the wait instead of being lost.
         */
        private AtomicBoolean    forceEvent      = new AtomicBoolean(false);
        private AtomicBoolean    pingOnly        = new AtomicBoolean(false);
        private final Object     lock            = new Object();


        /**
         * Creates a pinger thread with the given thread name.
         */
        public PeriodicPinger(String methodName)
        {
            super(methodName);
        }


        public PeriodicPinger()
        {
            this("PeriodicPinger"); //$NON-NLS-1$
        }


        public void run()
        {
            final String METHOD = "PeriodicPinger.run()"; //$NON-NLS-1$
            Log.info(this, METHOD, "entry"); //$NON-NLS-1$

            // Check for when we first start CSM to initialize the state.
            if (isRunning && ZOSUtility.isAnyConnectedTozOS() && getHaMgr().isActive())
            {
                /* Send a ping to verify the IOS state. */
                pingAllSessions();
            }

            // Initialize the state of each sequence that is manageable by
            // Hyperswap and not in the Defined state.

            SessionList sessionList = getSessionMgr().getSessionOverviews();

            SessionOverview[] overviews = sessionList.getOverviews();
            for (int i = 0; i < overviews.length; i++)
            {
                String sessionName = overviews[i].getSessionName();
                List<String> sequenceNames = findHSSequences(sessionName);

                for (String sequenceName : sequenceNames)
                {
                    // Only sequences HyperSwap can manage get their IOS state initialized.
                    if (!isManageableByHyperswap(overviews[i], sequenceName))
                    {
                        continue;
                    }

                    // Sessions still in the Defined state have nothing loaded, so their sequences
                    // are skipped.
                    if (overviews[i].getState().equals("Defined")) //$NON-NLS-1$
                    {
                        continue;
                    }
                    runHSIBStateCheck(sessionName, false, sequenceName);
                }
            }

            while (isRunning)
            {
                // With no z/OS connection nothing can be probed, so the thread backs off instead
                // of pinging. The 15 second wait below still follows each backoff wait.
                if (!ZOSUtility.isAnyConnectedTozOS())
                {
                    // No IOS so wait for an event to trigger as it's useless
                    // to do anything else.
                    synchronized (lock)
                    {
                        if (!forceEvent.get())
                        {
                            try
                            {
                                lock.wait(waitTime);
                            }
                            catch (InterruptedException e)
                            {
                                Log.exception(this, "run", e); //$NON-NLS-1$
                                // The interrupt flag is restored before leaving the loop so the
                                // owner of the thread can still see it.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                    waitTime *= 2;
                    if (waitTime > 300000)
                    {
                        waitTime = 300000;
                    }
                }
                else
                {
                    // Both flags are read before they are cleared. pingOnly makes the probe skip
                    // reconnect and disconnect handling and only ping sessions.
                    determineWhetherIOSISRunning(forceEvent.get(), pingOnly.get());
                    forceEvent.set(false);
                    pingOnly.set(false);
                }

                synchronized (lock)
                {
                    try
                    {
                        // The forceEvent will trigger the ordering of a ping
                        // to IOS which will then interrupt this loop.
                        if (!forceEvent.get())
                        {
                            // The regular poll interval between IOS probes while connected is 15
                            // seconds.
                            lock.wait(15000);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.exception(this, "PeriodicPinger.run()", e); //$NON-NLS-1$
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            Log.info(this, "PeriodicPinger.run()", "exit"); //$NON-NLS-1$ //$NON-NLS-2$
        }


        /**
         * Request to thread to stop running and just exit.
         */
        public synchronized void stopThread()
        {
            Log.info(this, "stopThread()", "Stopping PeriodicPinger"); //$NON-NLS-1$ //$NON-NLS-2$

            // Clearing the running flag and then waking the thread makes it leave its wait at once
            // rather than at the end of the interval.
            setRunning(false);
            forceEvent();
        }


        /**
         * <br>
         * <b>Description: </b> <br>
         * Forces the PeriodicPing to get executed immediately.
         * <p>
         */
        protected void forceEvent()
        {
            final String METHOD = "forceEvent"; //$NON-NLS-1$
            Log.entry(this, METHOD, "entry"); //$NON-NLS-1$

            synchronized (lock)
            {
                forceEvent.set(true);
                lock.notifyAll();
            }
        }


        /**
         * <br>
         * <b>Description: </b> <br>
         * Forces the PeriodicPing to get executed immediately only send ping
         * and do not compare to state.
         * <p>
         */
        protected void forceEventAndPingOnly()
        {
            final String METHOD = "forceEventAndPingOnly"; //$NON-NLS-1$
            Log.entry(this, METHOD, "entry"); //$NON-NLS-1$

            synchronized (lock)
            {
                forceEvent.set(true);
                pingOnly.set(true);
                lock.notifyAll();
            }
        }


        /**
         * Set the thread to your desired state.
         * 
         * @param running running should be <code>true</code>.
         */
        public void setRunning(boolean running)
        {
            this.isRunning = running;
        }
    }


    public class PeriodicPathPinger extends PeriodicPinger
    {
        /**
         * This shadows the parent's waitTime. Only the first pass uses 7 seconds; after that the
         * value comes from getWaitTime().
         */
        private int              waitTime         = 7000;
        /**
         * When true, one query per z/OS system carries every connected volume. When false, each
         * volume is queried on its own. The default is true.
         */
        private boolean          useBulk          = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.path.forceUseBulk", true);                                                                                                       //$NON-NLS-1$

        /**
         * This pinger uses its own running flag, request flag and lock. The overrides below act on
         * these, so the parent's fields play no part in this loop.
         */
        private volatile boolean isPathPingerRunning     = true;
        private AtomicBoolean    forcePathPingerEvent    = new AtomicBoolean(false);
        private final Object     lockOnPathPinger        = new Object();
        private boolean          useMockValue     = false;

        public PeriodicPathPinger()
        {
            super("PeriodicPathPinger"); //$NON-NLS-1$

        }


        public void run()
        {
            final String METHOD = "PeriodicPathPinger.run()";//$NON-NLS-1$
            Log.entry(this, METHOD);

            setUseMockValue(CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.useMockValues", false)); //$NON-NLS-1$

            int result = 0;
            int addWaitTime = 0;
            while (isPathPingerRunning)
            {
                List<ESSVolumeIdentification> essVolList = ZOSConnectionFinder.getAllConnectedESSVolIDs();
                Set<ZOSID> zosIDs = ZOSConnectionManager.getAllIds();

                // Queries are sent only when the connected volume list is known and at least one
                // z/OS system is registered.
                if ((null != essVolList) && !zosIDs.isEmpty())
                {
                    // If no system is currently connected, the thread waits once for waitTime and
                    // then still sends the queries.
                    if (!ZOSUtility.isAnyConnectedTozOS())
                    {
                        synchronized (lockOnPathPinger)
                        {
                            if (!forcePathPingerEvent.get())
                            {
                                try
                                {
                                    lockOnPathPinger.wait(waitTime);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.exception(this, "run", e); //$NON-NLS-1$
                                    Thread.currentThread().interrupt();
                                    isPathPingerRunning = false;
                                    break;
                                }
                            }
                        }
                    }

                    try
                    {
                        // In bulk mode, result holds only the code of the last system queried.
                        // Otherwise the codes of every single-volume query are added together.
                        for (ZOSID zosID : zosIDs)
                        {
                            if (useBulk)
                            {
                                String[] detectedDevices = new String[essVolList.size()];

                                for (int i = 0; i < essVolList.size(); i++)
                                {
                                    detectedDevices[i] = essVolList.get(i).toString();
                                }

                                result = sendFiconChannelPathQuerySync(detectedDevices, zosID);
                            }
                            else
                            {
                                for (ESSVolumeIdentification lssSSIDs : essVolList)
                                {
                                    result += sendFiconChannelPathQuerySync(new String[] { String.valueOf(lssSSIDs) }, zosID);
                                }
                            }
                        }
                    }
                    catch(ArrayIndexOutOfBoundsException aiobe)
                    {
                        Log.exception(this, "PeriodicPathPinger.run()", aiobe);
                    }

                    // The listed codes lengthen the next wait by 1000 ms for each consecutive
                    // failing pass. For example, three passes in a row returning 100 wait waitTime
                    // + 3000. Success and any other code reset the extra time to 0.
                    if (0 != result)
                    {
                        Log.error(this, "PeriodicPathPinger.run()", (new StringBuilder()).append("there was an error sending the FICON attach query! ").append(result).toString()); //$NON-NLS-1$
                        switch (result)
                        {
                            // Code 998 also reports IWNR7098E and then gets the same extra wait as
                            // the codes below it.
                            case 998:
                                Log.message(this, "PeriodicPathPinger.run()", new CmdResult("IWNR7098E", new String[0]));
                                // falls through
                            case -555:
                            case 100:
                            case 130:
                            case 131:
                            case 222:
                                addWaitTime += 1000;
                                break;
                            default:
                                addWaitTime = 0;
                        }
                    }
                    else
                    {
                        addWaitTime = 0;
                    }

                    synchronized (lockOnPathPinger)
                    {
                        if (!forcePathPingerEvent.get())
                        {
                            try
                            {
                                // The extra time from failures is added on top of the current poll
                                // interval.
                                lockOnPathPinger.wait(waitTime + addWaitTime);
                            }
                            catch (InterruptedException e)
                            {
                                Log.exception(this, "PeriodicPathPinger.run()", e); //$NON-NLS-1$
                                Thread.currentThread().interrupt();
                                isPathPingerRunning = false;
                                break;
                            }
                        }
                    }
                }
                // The interval is recomputed after every pass, so a change in connection or HA
                // state takes effect on the next wait.
                waitTime = getWaitTime();
            }
            Log.exit(this, METHOD, result);
        }


        /**
         * @return the configured poll interval, or a longer default when no
         *         z/OS system is connected or this server is not active
         */
        private int getWaitTime()
        {
            final String METHOD = "getWaitTime"; //$NON-NLS-1$
            // The defaults are 300000 ms (5 minutes) when active and connected, and 3600000 ms (1
            // hour) otherwise. A configured interval overrides both.
            int wait = 300000;
            if (!ZOSUtility.isAnyConnectedTozOS() || !CSM.getHaManager().isActive())
            {
                wait = 3600000;
                Log.trace(this, METHOD, (new StringBuilder()).append("Setting wait time to: ").append(wait).toString()); //$NON-NLS-1$
            }

            return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.interval", wait);
        }


        /**
         * <br>
         * <b>Description: </b> <br>
         * Forces the PeriodicPathPinger to get executed immediately.
         * <p>
         */
        @Override
        protected void forceEvent()
        {
            synchronized (lockOnPathPinger)
            {
                forcePathPingerEvent.set(true);
                lockOnPathPinger.notifyAll();
            }
        }


        /**
         * Request to thread to stop running and just exit.
         */
        @Override
        public synchronized void stopThread()
        {
            Log.info(this, "stopThread()", (new StringBuilder()).append("Stopping ").append("PeriodicPathPinger").toString());//$NON-NLS-1$ //$NON-NLS-2$

            setRunning(false);
            forceEvent();
        }


        /**
         * Set the thread to your desired state.
         * 
         * @param running running should be <code>true</code>.
         */
        @Override
        public void setRunning(boolean running)
        {
            this.isPathPingerRunning = running;
        }


        /**
         * Gets the useMockValue value for this class/subclass.
         * 
         * @return The useMockValue.
         */
        public boolean isUseMockValue()
        {
            Log.debug(this, "isUseMockValue()", (new StringBuilder()).append("returning ").append(useMockValue).toString()); //$NON-NLS-1$ //$NON-NLS-2$

            return useMockValue;
        }


        /**
         * Sets the useMockValue value for this class/subclass.
         * 
         * @param useMockValue The useMockValue to set.
         */
        public void setUseMockValue(boolean useMockValue)
        {
            this.useMockValue = useMockValue;
        }
    }


    public PeriodicPathPinger getPathPinger()
    {
        return pathPinger;
    }

    /** Periodic pinger thread. */
    private PeriodicPinger     pinger           = null;
    /**
     * Created eagerly but not started here. After shutdown() this field is null, so
     * getPathPinger() can return null.
     */
    private PeriodicPathPinger pathPinger       = new PeriodicPathPinger();

    /** Map of short name to full HSIB names. */
    private final ZOSShortNameMap       shortNameMap     = new ZOSShortNameMap();


    /** hash table to store all the hyperswap handlers. */
    private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<>();

    /**
     * Filled lazily by link change events, with one entry per z/OS system that has reported paths.
     */
    private Map<ZOSID, ZOSLSSConnection> zosLSSConnections = new Hashtable<>();


    /**
     * Stops the current path pinger and replaces it with a new, not yet
     * started one.
     */
    public void shutdownPathPinger()
    {
        final String METHOD = "shutdownPathPinger()"; //$NON-NLS-1$
        Log.entry(this, METHOD);

        if (pathPinger != null)
        {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = new PeriodicPathPinger();
        }

        Log.exit(this, METHOD);
    }


    /**
     * Sometimes this needs to be called as the next ping may not be done for a
     * while.
     * 
     * @param pingOnly
     */
    public void wakeUpPinger(boolean pingOnly)
    {
        // Wake-ups are ignored on a standby server and when the pinger is absent or stopping.
        if (pinger != null && pinger.isRunning && getHaMgr().isActive())
        {
            if (pingOnly)
            {
                pinger.forceEventAndPingOnly();
            }
            else
            {
                pinger.forceEvent();
            }
        }
    }


    /**
     * Sometimes this needs to be called as the next ping may not be done for a
     * while.
     */
    public void wakeUpPinger()
    {
        wakeUpPinger(false);
    }


    /**
     * <br>
     * <b>Description: </b>
     * <br>This method determines whether IOS is running on each connected system.
     * When the state changed or an event is forced, IOS is reconnected or
     * disconnected and, if IOS is running, all the sessions are pinged.
     * <p>
     * 
     * @param forceEvent
     */
    public void determineWhetherIOSISRunning(boolean forceEvent)
    {
        determineWhetherIOSISRunning(forceEvent, false);
    }


    /**
     * @param forceEvent
     * @param pingOnly only send the ping and do not compare to state
     */
    public void determineWhetherIOSISRunning(boolean forceEvent, boolean pingOnly)
    {
        final String METHOD = "determineWhetherIOSISRunning"; //$NON-NLS-1$
        Log.entry(this, METHOD, (new StringBuilder()).append("forceEvent: ").append(Boolean.toString(forceEvent)).append(" pingOnly: ").append((Boolean.toString(pingOnly))).toString()); //$NON-nls-1$

        // Each registered z/OS system is probed separately. Systems without a hyperswap handler
        // are skipped.
        Set<ZOSID> allIds = ZOSConnectionManager.getAllIds();

        for (ZOSID id : allIds)
        {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(id);

            if (hyperswapHandler == null)
            {
                continue;
            }

            // send a test command to IOS to check if it is running or not
            boolean oldHSIBEnabled = hyperswapHandler.isHsibEnabled();
            // The cached enabled state is read first and then compared with a live probe bounded
            // by the handler's default timeout.
            boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());

            // Nothing is done unless IOS changed state or the caller forced the event.
            if (oldHSIBEnabled == hsibEnabled && !forceEvent)
            {
                continue;
            }

            // Need to change the connection state for all sequences associated
            // withIOS
            if (!pingOnly)
            {
                if (hsibEnabled)
                {
                    iosReconnect(hyperswapHandler.getZOSID());
                }
                else
                {
                    iosDisconnect(hyperswapHandler.getZOSID());
                }
            }

            if (hsibEnabled && getHaMgr().isActive())
            {
                Log.trace(this, METHOD, "ping all the sessions"); //$NON-NLS-1$
                // This runs once per system where IOS is enabled. With several such systems, all
                // sessions are pinged several times in one call.
                pingAllSessions(pingOnly);
            }
        }

        Log.exit(this, METHOD);
    }


    /**
     * Stops the component and its threads.
     */
    public void shutdown()
    {
        Log.entry(this, "shutdown()"); //$NON-NLS-1$

        if (pinger != null)
        {
            pinger.setRunning(false);
            pinger.stopThread();
            pinger = null;
        }

        if (pathPinger != null)
        {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = null;
        }

        // The loop holds the map's own monitor, so Hashtable operations from other threads wait
        // until the handlers are shut down and the map is cleared.
        synchronized (hyperswapHandlers)
        {
            for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values())
            {
                if (hyperswapHandler != null)
                {
                    hyperswapHandler.shutdown();
                }
            }

            hyperswapHandlers.clear();
        }

        shortNameMap.clear();

        Log.exit(this, "shutdown()"); //$NON-NLS-1$
    }


    /**
     * This is when the volumes or sessions become new.
     * 
     * @param sessionName
     * @param pairs
     * @param hsrp
     * @param sequenceName
     */
    public void configSucessfulEvent(String sessionName, List pairs, ZOSHyperswapResponsePacket hsrp, String sequenceName)
    {
        final String METHOD = "configSucessfulEvent"; //$NON-NLS-1$
        Log.entry(this, METHOD);

        // A standby server only logs here and still performs the updates below.
        if (!getHaMgr().isActive())
        {
            Log.info(this, METHOD, "Standby Server");
        }

        ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
        // propagate lock ownership state
        boolean lockHeld = context.hasLockDuringLoad();
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null)
        {
            Log.error(this, METHOD, "hyperswapHandler is null");
            return;
        }

        // A successful configuration ends any swap still marked as in progress on this handler.
        hyperswapHandler.getSwapStartedProcessing().set(false);

        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

        OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
        Options[] options = optionInfo.getOptions();

        ArrayList<SequenceInfo> seqsLoaded = findSequencesToLoad(sessionName, sequenceName);

        // Update the consistency flags of the given pairs.
        Iterator<Pair> itr = pairs.iterator();
        while (itr.hasNext())
        {
            try
            {
                Pair pair = (Pair) itr.next();

                ESSVolumeIdentification source = new ESSVolumeIdentification(pair.getSourceID());
                ESSVolumeIdentification target = new ESSVolumeIdentification(pair.getTargetID());

                PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(), pair.getSessionName());

                // Outside a hardware consistency group the pair loses its new flag. Inside one,
                // the new flag is kept and the pair is marked as in the group. The consistent flag
                // is kept in both cases.
                if (!setIsHWCG)
                {
                    Repository.pair.updatePairConsistency(pairLocal, false, pairLocal.getIsConsistent(), pairLocal.getIsInHWConsistencyGroup());
                }
                else
                {
                    Repository.pair.updatePairConsistency(pairLocal, pairLocal.getIsNew(), pairLocal.getIsConsistent(), true);
                }
            }
            catch (VolumeBuildException vbe)
            {
                Log.exception(this, METHOD, vbe);
            }
        }

        // Only the first matching HyperSwap option set decides the outcome. Both branches break
        // after handling it.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i] instanceof MMHyperswapOptions)
            {
                //
                // If we are executing the configSucessfulEvent for a load command sent for a particular sequence,
                // in this case as MMR formation does not support multiple options, we should only run the hyperswap
                // relaod when the options belong to that sequence.
                //
                StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
                // A multi-target session holds option sets for several sequences. Only the set
                // belonging to the loaded sequence applies.
                if ((stateMgr.isMultiTargetMMRules()) && (!options[i].getSequenceName().equals(sequenceName)))
                    continue;

                MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) options[i];

                if (hyperswapOptions.isHyperswapEnabled())
                {
                    if (true == isHSLoadType(sessionName, options, sequenceName))
                    {
                        Log.trace(this, METHOD, "Send enable HS command to IOS");

                        HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);

                        // Return code 0 means IOS accepted the enable command. Each loaded
                        // sequence is then reported and moved to the enabled state.
                        if (res.getReturnCode() == 0)
                        {
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                Log.message(this, METHOD, new HSIBCmdResult("IWNR5410I", new String[] { seq.getSessionName(), seq.getSequenceName() })); // $NON-NLS-1$
                                getSessionMgr().getSessionStateMgr(seq.getSessionName()).processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", seq.getSequenceName())); //$NON-NLS-1$

                                // multi-target sessions also need their global options changed
                                if (stateMgr.isMultiTargetMMRules())
                                {
                                    // A failure here is logged and reported but does not undo the
                                    // enable state just set.
                                    CmdResult globalRes = ZOSChangeGlobalOptionsCommand.issueChangeGlobalOptionsCommand(seq.getSessionName(), lockHeld);

                                    if (!globalRes.isSuccessful())
                                    {
                                        Log.error(this, METHOD, globalRes.toString());
                                        Log.message(this, METHOD, globalRes);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Need to reissue the hyperswap command
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                // The IOS state is set to HS_Cmd_Available so the HyperSwap
                                // command can be issued again.
                                StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(),
                                        SequenceInfo.IOSLoadState.HS_Cmd_Available);
                            }
                        }
                    }
                    else
                    {
                        for (SequenceInfo seq : seqsLoaded)
                        {
                            // When the session is not a HyperSwap load type, the loaded sequences
                            // are marked HF_Managed and no command is sent.
                            StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HF_Managed);
                        }
                    }
                    break;
                }
                else
                {
                    if (isHSLoadType(sessionName, options, sequenceName))
                    {
                        Log.trace(this, METHOD, "Send disable HS command to IOS");

                        HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);

                        if (res.getReturnCode() == 0)
                        {
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                Log.message(this, "configSuccessfulEvent", new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName() })); // $NON-NLS-1$
                                StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled);
                            }
                        }
                        else
                        {
                            // Need to reissue the hyperswap command
                            for (SequenceInfo seq : seqsLoaded)
                            {
                                StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(),
                                        SequenceInfo.IOSLoadState.HS_Cmd_Available);
                            }
                        }
                    }
                    else
                    {
                        for (SequenceInfo seq : seqsLoaded)
                        {
                            StateMgr.getStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HF_Managed);
                        }
                    }
                    break;
                }
            }
        }
        Log.exit(this, METHOD);
    }


    /** Processes the link change event */
    public void processLinkChangedEvent(ZOSHyperswapResponsePacket hsrp)
    {
        final String METHOD = "processLinkChangedEvent";

        // Link changes are recorded only on the active server.
        if (!getHaMgr().isActive())
        {
            Log.info(this, METHOD, "Standby Server");
            return;
        }

        List<HSRPGenericElement> ssidPairs = hsrp.getSsidPairs();

        if (null != ssidPairs)
        {

            ZOSLSSConnection zosLSSConnection = zosLSSConnections.get(hsrp.getZOSID());

            // The LSS connection for a system is created on the first link event that reports SSID
            // pairs for it.
            if (null == zosLSSConnection)
            {
                zosLSSConnection = new ZOSLSSConnection(hsrp.getZOSID());
                zosLSSConnections.put(hsrp.getZOSID(), zosLSSConnection);
            }
            for (HSRPGenericElement genElem : ssidPairs)
            {
                // Every element is cast to a path element. Any other element type raises
                // ClassCastException.
                zosLSSConnection.setLSSStatus((HSRPPathElement) genElem);
            }
        }

        Log.exit(this, METHOD, zosLSSConnections.size());

    }


    public Map<ZOSID, ZOSLSSConnection> getZosLSSConnections()
    {
        return zosLSSConnections;
    }


    /**
     * @param zosLSSConnections
     */
    public void setZosLSSConnections(Map<ZOSID, ZOSLSSConnection> zosLSSConnections)
    {
        // This replaces the map reference itself, and later link events update the map passed in.
        this.zosLSSConnections = zosLSSConnections;
    }


    /**
     * Whether the session is loaded as a Hyperswap session: always for
     * Metro Mirror Hyperswap rules, otherwise when the Hyperswap options of
     * the sequence are set.
     * 
     * @param sessionName
     * @return
     */
    private boolean isHSLoadType(String sessionName, Options[] options, String sequenceName)
    {
        // Metro Mirror HyperSwap rules always load as HyperSwap. Otherwise the sequence's
        // HyperSwap options decide, and no options means false.
        if (getSessionMgr().getSessionStateMgr(sessionName).getCopyRules() instanceof MMHyperswapRules)
        {
            return true;
        }

        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);

        if(stateMgr.isMultiTargetMMRules())
        {
            HyperswapOptions hyperOpt = getHyperswapOptions(stateMgr, sequenceName);
            if(hyperOpt != null) return hyperOpt.isSet();
            else return false;
        }

        HyperswapOptions hOpt = getHyperswapOptions(stateMgr, sequenceName);
        if(hOpt != null) return hOpt.isSet();
        else return false;
    }
}
