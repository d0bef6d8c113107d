/*
 * Gives the client side a connection service in which every query and update is wrapped in an
 * anonymous SMAction and handed to the owning FakeClient's cmd method. The body of each action
 * calls the method of the same name on the server's connection service, fetched from CSM. The
 * wrapper keeps no state beyond the client reference, so results and exceptions come from cmd and
 * the server service. Status listeners do not go through the action path; they are registered
 * directly on the client under the ConnectionStatusEvent type.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;

import java.util.Collection;

public class ClientConnectionService implements ConnectionService {

    /**
     * Receives every wrapped action and every listener registration; it is set once by the
     * constructor and never reassigned here.
     */
    private FakeClient client;

    /**
     * The service is looked up on each call rather than cached, so an action reaches whatever
     * service CSM returns when the action runs, not when the wrapper was built.
     */
    private ConnectionService getService() {
        return CSM.getConnectionService();
    }

    /**
     * Protected, so instances come from this package or from subclasses, which pass in the client
     * that will run the actions.
     */
    protected ClientConnectionService(FakeClient client) {
        this.client = client;
    }

    @Override
    public ConnectionResult add(final ConnectionDescriptor desc) throws CSMClientException {
        // Parameters are final because the anonymous action captures them, and the explicit type
        // argument on cmd fixes the result as ConnectionResult.
        return client.<ConnectionResult> cmd(new SMAction<ConnectionResult>() {

            @Override
            public ConnectionResult call() throws CSMException {
                return getService().add(desc);
            }
        });
    }

    @Override
    public ConnectionResult get(final ConnectionDescriptor desc) throws CSMClientException {
        return client.<ConnectionResult> cmd(new SMAction<ConnectionResult>() {

            @Override
            public ConnectionResult call() throws CSMException {
                return getService().get(desc);
            }
        });
    }

    @Override
    public Collection<ConnectionResult> getAll(final Class<? extends ConnectionDescriptor> connectionType) throws CSMClientException {
        // The connection type is forwarded unchanged to the server's getAll, so filtering by
        // descriptor class happens there and not in this class.
        return client.<Collection<ConnectionResult>> cmd(new SMAction<Collection<ConnectionResult>>() {

            @Override
            public Collection<ConnectionResult> call() throws CSMException {
                return getService().getAll(connectionType);
            }
        });
    }

    @Override
    public Collection<ConnectionResult> getAll() throws CSMClientException {
        return client.<Collection<ConnectionResult>> cmd(new SMAction<Collection<ConnectionResult>>() {

            @Override
            public Collection<ConnectionResult> call() throws CSMException {
                return getService().getAll();
            }
        });
    }

    @Override
    public ConnectionResult remove(final ConnectionDescriptor connection) throws CSMClientException {
        return client.<ConnectionResult> cmd(new SMAction<ConnectionResult>() {

            @Override
            public ConnectionResult call() throws CSMException {
                return getService().remove(connection);
            }
        });
    }

    @Override
    public ConnectionResult update(final ConnectionDescriptor desc) throws CSMClientException {
        return client.<ConnectionResult> cmd(new SMAction<ConnectionResult>() {

            @Override
            public ConnectionResult call() throws CSMException {
                return getService().update(desc);
            }
        });
    }

    @Override
    public ConnectionResult removeSession(final ConnectionDescriptor connection, final String session)
            throws CSMException {
        // The descriptor and the session name both reach the server call untouched;
        // checkRemoveSession below takes the same path but yields a CheckCmdResult.
        return client.<ConnectionResult> cmd(new SMAction<ConnectionResult>() {

            @Override
            public ConnectionResult call() throws CSMException {
                return getService().removeSession(connection, session);
            }
        });
    }

    @Override
    public CheckCmdResult checkRemoveSession(final ConnectionDescriptor connection, final String session)
            throws CSMException {
        return client.<CheckCmdResult> cmd(new SMAction<CheckCmdResult>() {

            @Override
            public CheckCmdResult call() throws CSMException {
                return getService().checkRemoveSession(connection, session);
            }
        });
    }

    @Override
    public void addConnectionStatusListener(ConnectionStatusListener cl) throws CSMException {
        // The second argument is passed as null, and the listener is keyed by the
        // ConnectionStatusEvent class; removal below passes the same class and null.
        client.addListener(ConnectionStatusEvent.class, null, cl);
    }

    @Override
    public void removeConnectionStatusListener(ConnectionStatusListener cl) throws CSMException {
        client.removeListener(ConnectionStatusEvent.class, null, cl);
    }

    @Override
    public ConnectionResult getAllZosIdentifiers() throws CSMException {
        // Takes no input; as in the other actions, the service lookup and the call both happen
        // inside call().
        return client.<ConnectionResult> cmd(new SMAction<ConnectionResult>() {

            @Override
            public ConnectionResult call() throws CSMException {
                return getService().getAllZosIdentifiers();
            }
        });
    }
}
