/*
 * Builds a plain-text report of the storage hardware the server knows about and writes it through
 * the inherited writeToFile. The report is a timestamped banner followed by an ESS section, an SVC
 * section and an XIV section, each bracketed by matching marker lines. The three section builders
 * append to one shared StringBuilder in that fixed order, so ESS always comes before SVC and SVC
 * before XIV. Each builder catches and logs its own exceptions. A failing hardware manager
 * therefore cuts its own section short at the point of failure, but the closing marker and the
 * later sections are still written. LINE_SEPARATOR and writeToFile come from
 * ConfigurationDiagnostics.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;
import com.ibm.csm.server.log.RMLog;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

/**
 * Collects the CSM storage hardware configuration for diagnostics
 * 
 *
 */

public class HardwareConfigDiagnostics extends ConfigurationDiagnostics {

    /**
     * File receiving the hardware configuration.
     */
    public static final String HW_CONFIG_FILE = "logs/CSM/hardware-config.log";

    /**
     * Targets HW_CONFIG_FILE; a ConfigurationDiagnosticsException from the superclass constructor
     * propagates to the caller.
     */
    public HardwareConfigDiagnostics() throws ConfigurationDiagnosticsException {
        super(HW_CONFIG_FILE);
    }

    /**
     * Same as the default constructor but lets the caller choose the output path, for example for
     * a separate snapshot.
     */
    public HardwareConfigDiagnostics(String fileName) throws ConfigurationDiagnosticsException {
        super(fileName);
    }
    /**
     * Collects the current ESS, SVC and XIV hardware configuration.
     * Exceptions while querying the hardware are caught and logged.
     *
     * @param writeToFile write information to a file
     * @return the collected configuration text - will not be <code>null</code>
     * @throws ConfigurationDiagnosticsException 
     */
    public String collectHardwareConfigInfo(boolean writeToFile) throws ConfigurationDiagnosticsException {
        // Created before the try so the final return always has a builder to read, even if the try
        // block ends early.
        StringBuilder strbuf = new StringBuilder();

        RMLog.log.entry(this, "collectHardwareConfigInfo", "writeToFile: " + writeToFile);

        try {
            strbuf = new StringBuilder();

            Calendar calendar = new GregorianCalendar();

            // Built field by field with no zero padding. Calendar.MONTH is zero-based, hence the
            // +1, so March (MONTH 2) prints as 3 and 09:04:07 prints as 9-4-7. Parsing the
            // timestamp back therefore has to split on the dashes and the underscore, not rely on
            // fixed widths.
            String timeStamp = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
                    + calendar.get(Calendar.DATE) + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "-"
                    + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND);
            // Banner: a line of asterisks, the timestamp followed by a blank line, then a closing
            // line of asterisks.
            strbuf.append("********************************************************").append(LINE_SEPARATOR);
            strbuf.append("Configuration collected at: ").append(timeStamp).append(LINE_SEPARATOR)
                    .append(LINE_SEPARATOR);
            strbuf.append("********************************************************").append(LINE_SEPARATOR);

            // The three section builders catch Exception themselves, so only a
            // ConfigurationDiagnosticsException from writeToFile can reach the catch below.
            addESSinfo(strbuf);

            addSVCinfo(strbuf);

            addXIVInfo(strbuf);
            
            // Writes everything accumulated so far in a single call; the collected text is
            // returned whether or not this succeeds.
            writeToFile(strbuf);
        } catch (ConfigurationDiagnosticsException cde) {
            // The exception is logged rather than rethrown, so callers get the report text back
            // even when the file could not be written.
            RMLog.log.exception("collectHardwareConfigInfo", "exception occurred getting session configuration", cde);
        }

