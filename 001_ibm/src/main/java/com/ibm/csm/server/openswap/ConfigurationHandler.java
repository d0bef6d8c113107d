package com.ibm.csm.server.openswap;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.openswap.comm.msg.IOResponse;

import java.util.Collection;
import java.util.Date;

/**
 * Callbacks that record the outcome of loading, purging and swapping a configuration of pairs of
 * type P.
 */
public interface ConfigurationHandler<P extends Pair> {

	/**
	 * Updates all of the pairs that failed to get loaded into the configuration.
	 * @param configuration the configuration that failed to load
	 * @return the results recorded on the pairs
	 */
	public Collection<CmdResult> configurationLoadFailed(Configuration<P> configuration);

	/**
	 * Records a result on each pair after a purge failed, and returns those results.
	 */
	public Collection<CmdResult> configurationPurgeFailed(Configuration<P> configuration);
	
	/**
	 * Records the result of the exception on the pairs.
	 * @param configuration the exception raised by the load
	 */
	public void configurationLoadFailed(ConfigurationException configuration);

	/**
	 * Records the exception's result on the pairs of the session.
	 */
	public void conifgurationPurgeFailed(ConfigurationException configuration);
	
	/**
	 * Marks the connected pairs of the configuration as being in the consistency group.
	 * @param configuration the loaded configuration
	 */
	public RMCmdResult configurationLoaded(Configuration<P> configuration);
	/**
	 * Takes the connected pairs out of the consistency group.
	 */
	public void configurationPurged(Configuration<P> configuration);
	
	/**
	 * Records a lost-connection result on each given pair. The collection may be empty.
	 */
	public void pairsAreDisconnected(Collection<P> pairs, ConnectionDescriptor connection);
	
	public void handleIOCommandFailed(IOResponse response);
	
	/**
	 * Replaces the last result of all pairs with a neutral message.
	 */
	public void resetMessagesOnAllPairs();
	
	public void consoleMessage(String messageId, String... inserts);
	
	/**
	 * Updates the consistency of the pairs in the consistency group after a swap.
	 * @param timestamp the time the pairs are consistent to
	 */
	public void updatePairsAfterSwap(Date timestamp);
	
}
