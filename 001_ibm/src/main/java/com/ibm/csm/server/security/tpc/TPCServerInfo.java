/*
 * Describes one server by id, name, port and a numeric type code, and holds an enum that maps
 * those codes to named types. The numeric code is stored exactly as given. getServerType and
 * toString translate it through the enum's lookup table, so any code missing from the table reads
 * as UNKNOWN.
 */
package com.ibm.csm.server.security.tpc;

import com.ibm.replication.tpc.proxy.Constants;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds information for a TPC Server.
 */
public class TPCServerInfo {
    /**
     * Each constant takes its code from Constants, except UNKNOWN, whose -1 is fixed here.
     */
    public enum TPCServerType {
        UNKNOWN            ( (short) -1 ),
        DATA_SERVER        ( Constants.getServerTypeData() ),
        DEVICE_SERVER      ( Constants.getServerTypeDevice() ),
        REPLICATION_SERVER ( Constants.getServerTypeTpcr() ),
        REPLICATION_GUI    ( Constants.getServerTypeTpcrConsole() ),
        TIP_DEFAULT_HOST   ( Constants.getServerTypeTip() ),
        TIP_SOAP           ( Constants.getServerTypeTipSoapConnection() ),
        TIP_DEFAULT_HOST_SECURED ( Constants.getServerTypeTipSecurity() ),
        TIP_ADMIN_HOST     ( Constants.getServerTypeTipAdminHost() ),
        TIP_ADMIN_HOST_SECURE ( Constants.getServerTypeTipAdminHostSecure() );

        /**
         * Filled once by the static block below, which runs only after all constants exist. If two
         * constants had the same code, the one declared later would own that code in the map.
         */
        private final static Map<Short, TPCServerType> lookup = new HashMap<Short, TPCServerType>();

        private final short type;

        static {
            //Mapping of TPC Server type short values to TPCServerType 
            for (TPCServerType s : EnumSet.allOf(TPCServerType.class)) {
                // UNKNOWN is put into the map as well, so get((short) -1) finds it in the table
                // rather than through the fallback.
                lookup.put(s.getTPCServerType(), s);
            }
        }

        TPCServerType(short type) {
            this.type = type;
        }

        /**
         * Retrieves the short value of the TPC Server type.
         * @return short value used in TPC.
         */
        public short getTPCServerType() {
            return this.type;
        }

        /**
         * Retrieves the TPC server type based on the TPC server type value.
         * @param code the short value of the TPC server type. 
         * @see TPCServerType#getTPCServerType()
         * @return the server type's enumeration.
         */
        public static TPCServerType get(short code) {
            TPCServerType server = lookup.get(code);
            // Never returns null: any code that no constant carries yields UNKNOWN.
            return server != null ? server : UNKNOWN;
        }
    }

    private int serverId;
    private String serverName;
    private int portNumber;
    /**
     * Raw code, not checked when it is set. An unset field is 0, which maps to UNKNOWN unless some
     * constant carries code 0.
     */
    private short serverTypeId;
    
    /**
     * Get the TPC server id.
     * @return the serverId
     */
    public int getServerId()
    {
        return serverId;
    }
    /**
     * Set the TPC server id.
     * @param serverId the serverId to set
     */
    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }
    /**
     * Get the TPC server name.
     * @return the serverName
     */
    public String getServerName()
    {
        return serverName;
    }
    /**
     * Set the TPC server name.
     * @param serverName the serverName to set
     */
    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }
    /**
     * Get the TPC server port number.
     * @return the portNumber
     */
    public int getPortNumber()
    {
        return portNumber;
    }
    /**
     * Set the TPC server port number.
     * @param portNumber the portNumber to set
     */
    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }
    /**
     * Get the TPC server typeId. Prefer to use getServerType()
     * @return the serverTypeId
     */
    public short getServerTypeId()
    {
        return serverTypeId;
    }
    /**
     * Set the TPC server typeId.
     * @param serverTypeId the serverTypeId to set
     * @see TPCServerType#getTPCServerType()
     */
    public void setServerTypeId(short serverTypeId)
    {
        this.serverTypeId = serverTypeId;
    }
    
    /**
     * Get the TPC server type based on typeId.
     * @return the server type
     */
    public TPCServerType getServerType() {
        // Looked up on every call, so a later setServerTypeId changes the result at once.
        return TPCServerType.get(serverTypeId);
    }
    
    @Override
    public String toString() {
        // Produces name:port (TYPE); for example, name host, port 9550 and an unmatched code give
        // host:9550 (UNKNOWN). serverName must be non-null, because the StringBuilder(String)
        // constructor throws NullPointerException on null.
        StringBuilder text = new StringBuilder(serverName).append(":").append(portNumber)
            .append(" (").append(this.getServerType()).append(")");
        return text.toString();
    }
}
