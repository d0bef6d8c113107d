package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.CommandInformation;
import com.ibm.ess.api.client.ZOSCCWResult;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.events.ZOSEventManager;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * All behaviour belongs to implementations, including thread safety and whether the returned
 * collections and maps are live or copies.
 */
public interface IZOSConnectionMonitor {
	/**
	 * Returns whether any of the paths to the cluster are connected.
	 * 
	 * @return <code>true</code> if any paths are connected; <code>false</code> otherwise.
	 */
	public abstract boolean isPathConnected();

	/**
	 * Sets the flag that indicates whether one
	 * of the paths to ZOS is connected
	 * @param isPathConnected (true if connected; false if not connected)
	 */
	public abstract void setPathConnected(boolean isPathConnected);

	/**
	 * Gets a reference to the CCW pipeWrapper framework implementation
	 * @return
	 */
	public abstract IZOSCCWPipeWrapper getCCWPipeWrapper();

	/**
	 * Gets a reference to the discovery helper
	 * @return
	 */
	public abstract ZOSDiscoveryHelper getZOSDiscoveryHelper();

	/**
	 * Shuts down this monitor
	 */
	public abstract void shutdown();
	
	public abstract void addCluster(ZOSSocketCommunicationHandler cluster);
	public abstract void removeCluster(ZOSSocketCommunicationHandler cluster);
	public abstract void purgeIsCkdMaps();
	public abstract boolean isClusterListEmpty();
	public abstract Collection<ZOSSocketCommunicationHandler> getClusters();
	/**
	 * Both maps are keyed by Integer.
	 */
	public abstract Map<Integer, ZOSCCWResult> getCommandResultsMap();
	public abstract Map<Integer,CommandInformation> getZOSOutstandingCommandIds();
	/**
	 * isConnected and isPathConnected are separate methods, and this interface does not tie their
	 * results together.
	 */
	public abstract boolean isConnected();
	/**
	 * Unique ID
	 * @return
	 */
	public abstract ZOSID getID();
	public ZOSEventManager getEventManager();
	/**
	 * Read together with isSysplex and getSystemName.
	 */
	public String getSysplexName();
	/**
	 * Non Sysplex Name
	 * @return
	 */
	public String getSystemName();
	public InetSocketAddress getAddress();
	/**
	 * Is this in a sysplex?
	 * @return
	 */
	public abstract boolean isSysplex();
}
