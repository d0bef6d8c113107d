/*
 * Reports the status of an XIV storage system to the GUI by casting the wrapped base storage
 * system to XIV and reading its overall local and remote connection status. Status strings pass
 * through one mapping that yields either a short status key or a longer reason text, while state
 * strings come straight from the status value.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.replication.hw.XIV;

public class XIVStorageSystem extends StorageSystem {
	
	public XIVStorageSystem(com.ibm.replication.hw.StorageSystem _system) {
		super(_system);
	}
	
	public XIVStorageSystem(com.ibm.replication.hw.StorageSystem _system, String type) {
		super(_system, type);
	}	
	
	@Override
	public String getStatusString() {
		// Short form, for example Connecting gives "Connected".
		return (convertConnectionStatusToJSKey(overallStatusStr(), false));
	}
	
	@Override
	public String getStatusStringLong() {
		// Long form, for example Connecting gives "Connecting" and Disconnecting gives the
		// disconnected reason text.
		return (convertConnectionStatusToJSKey(overallStatusStr(), true));
	}

	@Override
	public String getStateString() {
		return (overallStatusStr().getState());
	}
	
	@Override
	public String getRemoteStatus() {
		return (convertConnectionStatusToJSKey(overallRemoteStatus(), false));
	}
	
	@Override
	public String getRemoteState() {
		ConnectionStatus status = overallRemoteStatus();
		return(status.getState());
	}	
	
	private ConnectionStatus overallStatusStr() {
		// Assumes the wrapped system is an XIV; any other type throws a ClassCastException.
		return ((XIV)baseStorageSystem).getOverallConnectionStatus();		
	}
	
	private ConnectionStatus overallRemoteStatus() {
		return ((XIV)baseStorageSystem).getOverallRemoteConnectionStatus();	
	}	
	
	private String convertConnectionStatusToJSKey(ConnectionStatus status, boolean isLongForm) {		
		String statusStr = null;
		String reason = null;

		// A null status makes this switch throw a NullPointerException.
		switch (status) {
		case Connected:
			statusStr = "Connected"; 
			reason = "Connected";
			break;
		case Connecting:
			// Connecting counts as Connected in the short key, and only the long form tells the
			// two apart.
			statusStr = "Connected"; 
			reason = "Connecting";			
			break;
		case Degraded:
			statusStr = "Degraded"; 
			reason = "Degraded - at least one connection is not connected or has a degraded connection";
			break;
		case Disconnected:
			statusStr = "Disconnected"; 
			reason = "Disconnected - copy services cannot currently be managed";
			break;
		// Disconnecting is reported exactly like Disconnected in both forms.
		case Disconnecting:
			statusStr = "Disconnected"; 
			reason = "Disconnected - copy services cannot currently be managed";
			break;
		case Pending:
			statusStr = "Pending";  
			reason = "Pending";
			break;
		case Uninitialized:
			statusStr = "Unknown";  
			reason = "Unknown";
			break;
		case Unknown:
			statusStr = "Unknown";
			reason = "Unknown";
			break;
		// Any status not listed above falls back to Unknown in both forms.
		default:
			statusStr = "Unknown";
			reason = "Unknown";			
		}
		if (isLongForm) {
			return(reason);
		} else {
			return(statusStr);
		}
	}
}
