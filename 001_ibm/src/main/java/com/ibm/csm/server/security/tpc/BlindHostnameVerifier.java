/*
 * Provides one shared HostnameVerifier whose verify method returns true for every host name and
 * session. A TLS connection that uses it therefore skips the host-name check. The single instance
 * is a field of a nested holder class, which the JVM creates the first time getInstance touches
 * that holder.
 */
package com.ibm.csm.server.security.tpc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * javax.net.ssl.HostnameVerifier implementation which blindly accepts all hostnames.
 */
public class BlindHostnameVerifier implements HostnameVerifier
{
    private static class SingletonHolder
    {
        // JVM ensures laziness and that this initialization happens atomically.
        private static BlindHostnameVerifier INSTANCE = new BlindHostnameVerifier();
    }
    
    private BlindHostnameVerifier() {
        //Private constructor.
    }

    /**
     * Retrieves the singleton of this class.
     * @return usable BlindHostnameVerifier instance.
     */
    public static BlindHostnameVerifier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Blindly accepts all hostnames.
     * @return true always.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
