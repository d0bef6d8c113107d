/*
 * Updates the hardware mapping of one storage connection on the server, choosing the request by
 * the connection type string. getHardwareDefinitionArray flattens the clusters into the positional
 * string array that the ESS, SVC and HMC requests take, while XIV builds a direct connection from
 * the first cluster instead. When the result type is 0, the returned server configuration is
 * written back into the local connection; for HMC, the connection is instead re-keyed in HWManager
 * and its name is written as XML output. Exceptions become error results, and a returned result is
 * recorded.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.conn.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.Cluster;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.HWManager;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.net.PasswordAuthentication;

public class UpdateHWConnectionCommand extends Command
{
    /**
     * Type strings are compared with equals, so case matters: ESS and SVC are lower case, HMC and
     * XIV upper case.
     */
    public static final String ESS = "ess";

    public static final String SVC = "svc";

    public static final String HMC = "HMC";

    public static final String XIV = "XIV";

    private HWManager hwManager = null;

    private HWConnection connection = null;

    private Cluster[] clusters = null;

    private String connectionType = "";

    public UpdateHWConnectionCommand(HWConnection _connection, Cluster[] _clusters, String connType)
    {
        this.connectionType = connType;
        this.connection = _connection;
        this.clusters = _clusters;
        setName("UpdDevCmd");
        this.hwManager = HWManager.getInstance();

        // The cluster array must be non-null, but its length is not checked, so the ESS and HMC
        // paths need at least two entries and the others at least one.
        if (this.clusters == null) { throw new IllegalArgumentException("Clusters must be defined"); }

    }

    /**
     * ESS and HMC read clusters[0] and clusters[1], SVC reads only clusters[0], and any other type
     * yields null.
     */
    private String[] getHardwareDefinitionArray()
    {
        if (this.clusters == null) { return new String[0]; }

        String[] hardwareDefinition = null;
        if (this.connectionType.equals(ESS))
        {
            // Eight entries: host, port, user and password for each of two clusters. A port of 0
            // or less becomes null, so ports 1234 and 0 give "1234" at index 1 and null at index
            // 5.
            hardwareDefinition =
                new String[] {this.clusters[0].getHostname(),

                this.clusters[0].getPort() <= 0 ? null : this.clusters[0].getPort() + "",
                this.clusters[0].getUsername(),
                this.clusters[0].getPassword(),

                this.clusters[1].getHostname(),

                this.clusters[1].getPort() <= 0 ? null : this.clusters[1].getPort() + "",

                this.clusters[1].getUsername(),
                this.clusters[1].getPassword()};
        }
        else if (this.connectionType.equals(SVC))
        {
            // SVC gives three entries. A positive port is joined to the host, so host h with port
            // 443 gives "h:443"; otherwise the host stands alone.
            if (this.clusters[0].getPort() <= 0)
            {
                hardwareDefinition =
                    new String[] {this.clusters[0].getHostname(),
                    this.clusters[0].getUsername(),
                    this.clusters[0].getPassword()};
            }
            else
            {
                hardwareDefinition =
                    new String[] {this.clusters[0].getHostname() + ":" + this.clusters[0].getPort(),
                    this.clusters[0].getUsername(),
                    this.clusters[0].getPassword()};
            }
        }
        else if (this.connectionType.equals(HMC))
        {
            // HMC gives six entries: first host and credentials, second host, null at index 4, and
            // a name. The name is taken from the existing connection, or built as HMC:host0:host1
            // when there is none.
            if (this.connection != null)
            {
                hardwareDefinition =
                    new String[] {this.clusters[0].getHostname(),
                    this.clusters[0].getUsername(),
                    this.clusters[0].getPassword(),
                    this.clusters[1].getHostname(),
                    null,
                    this.connection.getName()};
            }
            else
            {
                hardwareDefinition =
                    new String[] {this.clusters[0].getHostname(),
                    this.clusters[0].getUsername(),
                    this.clusters[0].getPassword(),
                    this.clusters[1].getHostname(),
                    null,
                    "HMC:" + this.clusters[0].getHostname() + ":" + this.clusters[1].getHostname()};
            }

        }

        return hardwareDefinition;
    }

    @Override
    public void doWork()
    {
        logger.entry("doWork");
        // If no client comes back, the command ends without adding any result.
        InternalClient client = getClient();
        if (client == null)
        {
            logger.error("doWork", "Unable to get a valid connection to the CSM Server.");
            return;
        }

        logger.debug("doWork", "about to issue command");

        ServerMappingResult result = null;
        try
        {
            if (this.connectionType.equals(ESS))
            {
                logger.debug("doWork", "Issuing update ess command: ");
                result = client.getESSMgr().updateHardwareMapping(this.getHardwareDefinitionArray());
                // The local connection is updated only when the result type is 0; other types are
                // just recorded at the end.
                if (result.getResultType() == 0)
                {
                    this.connection.replaceServerConfig(result.getServerConfig());
                }
            }
            else if (this.connectionType.equals(SVC))
            {
                logger.debug("doWork", "Issuing update svc command");
                result = client.getSVCMgr().updateHardwareMapping(this.getHardwareDefinitionArray());
                if (result.getResultType() == 0)
                {
                    this.connection.replaceServerConfig(result.getServerConfig());
                }

            }
            else if (this.connectionType.equals(XIV))
            {
                // The definition array is built here only for the trace. The XIV request takes a
                // direct connection made from the first cluster's host and credentials.
                logger.debug("doWork", "Issuing update xiv command", this.getHardwareDefinitionArray());
                XIVDirectConnection conn =
                    new XIVDirectConnection(this.clusters[0].getHostname(),
                                            new PasswordAuthentication(this.clusters[0].getUsername(),
                                                                       this.clusters[0].getPassword().toCharArray()));
                result = client.getXIVMgr().updateHardwareMapping(conn);
                if (result.getResultType() == 0)
                {
                    this.connection.replaceServerConfig(result.getServerConfig());
                }
            }
            else if (this.connectionType.equals(HMC))
            {
                logger.debug("doWork", "Issuing update HMC command: ");

                result = client.getESSMgr().updateHardwareMapping(this.getHardwareDefinitionArray());

                if (result.getResultType() == 0)
                {
                    // The returned configuration is cast to HmcServerConfig and handed to
                    // HWManager, which changes the key of this connection.
                    HmcServerConfig hmcConfig = (HmcServerConfig) result.getServerConfig();
                    this.hwManager.changeConnectionKey(this.connection, hmcConfig);

                    // add info to output
                    StringBuffer xml = new StringBuffer();
                    // Output is an empty connection element whose name attribute is read after
                    // re-keying.
                    xml.append(XMLUtils.createOpenTag("connection", new String[] {"name", connection.getName()}));
                    xml.append(XMLUtils.createCloseTag("connection"));

                    this.setOutput(xml.toString());
                }
            }
            else
            {
                // An unknown type issues no request, so result stays null and nothing is recorded.
                logger.debug("doWork", "Don't know what kind of command to issue");
            }
        }
        catch (CSMException csme)
        {
            addException(csme);
        }
        catch (Exception e)
        {
            // Other exceptions, such as a missing cluster entry or a failed cast, are also turned
            // into an error result by addException.
            addException(e);
        }

        if (result != null)
        {
            // The result is recorded whatever its type, so an unsuccessful mapping still reaches
            // the task results.
            addResult(result);
        }
    }
}
