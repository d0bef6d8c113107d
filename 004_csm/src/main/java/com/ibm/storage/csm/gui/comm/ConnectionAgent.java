package com.ibm.storage.csm.gui.comm;

import com.ibm.csm.client.CSMClientException;
import com.ibm.storage.csm.gui.exception.ConnectionException;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class maintains a connection to the CSM Server.  If the connection
 * becomes disconnected, it will attempt to reconnect to the CSM Server.
 *
 */
public abstract class ConnectionAgent extends Thread {
    /**
     * Each agent gets its own logger, named by its runtime subclass.
     */
    protected Logger logs = LoggerFactory.getLogger("ServletLogger", getClass());
    
    protected final InetSocketAddress socketAddress;
    protected Authentication authent;
    /**
     * Both values are in milliseconds: 30 s and 60 s.
     */
    protected long CONNECTION_TIMEOUT = 30000L;
    protected long CHECK_CONNECTION_INTERVAL = 60000L;
    /**
     * Shared counter that gives every agent thread a unique name, e.g. "csmConnAgent#1".
     */
    private static AtomicInteger agentId = new AtomicInteger(0);
    
    /**
     * 
     * @param agentname
     * @param address
     * @param authent
     */
    public ConnectionAgent(String agentname, InetSocketAddress address, Authentication authent) {
        // The address is required; the authentication may be null.
        if (address == null) {
            throw new NullPointerException("InetSocketAddress of the server for agent " + agentname + " cannot be null.");
        }
        socketAddress = address;
        this.authent = authent;
        
        setName(agentname + '#' + agentId.incrementAndGet());
    }
    
    /**
     * Attempts to connect to a server with the provided class values.
     * @throws CSMClientException 
     */
    public abstract boolean performConnect() throws CSMClientException;
    
    /**
     * Attempts to disconnect from the server.
     * @throws ConnectionException 
     */
    protected abstract boolean performDisconnect() throws ConnectionException;
    
    /**
     * This method checks the state of the connection.
     * @return true if connection is made to the server.
     */
    public boolean isConnected() {
        return checkConnection();
    }
    
    /**
     * This method checks the state of the connection.
     * @return true if connection is made to the server.
     */
    public abstract boolean checkConnection();

    /**
     * This method interrupts this thread if it is alive, which makes it
     * disconnect from its communication server and stop.
     */
    public final synchronized void disconnect() {
               
        // The interrupt ends the wait in run, which then disconnects and returns.
        if (this.isAlive()) {
            this.interrupt();
        } 
    }

    /**
     * This method starts this thread to establish a connection to the server. If 
     * the thread has already been started then waiting threads are notified so
     * the connection is checked again.
     */
    public final synchronized void connect() {
        // A running thread is woken to check the connection at once. A thread that has ended
        // cannot be started again: start throws IllegalThreadStateException.
        if (this.isAlive()) {
            synchronized(this) {
                notifyAll();
            }
        } else {
            start();
        }
    }

    /**
     * This run method calls performConnect and is used to establish a connection to the server. After a
     * connection is made this method scans the connection every 60 seconds  
     * to make sure that the connection
     * is being maintained.
     */
    public void run() {
        boolean exitThread = false;
        
        while (!exitThread) {
            if (!isConnected()) {
                final String METHOD = "performConnect";
                logs.warn("run", "Connection is not connected.  Attempting to connect");

                try {
                    final boolean connected = performConnect();
                            
                    // Threads waiting on this agent are woken after every attempt, whether or not
                    // it connected.
                    synchronized(this) {
                        notifyAll();
                    }

                    if (connected) {                       
                        // Each new connection triggers a system restart.
                        CSMSystem.getInstance().restart();   
                    }
                } catch (CSMClientException cle) {
                    logs.error(METHOD, "Failed to connect to CSM Server\n", cle);
                    
                    // A failure of type 2 ends the thread for good; any other failure is retried
                    // after the next interval.
                    if(cle.getType() == 2) {
                        exitThread = true;
                        continue;
                    }
                }
            } else {
                logs.info("run", "Connection to server is A-OK");
            }
            
            // The wait also ends early when connect calls notifyAll.
            try {
                synchronized(this) {
                    // just wait, and then check the connection status again after the wait.
                    wait(CHECK_CONNECTION_INTERVAL);
                }                
            } catch (InterruptedException ie) {
                // An interrupt is the only way to stop the loop: the agent disconnects if it is
                // connected and then ends the thread.
                if (isConnected()) {
                    try {
                        performDisconnect();
                    } catch (ConnectionException ce) {
                        logs.error("run", ce.getMessage());
                        logs.error("run", "Attempt to disconnect from server failed.", ce);
                    }
                }
                // stop checking connection
                return;
            }
        }
    }
    
    
    public InetSocketAddress getServerAddress() {
        return socketAddress;
    }

    /**
     * Connection timeout.
     * @return The connection timeout in milliseconds.
     */
    public long getConnectionTimeoutDuration() {
        return CONNECTION_TIMEOUT;
    }
}
