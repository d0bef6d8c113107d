/*
 * Holds the stored settings of one connection to a host or storage system, plus two status views.
 * One view is this server's status and reason; the other is the status and reason the partner
 * server reported. Subclasses pass in their type name and override the capability methods, which
 * default to false. updateRemoteConnectionStatus and resetRemoteConnectionStatus change the remote
 * view and report whether it changed, while the naming methods build host:port text for display
 * and toString.
 */
package com.ibm.csm.common.connections;

import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Describes a connection from the server to a host system or a storage system: its stored
 * settings (id, address, log on, display name, system id, node, enabled), the status of the
 * connection from this server and from the partner server, and the reason of each status. The
 * class name of a descriptor is what the database stores as the connection type.
 */
public abstract class ConnectionDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The type name of a connection whose kind of host is not known. */
	public static final String TYPE_UNKNOWN = "Unknown";

	/**
	 * The ID stays -1 until setID assigns one; the copy constructor carries it over.
	 */
	private int id = -1;
	private InetSocketAddress socketAddress;
	private PasswordAuthentication authentication;
	private String displayName;
	private String systemID;
	private int node;
	private boolean enabled = true;
	private String type;

	/**
	 * A new descriptor starts as Disconnected locally and Unknown for the partner, with empty
	 * reasons on both sides.
	 */
	private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
	private CmdResult lastReason = new CmdResult();
	private ConnectionStatus remoteConnectionStatus = ConnectionStatus.Unknown;
	private CmdResult remoteLastReason = new CmdResult();

	protected ConnectionDescriptor(String type)
	{
		this.type = type;
	}

	protected ConnectionDescriptor(String type, InetSocketAddress socketAddress)
	{
		this(type);
		this.socketAddress = socketAddress;
	}

	/**
	 * Copies the settings and the status of another descriptor.
	 */
	protected ConnectionDescriptor(String type, ConnectionDescriptor other)
	{
		// The type comes from the argument, not from other, so the settings can move into a
		// descriptor of another kind. The reason and authentication objects are shared with other
		// rather than copied.
		this(type);
		id = other.id;
		socketAddress = other.socketAddress;
		authentication = other.authentication;
		displayName = other.displayName;
		systemID = other.systemID;
		node = other.node;
		enabled = other.enabled;
		connectionStatus = other.connectionStatus;
		lastReason = other.lastReason;
		remoteConnectionStatus = other.remoteConnectionStatus;
		remoteLastReason = other.remoteLastReason;
	}

	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public InetSocketAddress getSocketAddress()
	{
		return socketAddress;
	}

	public void setSocketAddress(InetSocketAddress socketAddress)
	{
		this.socketAddress = socketAddress;
	}

	public PasswordAuthentication getAuthentication()
	{
		return authentication;
	}

	public void setAuthentication(PasswordAuthentication authentication)
	{
		this.authentication = authentication;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getSystemID()
	{
		return systemID;
	}

	public void setSystemID(String systemID)
	{
		this.systemID = systemID;
	}

	public int getNode()
	{
		return node;
	}

	public void setNode(int node)
	{
		this.node = node;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/** @return the kind of host the connection goes to, for example AIX, ZOS_IP or ZOS_NATIVE */
	public String getTypeName()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public ConnectionStatus getConnectionStatus()
	{
		return connectionStatus;
	}

	public void setConnectionStatus(ConnectionStatus connectionStatus)
	{
		this.connectionStatus = connectionStatus;
	}

	/** @return the reason of the current status; its message key is null when there is none */
	public CmdResult getLastReason()
	{
		return lastReason;
	}

	/**
	 * Sets the reason of the current status; a null message key clears it.
	 */
	public void setReason(String msgKey, String[] inserts)
	{
		// This replaces the reference and leaves untouched any reason object that getLastReason
		// returned earlier.
		lastReason = new CmdResult(msgKey, inserts);
	}

	/** @return the status of the connection from the partner server to the same host */
	public ConnectionStatus getRemoteConnectionStatus()
	{
		return remoteConnectionStatus;
	}

	public CmdResult getRemoteLastReason()
	{
		return remoteLastReason;
	}

	/**
	 * Takes the status and the reason the partner server reported for this connection.
	 * 
	 * @param remote the partner server's descriptor of this connection
	 * @return true if the remote status or reason changed
	 */
	public boolean updateRemoteConnectionStatus(ConnectionDescriptor remote)
	{
		// The remote argument must not be null, because it is read at once.
		ConnectionStatus status = remote.getConnectionStatus();
		CmdResult reason = remote.getLastReason();
		// The status counts as changed when it differs or when sameReason finds the reasons
		// unequal; for example, the same status with a newly added reason key is a change.
		boolean changed = (status != remoteConnectionStatus) || !sameReason(reason, remoteLastReason);
		remoteConnectionStatus = status;
		// A null reason is stored as an empty CmdResult, so remoteLastReason is never null and
		// resetRemoteConnectionStatus can safely call getMsgKey on it.
		remoteLastReason = (reason == null) ? new CmdResult() : reason;
		return changed;
	}

	/**
	 * Forgets the status the partner server reported, for example when the partner is gone.
	 * 
	 * @return true if the remote status or reason changed
	 */
	public boolean resetRemoteConnectionStatus()
	{
		// A change is reported only if there was something to clear: a known status or a reason
		// with a message key.
		boolean changed = (remoteConnectionStatus != ConnectionStatus.Unknown)
				|| (remoteLastReason.getMsgKey() != null);
		remoteConnectionStatus = ConnectionStatus.Unknown;
		remoteLastReason = new CmdResult();
		return changed;
	}

	private static boolean sameReason(CmdResult a, CmdResult b)
	{
		// A null CmdResult and one with a null key both count as no reason.
		String keyA = (a == null) ? null : a.getMsgKey();
		String keyB = (b == null) ? null : b.getMsgKey();
		if (keyA == null ? keyB != null : !keyA.equals(keyB)) {
			return false;
		}
		// Here the keys match, so a non-null key means both objects are non-null and their inserts
		// decide, compared element by element. Two reasons without keys are equal whatever their
		// inserts are.
		return keyA == null || Arrays.equals(a.getInserts(), b.getInserts());
	}

	/**
	 * @return host:port of the connection ([host]:port for an IPv6 address), or the type name when
	 *         the connection has no address
	 */
	public String getConnectionHostnameRepresentation()
	{
		if (socketAddress == null) {
			return getTypeName();
		}
		String host = socketAddress.getHostString();
		// A colon in the host marks an IPv6 literal, and brackets keep it apart from the port. For
		// example, fe80::1 on port 1234 gives [fe80::1]:1234, while host1 gives host1:1234.
		if (host.indexOf(':') >= 0) {
			host = "[" + host + "]";
		}
		return host + ":" + socketAddress.getPort();
	}

	/** @return the name that shows the connection among the storage connections */
	public String getNameAsStorageConnection()
	{
		// An empty display name counts as unset and falls back to host:port, or to the type name
		// when there is no address.
		if (displayName != null && displayName.length() > 0) {
			return displayName;
		}
		return getConnectionHostnameRepresentation();
	}

	/** @return true if the connection serves hosts of open systems; the kinds that do say so */
	public boolean isSupportedOnOpenSystems()
	{
		return false;
	}

	/** @return true if the connection serves z/OS hosts; the kinds that do say so */
	public boolean isSupportedOnZSystems()
	{
		return false;
	}

	/** @return true if the user can deactivate (disable) and activate the connection */
	public boolean supportsDeactivation()
	{
		return false;
	}

	/** @return true if the user can change the address and log on of the connection */
	public boolean updatesAllowed()
	{
		return false;
	}

	@Override
	public String toString()
	{
		// For example, a descriptor with no ID and no address shows as its simple class name
		// followed by [ID=-1, type, type, Disconnected], because the address part falls back to
		// the type name.
		return getClass().getSimpleName() + "[ID=" + id + ", " + getConnectionHostnameRepresentation()
				+ ", " + type + ", " + connectionStatus + "]";
	}
}
