/*
 * Manages the native z/OS connection through a ZOSNativeConnectionMonitor that reports status back
 * through connectionStatusChanged. connect, disconnect and setDescriptor hold connectionMutex
 * while creating, restarting or shutting down the monitor. When connected, the descriptor's
 * sysplex and system names come from the alias property file if it has an entry for the socket
 * address, otherwise from the monitor. Each reported reason becomes a status through
 * convertConnectionErrorReason and an optional message through buildConnectionException. Packet
 * sending is unsupported, and the session methods return nothing.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.zos.ZOSConnectionAliasManager;
import com.ibm.csm.server.session.zos.ZOSHostIdentifier;
import com.ibm.ess.api.client.zos.ZOSInitRoutine;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSNativeConnectionMonitor;

import java.util.Collections;
import java.util.List;

/*
 * Define how a ZOS native connection is connected and disconnected
 * Representative of ZOS Native Connection
 * 
 */
public class ZOSNativeConnection extends ZOSConnection implements
		ConnectionStatusListener {
	/**
	 * Guards creation, restart and teardown of connectionMonitor and descriptor replacement.
	 * getConnectionInfo and connectionStatusChanged read the monitor without it.
	 */
	private final Object connectionMutex = new Object();
	/**
	 * Becomes null after disconnect. connect recreates it in that case.
	 */
	private ZOSNativeConnectionMonitor connectionMonitor = null;

	public ZOSNativeConnection(ConnectionDescriptor descriptor) {
		super(descriptor);
		// The monitor is created here but not connected. The first connect therefore takes the
		// restart branch and calls shutdown before connect.
		connectionMonitor = new ZOSNativeConnectionMonitor(this,
				ZOSHostIdentifier.NON_SYSPLEX_NAME,
				ZOSHyperswapManager.getInstance());
	}

	@Override
	public void addEventListener(ConnectionEventListener listener) {
	}

	@Override
	public void connect() throws ConnectionException {
		String METHOD = "connect";
		synchronized (connectionMutex) {
			if (connectionMonitor == null) {
				connectionMonitor = new ZOSNativeConnectionMonitor(this,
						ZOSHostIdentifier.NON_SYSPLEX_NAME, ZOSHyperswapManager
								.getInstance());
				connectionMonitor.connect();
			} else if (connectionMonitor.isConnected()) {
				RMLog.log.warning(this, METHOD,
						"Called connect when already connected");
				// Re-asserts Connected and returns early, so the sysplex and system names are not
				// refreshed on this path.
				this.setStatus(ConnectionStatus.Connected, null);
				return;
			} else {
				RMLog.log.debug(
						this,
						METHOD,
						"Restarting Connection.  Previous connection code was: "
								+ ZOSInitRoutine.getReturnCode());
				// The existing monitor is shut down before reconnecting rather than being
				// replaced.
				connectionMonitor.shutdown();
				connectionMonitor.connect();
			}
			// Sets Sysplex and SystemName
			if (connectionMonitor.isConnected()) {
				ConnectionDescriptor descriptor = this.getDescriptor();

				if (descriptor instanceof ZOSNativeConnectionDescriptor) {
					ZOSNativeConnectionDescriptor zosDescriptor = (ZOSNativeConnectionDescriptor) descriptor;
					// Get the identifier from the property file based on
					// socketAddress
					ZOSHostIdentifier identifier = ZOSConnectionAliasManager
							.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor
									.getSocketAddress());
					if (identifier == null) {
						if (connectionMonitor != null) {
							zosDescriptor.setSysplexName(connectionMonitor
									.getSysplexName());
							zosDescriptor.setSystemName(connectionMonitor
									.getSystemName());
							RMLog.log
									.debug(this, METHOD,
											"sysplexName = "
													+ connectionMonitor
															.getSysplexName()
													+ ", systemName = "
													+ connectionMonitor
															.getSystemName());
						}

					} else {
						RMLog.log.debug(this, METHOD,
								"Using property file.  sysplexName = "
										+ identifier.getSysplexName()
										+ ", systemName = "
										+ identifier.getSystemName());
						zosDescriptor.setSysplexName(identifier
								.getSysplexName());
						zosDescriptor.setSystemName(identifier.getSystemName());
					}
				}
			}
		}
	}

	@Override
	public void disconnect(boolean wasDisabled) {
		ZOSID zosid = null;
		synchronized (connectionMutex) {
			// The id is captured inside the lock, and the hyperswap handler is shut down after the
			// lock is released.
			zosid = new ZOSID(Integer.toString(this.getDescriptor().getID()));

			if (connectionMonitor != null) {
				connectionMonitor.shutdown();
				connectionMonitor = null;
			}

			// wasDisabled chooses Inactive over Disconnected. Either status allows setDescriptor
			// afterwards.
			if (wasDisabled) {
				this.setStatus(ConnectionStatus.Inactive, null);
			} else {
				this.setStatus(ConnectionStatus.Disconnected, null);
			}
		}
		ZOSHyperswapManager.getInstance().shutdownHyperSwapHandler(zosid);
	}

	@Override
	public ConnectionResult getConnectionInfo() {
		// Sets Sysplex and SystemName
		String METHOD = "getConnectionInfo";
		// The sysplex and system names are refreshed with the same precedence as in connect before
		// the descriptor is wrapped. The names stay unchanged if no alias exists and the monitor
		// is null.
		ConnectionDescriptor descriptor = this.getDescriptor();
		ConnectionResult result = new ConnectionResult(descriptor);
		if (descriptor instanceof ZOSNativeConnectionDescriptor) {
			ZOSNativeConnectionDescriptor zosDescriptor = (ZOSNativeConnectionDescriptor) descriptor;
			// Get the identifier from the property file based on socketAddress
			ZOSHostIdentifier identifier = ZOSConnectionAliasManager
					.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor
							.getSocketAddress());
			if (identifier == null) {
				if (connectionMonitor != null) {
					zosDescriptor.setSysplexName(connectionMonitor
							.getSysplexName());
					zosDescriptor.setSystemName(connectionMonitor
							.getSystemName());
					RMLog.log.debug(this, METHOD, "sysplexName = "
							+ connectionMonitor.getSysplexName()
							+ ", systemName = "
							+ connectionMonitor.getSystemName());
				}
			} else {
				RMLog.log.debug(this, METHOD,
						"Using property file.  sysplexName = "
								+ identifier.getSysplexName()
								+ ", systemName = " + identifier.getSystemName());
				zosDescriptor.setSysplexName(identifier.getSysplexName());
				zosDescriptor.setSystemName(identifier.getSystemName());
			}
		}
		// The associated sessions are always empty, matching getSessions.
		result.setAssociatedSessions(Collections.<String> emptyList());
		return result;

	}

	@Override
	public List<String> getSessions() throws ConnectionException {
		return Collections.emptyList();
	}

	@Override
	public boolean heartbeat() throws ConnectionException {
		// Always reports false. Liveness comes from monitor callbacks instead.
		return false;
	}

	@Override
	public void removeEventListener(ConnectionEventListener listener) {
	}

	@Override
	public void removeSession(String sessionName) throws ConnectionException {
	}

	@Override
	public Packet send(Packet packet) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendAndForget(Packet packet) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDescriptor(ConnectionDescriptor newDescriptor) {
		// Null is rejected before the lock is taken.
		if (newDescriptor == null) {
			throw new IllegalArgumentException(
					"connectionDescriptor cannot be null");

		}
		synchronized (connectionMutex) {
			// The descriptor may be replaced only when the connection is Disconnected or Inactive.
			// The cast below throws ClassCastException for any descriptor that is not a native
			// one.
			if ((getStatus() != ConnectionStatus.Disconnected)
					&& (getStatus() != ConnectionStatus.Inactive)) {
				throw new IllegalStateException(
						"Must be in the disconnected state to change the descriptor");
			}
			super.setDescriptor((ZOSNativeConnectionDescriptor) newDescriptor);
		}
	}

	public void connectionStatusChanged(ConnectionErrorReason reason) {
		String METHOD = "connectionStatusChanged";
		Log.info(this, METHOD, reason.toString());

		// Only CONNECTED and PATH_NOW_ACCESSIBLE reset message posts and refresh the names. Every
		// reason, including these, still reaches setStatus below.
		if ((reason == ConnectionErrorReason.CONNECTED)	|| (reason == ConnectionErrorReason.PATH_NOW_ACCESSIBLE)) {
			this.resetMsgPosts();
			ConnectionDescriptor descriptor = this.getDescriptor();

			if (descriptor instanceof ZOSNativeConnectionDescriptor) {
				ZOSNativeConnectionDescriptor zosDescriptor = (ZOSNativeConnectionDescriptor) descriptor;
				// Get the identifier from the property file based on
				// socketAddress
				ZOSHostIdentifier identifier = ZOSConnectionAliasManager
						.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor
								.getSocketAddress());
				if (identifier == null) {
					if (connectionMonitor != null) {
						zosDescriptor.setSysplexName(connectionMonitor
								.getSysplexName());
						zosDescriptor.setSystemName(connectionMonitor
								.getSystemName());
						RMLog.log.debug(
								this,
								METHOD,
								"sysplexName = "
										+ connectionMonitor.getSysplexName()
										+ ", systemName = "
										+ connectionMonitor.getSystemName());
					}

				} else {
					RMLog.log.debug(
							this,
							METHOD,
							"Using property file.  sysplexName = "
									+ identifier.getSysplexName()
									+ ", systemName = "
									+ identifier.getSystemName());
					zosDescriptor.setSysplexName(identifier.getSysplexName());
					zosDescriptor.setSystemName(identifier.getSystemName());

				}
			}
		}
		// Example: RECONNECTING becomes Connecting with a null exception, while CONNECTION_FAILED
		// becomes Disconnected with IWNR7043E.
		super.setStatus(convertConnectionErrorReason(reason),
				buildConnectionException(reason));
	}

	@Override
	protected ConnectionException buildConnectionException(
			ConnectionErrorReason reason) {
		// This constant is the message insert for host-related errors. The SDM errors are raised
		// without it.
		String hostIdentifier = "ZOS:NATIVE";

		switch (reason) {
		case CONNECTED:
			return null;
		case UPDATING:
		case CONNECTING:
		case RECONNECTING:
			// Ignorable error
			return null;
		case UNKNOWN_HOST:
			// This can occur if we are trying to connect to a host that may not have been resolved.
			return new ConnectionException("IWNR7021E", hostIdentifier);
		case CONNECTION_FAILED:
			return new ConnectionException("IWNR7043E", hostIdentifier);
		case IO_WRITE_EXCEPTION:
			return new ConnectionException("IWNR7011E", hostIdentifier);
		case IO_READ_EXCEPTION:
			return new ConnectionException("IWNR7008E", hostIdentifier);
		case SDM_RACF_ERROR:
			return new ConnectionException("IWNR7036E");
		case SDM_DUPLICATE_INSTANCE:
			return new ConnectionException("IWNR7037E");
		case AUTHENTICATION_ERROR:
			return new ConnectionException("IWNR7038E", hostIdentifier);
		// CLOSED and both path reasons return no exception, but convertConnectionErrorReason still
		// gives CLOSED Disconnected and PATH_NOT_ACCESSIBLE Degraded.
		case CLOSED:
			return null;
		case PATH_NOW_ACCESSIBLE:
			return null;
		case PATH_NOT_ACCESSIBLE:
			return null;

		default:
			break;
		}
		// Reached for any reason not listed above.
		return new ConnectionException("IWNR7099E");
	}
	
	/**
	 * Handles ignorable Connection Error Reasons as being a connected state
	 */
	private ConnectionStatus convertConnectionErrorReason(ConnectionErrorReason reason){
		switch (reason) {
		case CONNECTED:
		case PATH_NOW_ACCESSIBLE:
			return ConnectionStatus.Connected;
		case UPDATING:
		case CONNECTING:
		case RECONNECTING:
			return ConnectionStatus.Connecting;
		case PATH_NOT_ACCESSIBLE:
			return ConnectionStatus.Degraded;
		// This branch covers UNKNOWN_HOST, CLOSED, the I/O, SDM and authentication reasons, and
		// any other unlisted value.
		default:
			// Unrecoverable errors fall into disconnected
			return ConnectionStatus.Disconnected;
		}
	}
	@Override
	public ServerMappingResult removeStorageFromConnection() {
		// The native connection always uses the "ZOS:NATIVE" hardware location.
		ServerMappingResult res = CSM.getEssHwMgr().removeZOSConnection("ZOS:NATIVE");
		// A result carrying IWNH1204E is replaced with a new empty ServerMappingResult, so callers
		// never see that key.
		if ("IWNH1204E".equals(res.getMsgKey())) {
			return new ServerMappingResult();
		}
		return res;
	}
	@Override
	public String getHardwareLocation() {
		// This is the same location string used in removeStorageFromConnection and in the message
		// inserts.
		return "ZOS:NATIVE";
	}
}
