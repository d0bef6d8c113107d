/*
 * Builds a plain-text report of the connections returned by the connection service. It starts with
 * the same timestamped asterisk banner as the hardware report, then gives one line per connection:
 * ID, type, address, user name, local and remote status and reasons, plus system and sysplex names
 * for ZOS connections. The text is written to the file only when writeToFile is true, and it is
 * returned either way. If the connections cannot be read, the CSMException is wrapped, logged, and
 * the returned text holds only the banner.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

/**
 * Collects the CSM host connections configuration for diagnostics
 * 
 */
public class HostConfigDiagnostics extends ConfigurationDiagnostics {

    /**
     * Default output path used by the no-argument constructor.
     */
    public static final String HOSTS_CONFIG_FILE = "logs/CSM/hosts-config.log";

    public HostConfigDiagnostics() throws ConfigurationDiagnosticsException {
        super(HOSTS_CONFIG_FILE);
    }

    /**
     * Lets the caller choose the output path; it can throw the same exception as the default
     * constructor.
     */
    public HostConfigDiagnostics(String fileName) throws ConfigurationDiagnosticsException {
        super(fileName);
    }

    /**
     * Collects the current host connections configuration.
     * 
     * @param writeToFile write information to a file
     * @return the hosts configuration text
     */
    public String collectHostsInfo(boolean writeToFile) {
        final String METHOD = "collectHostsInfo";

        StringBuilder strbuf = new StringBuilder();

        RMLog.log.entry(this, "collectHostsInfo", "writeToFile: " + writeToFile);

        try {
            strbuf = new StringBuilder();

            Calendar calendar = new GregorianCalendar();

            // Unpadded timestamp with a one-based month, formatted the same way as in the hardware
            // report.
            String timeStamp = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
                    + calendar.get(Calendar.DATE) + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "-"
                    + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND);
            strbuf.append("********************************************************").append(LINE_SEPARATOR);
            strbuf.append("Configuration collected at: ").append(timeStamp).append(LINE_SEPARATOR)
                    .append(LINE_SEPARATOR);
            strbuf.append("********************************************************").append(LINE_SEPARATOR);

            addHostsInfo(strbuf);

            // writeToFile is the only use of this parameter; when it is false, the report is built
            // and returned but not stored.
            if (writeToFile)
                writeToFile(strbuf);
        } catch (ConfigurationDiagnosticsException cde) {
            RMLog.log.exception("collectHardwareConfigInfo", "exception occurred getting session configuration", cde);
        }

        RMLog.log.exit(this, METHOD);
        // Returned even if building or writing failed; after a connection-service failure the text
        // holds only the banner.
        return strbuf.toString();
    }

    private void addHostsInfo(StringBuilder strbuf) throws ConfigurationDiagnosticsException {
        final String METHOD = "addHostsInfo";

        Collection<ConnectionResult> connections;

        // Wrapping the CSMException lets collectHostsInfo handle both read and write failures in
        // its single catch.
        try {
            connections = CSM.getConnectionService().getAll();
        } catch (CSMException e) {
            RMLog.log.exception(this, METHOD, e);
            throw new ConfigurationDiagnosticsException(e);
        }

        // A null collection appends a notice, while an empty one appends nothing, leaving only the
        // banner.
        if (connections == null) {
            strbuf.append("No Connections Found");
            return;
        }

        for (ConnectionResult result : connections) {
            ConnectionDescriptor conn = result.getConnection();
            // Results without a descriptor are skipped without leaving a line.
            if (conn == null)
                continue;

            strbuf.append("ID = ").append(conn.getID()).append(", ");
            strbuf.append("Type = ").append(conn.getTypeName()).append(", ");

            // Host name and port appear only when the descriptor has a socket address; otherwise
            // the line goes straight from Type to the next present field.
            InetSocketAddress addr = conn.getSocketAddress();
            if (addr != null) {
                strbuf.append("HostName = ").append(addr.getHostName()).append(", ");
                strbuf.append("Port = ").append(addr.getPort()).append(", ");
            }

            // Only the user name is taken from the authentication object, and only when one is
            // present.
            PasswordAuthentication authentication = conn.getAuthentication();
            if (authentication != null) {
                strbuf.append("UserName = ").append(authentication.getUserName()).append(", ");
            }

            strbuf.append("Local Connection Status = ").append(conn.getConnectionStatus()).append(", ");
            strbuf.append("Reason = ").append(conn.getLastReason()).append(", ");
            strbuf.append("Remote Connection Status = ").append(conn.getRemoteConnectionStatus()).append(", ");
            strbuf.append("Remote Reason = ").append(conn.getRemoteLastReason());

            // ZOS descriptors get system and sysplex names appended after Remote Reason, each with
            // its own leading comma.
            if (conn instanceof ZOSConnectionDescriptor) {
                ZOSConnectionDescriptor zosConn = (ZOSConnectionDescriptor) conn;
                strbuf.append(", System Name = " + zosConn.getSystemName());
                strbuf.append(", Sysplex Name = " + zosConn.getSysplexName());
            }
            // Ends each connection's line, so one connection maps to exactly one line in the
            // report.
            strbuf.append(LINE_SEPARATOR);
        }
    }

}
