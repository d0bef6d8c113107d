package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.OpenswapFeatureCode;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.Volume;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Scans a session of {@link HSConfigPair HSConfigPairs} and determines which pairs 
 * are on supported hardware and which are not.
 */
public class SupportedHardwareAnalyzer {
	private final Session<HSConfigPair> session;
	
	public SupportedHardwareAnalyzer(final Session<HSConfigPair> session) {
		this.session = session;
	}
	
	/**
	 * Sorts the pairs of each box by whether the box has the OpenSwap feature code installed.
	 * 
	 * @return the analysis of the session
	 */
	public SupportedHardwareAnalysis analyzeSession() {
		// Each pair is grouped under both its source and target box, so the feature code is
		// checked once per box rather than once per pair.
		BoxPairMap boxPairMap = breakOutPairsByBox();
		
		SupportedHardwareAnalysis analysis = new SupportedHardwareAnalysis();
		
		FeatureCodeServiceLocator serviceLocator = FeatureCodeServiceLocator.getInstance();
		OpenswapFeatureCode openSwapFeatureCode = new OpenswapFeatureCode();
		
		Set<HSConfigPair> supportedPairs = new HashSet<HSConfigPair>();
		Set<HSConfigPair> unsupportedPairs = new HashSet<HSConfigPair>();
		
		// Map iteration order is unspecified, but the analysis sorts the pairs itself.
		for (Map.Entry<String, Set<HSConfigPair>> entry : boxPairMap.entrySet()) {
			FeatureCodeService featureCodeService = serviceLocator.getFeatureCodeService(entry.getKey());
			Set<HSConfigPair> pairsOnBox = entry.getValue();
			
			// If only one of a pair's two boxes has the feature, the pair is unsupported.
			if (featureCodeService.isFeatureCodeInstalled(openSwapFeatureCode)) {
				supportedPairs.addAll(pairsOnBox);
			}
			else {
				unsupportedPairs.addAll(pairsOnBox);
			}
		}
		
		supportedPairs.removeAll(unsupportedPairs);
		analysis.addPairsOnSupportedHardware(supportedPairs);
		analysis.addPairsOnUnsupportedHardware(unsupportedPairs);
		
		return analysis;
	}

	/**
	 * Parses out the pairs so we can scan them to determine if the storage associated with each pair have
	 * the OpenSwap feature code installed on them.
	 * 
	 * @return
	 */
	protected BoxPairMap breakOutPairsByBox() {
		BoxPairMap boxMap = new BoxPairMap();
		
		Collection<HSConfigPair> allPairsInSession = session.getPairs();
		for (HSConfigPair pair : allPairsInSession) {
			boxMap.add(pair);
		}
		
		return boxMap;
	}
	
	/**
	 * Backing map implementation for creating the mapping of each box name to a set of connections associated
	 * with that box.
	 */
	private class BoxPairMap extends HashMap<String, Set<HSConfigPair> > {
		private static final long serialVersionUID = 1L;

		/**
		 * Adds the specified pair to the sets of both its source box and its target box.
		 * @param pair connection to add
		 */
		public void add(final HSConfigPair pair) {
			String sourceKey = getKey(pair.getSource());
			String targetKey = getKey(pair.getTarget());
			
			add(sourceKey, pair);
			// When source and target are on the same box, the HashSet keeps a single entry for the
			// pair.
			add(targetKey, pair);
		}
		
		/**
		 * Method to add a pair for specific name to the set of connections associated with the name.
		 * @param key key connection to add the connection to
		 * @param pair connection to add the connections to the Query entry.
		 */
		protected void add(final String key, final HSConfigPair pair) {
			Set<HSConfigPair> pairsOnBox = get(key);
			if (pairsOnBox == null) {
				pairsOnBox = new HashSet<HSConfigPair>();
				put(key, pairsOnBox);
			}
			pairsOnBox.add(pair);
		}

		
		/**
		 * Gets the key of a volume, which is its box name.
		 * 
		 * @param volume
		 */
		protected String getKey(final Volume volume) {
			// Box name is the grouping key, so volumes on the same box share one feature check.
			return volume.getBoxName();
		}
	}	
}
