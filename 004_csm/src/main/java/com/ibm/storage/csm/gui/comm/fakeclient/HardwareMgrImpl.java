/*
 * Gives client code a hardware manager that runs each call against a server-side manager in the
 * same process. Each refresh, remove, site-location and mapping operation wraps the matching
 * IHwMgr call in an anonymous SMAction and hands it to FakeClient.cmd. The action's call() asks
 * getHwMgr() for its target each time it runs. Listener add and remove calls skip cmd and register
 * directly with the same FakeClient, keyed by event class. A concrete subclass only has to supply
 * getHwMgr(). The FakeClient reference is fixed at construction and shared by all of these paths.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.events.ElementBulkEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.hw.IHwEvents;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;

abstract class HardwareMgrImpl implements IHwEvents, IHwMgr {

    /**
     * Private, so a subclass that issues its own commands cannot reach it and keeps its own
     * reference to the same FakeClient, as SVCClientMgrImpl does.
     */
    private final FakeClient client;


    /**
     * Evaluated per instance, so it holds the concrete runtime class, for example
     * SVCClientMgrImpl, rather than HardwareMgrImpl.
     */
    protected final Class<?> THE_CLASS = getClass();

    /**
     * Supplies the server-side manager that every wrapped IHwMgr call targets. It is called inside
     * each action's call(), so the manager returned at that moment is the one used.
     */
    protected abstract IHwMgr getHwMgr();

    /**
     * rmconn is stored without a null check, so a null value only fails when a command or listener
     * method dereferences it.
     */
    public HardwareMgrImpl(FakeClient rmconn) {
        this.client = rmconn;
    }


    /**
     * These listener methods are final, so subclasses cannot change how registration is routed;
     * the null second argument goes unchanged to FakeClient.addListener.
     */
    public final void addDeviceStatusListener(DeviceStatusListener listener) throws CSMClientException
    {
        client.addListener(DeviceBoxBulkEvent.class, null, listener);
    }
    /**
     * Removal uses the same event class and null argument that addDeviceStatusListener registers
     * with.
     */
    public final void removeDeviceStatusListener(DeviceStatusListener listener) throws CSMClientException
    {
        client.removeListener(DeviceBoxBulkEvent.class, null, listener);
    }

    public final void addElementStatusListener(ElementStatusListener listener) throws CSMClientException
    {
        // Element status listeners are keyed by ElementBulkEvent, not by the listener type.
        client.addListener(ElementBulkEvent.class, null, listener);
    }

    public final void removeElementStatusListener(ElementStatusListener listener) throws CSMClientException
    {
        client.removeListener(ElementBulkEvent.class, null, listener);
    }

    public final void addElementCatalogPopulationListener( ElementCatalogPopulationListener listener) throws CSMClientException
    {
        // Catalog population listeners are keyed by ElementCatalogPopulationEvent; the matching
        // removal below uses the same key.
        client.addListener(ElementCatalogPopulationEvent.class, null, listener);
    }

    public final void removeElementCatalogPopulationListener(ElementCatalogPopulationListener listener) throws CSMClientException
    {
        client.removeListener(ElementCatalogPopulationEvent.class, null, listener);
    }

	@Override
	public final ServerMappingResult refreshHardwareConfig(final String serverLocation) throws CSMClientException {
		// serverLocation is final because the anonymous SMAction captures it. The result is
		// whatever cmd returns for the action, and a CSMException from the server call leaves
		// SMAction.run unchecked.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().refreshHardwareConfig(serverLocation);
			}
		});
	}

	@Override
	public final ServerMappingResult refreshHardwareConfigSynchronous(final String serverLocation) throws CSMClientException {
		// Same wrapping as refreshHardwareConfig; only the server method called differs.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().refreshHardwareConfigSynchronous(serverLocation);
			}
		});
	}


	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.hw.IHwMgr#refreshStorageSystemConfig(java.lang.String)
	 */
	@Override
	public ServerMappingResult refreshStorageSystemConfig(final String boxName) throws CSMClientException
	{
		// Unlike the two refreshHardwareConfig methods, this one is not final, so a subclass may
		// override it; the box name is captured for the action.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().refreshStorageSystemConfig(boxName);
			}
		});
	}
	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.hw.IHwMgr#refreshStorageSystemConfigSynchronous(java.lang.String)
	 */
	@Override
	public ServerMappingResult refreshStorageSystemConfigSynchronous(final String boxName) throws CSMClientException
	{
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().refreshStorageSystemConfigSynchronous(boxName);
			}
		});
	}
	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.hw.IHwMgr#refreshStorageSystemConfigSynchronous(com.ibm.replication.hw.StorageSystem)
	 */
	@Override
	public final ServerMappingResult refreshStorageSystemConfigSynchronous(final StorageSystem storageSystem) throws CSMClientException
	{
		// Overload taking a StorageSystem object instead of a box name; the object reference is
		// what the server manager receives.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().refreshStorageSystemConfigSynchronous(storageSystem);
			}
		});
	}
	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.hw.IHwMgr#removeStorageSystem(java.lang.String)
	 */
	@Override
	public ServerMappingResult removeStorageSystem(final String boxName) throws CSMClientException
	{
		// The removal outcome comes back as the server's ServerMappingResult, passed through cmd.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().removeStorageSystem(boxName);
			}
		});
	}


	@Override
	public ServerMappingResult updateSiteLocationForStorageSystem(final String boxName, final String siteLocation) throws CSMClientException
	{
		// Both captured strings reach the server method in declared order: box name first, then
		// site location.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().updateSiteLocationForStorageSystem(boxName, siteLocation);
			}
		});
	}
	
	/**
	 * Declares CSMException rather than CSMClientException.
	 */
	@Override
	public ServerMappingResult addHardwareMapping(final Connection deviceConnection) throws CSMException
	{
		// The Connection goes to getHwMgr(). SVCClientMgrImpl adds a String[] overload that takes
		// a different route, through getService().
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().addHardwareMapping(deviceConnection);
			}
		});
	}

	@Override
	public ServerMappingResult updateHardwareMapping(final Connection deviceConnection) throws CSMException
	{
		// Like addHardwareMapping, this declares CSMException, and the Connection goes unchanged
		// to getHwMgr().updateHardwareMapping.
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().updateHardwareMapping(deviceConnection);
			}
		});
	}

	
}
