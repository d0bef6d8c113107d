package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * PortPairTable is the table that will be used to store all of the mappings
 * that are in the port pair files. It is used to look up port pairings
 * based on session or pair info.
 */
public class PortPairTable
{
	// needed to get the message keys
	private RMCmdResult results = null;
	// The table that will contain the mappings
	private Hashtable<String, PortPairsMapping> pairingTable = new Hashtable<String, PortPairsMapping>();

	public PortPairTable()
	{
		// Starts with IWNR5302I and no inserts. setResultKey replaces the key and addCmdResult
		// appends to it.
		results = new RMCmdResult("IWNR5302I", new String[]{});
	}

	/**
	 * Gets the ports for source->target direction the ArrayList<PortPairs>
	 */
	public ArrayList<PortPair> getPorts(String sourceBox,
			String targetBox,
			int sourceLSS,
			int targetLSS,
			String sessionName)
	{
		PortPairsMapping map = null;
		// generate the keys in the order of best practice
		// add them to the array list in that order
		ArrayList<String> keyList = new ArrayList<String>(6);
		// LSS values are padded to two hex digits, e.g. 10 gives "0x0a". getMapping uppercases the
		// keys, so case does not matter.
		String sourceLSSStr = String.format("0x%02x",new Integer(sourceLSS));
		String targetLSSStr = String.format("0x%02x",new Integer(targetLSS));
		// The order is LSS keys in both directions, then session keys, then box keys. The first
		// hit wins, so the most specific entry overrides the broader ones.
		keyList.add(PortPairsMapping.buildLSStoLSSKey(sourceBox,sourceLSSStr,targetBox,targetLSSStr));
		keyList.add(PortPairsMapping.buildLSStoLSSKey(targetBox,targetLSSStr,sourceBox,sourceLSSStr));
		keyList.add(PortPairsMapping.buildSessionKey(sourceBox,targetBox,sessionName));
		keyList.add(PortPairsMapping.buildSessionKey(targetBox,sourceBox,sessionName));
		keyList.add(PortPairsMapping.buildBoxtoBoxKey(sourceBox,targetBox));
		keyList.add(PortPairsMapping.buildBoxtoBoxKey(targetBox,sourceBox));

		map = getMapping(keyList);
		// if we found the mapping, return based on source and target, otherwise return null
		if( map != null )
		{
			// Only sourceBox and sourceLSS are passed, even when the match came from a reversed
			// key.
			return map.getPortsList(sourceBox,sourceLSS);
		}
		return null;
	}

	// Get a mapping from the key list based on the order of best practice
	private PortPairsMapping getMapping(ArrayList<String> keyList)
	{
		final String METHOD = "getMapping";
		Log.entry(this,METHOD);
		// loop through the key list in order and return the first one found.
		PortPairsMapping mapping = null;
		for( String key : keyList )
		{
			// putPorts stores keys uppercased, so lookups must uppercase too or they never match.
			key = key.toUpperCase();
			Log.trace(this,METHOD,key);
			mapping = pairingTable.get(key);
			if( mapping != null )
				return mapping;
		}
		Log.exit(this,METHOD,"no mapping found");
		return null;
	}

	/**
	 * Adds this mapping into the pairingTable
	 */
	public void putPorts( PortPairsMapping mapping )
	{
		final String METHOD = "putPorts";
		// The reverse mapping is removed unless this is a single direction entry.
		boolean removeReverseMapping = true;
		PortPairsMapping.BoxPortPairs bpp = mapping.getBoxPortPairs();
		if (bpp != null && bpp.isEntrySingleDirection()) {
			removeReverseMapping = false;
			Log.trace(this, METHOD, "a single direction entry was found: " + mapping);
		}
		
		if (removeReverseMapping) {
			// Removing the reverse key lets a later bidirectional entry replace one for the
			// opposite direction. A single direction entry keeps it, so both directions can
			// coexist.
			pairingTable.remove(mapping.getPortPairingReverseKey().toUpperCase());
		}
		// Putting the same key again replaces the earlier mapping, so the last entry read wins.
		pairingTable.put(mapping.getPortPairingKey().toUpperCase(), mapping);
	}

	/**
	 * Clears out the table
	 */
	public void clear(){
		pairingTable.clear();
	}

	/**
	 * Gets the result for the read
	 */
	public RMCmdResult getResults()
	{
		return results;
	}
	
	/**
	 * Sets the message for the results
	 */
	public void setResultKey( String msgKey )
	{
		results.setMsgKey(msgKey);
	}

	/**
	 * adds a command result to the existing results
	 * @param result
	 */
	public void addCmdResult( CmdResult result )
	{
		// just blindly append the data
		results.appendMsg(new CmdResult[]{ result });
	}
}
