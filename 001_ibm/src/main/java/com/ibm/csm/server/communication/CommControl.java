/*
 * Runs the server side of client communications. Startup picks an SSL or plain server socket
 * factory from configuration, binds the configured port and starts a listener thread. The listener
 * accepts each socket and wraps it in object streams. It reads one authentication parcel under a
 * narrow deserialization filter. On success it replies with a connection-accept parcel carrying a
 * new client ID, then hands the streams to a ClientConnection running on its own thread. Accepted
 * connections live in a list guarded by its own monitor, and shutdown closes the server socket and
 * every listed connection.
 */
package com.ibm.csm.server.communication;

import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.ConnectionAcceptParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.user.UserMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public final class CommControl implements CSMComponent {
    /**
     * Caches SSL factories by key store path plus password, so two callers naming the same key
     * store share one factory and the key store is loaded only once.
     */
    private static final Map<String, ServerSocketFactory>   sslServerSocketMap      = new Hashtable<String, ServerSocketFactory> (4);
    private static final String                             DEFAULT_KEY_STORE       = "etc/csmKeyStore.jks";
    private static final String                             DEFAULT_KEY_STORE_PASSWORD  = "password";
    /** What a client sends before it is authenticated: its authentication parcel, whose certificate travels as a CertificateRep and is read back as an X.509 certificate. */
    private static final ObjectInputFilter                  AUTHENTICATION_FILTER   = ObjectInputFilter.Config.createFilter(
            "com.ibm.csm.common.communication.AuthenticationParcel;com.ibm.csm.common.communication.BaseParcel;java.security.cert.Certificate$CertificateRep;sun.security.x509.X509CertImpl;!*");

    private ServerSocket serv;
    /**
     * Read once when the class loads, so changing the property later has no effect until restart;
     * it chooses buffered or raw socket streams for every connection.
     */
    private static final boolean useBuffer                  = CSMConfiguration.get( "com.ibm.csm.server.communication.CommControl.useBuffer", true);
    /**
     * Holds every authenticated connection still open; all changes go through a block synchronized
     * on this list.
     */
    private final ArrayList<ClientConnection> clientConnectionList = new ArrayList<ClientConnection>(8);

    public CommControl() {
        RMLog.log.entry(this, "CommControl");
        RMLog.log.exit(this, "CommControl");
    }
    
    /**
     * Starts at 1, so the first client gets ID 1; it is distinct from the listener's clientNumber,
     * which only names threads and log lines.
     */
    private int nextClientID    = 1;
    private Object CLIENT_ID_LOCK   = new Object();
    public final int getNextClientID() {
        int i;
        synchronized (CLIENT_ID_LOCK) {
            // Wraps before the counter can overflow: when nextClientID reaches Integer.MAX_VALUE -
            // 1 it is reset to 0, so that call returns 0 and IDs run on from 1 again.
            if (nextClientID+1 >= Integer.MAX_VALUE) {
                nextClientID = 0;
            }
            i = nextClientID++;
        }
        return i;
    }

    @Override
    public final void startup() {
        // The boolean from specificStartup is dropped here; only loopToRestart uses it to decide
        // whether to try again.
        specificStartup();
    }
    
    public final boolean specificStartup()
    {
        ServerSocketFactory ssFactory;
        RMLog.log.entry( this, "startup()" );
        
        // SSL is on unless the property is explicitly set to false.
        if ( CSMConfiguration.get( "communications.enableSSL", true ) ) 
        {
            RMLog.log.info( this, "startup()", "SSL Enabled" );
            ssFactory = getSSLServerSocketFactory();
        } 
        else 
        {
            RMLog.log.warning(this, "startup()", "SSL is NOT Enabled; Connection is NOT secure");
            ssFactory = ServerSocketFactory.getDefault();
        }
        
        try {
            // Port 9560 is used when no port is configured; on failure nothing is listening and
            // false is returned so a restart loop can retry.
            serv = ssFactory.createServerSocket(CSMConfiguration.get("communications.port", 9560));
        } catch (IOException ioe) {
            RMLog.log.fatal(this, "startup()", "Error creating server socket; will not be able to start server: "+ioe.getMessage());
            RMLog.log.exception( this, "startup()", ioe);
            RMLog.log.exit(this, "startup()");
            return false;
        }
        // The listener gets this instance so it can draw client IDs and, on a failed accept, shut
        // down and restart the component.
        new Thread(new ConnectionListener(serv, this), "ConnListener").start();
        RMLog.log.trace(this, "startup()", "Server listening on port "+serv.getLocalPort());
        RMLog.log.exit( this, "startup()");
        
        return true;
    }

    private static final ServerSocketFactory getSSLServerSocketFactory() 
    {
        return getSSLServerSocketFactory( "communications.keyStore", "communications.keyStorePwd"); 
    }
    
    /**
     * On any failure, the provider's default SSL factory is returned but not cached, so the next
     * call tries the key store again.
     */
    public static final ServerSocketFactory getSSLServerSocketFactory( String keyStorePropKey, String keyStorePwdPropKey)
    {
        String keyStore = CSMConfiguration.get( keyStorePropKey, DEFAULT_KEY_STORE);
        String keyStorePwd = CSMConfiguration.get( keyStorePwdPropKey, DEFAULT_KEY_STORE_PASSWORD);
        
        // With defaults the key is the key store path, a colon, then the password, so the same
        // path with a different password gets its own entry.
        String hashKey = new StringBuffer(keyStore).append(":").append(keyStorePwd).toString(); 
        if ( sslServerSocketMap.containsKey(hashKey)) {
            ServerSocketFactory servSocketFactory = sslServerSocketMap.get(hashKey);
            if ( servSocketFactory != null ) {
                return servSocketFactory;
            } else {
                RMLog.log.error("CommControl", "getSSLServerSocketFactory()", "The ServerSocketFactory was null in the hashtable");
            }
        }

        ServerSocketFactory sslServerSocketFactory = null;
        try {
            KeyManager[] kmgrs = getKeyManagers( keyStore, keyStorePwd);
            // The protocol name comes from the client configuration, so server and client share
            // one setting, defaulting to TLSv1.2.
            String ssl_protocol = CSMClientConfig.get( "csmclient.ssl_protocol", "TLSv1.2");
            SSLContext context = SSLContext.getInstance( ssl_protocol);
            // Null trust managers and random source make the context use the platform defaults for
            // both; only the key managers come from the key store.
            context.init(kmgrs, null, null);
            sslServerSocketFactory = context.getServerSocketFactory();
            sslServerSocketMap.put( hashKey, sslServerSocketFactory);
        } catch ( Throwable e) {
            RMLog.log.exception("CommControl", "getSSLServerSocketFactory()", e);
            sslServerSocketFactory = SSLServerSocketFactory.getDefault();
        }
        return sslServerSocketFactory;
    }
    
    /**
     * Loads a JKS file and builds key managers using the platform's default key manager algorithm;
     * any I/O or key store error is thrown to the caller.
     */
    private static final KeyManager[] getKeyManagers(String keyStore, String keyStorePwd) throws IOException, GeneralSecurityException
    {
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        RMLog.log.trace("CommControl", "getKeyManagers", "Attempting to create File object for "+keyStore);
        // The path is trimmed, and a relative path such as the default resolves against the
        // process working directory, as the traces below log.
        File f = new File( keyStore.trim());
        RMLog.log.trace("CommControl", "getKeyManagers", "original keyStore variable = "+keyStore);      
        RMLog.log.trace("CommControl", "getKeyManagers", "File.getAbsolutePath = "+f.getAbsolutePath());
        RMLog.log.trace("CommControl", "getKeyManagers", "File.getCanonicalPath = "+f.getCanonicalPath());
        RMLog.log.trace("CommControl", "getKeyManagers", "File.getName = "+f.getName());
        RMLog.log.trace("CommControl", "getKeyManagers", "File.getPath = "+f.getPath());
        RMLog.log.trace("CommControl", "getKeyManagers", "File.exists = "+f.exists());
        RMLog.log.trace("CommControl", "getKeyManagers", "File.length = "+f.length());
        RMLog.log.trace("CommControl", "getKeyManagers", "File.getParent = "+f.getParent());

        InputStream inStream = new FileInputStream( f);
        KeyStore kstore = KeyStore.getInstance("jks");
        char keyStorePwArr[] = keyStorePwd.toCharArray();    
        kstore.load( inStream, keyStorePwArr);
        inStream.close();
        
        // The same password unlocks both the key store and the private keys inside it.
        factory.init( kstore, keyStorePwArr);
        return factory.getKeyManagers();
    }
    
    /**
     * Cleared by shutdown and set back by loopToRestart; the listener loop ends when it is false.
     */
    private boolean isListeningForNewClients = true;
    
    /* Class that listens for and accepts the connections from clients.
     * Once a connection is accepted, it is then handed off to a new
     * ClientConnection.
     */
    private final class ConnectionListener implements Runnable {
        private final ServerSocket sock;
        private final CommControl commControl;
        private int clientNumber = 0;
        
        public ConnectionListener(ServerSocket sock, CommControl commControl) {
            this.sock = sock;
            this.commControl = commControl;
            this.clientNumber = 0;
        }
        
        @Override
        public void run() {
            RMLog.log.entry( this, "run");
            
            // Each pass handles one client fully, from accept through authentication, so a slow
            // authentication delays every client waiting behind it.
            while (isListeningForNewClients) {
                RMLog.log.trace(this, "run", "Waiting for new client connection.");
                Socket newConn = null;
                ObjectInputStream ois;
                ObjectOutputStream oos;
                
                try {
                    try {
                        newConn = sock.accept();
                    }catch (IOException ioe) {
                        // After shutdown closes the socket, accept throws with this flag already
                        // false, so the listener exits quietly instead of logging and restarting.
                        if ( isListeningForNewClients ) {
                            RMLog.log.exception( this, "run", ioe);
                            loopToRestart();
                        }
                        // Even after a restart this listener ends, because specificStartup has
                        // started a fresh listener on the new socket.
                        break;
                    }
                    RMLog.log.trace(this, "run()", "New client connection is being established from "+newConn.getInetAddress().getHostName());
                    
                    if ( useBuffer ) {
                        // The input stream is built before the output stream, and its constructor
                        // blocks until the client's stream header arrives.
                        ois = new ObjectInputStream( new BufferedInputStream(newConn.getInputStream()) );
                    } else {
                        ois = new ObjectInputStream( newConn.getInputStream() );
                    }
                    final AtomicBoolean authenticated = new AtomicBoolean(false);
                    // Until authentication succeeds, only the classes in AUTHENTICATION_FILTER may
                    // be read; afterwards this filter returns UNDECIDED and no longer restricts
                    // classes.
                    ois.setObjectInputFilter(info -> authenticated.get() ? ObjectInputFilter.Status.UNDECIDED : AUTHENTICATION_FILTER.checkInput(info));
                    if ( useBuffer ) {
                        oos = new ObjectOutputStream( new BufferedOutputStream(newConn.getOutputStream()) );
                        // Flushing pushes the output stream header through the buffer, so the
                        // client's ObjectInputStream constructor does not wait for the first real
                        // object.
                        oos.flush();
                    } else {
                        oos = new ObjectOutputStream( newConn.getOutputStream() );
                    }

                    AuthenticationParcel authRequest;
                    AuthenticationResult aResult;
                    
                    try {
                        // A read failure or a wrong parcel type closes this socket and moves on to
                        // the next client without pausing.
                        authRequest = (AuthenticationParcel)ois.readObject();
                        aResult = null;
                    } catch (Exception e) {
                        RMLog.log.exception(this, "run", e);
                        
                        ois.close();
                        oos.close();
                        newConn.close();
                        continue;
                    }
                    
                    try {
                        aResult = UserMgr.getUserMgr().authenticate( authRequest);
                    } catch (Exception e) {
                        RMLog.log.exception(this, "run", e);
                    }
                    
                    // A result type of 0 means the authentication succeeded
                    if (aResult != null && aResult.getResultType() == 0) {
                        // Must be set before the streams go to ClientConnection, so later reads
                        // pass the filter.
                        authenticated.set(true);
                        clientNumber++;
                        RMLog.log.trace(this, "run", "Client has the correct security clearance; Client-"+Integer.toHexString(clientNumber));
                        int clientID = commControl.getNextClientID();
                        RMLog.log.trace(this, "run", "Sending Connection Accepted Parcel to client; Client-"+Integer.toHexString(clientNumber));
                        ConnectionAcceptParcel accept = new ConnectionAcceptParcel(clientID);
                        oos.writeObject(accept);
                        oos.flush();
                        // Reset clears the stream's handle table, so later objects are sent in
                        // full rather than as back-references to the accept parcel.
                        oos.reset();

                        RMLog.log.trace(this, "run", "Clear license cache");
                        LicenseChecker.clearLicCache();
                        
                        // Holding the list lock while adding and starting keeps shutdown from
                        // clearing the list between the add and the thread start.
                        synchronized (clientConnectionList) {
                            RMLog.log.trace(this, "run", "Creating a ClientConnection object for this connection; Client-"+Integer.toHexString(clientNumber));
                            ClientConnection cc = new ClientConnection(newConn, ois, oos, commControl, clientID, aResult.getPrincipal());
                            clientConnectionList.add(cc);
                            new Thread(cc, "Client-"+Integer.toHexString(clientNumber)).start();
                        }
                    } else {
                        // A null result, from an exception or a non-zero result type, closes the
                        // connection without sending a reply.
                        ois.close();
                        oos.close();
                        newConn.close();
                    }
                }catch (IOException ioe) {
                    // Any I/O failure during the handshake closes the socket, then the loop waits
                    // three seconds before accepting again.
                    if ( isListeningForNewClients ) {
                        RMLog.log.exception( this, "run", ioe);
                    }
                    if (newConn != null) {
                        try {
                            newConn.close();
                        } catch (IOException e) {
                            // Ignored
                        }
                    }
                    // small pause
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }
            }
            RMLog.log.exit( this, "run");
        }
        /**
         * Retries every 15 seconds, blocking this thread until a new server socket binds.
         */
        private void loopToRestart() 
        {
            boolean startupSuceeded = false;
            do 
            {
                try 
                {
                    Thread.sleep( 15000);
                } 
                catch (InterruptedException e) 
                { 
                    // Ignore
                } 
                RMLog.log.info( this, "loopToRestart", "Attempting to restart" );
                
                // Shutdown also closes every authenticated client connection, not just the server
                // socket.
                CommControl.this.shutdown();
                
                // Needs to come after shutdown, which clears the flag, so the new listener's loop
                // runs.
                CommControl.this.isListeningForNewClients = true;
                startupSuceeded = CommControl.this.specificStartup();
            } while ( !startupSuceeded );
        }
    }
    
    /**
     * Uses the same list lock as the listener and shutdown.
     */
    protected final void removeClientConnection(ClientConnection cc) {
        RMLog.log.trace(this, "removeClientConnection", "Removing connection "+cc.getConnectionName()+" from list of connections.");
        synchronized (clientConnectionList) {
            clientConnectionList.remove(cc);
        }
    }
    
    @Override
    public final synchronized void shutdown() {
        RMLog.log.entry(this, "shutdown", "CSM Communications shutdown in progress.");

        // Cleared before the socket is closed, so the listener sees false when accept throws.
        isListeningForNewClients = false;

        if (serv != null) {
            RMLog.log.trace(this, "shutdown", "CSM Communications: closing sever socket on port "+serv.getLocalPort());
            try {
                serv.close();
            }catch (IOException se) {
                RMLog.log.exception(this, "shutdown", se);
            }
            RMLog.log.trace(this, "shutdown", "CSM Communications: server socket now closed.");
        }

        // Each connection is shut down and then the list is emptied in one locked step, so no
        // connection added later is lost from the list.
        if (clientConnectionList.size() > 0) {
            RMLog.log.trace(this, "shutdown", "CSM Communications: closing connections with clients.");
            synchronized (clientConnectionList) {
                for (ClientConnection cc : clientConnectionList) {
                    cc.shutdown();
                }
                clientConnectionList.clear();
            }
            RMLog.log.trace(this, "shutdown", "CSM Communications: all client connections now closed.");
        }
        
        RMLog.log.exit( this, "shutdown", "CSM Communications shutdown complete.");
    }
}
