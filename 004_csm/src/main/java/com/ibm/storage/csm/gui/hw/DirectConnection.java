/*
 * Abstract HWConnection subclass that forwards the server config and storage system list to the
 * superclass and reports the "Direct Connect" label from getType unless a subclass overrides it.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ServerConfig;

import java.util.ArrayList;

public abstract class DirectConnection extends HWConnection {

	public static final String DIRECT_CONNECT = "Direct Connect";
	
	public DirectConnection(ServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems){
		super(_serverConfig, _storageSystems);
	}

	@Override
	public String getType(){
		return DirectConnection.DIRECT_CONNECT;
	}
}