        RMLog.log.exit(this, "collectHardwareConfigInfo");
        // Returns the same text that was passed to writeToFile, banner included.
        return strbuf.toString(); 
    }

    /**
     * XIV section: one line per storage system from the XIV hardware manager, giving name,
     * identifier, serial, type, vendor and location. Each system line is followed by one indented
     * line per connection, with socket address and status.
     */
    private void addXIVInfo(StringBuilder strbuf) {
        strbuf.append("====================XIV CONFIG ======================================")
                .append(LINE_SEPARATOR);
        try {
            // An exception while iterating stops the rest of the XIV listing; systems already
            // appended stay in the report.
            Collection<StorageSystem> storageSystems = CSM.getXivHwMgr().getStorageSystems();
            for (StorageSystem system : storageSystems) {
                strbuf.append("Name: ").append(system.getName()).append("   | Unique Identifier: ")
                        .append(system.getUniqueIdentifier()).append("   | Serial: ").append(system.getSerial())
                        .append("   | Type: ").append(system.getStorageSystemType()).append("   | Vendor: ")
                        .append(system.getVendor()).append("   | Site Location: ").append(system.getLocation())
                        .append(LINE_SEPARATOR);
                for (Connection conn : system.getConnections()) {
                    // Only XIVDirectConnection instances are printed; connections of any other
                    // type are skipped without a line.
                    if (conn instanceof XIVDirectConnection) {
                        XIVDirectConnection xiv = (XIVDirectConnection) conn;
                        strbuf.append("   Connection IP: ").append(xiv.getSocketAddress().toString())
                                .append(" Connection State:").append(xiv.getConnectionStatus()).append(LINE_SEPARATOR);
                    }
                }
            }
        } catch (Exception e) {
            // Swallowed after logging so the closing marker is still appended and the caller's
            // remaining steps run.
            RMLog.log.exception(this, "exception", e);
        }
        // The closing marker is the same text as the opening one, so a reader finds a section's
        // end by matching pairs.
        strbuf.append("====================XIV CONFIG ======================================")
                .append(LINE_SEPARATOR);
    }

    /**
     * SVC section: one line per server config from the SVC hardware mapping query. Each line is
     * followed by one indented CLUSTER IP line per cluster element ID.
     */
    private void addSVCinfo(StringBuilder strbuf) {
        strbuf.append("====================SVC CONFIG ======================================")
                .append(LINE_SEPARATOR);

        try {
            SVCServerConfigResults svcconfigResults = CSM.getSvcHwMgr().queryHardwareMapping();
            // If the returned array is not an SVCServerConfig array, this cast throws before
            // anything is appended, and the section holds only its markers.
            SVCServerConfig[] svcserverConfigs = (SVCServerConfig[]) svcconfigResults.getServerConfig();
            for (int i = 0; i < svcserverConfigs.length; i++) {
                SVCServerConfig svcserver = svcserverConfigs[i];
                strbuf.append("DEVICE NAME: ").append(svcserver.getDeviceName()).append("   | CIMOM STATE: ")
                        .append(svcserver.getServerState()).append("   | CIMOM LOCATION: ")
                        .append(svcserver.getServerLocation()).append("   | CIMOM PORT: ")
                        .append(svcserver.getPortNumber()).append("   | CIMOM USERNAME: ")
                        .append(svcserver.getUsername()).append("   | CIMOM CONFIG NAME: ")
                        .append(svcserver.getServerConfigName()).append("   | CIMOM SITE LOCATION: ")
                        .append(svcserver.getSiteLocation()).append(LINE_SEPARATOR);

                // Each element ID yields one line, with the IP taken from
                // SVCServerConfig.getClusterIPFromElementID. For example, two IDs produce two
                // CLUSTER IP lines under the device line.
                String clusters[] = svcserver.getClusterElementIDs();
                for (int j = 0; j < clusters.length; j++) {
                    strbuf.append("   CLUSTER IP: ").append(SVCServerConfig.getClusterIPFromElementID(clusters[j]))
                            .append(LINE_SEPARATOR);
                }
            }
        } catch (Exception e) {
            RMLog.log.exception(this, "exception", e);
        }
        // The closing marker is followed by an extra blank line that separates the SVC section
        // from the XIV section.
        strbuf.append("====================SVC CONFIG ======================================").append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR);
    }

    /**
     * ESS section built from queryHardwareMappingLowImpact. Each entry is dispatched on its
     * runtime type to one of three line formats (ESS, HMC, ZOS), and any other type gets a
     * fallback line.
     */
    private void addESSinfo(StringBuilder strbuf) {
        strbuf.append("====================ESS CONFIG ======================================")
                .append(LINE_SEPARATOR);
        try {
            ESSServerConfigResults essconfigResults = CSM.getEssHwMgr().queryHardwareMappingLowImpact();
            ServerConfig serverConfigs[] = essconfigResults.getServerConfig();
            for (int i = 0; i < serverConfigs.length; i++) {
                // Direct ESS entry: one line that combines both clusters' address, port and state
                // with the code level and feature codes. Those two come from the feature-code
                // service found by device name, and the cast requires that service to be an
                // ESSFeatureCodeService.
                if (serverConfigs[i] instanceof ESSServerConfig) {
                    ESSServerConfig essServer = (ESSServerConfig) serverConfigs[i];
                    String deviceName = essServer.getDeviceName();
                    ESSFeatureCodeService service = (ESSFeatureCodeService) FeatureCodeServiceLocator.getInstance()
                            .getFeatureCodeService(deviceName);
                    strbuf.append("FCCW DEVICE NAME: ").append(deviceName).append("   | MC LEVEL: ")
                            .append(service.getCodeLevelString()).append("   | SERVER STATE: ")
                            .append(essServer.getServerState()).append("   | CLUSTER 0 IP: ")
                            .append(essServer.getCluster0_IpAddress()).append("   | CLUSTER 0 PORT: ")
                            .append(essServer.getCluster0_portNumber()).append("   | CLUSTER 0 STATE: ")
                            .append(essServer.getCluster0_state()).append("   | CLUSTER 1 IP: ")
                            .append(essServer.getCluster1_IpAddress()).append("   | CLUSTER 1 PORT: ")
                            .append(essServer.getCluster1_portNumber()).append("   | CLUSTER 1 STATE: ")
                            .append(essServer.getCluster1_state()).append("   | SERVER CONFIG NAME: ")
                            .append(essServer.getServerConfigName()).append("   | SERVER SITE LOCATION: ")
                            .append(essServer.getSiteLocation()).append("   | FEATURE CODES: ")
                            .append(service.getFeatureCodeString()).append(LINE_SEPARATOR);
                } else if (serverConfigs[i] instanceof HmcServerConfig) {
                    // HMC entry: a summary line with main and secondary addresses and states, then
                    // one indented line per ESS the HMC config lists.
                    HmcServerConfig hmcServer = (HmcServerConfig) serverConfigs[i];
                    HmcEssServerConfig hmcServerConfig[] = hmcServer.getHmcEssServerConfigs();
                    // A null ESS array counts as zero, so NUMBER ESSs prints 0 and the loop below
                    // does nothing.
                    int essLen = (hmcServerConfig != null) ? hmcServerConfig.length : 0;
                    strbuf.append("HMC DEVICE NAME: ").append(hmcServer.getDeviceName()).append("   | SERVER STATE: ")
                            .append(hmcServer.getServerState()).append("   | HMC MAIN ADDR: ")
                            .append(hmcServer.getHmcMainAddress()).append("   | HMC MAIN STATE: ")
                            .append(hmcServer.getHmcMainState()).append("   | HMC SECN ADDR: ")
                            .append(hmcServer.getHmcSecondaryAddress()).append("   | HMC SECN STATE: ")
                            .append(hmcServer.getHmcSecondaryState()).append("   | SERVER CONFIG NAME: ")
                            .append(hmcServer.getServerConfigName()).append("   | SERVER SITE LOCATION: ")
                            .append(hmcServer.getSiteLocation()).append("   | NUMBER ESSs: ").append(essLen)
                            .append(LINE_SEPARATOR);
                    // Lines are indexed from 0, so the second ESS prints as "HMC ESS DEVICE
                    // NAME[1]". Its feature data is looked up by that ESS's own device name, not
                    // the HMC's.
                    for (int ess = 0; ess < essLen; ess++) {
                        String deviceName = hmcServerConfig[ess].getDeviceName();
                        ESSFeatureCodeService service = (ESSFeatureCodeService) FeatureCodeServiceLocator.getInstance()
                                .getFeatureCodeService(deviceName);
                        strbuf.append("    HMC ESS DEVICE NAME[").append(ess).append("]: ").append(deviceName)
                                .append("   | MC LEVEL: ").append(service.getCodeLevelString())
                                .append("   | SERVER STATE: ").append(hmcServerConfig[ess].getServerState())
                                .append("   | CLUSTER 0 STATE: ").append(hmcServerConfig[ess].getCluster0_state())
                                .append("   | CLUSTER 1 STATE: ").append(hmcServerConfig[ess].getCluster1_state())
                                .append("   | SERVER CONFIG NAME: ").append(hmcServerConfig[ess].getServerConfigName())
                                .append("   | SERVER SITE LOCATION: ").append(hmcServerConfig[ess].getSiteLocation())
                                .append("   | FEATURE CODES: ").append(service.getFeatureCodeString())
                                .append(LINE_SEPARATOR);
                    }
                } else if (serverConfigs[i] instanceof ZOSServerConfig) {
                    // ZOS entry: the same shape as the HMC case, with a summary line and then one
                    // indented line per ESS config. It is null-safe through essLen and also adds
                    // the manufacturer.
                    ZOSServerConfig zosServer = (ZOSServerConfig) serverConfigs[i];
                    ZOSEssServerConfig zosServerConfig[] = zosServer.getEssConfigs();
                    int essLen = (zosServerConfig != null) ? zosServerConfig.length : 0;
                    strbuf.append("ZOS DEVICE NAME: ").append(zosServer.getDeviceName()).append("   | SERVER STATE: ")
                            .append(zosServer.getServerState()).append("   | SERVER CONFIG NAME: ")
                            .append(zosServer.getServerConfigName()).append("   | SERVER SITE LOCATION: ")
                            .append(zosServer.getSiteLocation()).append("   | NUMBER ESSs: ").append(essLen)
                            .append(LINE_SEPARATOR);
                    for (int ess = 0; ess < essLen; ess++) {
                        String deviceName = zosServerConfig[ess].getDeviceName();
                        ESSFeatureCodeService service = (ESSFeatureCodeService) FeatureCodeServiceLocator.getInstance()
                                .getFeatureCodeService(deviceName);
                        strbuf.append("    ZOS ESS DEVICE NAME[").append(ess).append("]: ").append(deviceName)
                                .append("   | MC LEVEL: ").append(service.getCodeLevelString())
                                .append("   | SERVER STATE: ").append(zosServerConfig[ess].getServerState())
                                .append("   | SERVER CONFIG NAME: ").append(zosServerConfig[ess].getServerConfigName())
                                .append("   | SERVER SITE LOCATION: ").append(zosServerConfig[ess].getSiteLocation())
                                .append("   | SERVER MANUFACTURER: ").append(zosServerConfig[ess].getManufacturer())
                                .append("   | FEATURE CODES: ").append(service.getFeatureCodeString())
                                .append(LINE_SEPARATOR);
                    }

                } else {
                    // A subtype not handled above is still recorded, with its runtime class and
                    // toString, rather than dropped silently.
                    strbuf.append("INVALID SERVER TYPE: type=").append(serverConfigs[i].getClass().toString())
                            .append(", config=").append(serverConfigs[i].toString()).append(LINE_SEPARATOR);
                }
            }
        } catch (Exception e) {
            // An exception from any entry aborts the remaining entries; lines already appended
            // stay in the report.
            RMLog.log.exception(this, "exception", e);
        }
        // The closing marker is followed by a blank line that separates the ESS section from the
        // SVC section.
        strbuf.append("====================ESS CONFIG ======================================").append(LINE_SEPARATOR)
                .append(LINE_SEPARATOR);
    }
}
