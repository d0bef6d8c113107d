package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.results.ConnectionResult;

import java.net.InetSocketAddress;

/**
 * The Class SetHostSystemActivationCommand.
 */
public class SetHostSystemActivationCommand extends Command {

    /** The id. */
    private final int id;

    /** The ip. */
    private final String ip;

    /** The port. */
    private final int port;

    /** The isEnabled. */
    private final boolean isEnabled;

    /**
     * Instantiates a new sets the host system activation command.
     * 
     * @param id the id
     * @param ip the ip
     * @param port the port
     * @param isEnabled the enabled flag
     */
    public SetHostSystemActivationCommand(String id, String ip, String port, String isEnabled) {
        // An id that cannot be parsed becomes -1 and a port becomes 0. parseInt throws
        // NumberFormatException on null, so null also gets the default.
        this.id = getIntValue(id, -1);
        this.ip = ip;
        this.port = getIntValue(port, 0);
        // Only "true", ignoring case, gives true; null or any other text gives false.
        this.isEnabled = Boolean.parseBoolean(isEnabled);
    }

    /**
     * Do work.
     */
    @Override
    public void doWork() {
        String METHOD = "doWork";
        logger.entry(METHOD);
        ConnectionResult result = null;
        // This descriptor only identifies the connection by id and address. The stored connection
        // is fetched, and only its enabled flag is changed before the update.
        ConnectionDescriptor descriptor = new GenericConnectionDescriptor(new InetSocketAddress(ip, port));
        descriptor.setID(id);
        try {
            result = this.getClient().getConnectionService().get(descriptor);
            // If the lookup is unsuccessful, that unsuccessful get result is what gets recorded.
            if (result.isSuccessful()) {
                ConnectionDescriptor newDescriptor = result.getConnection();
                newDescriptor.setEnabled(isEnabled);
                result = this.getClient().getConnectionService().update(newDescriptor);
            }
        } catch (CSMException e) {
            logger.error("doWork", "Could not set Host System with ip: " + ip + " port: " + String.valueOf(port));
            this.addException(e);
        }
        // result holds the update outcome when the update ran, otherwise the get outcome. It is
        // null only if a call threw before anything was assigned.
        if (result != null) {
            this.addResult(result);
        }
        logger.exit(METHOD);
    }

    /**
     * Gets the int value.
     * 
     * @param intAsString the int as string
     * @param defaultValue the default value
     * @return the int value
     */
    private int getIntValue(String intAsString, int defaultValue) {
        int retValue;
        try {
            retValue = Integer.parseInt(intAsString);
        } catch (NumberFormatException nfe) {
            retValue = defaultValue;
        }
        return retValue;
    }

}
