/*
 * Lets client code drive the PST copier: enable with a delay, disable, query status, and add or
 * remove storage systems by name. The commands and the status query are wrapped in an SMAction
 * whose call() targets getService(). Status-change listeners go straight to the FakeClient under
 * PSTCopierStatusChangeEvent instead.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.csm.server.CSM;

import java.util.Collection;

/**
 * Forwards each PSTCopierMgrInterface call to the server-side manager through FakeClient.cmd.
 */
public class PSTCopierMgrClientImpl implements PSTCopierMgrInterface {

    /**
     * Protected and called on every command, so a subclass can override it to point this wrapper
     * at another manager; no reference is cached.
     */
    protected PSTCopierMgrInterface getService()
    {
        return CSM.getPSTCopierManager();
    }


	/**
	 * Set once in the constructor and used by both the command methods and the listener methods.
	 */
	private final FakeClient rmconn;

	public PSTCopierMgrClientImpl(FakeClient rmconn)
    {
        this.rmconn = rmconn;
    }
	@Override
	public PSTCopierCmdResult disablePSTCopier() throws CSMClientException {
		return rmconn.cmd(new SMAction<PSTCopierCmdResult>() {
			@Override
			public PSTCopierCmdResult call() throws CSMException {
				return getService().disablePSTCopier();
			}
		});
	}

	@Override
	public PSTCopierCmdResult enablePSTCopier(final long delayTime) throws CSMClientException{
		// delayTime is captured and forwarded as given; this method does not check its range.
		return rmconn.cmd(new SMAction<PSTCopierCmdResult>() {
			@Override
			public PSTCopierCmdResult call() throws CSMException {
				return getService().enablePSTCopier(delayTime);
			}
		});
	}

	@Override
	public PSTCopierStatusResult getPSTCopierStatus() throws CSMClientException {
		return rmconn.cmd(new SMAction<PSTCopierStatusResult>() {
			@Override
			public PSTCopierStatusResult call() throws CSMException {
				return getService().getPSTCopierStatus();
			}
		});
	}

	@Override
	public PSTCopierCmdResult addStorageSystems(final Collection<String> boxNames) throws CSMClientException{
		// The captured boxNames collection reference is handed on as is; this wrapper neither
		// copies nor inspects it.
		return rmconn.cmd(new SMAction<PSTCopierCmdResult>() {
			@Override
			public PSTCopierCmdResult call() throws CSMException {
				return getService().addStorageSystems(boxNames);
			}
		});
	}

	@Override
	public PSTCopierCmdResult removeStorageSystems(final Collection<String> boxNames) throws CSMClientException{
		// Mirrors addStorageSystems, forwarding the same kind of name collection to the removal
		// call.
		return rmconn.cmd(new SMAction<PSTCopierCmdResult>() {
			@Override
			public PSTCopierCmdResult call() throws CSMException {
				return getService().removeStorageSystems(boxNames);
			}
		});
	}


    @Override
    public void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener)
            throws CSMClientException {
        // Registration bypasses cmd entirely; only the FakeClient listener table is involved.
        rmconn.addListener(PSTCopierStatusChangeEvent.class, null, listener);
    }

	public void removePSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener)
    		throws CSMClientException {
    	// Uses the same event class and null argument as addPSTCopierStatusChangeListener.
    	rmconn.removeListener(PSTCopierStatusChangeEvent.class, null, listener);
    }
}
