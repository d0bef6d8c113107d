package com.ibm.storage.csm.gui.comm;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.exception.PropertyException;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.ConfigurationManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides a factory for establishing connections to the CSM server
 *
 */
public final class ConnectionFactory {

    private static final Logger logs = LoggerFactory.getLogger("ServletLogger", ConnectionFactory.class);

        
    // Locations for the properties files
    
    /**
     * The static/default properties subdirectory 
     */
    private static final String DEFAULT_PROPERTIES_DIR = "properties";

    /*
     * Default properties file names
     */

    /**
     * The default name of the file containing the connection information for the client - host, port, keystore name, etc.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "csmConnections";

    /**
     * The default name of the file containing the CSM server configuration information
     */
    private static final String RM_SERVER_PROPERTIES_FILE = "rmserver";

    /**
     * An OS-independent separator for use in defining file and directory names.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /*
     *  Property keys
     */
    /**
     * The common prefix of the CSM server property keys
     */
    private static final String CSM_SERVER = "csm.server";

    /**
     * The property key used to determine the hostname of the CSM server
     */
    private static final String ADDRESS_KEY = CSM_SERVER + ".address";

    /**
     * The property key used to determine the port number used to listen for client connections; this property value
     * resides in the rmserver properties file, not the connections properties file.
     */
    private static final String PORT_KEY = "communications.port";

    /**
     * The key identifying the authentication type used to establish a client-CSM server connection - user name and password, 
     * token, or certificate
     */
    private static final String AUTH_TYPE_KEY = CSM_SERVER + ".authtype";

    /**
     * The key identifying the name of the file used to store private keys and certificate chains
     */
    private static final String KEYSTORE_KEY = CSM_SERVER + ".keystore";

    /**
     * The alias associated with the CSM (server) private key and trusted certificate in an installation
     */
    private static final String CERTIFICATE_KEY = CSM_SERVER + ".certificate";

    /**
     * The standby server "hostname:port" (if applicable). This property is optional.
     */
    private static final String STANDBY_SERVER_PORT = CSM_SERVER + ".standbyPort";

    /*
     *  Property values
     */
    private static final String AUTH_TYPE_CERTIFICATE = "certificate";

    /**
     * Property defaults
     */
    private static final String DEFAULT_ADDRESS = "localhost";

    /**
     * Used when the rmserver file has no communications.port, and as the fallback when the
     * configured port is out of range.
     */
    private static final int DEFAULT_PORT = 9560;

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String DEFAULT_KEYSTORE = "etc" + FILE_SEPARATOR + "csmTrust.jks";

    private static final String DEFAULT_CERTIFICATE = "csmserverdefault";

    private static final String DEFAULT_AUTH_TYPE = AUTH_TYPE_CERTIFICATE;

    /**
     * Placeholder stored when no standby server is configured; getStandbyServerPort returns it as
     * is.
     */
    private static final String DEFAULT_STANDBY_SERVER_PORT = "none";
    
    /* Instance information */
    /**
     * A connection agent for use by non-user-specific requests. Note that the username associated with this connection has full
     * administrator rights (rather than the rights associated with the GUI security role).
     */
    private volatile CSMConnectionAgent defaultConnection = null;

    /**
     * A list of the connection agents created which can be used by a request after the user has logged in.
     */
    private Hashtable<String, CSMConnectionAgent> agentMappings = new Hashtable<String, CSMConnectionAgent>();

    /**
     * The filename used to store connection information for the servers.
     */
    private String connectionFile = DEFAULT_PROPERTIES_FILE;

    /**
     * Holds every key except the port, which lives in rmserverPreferences.
     */
    private ConfigurationManager connectionPreferences = null;

    /**
     * Separate store because communications.port is read from the rmserver file, not the
     * connections file.
     */
    private ConfigurationManager rmserverPreferences = null;

    // This class is a singleton.
    private static final ConnectionFactory instance = new ConnectionFactory();

