package com.ibm.csm.server.openswap;

/**
 * Extend the base Session interface with access to the
 * driver, configuration handler and swap action listener
 */
public interface OpenSwapSession<P extends Pair> extends Session<P> {
	
	/**
	 * Get the IMetroMirrorDriver associated with this
	 * Session.  
	 * 
	 * The IMetroMirrorDriver is the access point into 
	 * creating/removing pairs on this system
	 * */
	public IMetroMirrorDriver getMetroMirrorDriver();
	
	/**
	 * Handles configurations for this session's pair type P.
	 */
	public ConfigurationHandler<P> getConfigurationHandler();
	
	/**
	 * Get the ISwapActionListener.  This listener
	 * is notified when certain actions are executed so 
	 * that additional work can be done
	 *
	 */
	public ISwapActionListener getSwapActionListener();
}
