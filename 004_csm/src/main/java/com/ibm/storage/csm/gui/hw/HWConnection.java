/*
 * Base for the GUI's hardware connections. It holds the backend ServerConfig and the storage
 * systems reached through it, and answers name, type, state, status and remote-connection queries
 * that subclasses turn into XML. Local state and status come from the ServerConfig. Remote state
 * and status come from the first entry of a connection-info array, which is fetched once and
 * cached. replaceServerConfig swaps the config and drops that cache under the same lock, so the
 * next remote query reads from the new config.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

/////////////////////////////////////////////////////////////////////////////////////
//Description: This class is a utility class for the hardware connections.          //
//              There are other objects that derive from this main class           //
//              e.g. HMCConnection.                                                //
/////////////////////////////////////////////////////////////////////////////////////

public abstract class HWConnection {

    //////////////////////////////////////////////////
    //XML Constants related to Connections information//
    //////////////////////////////////////////////////
    //@formatter:off
    public static final String CONNECTION = "Connection";
    public static final String HW_CONNECTION = "HWConnection";
    public static final String IP_SEPARATOR = "/";

    /**
     * Host line separator used by toString, so each line ends with the platform's separator.
     */
    private static final String newline = System.getProperty("line.separator");

    /**
     * Attribute names shared by getBasicXML and the subclass XML builders, so the GUI sees the
     * same keys in every view.
     */
    protected static final String LOCAL_CONNECTION_STATE = "localConnectionState";
    protected static final String LOCAL_CONNECTION_STATUS = "localConnectionStatus";
    protected static final String REMOTE_CONNECTION_STATE = "remoteConnectionState";
    protected static final String REMOTE_CONNECTION_STATUS = "remoteConnectionStatus";
    //@formatter:on

    //Connection values
    public static final String CONNECTED = "Connected";
    public static final String WARNING = "Warning";
    public static final String N_A = "N/A";
    public static final String DISCONNECTED = "Disconnected";
    public static final String DEGRADED_STATUS = "Degraded";

    public static final String UNKNOWN = "Unknown";
    public static final String PENDING = "Pending";
    public static final String NO_REMOTE = "No Remote";

    //////////////////////
    //Instance Variables//
    //////////////////////
    protected ServerConfig serverConfig = null;
    /**
     * Lazy cache of serverConfig.getHAStorageSystemConnInfo(). Null means it has not been fetched
     * yet or was cleared by replaceServerConfig.
     */
    private HAStorageSystemConnInfo[] remoteConnections = null;

    /**
     * Private monitor that makes the config swap and the cache fill exclusive, so the cache can't
     * be filled from a config that is being replaced.
     */
    private Object lock = new Object();

    //Storage systems reachable through this connection
    protected ArrayList<StorageSystem> storageSystems = null;

    //////////////////
    //Public Methods//
    //////////////////

    public HWConnection(ServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems) {
        this.serverConfig = _serverConfig;
        this.storageSystems = _storageSystems;
    }

    /**
     * Returns a new array sized to the list, so callers can keep it while systems are later
     * removed from the list.
     */
    public StorageSystem[] getStorageSystems() {
        return storageSystems.toArray(new StorageSystem[storageSystems.size()]);
    }

    public abstract String getName();

    public abstract String getType();

    /**
     * ArrayList.remove(Object) drops only the first element equal to the argument and does nothing
     * if none matches.
     */
    public void removeStorageSystem(StorageSystem storageSystem) {
        storageSystems.remove(storageSystem);
    }

    public void replaceServerConfig(ServerConfig config) {
        synchronized (lock) {
            //We want to get rid of the config we have now
            this.serverConfig = config;

            //Also the connection array, since we will have to get this one again
            this.remoteConnections = null;
        }
    }

    public String getStatus() {
        return serverConfig.getStatus();
    }

    /**
     * Fetches on the first call after construction or replacement, then returns the same cached
     * array until replaceServerConfig clears it.
     */
    public HAStorageSystemConnInfo[] getRemoteStorageSystemConnections() {
        synchronized (lock) {
            if (remoteConnections == null) {
                remoteConnections = serverConfig.getHAStorageSystemConnInfo();
            }
            return remoteConnections;
        }
    }

    public String getRemoteState() {
        HAStorageSystemConnInfo[] connInfoArray = getRemoteStorageSystemConnections();

        return calculateRemoteState(connInfoArray);
    }

    protected String calculateRemoteState(HAStorageSystemConnInfo[] connInfoArray) {
        // Only the first entry counts: with two entries whose states differ, the result reflects
        // the first. The array must not be null, since its length is read directly.
        if (connInfoArray.length > 0) {
            return ServerConfig.getState(connInfoArray[0].getState());
        } else {
            return NO_REMOTE;
        }
    }

    public String getRemoteStatus() {
        HAStorageSystemConnInfo[] connInfoArray = getRemoteStorageSystemConnections();

        return calculateRemoteStatus(connInfoArray);
    }

    /**
     * Follows the same rule as calculateRemoteState but maps through ServerConfig.getStatus, so
     * state and status for one entry come from the same int.
     */
    protected String calculateRemoteStatus(HAStorageSystemConnInfo[] connInfoArray) {
        if (connInfoArray.length > 0) {
            return ServerConfig.getStatus(connInfoArray[0].getState());
        } else {
            return NO_REMOTE;
        }
    }

    public abstract String getSpecificConnectionType();

    public abstract String getDetailsAsXML(Locale locale);

    /**
     * Wrappers over ServerConfig's static int mappings, letting subclasses label per-cluster and
     * per-console states.
     */
    protected String getStatusString(int state) {
        return ServerConfig.getStatus(state);
    }

    protected String getStateString(int state) {
        return ServerConfig.getState(state);
    }

    public String getServerKey() {
        return serverConfig.getServerConfigName();
    }

    public String getState() {
        return serverConfig.getState();
    }

    //////////////////////////
    //Public Utility Methods//
    //////////////////////////
    /**
     * Get the 'Basic' xml for Connections that consists of: - Name - Type - SpecificType - LocalConnectionState -
     * LocalConnectionStatus - RemoteConnectionState - RemoteConnectionStatus
     */
    public String getBasicXML() {
        // The open tag is followed at once by the close tag, so the element carries attributes
        // only and no children.
        StringBuffer xml = new StringBuffer();
        xml.append(//@formatter:off
                XMLUtils.createOpenTag(CONNECTION, new String[] {
                    "name", getName(), 
                    "type", getType(),
                    "specificType", getSpecificConnectionType(), 
                    LOCAL_CONNECTION_STATE, getState(), 
                    LOCAL_CONNECTION_STATUS, getStatus(),
                    REMOTE_CONNECTION_STATE, getRemoteState(), 
                    REMOTE_CONNECTION_STATUS, getRemoteStatus() }));
        //@formatter:on

        xml.append(XMLUtils.createCloseTag(CONNECTION));

        return xml.toString();
    }

    public abstract String getStorageSystemConnectionXML(String storageSystemName);

    public abstract String getOverviewAsXML();

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();
        // Each line is tab-indented. The remote lines may trigger the first fetch that fills the
        // remote-connection cache.
        text.append("\t").append("Connection: ").append(getName()).append(newline);
        text.append("\t").append("Type: ").append(getSpecificConnectionType()).append(newline);
        text.append("\t").append("Local state: ").append(getState()).append(newline);
        text.append("\t").append("Local status: ").append(getStatus()).append(newline);
        text.append("\t").append("Remote state: ").append(getRemoteState()).append(newline);
        text.append("\t").append("Remote status: ").append(getRemoteStatus()).append(newline);

        return text.toString();
    }
}
