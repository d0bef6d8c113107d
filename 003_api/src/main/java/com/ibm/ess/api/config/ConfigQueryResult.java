package com.ibm.ess.api.config;

/**
 * 
 * This class encapsulates the return information required by a configuration query operation
 */
public final class ConfigQueryResult extends DualCommandResult {
	
	/** Configuration of the ESS retrieved in the configuration query */
	private final ESSConfig essConfig;

	/**
	 * Constructor used to package return code and configuration completely.
	 * @param essConfig_ - configuration retrieved
	 * @param returnCodeVal_ - overall return code
	 * @param returnCodeCluster0Val_ - return code from Cluster 0
	 * @param returnCodeCluster1Val_ - return code from Cluster 1
	 */
	public ConfigQueryResult(ESSConfig essConfig_, int returnCodeVal_, int returnCodeCluster0Val_, int returnCodeCluster1Val_) {
		// Response data is always null here, and the parsed configuration is carried in essConfig
		// instead.
		super(returnCodeVal_, returnCodeCluster0Val_, returnCodeCluster1Val_, null);
		essConfig = essConfig_;
	}

	/**
	 * Accessor for the configuration information.
	 * @return ESSConfig object mapping to configuration in the query
	 */
	public final ESSConfig getEssConfig() {
		// Returns null if the constructor was given null, since it does no check.
		return essConfig;
	}
}
