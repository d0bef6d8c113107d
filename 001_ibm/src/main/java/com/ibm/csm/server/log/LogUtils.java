/*
 * Supplies environment details for log headers: the platform line separator, the csmserver build
 * and version, and cached host and process names.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.common.version.ComponentVersion;
import com.ibm.csm.util.NetworkHelper;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;

public class LogUtils {

    // Line separator works for Windows and Unix
    public static final String LINE_SEPARATOR = System.getProperty( "line.separator", "\n" );

    public static String getBuildLevel() {
        // Versions are loaded again on every call, before the lookup.
        CSMVersionFinder.loadComponentVersions( LogUtils.class );
        ComponentVersion version = CSMVersionFinder.getComponentVersion( "csmserver" );
        return version.getBuildLevel();
    }

    public static String getVersionLevel() {
        CSMVersionFinder.loadComponentVersions( LogUtils.class );
        ComponentVersion version = CSMVersionFinder.getComponentVersion( "csmserver" );
        return version.getVersion();
    }

    private static String hostnameInfo = null;

    public static String getHostname() {
      // Only a successful lookup is cached. A failure returns Unknown without storing it, so the
      // next call tries again. The cached value is the canonical host name, then " -- ", then the
      // address's own text form.
      if (hostnameInfo == null) {
        try {
          InetAddress iNet = NetworkHelper.getLocalHost();
          String hostInfo = iNet.getCanonicalHostName();
          hostInfo += " -- " + iNet.toString();
          hostnameInfo = hostInfo;
        } catch ( Throwable e ) {
          return "Unknown";
        }
      }
      return hostnameInfo;
    }

    private static String pid = null;

    public static String getProcessID() {
      if (pid == null) {
        try {
          RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
          pid = rt.getName();
        } catch ( Throwable t ) {
          // The throwable's message, which may be null, is returned and not cached.
          return t.getMessage();
        }
      }
      return pid;
    }
}
