package com.ibm.csm.server.session.notification.snmp;

/**
 * This class holds information about where to send SNMP traps.
 * 
 */
public final class SnmpManager {
    /**
     * Hostname to send the traps.
     */
    private String hostname;

    /**
     * Port to send the traps.
     */
    private int port;

    /**
     * {@link SnmpManager} Constructor.
     * 
     * @param hostname
     *            HostName to send to.
     * @param port
     *            Port to send to.
     */
    public SnmpManager(final String hostname, final int port) {
        // Values are stored as given. The port is not range-checked here.
        this.hostname = hostname;
        // The class is final and has no setters, so host and port stay fixed after construction.
        this.port = port;
    }

    /**
     * Gets the hostname
     * 
     * @return hostname
     */
    public final String getHostname() {
        return hostname;
    }

    /**
     * Gets the port
     * 
     * @return port
     */
    public final int getPort() {
        return port;
    }
}
