/*
 * Holds one process-wide version string, empty until set, behind synchronized accessors.
 */
package com.ibm.ess.api.client.util;

public class VersionHolder 
{
    private static String z_version = "";

    
    public static synchronized void setVersion(final String p_version) {
        z_version = p_version;
    }

    
    public static synchronized String getVersion() {
        return z_version;
    }
}
