/*
 * Creates client sockets for the host described by a ConnectionDescriptor, using SSL or a plain
 * socket depending on a configuration flag. The flag, the trust store path and its password are
 * read once, when the single shared instance is built; the holder class creates that instance on
 * the first getSocketFactory call. For SSL, each call builds a fresh SSLContext. It uses the
 * protocol from the client configuration (default TLSv1.2) and trust managers loaded from a JKS
 * store, read from a file if one exists at the path, otherwise as a classpath resource. Any
 * failure while building the context falls back to the JVM default SSL socket factory.
 */
package com.ibm.csm.server.connections.socketfactory;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SocketFactory {

    protected SocketFactory() {}

    /**
     * The JVM initializes this nested class only on first access, and only once, so the instance
     * is created lazily without explicit locking.
     */
    private static class SocketFactoryHolder {
        private static final SocketFactory INSTANCE = new SocketFactory();
    }

    public static SocketFactory getSocketFactory() {
        return SocketFactoryHolder.INSTANCE;
    }

    /**
     * Defaults to true, so SSL is used unless the configuration turns it off.
     */
    private boolean encrypt = CSMConfiguration.get("connection.aixhostconnection.encrypt", true);
    /**
     * A relative path is resolved against the working directory by File, and the same string is
     * also tried as a classpath resource name.
     */
    private String jksFile = CSMConfiguration.get("connection.aixhostconnection.jksfile", "etc/aixhost.jks");
    private String jksPassword = CSMConfiguration.get("connection.aixhostconnection.jkspassword", "CHANGE_ME");

    /**
     * Both branches connect at once to the descriptor's host name and port, and may throw
     * IOException on failure.
     */
    public Socket buildAIXClientSocket(ConnectionDescriptor socd) throws IOException {
        if (encrypt) {
            Log.trace(this, "buildSocket", "building SSL socket");
            SSLSocketFactory sslF = getSSLSocketFactory();
            return sslF.createSocket(socd.getSocketAddress().getHostName(), socd.getSocketAddress().getPort());
        } else {
            Log.trace(this, "buildSocket", "building plain socket");
            return new Socket(socd.getSocketAddress().getHostName(), socd.getSocketAddress().getPort());
        }
    }

    /**
     * The trust store is reread on every call, because no context is cached.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        try {
            TrustManager[] tms = getTrustManagers();

            String ssl_protocol = CSMClientConfig.get(
                    "csmclient.ssl_protocol", "TLSv1.2");

            // An unsupported protocol name makes getInstance throw, which ends in the
            // default-factory fallback below.
            SSLContext context = SSLContext.getInstance(ssl_protocol);
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            context.init(null, tms, null);

            return context.getSocketFactory();
        } catch (Exception e) {
            Log.exception(CSMClient.class.getSimpleName(), "getSSLSocketFactory()", e);
            // The JVM default factory uses the default trust store, not jksFile.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    private TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {
        Log.entry(this, "getTrustManagers", "Using trust store at location " + jksFile);
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);

        File truststoreFile = new File(jksFile);
        InputStream inStream = null;

        // A file on disk takes precedence; for example, if "etc/aixhost.jks" is absent on disk,
        // the resource "/etc/aixhost.jks" is tried.
        if (!truststoreFile.exists()) {
            String trustStoreAsResource = jksFile;

            // The leading slash makes getResourceAsStream resolve from the classpath root instead
            // of from CSMClient's package.
            if (!jksFile.startsWith("/")) {
                trustStoreAsResource = "/" + jksFile;
            }

            inStream = CSMClient.class.getResourceAsStream(trustStoreAsResource);
        } else {
            inStream = new FileInputStream(jksFile);
        }

        KeyStore kstore = KeyStore.getInstance("jks");

        // With a null password the store is loaded without checking its integrity.
        if (jksPassword == null) {
            kstore.load(inStream, null);
        } else {
            kstore.load(inStream, jksPassword.toCharArray());
        }

        inStream.close();

        // The certificates in this store become the trust anchors that the returned managers check
        // server certificates against.
        factory.init(kstore);
        Log.exit(this, "getTrustManagers");

        return factory.getTrustManagers();
    }

}
