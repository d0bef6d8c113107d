/*
 * Holds the single client connection to the CSM server for a ConnectionAgent thread. The client is
 * built from the AuthenticationParcel given at construction and the Subject of the calling access
 * context. Every read or write of the client field happens under one lock, so connect, disconnect,
 * status checks and getCSMClient see the same reference. When the client reports a reconnect and
 * the connection is up, the listener restarts CSMSystem.
 */
package com.ibm.storage.csm.gui.comm;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.CSMClientReconnectListener;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.storage.csm.gui.exception.ConnectionException;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.InetSocketAddress;
import java.security.AccessController;

import javax.security.auth.Subject;

public class CSMConnectionAgent extends ConnectionAgent {
    private final Object lock = new Object();
    /**
     * Null before the first connect and after a disconnect, and checkConnection reports false in
     * both cases.
     */
    private FakeClient client = null;
    private final AuthenticationParcel authParcel;
    /**
     * One listener instance is attached to every client this agent creates.
     */
    private final ReconnectListener reconnectListener = new ReconnectListener();
    
    public CSMConnectionAgent(InetSocketAddress socketAddress, AuthenticationParcel authent) {
        // Passes null for the base class Authentication, since credentials travel in authParcel
        // instead.
        super("csmConnAgent", socketAddress, null);
        authParcel = authent;
    }

    @Override
    public boolean performConnect() throws CSMClientException {
        final String METHOD = "performConnect";
        boolean connected = false;
        synchronized (lock) {
            // Null when no Subject is tied to the current access context. It is read on each call,
            // so a replacement client uses the caller's current identity.
            final Subject currSubject = Subject.getSubject(AccessController.getContext());
            
            if (client == null || !client.isConnEstablished()) { 
                InetSocketAddress address = getServerAddress();
                
                logs.info(METHOD, "Attempting to connect to " + address);
                if (client != null) {
                    // The old client is shut down before the field is overwritten, so it is not
                    // left running unreferenced.
                    client.shutdown();
                }
                client = new FakeClient(address.getHostName(), address.getPort(), authParcel, currSubject);
                logs.info(METHOD, "Adding Reconnect Listener");
                client.addReconnectListener(reconnectListener);
                logs.info(METHOD, MessageProvider.getMessage("IWNG2000I", new String[]{address.getHostName()} ));
            } 
            
            connected = (client != null) ? client.isConnEstablished() : false;    
            
        }        
        return connected;
    }

    @Override
    public boolean performDisconnect() throws ConnectionException {
        synchronized (lock) {
            if (client != null) {
                client.shutdown();
                client = null;
            }
        }
        return true;
    }

    @Override
    public boolean checkConnection() {
        boolean connected = false;
        
        synchronized (lock) {
            connected = (client != null) ? client.isConnEstablished() : false;
        }
        return connected;
    }
    
    /**
     * Copies the field under the lock. Callers may receive null and must handle it; Authenticator
     * caches the first non-null value.
     */
    public InternalClient getCSMClient() {
        InternalClient client;
        synchronized (lock) {
            client = this.client;
        }
        return client;
    }
    
    private class ReconnectListener extends CSMClientReconnectListener {
        @Override
        public void reconnectEvent() {
            String METHOD = "reconnectEvent";
            logs.entry(METHOD);

            // Restarts the system only if the client reports an established connection after the
            // reconnect event.
            if (checkConnection()) {
                CSMSystem.getInstance().restart();
            }
            
            logs.exit(METHOD);
        }
    }
}
