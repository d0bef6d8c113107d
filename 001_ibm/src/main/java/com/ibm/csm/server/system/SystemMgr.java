/*
 * Lazily created singleton that manages the server's trust stores and persisted server properties.
 * Certificates reach a JKS store in three ways: reading the chain an authentication server
 * presents in a TLS handshake, decoding an uploaded X.509 certificate for z/OS hosts, or writing a
 * whole key store received from the authentication server. importCertificates loads or creates the
 * store, adds the entries and rewrites the file. Each outcome is reported as a message ID with
 * inserts rather than as an exception.
 */
package com.ibm.csm.server.system;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.tpc.BlindSslSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.SSLSocket;

/**
 * The system manager: the certificates the server trusts for the authentication server and the
 * z/OS hosts, the server properties and the z/OS connection settings.
 */
public class SystemMgr implements SystemMgrInterface
{
    /** Server property: whether connections to z/OS hosts are encrypted. */
    public static final String ZOS_ENCRYPT = "connection.zoshostconnection.encrypt";

    /** Server property: the trust store with the certificates of the z/OS hosts. */
    public static final String ZOS_TRUSTSTORE = "connection.zoshostconnection.jksfile";

    /** Server property: the trust store with the certificate of the authentication server. */
    public static final String AUTH_TRUSTSTORE = "communications.auth.truststore";

    /**
     * Name of the server property holding the password used to load and save the trust stores.
     */
    private static final String TRUSTSTORE_PASSWORD = "connection.truststore.password";

    private static final String MSG_SUCCESS = "IWNR1950I";
    private static final String MSG_CERT_FAILED = "IWNR1951E";
    private static final String MSG_PROPERTY_FAILED = "IWNR1952E";

    private static SystemMgr systemMgr = null;

