/*
 * Exposes two string constants from a class loaded by name through TPCClassProxy, using the lazily
 * built single instance; when that class is missing, getConstant returns the literal defaults set
 * here, such as tpc.environment for ENV_PROPERTY.
 */
package com.ibm.replication.tpc.proxy;

/**
 * Proxy class for TPC Environment constants.
 */
public class Environment extends TPCClassProxy<String> {

	private static final String PROXY_CLASS_NAME = "com.tivoli.sanmgmt.Environment";
	
	private static class EnvironmentHolder 
    {
	     public static final Environment INSTANCE = new Environment();
	}
		
	public static Environment getInstance() 
    {
		return EnvironmentHolder.INSTANCE;
	}
	
	private Environment() 
    {
	    super(PROXY_CLASS_NAME);
		defaults.put("ENV_PROPERTY", "tpc.environment");
		defaults.put("ENV_REPLICATION_SERVER", "Replication_Server");
	}
	
	// ENV_* values
	
	public static String getEnvProperty() { return getInstance().getConstant("ENV_PROPERTY"); };
	public static String getEnvReplicationServer() { return getInstance().getConstant("ENV_REPLICATION_SERVER"); };
}