    /**
     * Hidden constructor.
     */
    private ConnectionFactory() {

        // A PropertyException is only logged, so the singleton is still built, with whatever
        // values were set before the failure.
        try {
            connectionPreferences = new ConfigurationManager();
            rmserverPreferences = new ConfigurationManager();

            // Defaults are written before the files are loaded, so any value present in a file
            // replaces its default.
            defineDefaultPreferences();

            connectionPreferences.load(connectionFile);
            rmserverPreferences.load(RM_SERVER_PROPERTIES_FILE);
            
            // Extra logging here for troubleshooting purposes
            Enumeration<?> keys = connectionPreferences.getPropertyKeys();
            // Dumps every loaded key and value at debug level, including the keystore path and
            // certificate alias.
            StringBuffer props = new StringBuffer();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = connectionPreferences.getPropertyValue(key);
                props.append(key + ": " +value+"\n");
            }
            logs.debug("defineDefaultPreferences", "ConnectionFactory defineDefaultPreferences:\n"+props.toString());
            
            keys = rmserverPreferences.getPropertyKeys();
            props = new StringBuffer();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = rmserverPreferences.getPropertyValue(key);
                props.append(key + ": " +value+"\n");
            }
            logs.debug("defineDefaultPreferences", "ConnectionFactory rmserver Preferences:\n"+props.toString());

        } catch (PropertyException e) {
            // TODO:  Map this to an appropriate message and complain somehow
            logs.error("<init>()", e.getMessage(), e);
            
        }
    
    }

    /**
     * Provides overrides or environmental adjustments to the set of defaults which can be overridden by loading preferences from
     * a properties file.
     */
    private void defineDefaultPreferences() {
        // Writes defaults into connectionPreferences unconditionally for address, auth type,
        // keystore and certificate, and only when unset for port and standby server.
        logs.entry("defineDefaultPreferences");
        // Record the original settings
        Enumeration<?> keys = connectionPreferences.getPropertyKeys();
        StringBuffer props = new StringBuffer();
        String key, value;
        while ( keys.hasMoreElements()) {
            key =  (String) keys.nextElement();
            value = connectionPreferences.getPropertyValue(key);
            props.append( key + ":" + value + "\t");
        }
        logs.debug("defineDefaultPreferences", "Entry preferences:\t" + props.toString());
        
        // Default address
        connectionPreferences.setPropertyValue(ADDRESS_KEY, DEFAULT_ADDRESS);
        
        // Determine the default property setting
        connectionPreferences.setPropertyValue(AUTH_TYPE_KEY, DEFAULT_AUTH_TYPE);
        connectionPreferences.setPropertyValue(KEYSTORE_KEY, DEFAULT_KEYSTORE);
        connectionPreferences.setPropertyValue(CERTIFICATE_KEY, DEFAULT_CERTIFICATE);
        
        // If the port is not defined in the rmserver properties, define it with the default port
        if (rmserverPreferences.getPropertyValue(PORT_KEY) == null) {
            logs.debug("defineDefaultPreferences","PORT_KEY VALUE == null");
            // Stored as a string because the store holds strings; getServerAddress parses it back
            // with getPortValue.
            rmserverPreferences.setPropertyValue(PORT_KEY, String.valueOf(DEFAULT_PORT));
        }
        logs.debug("defineDefaultPreferences","PORT_KEY == "+rmserverPreferences.getPropertyValue(PORT_KEY));

        // Provide a default value for the STANDBY_SERVER_PORT, if it isn't set already.
        if (connectionPreferences.getPropertyValue(STANDBY_SERVER_PORT)== null) {
            logs.debug("defineDefaultPreferences", "STANDBY_SERVER_PORT == null");
            // Later code can then read the standby setting without a null check, unless the file
            // sets it otherwise.
            connectionPreferences.setPropertyValue(STANDBY_SERVER_PORT, DEFAULT_STANDBY_SERVER_PORT);
        }
        logs.debug("defineDefaultPreferences","STANDBY_SERVER_PORT == "+connectionPreferences.getPropertyValue(STANDBY_SERVER_PORT));
        
        // Record the new settings
        keys = connectionPreferences.getPropertyKeys();
        props = new StringBuffer();
        while ( keys.hasMoreElements()) {
            key =  (String) keys.nextElement();
            value = connectionPreferences.getPropertyValue(key);
            props.append( key + ":" + value + "\t");
        }
        logs.debug("defineDefaultPreferences", "Exit preferences:\t" + props.toString());
        logs.exit("defineDefaultPreferences");

    }
    
    /**
     * Hostname comes from the connections store and port from the rmserver store. The address is
     * built on every call, so file changes seen by the stores take effect without a restart.
     */
    public static InetSocketAddress getServerAddress() {
        String METHOD = "getServerAddress";
        String hostname = instance.connectionPreferences.getPropertyValue(ADDRESS_KEY, DEFAULT_ADDRESS);
        int port = instance.rmserverPreferences.getPortValue(PORT_KEY, DEFAULT_PORT);
        try {
            // InetSocketAddress tries to resolve the hostname here; an unknown host gives an
            // unresolved address, not an exception.
            return new InetSocketAddress(hostname, port);
        } catch (IllegalArgumentException e) {
            // Thrown for a port outside 0..65535, for example 70000, which then falls back to 9560
            // on the same hostname.
            logs.error(METHOD,"Error creating InetSocketAddress", e);
            return new InetSocketAddress(hostname, DEFAULT_PORT);
        }
    }


    /**
     * Goes through getServerAddress, so an invalid configured port is reported as the fallback
     * 9560.
     */
    public static int getPort() {
        return getServerAddress().getPort();
    }
    
    /**
     * Provides a default (non-user-specific) connection to the server. Note that this connection has admin-level access, but is
     * only to be used for non-user-specific operations, like validating access to a user, not in performing operations or tasks
     * on their behalf.
     * 
     * @return CSM client connection
     */
    public static ConnectionAgent getDefaultConnection() {
        // Use Sync block to ensure that we will not have race condition for default  connection
        synchronized (DEFAULT_PROPERTIES_DIR) {
            // Do not perform a connection init if one has already been created
            if (instance.defaultConnection != null) {
                // Creation, connect and thread start all run inside the lock, so concurrent
                // callers wait for the first one and then get the same agent.
                return instance.defaultConnection;
            }
        

        final InetSocketAddress serverAddress = getServerAddress();

        logs.debug("getDefaultConnection", "Setting up connection to " + serverAddress);

        // Load up an authentication parcel to use for this set of connections.

        AuthenticationParcel authParcel;

        // A null result aborts before defaultConnection is assigned, so the next call tries again
        // from scratch.
        authParcel = getCertificateAuthenticationParcel();
        if (authParcel == null) {
            /*
             * If we don't have the certificate, we can't do anything useful here.
             */
            throw new ConfigurationError("Unable to create a certificate authentication parcel.");
        }
        
        // Assigned before connecting, so a failed connect still leaves this agent cached and later
        // calls return it without reconnecting.
        instance.defaultConnection = new CSMConnectionAgent(serverAddress, authParcel);
        
        try {
          	// Any failure is only logged; the caller still receives the agent.
          	instance.defaultConnection.performConnect();
        } catch (Exception ce) {
        	logs.error("getDefaultConnection", ce.getMessage(), ce);
        	/*
             * If we can't connect for some reason, something is badly misconfigured or in some major state of failure.  Just log
             * the error for debugging and allow the system to continue.
             */
        } finally {
        	try {
                // Runs even after a failed connect, so the monitoring thread starts in every case
                // except when no parcel was built.
                instance.defaultConnection.start();                
            } catch(IllegalThreadStateException itse) {
            	logs.error("getDefaultConnection", "IllegalThreadStateException starting defaultConnection monitoring thread - trying backup option");
            	// Compiles because the agent is a Runnable; a fresh Thread runs it when the
            	// agent's own start is rejected.
            	new Thread(instance.defaultConnection).start();
            }
        }
        return instance.defaultConnection;
            }
    }

    /**
     * Loads up an authentication parcel from the default keystore.
     * 
     * @return AuthenticationParcel initialized for certificate authentication.
     * @see AuthenticationParcel
     */
    private static AuthenticationParcel getCertificateAuthenticationParcel() {
        final String METHOD = "getCertificateAuthenticationParcel";

        logs.entry("getCertificateAuthenticationParcel", "Looking up certificate information.");

        FileInputStream fin = null;

        try {
            // Any exception from here on, including a missing keystore file or an unknown type,
            // yields null rather than propagating.
            KeyStore keyStore = KeyStore.getInstance("JKS");

            String keyStoreFile = instance.connectionPreferences.getPropertyValue(KEYSTORE_KEY, DEFAULT_KEYSTORE);
            fin = new FileInputStream(keyStoreFile);

            // With a null password, KeyStore.load skips the integrity check and only certificates
            // are needed.
            keyStore.load(fin, null);

            String certAlias = instance.connectionPreferences.getPropertyValue(CERTIFICATE_KEY, DEFAULT_CERTIFICATE);
            // getCertificate returns null for an unknown alias; that null is passed on and not
            // treated as a failure here.
            Certificate certificate = keyStore.getCertificate(certAlias);
            return new AuthenticationParcel(certificate);
        } catch (Exception ex) {
            logs.error("getCertificateAuthenticationParcel", "An error occurred attempting to load the certificate.", ex);

            return null;
        } finally {
            // The stream is closed on both the success and failure paths; a close error is only
            // logged.
            if (fin != null) {
                try {
                fin.close();
                } catch(IOException e) {
                	logs.error("getCertificateAuthenticationParcel", "IOException closing the FileInputStream", e);
                }
            }
        }
    }

    /**
     * Returns a connection to the server after authenticating with a token. This method will create and return a new connection
     * and authenticate it with the server before performing the activity requested. The connection will be monitored and
     * disconnected after the connection is idle for the specified period.
     * 
     * @param username
     *            The user for which a CSM admin connection is desired.
     * @param password
     *            The password for the aforementioned user.
     * @param token
     *            The token that can be used to look up user credentials to be used when running tasks.
     * @return An instance of an CSM connection to the server.
     * @throws CSMException
     *             if the connection can not be established.
     */
    public static final InternalClient createConnection(String username, String password, String token) throws CSMException {
        // The token alone forms the parcel; username is used for logging and as the mapping key.
        AuthenticationParcel authParcel = new AuthenticationParcel(token);
        logs.info("createConnection(username,password,token)","Creating a connection for user " + username
                    + " with a token");
        return createConnection(authParcel, username);
    }

    /**
     * Returns a connection to the server after authenticating with a username and password. This method will create and return a
     * new connection and authenticate it with the server before performing the activity requested. The connection will be
     * monitored and disconnected after the connection is idle for the specified period.
     * 
     * @param username
     *            The user for which a CSM admin connection is desired.
     * @param password
     *            The password for the aforementioned user.
     * @return An instance of an CSM connection to the server.
     * @throws CSMException
     *             if the connection can not be established.
     */
    public static final InternalClient createConnection(String username, String password) throws CSMException {
        AuthenticationParcel authParcel = new AuthenticationParcel(username, password);
        logs.info("createConnection(username,password)", "Creating a connection for user " + username);
        return createConnection(authParcel, username);
    }

    /**
     * Returns a connection to the server after authenticating with the authentication parcel provided. This method will create
     * and return a new connection and authenticate it with the server before performing the activity requested. The connection
     * will be monitored and disconnected after the connection is idle for the specified period.
     * 
     * @param authParcel
     *            The parcel that can be used to authenticate and store the credentials used to authetnicate the user and
     *            establish a connection.
     * @param username
     *            The user for which the connection is desired.
     * @return An instance of an CSM connection to the server.
     * @throws CSMException
     *             if the connection can not be established.
     */
    // TODO:  Adjust this code to share connections across all users and have the agent manage mapping the request to a specific user and credential
    public static final InternalClient createConnection(AuthenticationParcel authParcel, String username)
                throws CSMException {
        // A null username makes Hashtable.get throw NullPointerException, which is logged and
        // rethrown by the RuntimeException handler.
        try {
            CSMConnectionAgent agent = instance.agentMappings.get(username);

            logs.info("createConnection(authParcel,username)", "Creating a connection for user " + username);
            // A connected cached agent is returned as is; the given parcel is used only when a new
            // agent must be created.
            if (agent != null) {
                // Before we return, make sure that the connection works
                // and that the agent's monitoring thread is still alive; a terminated thread
                // cannot be started again, so such an agent is replaced below
                if (agent.isConnected() && agent.isAlive()) {
                    // return the existing table entry
                    return agent.getCSMClient();
                } else {
                    logs.info("createConnection", "Connection for user " + username
                            + " appears to be dead.  Disconnect and create a new one");
                    // The dead agent stays mapped until a new connect succeeds, because a failed
                    // performConnect throws before the put.
                    agent.disconnect();
                }
            }

            // Need to create a new connection

            agent = new CSMConnectionAgent(getServerAddress(), authParcel);
            // Connect happens before start and before the mapping, so a CSMException leaves no new
            // entry behind.
            agent.performConnect();
            agent.start();
            logs.info("createConnection", "Connection created successfully for user " + username);
            instance.agentMappings.put(username, agent);
            // If a domain is present, also map the name with the domain stripped off
            if (username.contains("\\") || (username.contains("/"))) {
                // Both keys point to the same agent. For example, a domain-qualified name and its
                // short form share one connection, and a later user with that short name replaces
                // the entry.
                String shortName = AuthenticationUtils.removeDomain(username);
                instance.agentMappings.put(shortName, agent);
            }
            return agent.getCSMClient();
        } catch (CSMException csme) {
        	// Rethrown unlogged; only runtime exceptions are logged before being rethrown.
        	throw csme;
        } catch (RuntimeException e) {
        	logs.error("createConnection", e.getMessage(), e);
        	throw e;
        }
    }

    /**
     * Returns an existing connection to a client, or null if unknown.
     * 
     * @param username
     *            The user for a <tt>CSMClient</tt> is desired
     * @return An instance of a CSM Client for the given user, or <code>null
     									    * if </code>there is no valid mapping or connection for that user.
     */
    public static final InternalClient getClient(String username) {
        CSMConnectionAgent agent = null;

        if (username == null) {
            // A null username selects the shared admin connection, creating it if needed. That can
            // throw ConfigurationError when no certificate parcel can be built.
            agent = (CSMConnectionAgent) getDefaultConnection();
        } else {
            // Returns the cached agent without checking whether it is still connected.
            agent = instance.agentMappings.get(username);
        }
        if (agent != null) {
            return agent.getCSMClient();
        }
        return null;
    }

    /**
     * Returns an existing connection to an agent or null if unknown.
     * 
     * @param username
     *            The user for which an <tt>ConnectionAgent</tt> is desired.
     * @return An instance of a connection agent for the given user, or <code>null
											    										* if </code>there is no valid mapping(connection) for that user.
     */
    public static final ConnectionAgent getAgent(String username) {
        // No connection state check and no creation; a null username throws NullPointerException
        // from Hashtable.
        return instance.agentMappings.get(username);
    }
    
    /** 
     * Returns the standby server port setting.
     * 
     * @return the standby server port setting ("none" by default).
     */
    public static String getStandbyServerPort() {
        // Whatever is in the file, otherwise the "none" default set at construction.
        return instance.connectionPreferences.getPropertyValue(STANDBY_SERVER_PORT);
    }

}
