/*
 * Gives GUI code an XIV hardware manager that reaches the server through a FakeClient by two
 * routes. Listing storage systems wraps a call to CSM.getXivHwMgr() in an SMAction passed to
 * client.cmd. The mapping, removal, time and volume methods instead build a CommandParcel from an
 * interface class, a method-name string and typed parameters, and send it with client.syncCmd. The
 * same client is handed to HardwareMgrImpl, and getHwMgr supplies that parent with the same XIV
 * manager, while a few entry points throw UnsupportedOperationException instead of forwarding.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.replication.hw.StorageSystem;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;

public class XIVClientMgrImpl extends HardwareMgrImpl implements XIVMgrInterface {
	/**
	 * Same object passed to super; kept here so this class's own methods can call cmd and syncCmd
	 * directly.
	 */
	private final FakeClient client;

	private XIVMgrInterface getService() {
		return CSM.getXivHwMgr();
	}

	/**
	 * Gives HardwareMgrImpl the XIV manager, looked up on every call just like getService.
	 */
	@Override
	protected IHwMgr getHwMgr() {
		return CSM.getXivHwMgr();
	}

	public XIVClientMgrImpl(FakeClient rmconn) {
		super(rmconn);
		this.client = rmconn;
	}

	@Override
	public Collection<StorageSystem> getStorageSystems() throws CSMClientException {
		return client.cmd(new SMAction<Collection<StorageSystem>>() {
			@Override
			public Collection<StorageSystem> call() throws CSMException {
				return getService().getStorageSystems();
			}
		});
	}

	@Override
	public Collection<StorageSystem> getStorageSystemsWithRemoteInfo() throws CSMClientException {
		return client.cmd(new SMAction<Collection<StorageSystem>>() {
			@Override
			public Collection<StorageSystem> call() throws CSMException {
				return getService().getStorageSystemsWithRemoteInfo();
			}
		});
	}

	public void removeStorageSystem(final StorageSystem storageSystem) throws CSMException {
		// The string and the parameter classes together name the target method on XIVMgrInterface,
		// and nothing checks them at compile time, so renaming that method or changing its
		// signature means updating them here. The syncCmd result is discarded, so only an
		// exception signals failure.
		CommandParcel cmd = new CommandParcel(XIVMgrInterface.class, "removeStorageSystem",
				new CommandParameter[] { new CommandParameter(StorageSystem.class, storageSystem) });

		client.syncCmd(cmd);
	}

	@Deprecated
	public ServerMappingResult addHardwareMapping(final String username, final String password, final String hostname)
			throws CSMClientException {
		CommandParcel cmd = new CommandParcel(XIVMgrInterface.class, "addHardwareMapping",
				new CommandParameter[] { new CommandParameter(String.class, username),
						new CommandParameter(String.class, password), new CommandParameter(String.class, hostname) });

		return (ServerMappingResult) client.syncCmd(cmd);
	}

	@Deprecated
	public ServerMappingResult addHardwareMapping(final String username, final String password, final InetSocketAddress address)
			throws CSMClientException {
		// Sends the same method name as the hostname overload; only the declared parameter class,
		// InetSocketAddress rather than String, tells the two apart.
		CommandParcel cmd = new CommandParcel(XIVMgrInterface.class, "addHardwareMapping",
				new CommandParameter[] { new CommandParameter(String.class, username),
						new CommandParameter(String.class, password), new CommandParameter(InetSocketAddress.class, address) });

		return (ServerMappingResult) client.syncCmd(cmd);
	}

	@Override
	public ServerMappingResult removeHardwareMapping(final String serverLocation) throws CSMException {
		CommandParcel cmd = new CommandParcel(XIVMgrInterface.class, "removeHardwareMapping",
				new CommandParameter[] { new CommandParameter(String.class, serverLocation) });

		return (ServerMappingResult) client.syncCmd(cmd);
	}

	@Deprecated
	public ServerMappingResult addHardwareMapping(final String[] deviceParms) throws CSMException {
		throw new UnsupportedOperationException("Use addHardwareMapping(Connection) method instead.");
	}

	@Deprecated
	public ServerMappingResult updateHardwareMapping(String[] deviceParms) throws CSMException {
		throw new UnsupportedOperationException("Use updateHardwareMapping(Connection) method instead.");
	}

	public GenericPathStateResult queryAllGenericPaths() throws CSMException {
		throw new UnsupportedOperationException("Not yet implemented.");
	}

	public XIVQueryTimeResult queryTime( final String serial) throws CSMException {

		CommandParcel cmd = new CommandParcel(XIVMgrInterface.class, "queryTime",
				new CommandParameter[] { new CommandParameter(String.class, serial) });

		// The intermediate cast to Object lets the compiler accept the conversion whatever
		// syncCmd's declared type is; the real check happens at runtime, throwing
		// ClassCastException if the result is not an XIVQueryTimeResult.
		return (XIVQueryTimeResult) (Object) client.syncCmd(cmd);
	}

	public CmdResult updateVolumeInformation(List<String> volumeIds) throws CSMClientException {
		// THE_CLASS is not declared in this class; the raw Class cast makes it fit the
		// CommandParcel constructor, and the id list is sent under the raw List type.
		CommandParcel cmd = new CommandParcel((Class) THE_CLASS, "updateVolumeInformation",
				new CommandParameter[] { new CommandParameter(List.class, volumeIds) });

		return client.syncCmd(cmd);
	}
}
