package com.ibm.csm.server.hw.svc.db;

/**
 * The schema and tables of the SVC hardware layer in the server database.
 */
public interface DBConstants
{
	/** The schema of the SVC hardware layer tables. */
	String SVC_SCHEMA = "SVCHWL";

	/** The server locations (connections) with their credentials. */
	String TABLE_SERVER_LOCATION_MAPPING = SVC_SCHEMA + ".LSSERVERLOCATIONMAPPING";

	/** The clusters reached through each server location. */
	String TABLE_CLUSTER_SERVER_MAPPING = SVC_SCHEMA + ".CLUSTERSERVERMAPPING";
}
