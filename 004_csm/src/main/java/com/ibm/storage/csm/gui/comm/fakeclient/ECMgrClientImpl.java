/*
 * Forwards element-catalog and copy-set queries to the server's ECMgr component, each one through
 * an anonymous SMAction that the owning FakeClient runs through its cmd method. getService fetches
 * the component from CSM inside each action's call, so nothing is cached between calls. The class
 * is final and package-private, and it is built only with the client it delegates to. Overloads
 * differ only in the arguments they pass through, and those taking a CommandStatusListener forward
 * it to the server call unchanged.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;

import java.util.Hashtable;

/**
 * <todo>This is an EXTREMELY naive set of client implementations that does nothing more than call an underlying component
 * implementation. Actual client-optimized paths for retrieving and updating bulk content, streaming, event notification,
 * etc. need to be developed.</todo>
 * 
 *
 */
final class ECMgrClientImpl implements ECMgrInterface {

    // TODO: Now handle operations/commands when the executing thread is interrupted

    private final FakeClient client;

    /**
     * Resolved inside call() for every action, so each action uses the component that CSM returns
     * at the moment it executes.
     */
    private ECMgrInterface getService() {
        return CSM.getECMgr();
    }

    /**
     * The client is final and is used by every method below, so a null client would fail on the
     * first call to cmd.
     */
    protected ECMgrClientImpl(FakeClient conn) {
        client = conn;
    }

    @Override
    public ElementCatalogResult getElement(final Hashtable<String, ?> field) throws CSMClientException {
        // The Hashtable of field criteria is captured as final and handed to the server as it is;
        // the lookup by element ID below takes the same route with a single string.
        return client.<ElementCatalogResult> cmd(new SMAction<ElementCatalogResult>() {
            @Override
            public ElementCatalogResult call() throws CSMException {
                return getService().getElement(field);
            }
        });
    }

    @Override
    public ElementCatalogResult getElement(final String elementID) throws CSMClientException {
        return client.<ElementCatalogResult> cmd(new SMAction<ElementCatalogResult>() {

            @Override
            public ElementCatalogResult call() throws CSMException {
                return getService().getElement(elementID);
            }
        });
    }

    @Override
    public CopySetMatches getRemoveCopySetMatches(final String sessionType, final String[] elements) throws CSMException {
        // The elements array is captured by reference, not copied, so the server call receives the
        // caller's own array.
        return client.<CopySetMatches> cmd(new SMAction<CopySetMatches>() {

            @Override
            public CopySetMatches call() throws CSMException {
                return getService().getRemoveCopySetMatches(sessionType, elements);
            }
        });
    }

    @Override
    public CopySetMatches getCopySetMatches(final String sessionType, final String[] primaryElements) throws CSMException {
        // Two-argument form; the three-argument overload below adds a CommandStatusListener, which
        // is forwarded along with the same session type and elements.
        return client.<CopySetMatches> cmd(new SMAction<CopySetMatches>() {
            @Override
            public CopySetMatches call() throws CSMException {
                return getService().getCopySetMatches(sessionType, primaryElements);
            }
        });
    }

    @Override
    public CopySetMatches getCopySetMatches(final String sessionType, final String[] elements,
            final CommandStatusListener cmdStatusListener) throws CSMException {
        return client.<CopySetMatches> cmd(new SMAction<CopySetMatches>() {
            @Override
            public CopySetMatches call() throws CSMException {
                return getService().getCopySetMatches(sessionType, elements, cmdStatusListener);
            }
        });
    }

    @Override
    public ElementCatalogResult getVolumeElementsWithMask(final String[] controllers, final String nicknameMask)
            throws CSMException {
        // The controller list and the nickname mask go to the server unchanged, and any mask
        // syntax is interpreted there.
        return client.<ElementCatalogResult> cmd(new SMAction<ElementCatalogResult>() {

            @Override
            public ElementCatalogResult call() throws CSMException {
                return getService().getVolumeElementsWithMask(controllers, nicknameMask);
            }
        });
    }

    @Override
    public ElementCatalogResult setElementProtection(final String[] elements, final boolean[] isProtected)
            throws CSMException {
        // Both arrays are forwarded as given, with no length check here, so a mismatch between
        // elements and isProtected is left to the server call to handle.
        return client.<ElementCatalogResult> cmd(new SMAction<ElementCatalogResult>() {
            @Override
            public ElementCatalogResult call() throws CSMException {
                return getService().setElementProtection(elements, isProtected);
            }
        });
    }

    @Override
    public ElementCatalogResult setElementProtection(final String[] elements, final boolean[] isProtected,
            final CommandStatusListener cmdStatusListener) throws CSMException {
        // Same forwarding as the overload above, with the status listener passed as a third
        // argument.
        return client.<ElementCatalogResult> cmd(new SMAction<ElementCatalogResult>() {
            @Override
            public ElementCatalogResult call() throws CSMException {
                return getService().setElementProtection(elements, isProtected, cmdStatusListener);
            }
        });
    }

    @Override
    public ElementCatalogResult getSiteLocations() throws CSMException {
        // Takes no arguments; the site list is whatever the component returns when the action is
        // executed.
        return client.<ElementCatalogResult> cmd(new SMAction<ElementCatalogResult>() {
            @Override
            public ElementCatalogResult call() throws CSMException {
                return getService().getSiteLocations();
            }
        });
    }    
}
