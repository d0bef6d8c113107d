package com.ibm.storage.csm.gui.hostsystems;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Contains all of the information for a connection to a host system on a single server
 */
public class HostSystemConnection {

	/**
	 * Every getter reads this descriptor on each call, so toXML reflects the descriptor's state at
	 * the time it is called.
	 */
	private ConnectionDescriptor connectionDescriptor;
	private Collection<String> associatedSessions;

	/**
	 * When the sysplex has not been determined yet
	 */
	public static final String SYSPLEX_UNKNOWN = "SYSPLEX_UNKNOWN";

	/**
	 * The sysplex name when it's not defined
	 */
	public static final String SYSPLEX_NOT_DEFINED = "SYSPLEX_NOT_DEFINED";

	/**
	 * Constant definition for indicating a ZOS_NATIVE connection type
	 */
	public static final String TYPE_ZOS_NATIVE = "ZOS_NATIVE";

	/**
	 * Constant definition for indicating a ZOS_IP connection type
	 */
	public static final String TYPE_ZOS_IP = "ZOS_IP";

	/**
	 * Constant definition for indicating an AIX connection type
	 */
	public static final String TYPE_AIX = "AIX";


	/**
	 * Constant for operating system support "no support"
	 */
	public static final int OS_NO_SUPPORT = 0;

	/**
	 * Constant for operating system support "open systems support"
	 */
	public static final int OS_SUPPORT_OPEN = 1;

	/**
	 * Constant for operating system support "Z systems support"
	 */
	public static final int OS_SUPPORT_Z = 2;

	/**
	 * Constant for operating system support "zOS and Open Systems support"
	 */
	public static final int OS_SUPPORT_ALL = 3;

	/**
	 *
	 * @param connDesc	the descriptor of the connection to the host system
	 * @param sessions	a list of the session names associated with this host connection
	 */
	public HostSystemConnection(ConnectionDescriptor connDesc, Collection<String> sessions) {
		connectionDescriptor = connDesc;
		associatedSessions = sessions;
		// A null sessions argument becomes an immutable empty set, so toXML can iterate without a
		// null check. A non-null collection is stored as given, not copied.
		if (associatedSessions == null) {
			associatedSessions = Collections.emptySet();
		}
	}


	public String toXML( Locale locale ){
		StringBuffer xml = new StringBuffer();
		StorageSystem[] storageSystems;
		// For ZOS_NATIVE the storage list comes from the manager's native-connection query. Every
		// other type is looked up by this descriptor's connection ID.
		if (TYPE_ZOS_NATIVE.equals(connectionDescriptor.getTypeName())) {
			storageSystems = CSMSystem.getHWManager().getStorageSystemsForZOSNativeConnection();
		}
		else {
			storageSystems = CSMSystem.getHWManager().getStorageSystemsByConnectionID(connectionDescriptor.getID());
		}
		// Attributes are alternating name and value pairs, and their order in the tag follows this
		// array. The getters used here return "" or a sysplex constant rather than null for
		// missing user, messages and names.
		xml.append( XMLUtils.createOpenTag("hostSystem", new String[]{
				"ip", getHostName(),
				"port", getPort(),
				"type", getType(),
				"status", getStatusAsString(),
				"remoteStatus", getRemoteStatus(),
				"internalID", getID(),
				"username", getUsername(),
	   			"modifiable", Boolean.toString(isModifiable()),
	   			"enableSupport", Boolean.toString(getEnableSupport()),
	   			"osSupport", String.valueOf(getOSSupport()),

	   			"connMsg", getConnectionMessage(locale),
	   			"remoteConnMsg", getRemoteConnectionMessage(locale),
	   			"connProperName", getProperName(),
	   			"systemName", getSystemName(),
	   			"sysplexName", getSysplexName(),
		}) );

		for (String session : associatedSessions) {
			xml.append(XMLUtils.createOpenTag("session", new String[] {
					"name", session,
		   			"onLocalServer", Boolean.toString(CSMSystem.getInstance().isSessionKnown(session))
			}));
			xml.append(XMLUtils.createCloseTag("session"));
		}

		for( StorageSystem storage : storageSystems ){
			xml.append(XMLUtils.createOpenTag("storage",
					new String[] {
							"name", storage.getName(),
							"redundant", storage.getConnections().length>1?"true":"false"
					} ));
			xml.append(XMLUtils.createCloseTag("storage"));
		}
		xml.append( XMLUtils.createCloseTag("hostSystem") );

		return xml.toString();
	}




	/**
	 * @return collection of the associated storage sessions for this host system
	 */
	public Collection<String> getAssociatedSessions(){
		return associatedSessions;
	}

	/**
	 * @return The host name for the connection
	 */
	public String getHostName(){
		// InetSocketAddress.getHostName may do a reverse lookup when the address was built from a
		// literal IP.
		InetSocketAddress inet = connectionDescriptor.getSocketAddress();
    	return inet.getHostName();
	}