    private SystemMgr()
    {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SystemMgr getSystemMgr()
    {
        if (systemMgr == null)
        {
            systemMgr = new SystemMgr();
        }
        return systemMgr;
    }

    /**
     * Reads the certificate the authentication server at aHost:aPort presents, trusts it for the
     * authentication calls, and makes that server the authentication server of this one.
     */
    @Override
    public RMCmdResult syncCertToAuthServer(String aHost, int aPort, String user, String pw) throws CSMException
    {
        final String METHOD = "syncCertToAuthServer";
        Log.entry(this, METHOD, aHost, aPort, user);
        try
        {
            Certificate[] chain;
            SSLSocket socket = (SSLSocket) BlindSslSocketFactory.getDefault().createSocket(aHost, aPort);
            try
            {
                // The handshake is needed only to obtain the peer's certificate chain; the socket
                // is closed right after, whether or not the handshake succeeded.
                socket.startHandshake();
                chain = socket.getSession().getPeerCertificates();
            }
            finally
            {
                socket.close();
            }
            // The host name is the alias: the first certificate is stored under it and the others
            // under alias-1, alias-2 and so on, replacing entries with the same names.
            importCertificates(AUTH_TRUSTSTORE, "etc/authserver.jks", aHost, chain);
            // Host and port are persisted only after the import succeeded, so a failed import
            // leaves the previous authentication server settings in place.
            CSMConfiguration.persist(CSMConfiguration.COMMUNICATIONS_AUTH_HOST, aHost);
            CSMConfiguration.persist(CSMConfiguration.COMMUNICATIONS_AUTH_PORT, Integer.toString(aPort));
        }
        catch (IOException | GeneralSecurityException e)
        {
            Log.exception(this, METHOD, e);
            // Failures come back as a result carrying host:port and the exception message, not as
            // an exception.
            return new RMCmdResult(MSG_CERT_FAILED, new String[] { aHost + ":" + aPort, e.getMessage() });
        }
        return new RMCmdResult(MSG_SUCCESS, new String[] { aHost + ":" + aPort });
    }

    /**
     * Stores the key store the authentication server sent as the trust store for the
     * authentication calls, and its properties as server properties.
     */
    @Override
    public RMCmdResult syncCertFromAuthServer(Map<String, String> ksProperties, byte[] keystoreData) throws CSMException
    {
        // Same property and default as importCertificates uses for the authentication store, so
        // both methods write the same file.
        String path = CSMConfiguration.get(AUTH_TRUSTSTORE, "etc/authserver.jks");
        try
        {
            // The received bytes replace the file as they are, without being parsed as a key
            // store.
            writeFile(path, keystoreData);
        }
        catch (IOException e)
        {
            Log.exception(this, "syncCertFromAuthServer", e);
            return new RMCmdResult(MSG_CERT_FAILED, new String[] { path, e.getMessage() });
        }
        // Properties are persisted only after the file was written, and a null map persists
        // nothing.
        if (ksProperties != null)
        {
            for (Map.Entry<String, String> property : ksProperties.entrySet())
            {
                CSMConfiguration.persist(property.getKey(), property.getValue());
            }
        }
        return new RMCmdResult(MSG_SUCCESS, new String[] { path });
    }

    @Override
    public CmdResult setEncryptZOSConnection(boolean newStatus) throws CSMException
    {
        // Stored as the string "true" or "false".
        return setServerProperty(ZOS_ENCRYPT, Boolean.toString(newStatus), null);
    }

    /**
     * Stores the property in the server properties file, so that it holds now and after a restart.
     */
    @Override
    public CmdResult setServerProperty(String name, String value, String description) throws CSMException
    {
        // A blank name or a null value is rejected, while an empty value string is accepted.
        if (name == null || name.trim().length() == 0 || value == null)
        {
            // String.valueOf turns null into "null" for the message inserts.
            return new CmdResult(MSG_PROPERTY_FAILED, new String[] { String.valueOf(name), String.valueOf(value) });
        }
        // The description is only logged, never stored.
        Log.info(this, "setServerProperty", name + "=" + value + (description == null ? "" : " (" + description + ")"));
        CSMConfiguration.persist(name, value);
        return new CmdResult(MSG_SUCCESS, new String[] { name });
    }

    /**
     * Adds the certificate (DER or PEM encoded) of a z/OS host to the trust store of the z/OS host
     * connections.
     */
    @Override
    public CmdResult addZOSCertificate(byte[] cert) throws CSMException
    {
        if (cert == null || cert.length == 0)
        {
            // An empty certificate fails with empty inserts before any parsing.
            return new CmdResult(MSG_CERT_FAILED, new String[] { "", "" });
        }
        try
        {
            // generateCertificate accepts binary DER and Base64 PEM input and reads only the first
            // certificate in the bytes.
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            // The alias comes from the certificate's hashCode, which derives from its encoding, so
            // re-adding an equal certificate overwrites the same entry instead of adding a copy.
            importCertificates(ZOS_TRUSTSTORE, "etc/zoshost.jks", "zos" + certificate.hashCode(),
                    new Certificate[] { certificate });
        }
        catch (IOException | GeneralSecurityException e)
        {
            Log.exception(this, "addZOSCertificate", e);
            return new CmdResult(MSG_CERT_FAILED, new String[] { "", e.getMessage() });
        }
        return new CmdResult(MSG_SUCCESS, new String[] { ZOS_TRUSTSTORE });
    }

    /**
     * Adds the certificates to the JKS trust store that the server property names, creating the
     * store when it does not exist yet.
     */
    private static void importCertificates(String storeProperty, String defaultPath, String alias, Certificate[] certs)
            throws IOException, GeneralSecurityException
    {
        String path = CSMConfiguration.get(storeProperty, defaultPath);
        // One password property unlocks and protects every store this method writes.
        char[] password = CSMConfiguration.get(TRUSTSTORE_PASSWORD, "CHANGE_ME").toCharArray();
        KeyStore store = KeyStore.getInstance("jks");
        File file = new File(path);
        if (file.exists())
        {
            InputStream in = new FileInputStream(file);
            try
            {
                store.load(in, password);
            }
            finally
            {
                in.close();
            }
        }
        else
        {
            // Loading from null initializes an empty store, and the missing file is created when
            // the store is saved below.
            store.load(null, password);
        }
        for (int i = 0; i < certs.length; i++)
        {
            // Example: alias "host" with three certificates gives the entries "host", "host-1" and
            // "host-2".
            store.setCertificateEntry(alias + (i == 0 ? "" : "-" + i), certs[i]);
        }
        // Missing parent directories are created before the file is opened for writing.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try
        {
            store.store(out, password);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Overwrites the file with the bytes after creating its parent directories; the stream is
     * closed even when writing fails.
     */
    private static void writeFile(String path, byte[] data) throws IOException
    {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }
}
