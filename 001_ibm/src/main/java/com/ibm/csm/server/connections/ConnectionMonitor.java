package com.ibm.csm.server.connections;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;

/**
 * 
 * ConnectionMonitor provides monitoring on a set of connections.
 * 
 * 
 */

public class ConnectionMonitor implements Work
{

    /**
     * A reference to the Connections service, because it gives us interesting things like getting the list or
     * connections or the actual connections to use.
     */
    private final Connections connService;

    /**
     * Represents if we are currently in the process of monitoring.
     */
    private boolean isMonitoring = false;

    /**
     * Represents the default wait time in between testing the connections.
     */
    private static final long DEFAULT_WAIT_TIME = 60000L;

    /**
     * The waitTime represents how long to sleep in between when we test connections.
     */
    private final long waitTime = CSMConfiguration.get(
            "csm.server.connection.monitor.wait", 60000);

    /**
     * Creates a ConnectionMonitor with the requested connections service.
     * 
     * @param connService
     */
    ConnectionMonitor(final Connections connService)
    {
        this.connService = connService;
    }

    /**
     * Start monitoring the connections.
     */
    public void start()
    {
        Log.trace(this, "start", "starting connection monitor; wait time = "
                + waitTime);
        
        // Without this flag, a second start would schedule the same work twice.
        if (isMonitoring)
        {
            Log.trace(this, "start", "ConnectionMonitor already running.");
            return;
        }
        // The first check runs one interval after start. For example, with the 60000 ms default
        // the first pass comes a minute later and then repeats every minute.
        long firstTime = System.currentTimeMillis() + waitTime;
        getSchedulerService().schedule(this, firstTime, waitTime);
        this.isMonitoring = true;
    }

    /**
     * Stop monitoring the connections.
     */
    public void stop()
    {
        Log.trace(this, "stop", "stopping the connection monitor");
        // Clearing the flag lets a later start schedule the monitor again.
        getSchedulerService().cancel(this);
        this.isMonitoring = false;
    }

    /**
     * Called by the scheduler service to do the actual work on the monitoring.
     */
    @Override
    public void work()
    {
        final String METHOD = "work";
        Log.entry(this, METHOD);

        // Any failure in a pass is logged and swallowed rather than passed to the scheduler, so
        // the next interval still runs.
        try
        {
            monitorConnections();
        }
        catch (Throwable e)
        {
            Log.exception(this, METHOD, e);
        }
        
        Log.exit(this, METHOD);
    }

    /**
     * @return the SchedulerService that was registered and defined for this service.
     */
    protected SchedulerService getSchedulerService()
    {
        return SchedulerService.getScheduler("CSMSRV");
    }

    /**
     * Reconnects disconnected connections and sends a heartbeat on connected ones.
     */
    private void monitorConnections()
    {
        final String METHOD = "monitorConnections";
        Log.entry(this, METHOD);

        final Collection<Connection> conns = connService.getAllConnections();
        for (Connection c : conns)
        {
            // Connections in any other state, such as Inactive, are neither reconnected nor
            // heartbeated.
            if (c.isDisconnected())
            {
                connService.doConnect(c);
            }
            else if (c.isConnected())
            {
                connService.doHeartbeat(c);
            }
        }
        Log.exit(this, METHOD);
    }

}
