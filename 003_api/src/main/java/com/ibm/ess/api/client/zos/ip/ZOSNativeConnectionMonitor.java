/*
 * Connection monitor for code that runs on z/OS itself. It uses the shared ZOSCCWPipeWrapper
 * instance, a native ZOSID and a placeholder address instead of a socket. connect starts a results
 * processor, a status monitor and an event manager, then has every registered cluster handler
 * register for events. shutdown stops those threads once, sends command 99 through the pipe, tells
 * the hyperswap manager to disconnect this ID, and resets initialisation. The handler list is
 * guarded by its own lock, while the processor, monitor, event manager and discovery helper are
 * guarded by this object.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.CommandInformation;
import com.ibm.ess.api.client.ZOSCCWResult;
import com.ibm.ess.api.client.ZOSResultsProcessor;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.ZOSStatusMonitor;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionEventManager;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSInitRoutine;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.events.ZOSEventManager;
import com.ibm.ess.api.tools.Logger;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZOSNativeConnectionMonitor implements IZOSConnectionMonitor
{
    /* Only the discovery helper is cached here.
     * The system and sysplex names are looked up on each call. */
    private volatile ZOSDiscoveryHelper helper;
    private final ConnectionStatusListener listener;
    /**
     * This starts as true, so calling shutdown before a connect on z/OS skips the teardown.
     * connect sets it to false.
     */
    private AtomicBoolean hasShutdown = new AtomicBoolean(true);
    private static final String NATIVE_HOSTNAME = "ZOS_NATIVE_CONNECTION";
    private static final int NATIVE_PORT = 0;
    /**
     * A sysplex name equal to this value is reported as an empty name, meaning not in a sysplex.
     */
    private final String NON_SYSPLEX_NAME;
    /**
     * Starts true and changes only through setPathConnected.
     */
    private boolean pathConnected = true;
    private ZOSResultsProcessor zosResultsProcessor = null;
    private ZOSStatusMonitor zosStatusMonitor = null;
    /**
     * The same native ID is passed to the results processor, the status monitor, the discovery
     * helper and the hyperswap disconnect.
     */
    private final ZOSID zosid = new ZOSID();
    /**
     * Every access goes through a synchronized block on this list itself.
     */
    private List<ZOSSocketCommunicationHandler> zosSocketCommunicationHandlers = new LinkedList<ZOSSocketCommunicationHandler>();
    /**
     * These Hashtables are synchronized on each call, and the getters hand out the live maps.
     */
    private final Map<Integer, ZOSCCWResult> commandResultsMap = new Hashtable<Integer, ZOSCCWResult>();
    private final Map <Integer, CommandInformation> zosOutstandingCommandIds = new Hashtable<Integer, CommandInformation>();
    private ZOSEventManager zosEventManager = null;
    private final IZOSHyperswapManager hyperswapManager;

    /**
     * Registration happens here even off z/OS, where connect returns early and does nothing.
     */
    public ZOSNativeConnectionMonitor(ConnectionStatusListener listener, String nonSysplexName, IZOSHyperswapManager hyperswapManager)
    {
        this.hyperswapManager = hyperswapManager;
        this.NON_SYSPLEX_NAME = nonSysplexName;
        this.listener = listener;
        ZOSConnectionEventManager.getInstance().registerListener(listener);
        ZOSConnectionManager.addNativeConnection(this);
    }

    public void connect()
    {
        // Off z/OS hasShutdown stays true, so a later shutdown only unregisters and does no
        // teardown.
        if (!ZOSUtility.isOperatingSystemzOS())
        {
            Logger.info(this, "connect", "not on z/OS");
            return;
        }
        hasShutdown.set(false);
        ZOSConnectionEventManager.getInstance().registerListener(listener);
        // If initialisation already finished, CONNECTED is raised at once.
        if (ZOSInitRoutine.getInitComplete())
        {
            //Initialisation routine has already run, so raise the connected event.
            Logger.info(this, "connect", "Already Connecting --- throwing Connected Event");
            ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.CONNECTED);
        }
        ZOSConnectionManager.addNativeConnection(this);
        IZOSCCWPipeWrapper wrapper = getCCWPipeWrapper();
        // Handlers are copied under the list lock and called after it is released, so the lock is
        // not held while each handler registers.
        Set<ZOSSocketCommunicationHandler> handlers = new HashSet<ZOSSocketCommunicationHandler>();
        synchronized (this)
        {
            zosResultsProcessor = new ZOSResultsProcessor(zosid);
            zosStatusMonitor = new ZOSStatusMonitor(zosResultsProcessor, zosid);
            zosStatusMonitor.start();
            zosEventManager = new ZOSEventManager(wrapper, true);
        }
        synchronized (zosSocketCommunicationHandlers)
        {
            for (ZOSSocketCommunicationHandler handler : zosSocketCommunicationHandlers)
            {
                handlers.add(handler);
            }
        }
        for (ZOSSocketCommunicationHandler handler : handlers)
        {
            handler.registerForEvents();
        }
    }

    @Override
    public IZOSCCWPipeWrapper getCCWPipeWrapper()
    {
        // Every call returns the same shared instance.
        IZOSCCWPipeWrapper wrapper = ZOSCCWPipeWrapper.getInstance();
        return wrapper;
    }

    @Override
    public ZOSDiscoveryHelper getZOSDiscoveryHelper()
    {
        // The helper is built lazily, once, under this object's lock. The field is volatile, so
        // the unlocked return sees the finished object.
        synchronized (this)
        {
            if (helper == null)
            {
                helper = new ZOSDiscoveryHelper(getCCWPipeWrapper(), this.zosid);
            }
        }
        return helper;
    }

    @Override
    public void shutdown()
    {
        // The listener and the native connection are removed on every call. Only the teardown
        // below is limited to one run.
        ZOSConnectionEventManager.getInstance().removeListener(listener);
        ZOSConnectionManager.removeNativeConnection();
        // compareAndSet lets exactly one caller go from connected to shut down, so concurrent or
        // repeated calls stop the threads at most once per connect.
        if (hasShutdown.compareAndSet(false, true))
        {
            synchronized (this)
            {
                if (zosEventManager != null)
                {
                    zosEventManager.shutdown();
                }
                if (zosResultsProcessor != null)
                {
                    zosResultsProcessor.stopThread();
                }
                if (zosStatusMonitor != null)
                {
                    zosStatusMonitor.stopThread();
                }
            }
            // Sends function code 99 with a zeroed 64-byte buffer, and the return code is ignored.
            getCCWPipeWrapper().sendzOSCommand(99, 64, new byte[64]);
            hyperswapManager.iosDisconnect(zosid);
            ZOSInitRoutine.resetInitialization();
        }
    }

    @Override
    public void addCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler)
    {
        synchronized (zosSocketCommunicationHandlers)
        {
            zosSocketCommunicationHandlers.add(zosSocketCommunicationHandler);
            Logger.info(this, "addCluster", "New Size = " + zosSocketCommunicationHandlers.size());
        }
    }
    
    @Override
    public void removeCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler)
    {
        synchronized (zosSocketCommunicationHandlers)
        {
            zosSocketCommunicationHandlers.remove(zosSocketCommunicationHandler);
            Logger.info(this, "removeCluster", "New Size = " + zosSocketCommunicationHandlers.size());
        }
    }
    
    @Override
    public void purgeIsCkdMaps()
    {
        Logger.entry(ZOSSocketCommunicationHandler.class.getSimpleName(), "purgeIsCkdMaps", "entry");
        synchronized(zosSocketCommunicationHandlers)
        {
            Iterator<ZOSSocketCommunicationHandler> itr = zosSocketCommunicationHandlers.iterator();

            while(itr.hasNext() )
            {
                ZOSSocketCommunicationHandler handler = itr.next();
                // Every handler's map is cleared while the list lock is held, so no handler can be
                // added or removed partway through.
                handler.clearIsCkdMap();
            }
        }
    }    

    @Override
    public boolean isClusterListEmpty()
    {
        synchronized (zosSocketCommunicationHandlers)
        {
            return zosSocketCommunicationHandlers.isEmpty();
        }
    }

    @Override
    public Collection<ZOSSocketCommunicationHandler> getClusters()
    {
        synchronized (zosSocketCommunicationHandlers)
        {
            // The live list is returned and the lock covers only the return. Callers that iterate
            // it must synchronize on it themselves.
            return zosSocketCommunicationHandlers;
        }
    }

    @Override
    public Map<Integer, ZOSCCWResult> getCommandResultsMap()
    {
        return commandResultsMap;
    }

    @Override
    public Map<Integer, CommandInformation> getZOSOutstandingCommandIds()
    {
        return zosOutstandingCommandIds;
    }

    @Override
    public boolean isConnected()
    {
        // All three conditions must hold, including the init return code being -5. This does not
        // depend on whether connect or shutdown has run here.
        return ZOSUtility.isOperatingSystemzOS() && ZOSCCWPipeWrapper.isUseZOSGlobally() && ZOSInitRoutine.getReturnCode() == -5;
    }

    @Override
    public boolean isPathConnected()
    {
        // Nothing in this class reads this flag apart from this getter.
        return pathConnected;
    }

    @Override
    public void setPathConnected(boolean newPathConnectedState)
    {
        this.pathConnected = newPathConnectedState;
    }
    
    @Override
    public ZOSID getID()
    {
        return zosid;
    }

    @Override
    public ZOSEventManager getEventManager()
    {
        return zosEventManager;
    }
    
    @Override
    public String getSystemName()
    {
        // The result is null when SysplexUtility returns null.
        return trimIfNotNull(SysplexUtility.getSystemName());
    }

    @Override
    public String getSysplexName()
    {
        String sysplexName = trimIfNotNull(SysplexUtility.getSysplex());
        // equals on the configured name is false for null, so a null name is returned as null. If
        // the configured name is LOCAL, a reported "LOCAL   " is trimmed to LOCAL and returned as
        // "".
        if(NON_SYSPLEX_NAME.equals(sysplexName))
        {
            return "";
        }
        else
        {
            return sysplexName;
        }
    }
    
    /**
     * 
     * @param str 
     * @return trimmed string, or null
     */
    private String trimIfNotNull(String str)
    {
        if(str == null)
        {
            return str;
        }
        return str.trim();
    }

    @Override
    public InetSocketAddress getAddress()
    {
        // createUnresolved does no DNS lookup. The host name and port 0 only identify the native
        // connection.
        return InetSocketAddress.createUnresolved(NATIVE_HOSTNAME, NATIVE_PORT);
    }
    
    @Override
    public boolean isSysplex()
    {
        // This is true only when a non-null, non-empty name is left after getSysplexName filters
        // out the non-sysplex name.
        String sysplexName = this.getSysplexName();
        return sysplexName != null && !sysplexName.equals("");
    }
}