	/**
	 * @return The status of the connection from this server to the host system
	 */
	public String getStatusAsString(){
		return connectionDescriptor.getConnectionStatus().toString();
	}

	public ConnectionStatus getStatus() {
		return connectionDescriptor.getConnectionStatus();
	}

	/**
	 * @return The status of the connection from the partner server to the host system
	 */
	public String getRemoteStatus(){
		return connectionDescriptor.getRemoteConnectionStatus().toString();
	}

	/**
	 * @return The connection ID for the connection
	 */
	public String getID(){
		return String.valueOf(connectionDescriptor.getID());
	}

	/**
	 * @return The username for the connection
	 */
	public String getUsername(){
		PasswordAuthentication pa = connectionDescriptor.getAuthentication();
		if (pa != null) {
			return pa.getUserName();
		}
		// An empty string keeps the username attribute present in the XML.
		return ""; // if no pa, then we won't know username
	}

	/**
	 * @return The port number of the connection
	 */
	private String getPort(){
		InetSocketAddress inet = connectionDescriptor.getSocketAddress();
    	return String.valueOf(inet.getPort());
	}

	/**
	 * @return The type of the connection
	 */
	public String getType(){
		return connectionDescriptor.getTypeName();
	}

	/**
	 * @return Whether updates to this connection are allowed
	 */
	private boolean isModifiable() {
		return connectionDescriptor.updatesAllowed();
	}

	public String getConnectionMessage(Locale locale) {
		String msgKey = connectionDescriptor.getLastReason().getMsgKey();
		String[] inserts = connectionDescriptor.getLastReason().getInserts();
		// A null or empty message key skips the message lookup and yields "".
		if( msgKey != null && msgKey.length() > 0 ){
			return MessageProvider.getMessageWithHelpLinks( msgKey, inserts, locale  );
		}
		return "";
	}

	public String getRemoteConnectionMessage( Locale locale ){
		String msgKey = connectionDescriptor.getRemoteLastReason().getMsgKey();
		String[] inserts = connectionDescriptor.getRemoteLastReason().getInserts();
		if( msgKey != null && msgKey.length() > 0 ){
			return MessageProvider.getMessageWithHelpLinks( msgKey, inserts, locale );
		}
		return "";
	}


	/**
	 * @return Whether the user can enable or disable this connection
	 */
	private boolean getEnableSupport() {
		return connectionDescriptor.supportsDeactivation();
	}

	/**
	 * @return Which operating systems are supported by this connection
	 */
	private int getOSSupport() {
		boolean openSupport = connectionDescriptor.isSupportedOnOpenSystems();
		boolean zSupport = connectionDescriptor.isSupportedOnZSystems();
		// open plus z gives 3, open only gives 1, z only gives 2, and neither gives 0. This
		// matches OS_SUPPORT_OPEN (1) plus OS_SUPPORT_Z (2) equalling OS_SUPPORT_ALL (3).
		if (openSupport && zSupport) {
			return OS_SUPPORT_ALL;
		}
		else if (openSupport) {
			return OS_SUPPORT_OPEN;
		}
		else if (zSupport) {
			return OS_SUPPORT_Z;
		}
		return OS_NO_SUPPORT;
	}

	/**
	 * @return The proper name for this connection
	 */
	public String getProperName() {
		return connectionDescriptor.getConnectionHostnameRepresentation();
	}

	/**
	 * @return The system name for this connection
	 */
	public String getSystemName() {
		String systemName = null;
		// Only z/OS IP and z/OS native descriptors carry a system name. Any other type falls
		// through to "".
		if (connectionDescriptor instanceof ZOSIPConnectionDescriptor) {
			systemName = ((ZOSIPConnectionDescriptor) connectionDescriptor).getSystemName();
		}
		else if (connectionDescriptor instanceof ZOSNativeConnectionDescriptor) {
			systemName = ((ZOSNativeConnectionDescriptor) connectionDescriptor).getSystemName();
		}
		if (systemName == null) {
			return "";
		}
		return systemName;
	}

	/**
	 * @return The sysplex name for this connection
	 */
	public String getSysplexName() {
		String sysplexName = null;
		if (connectionDescriptor instanceof ZOSIPConnectionDescriptor) {
			sysplexName = ((ZOSIPConnectionDescriptor) connectionDescriptor).getSysplexName();
		}
		else if (connectionDescriptor instanceof ZOSNativeConnectionDescriptor) {
			sysplexName = ((ZOSNativeConnectionDescriptor) connectionDescriptor).getSysplexName();
		}
		// A null sysplex maps to SYSPLEX_UNKNOWN and an empty one maps to SYSPLEX_NOT_DEFINED, so
		// callers never receive null or "".
		if (sysplexName == null) {
			return SYSPLEX_UNKNOWN;
		}
		if (sysplexName.equals("")) {
			return SYSPLEX_NOT_DEFINED;
		}
		return sysplexName;
	}
}
