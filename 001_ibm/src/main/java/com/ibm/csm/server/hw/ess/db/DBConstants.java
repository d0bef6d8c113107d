package com.ibm.csm.server.hw.ess.db;

/**
 * The schema and tables of the ESS hardware layer in the server database.
 */
public interface DBConstants
{
	/** The schema of the ESS hardware layer tables. */
	String ESS_SCHEMA = "ESSHWL";

	/** The server locations (connections) with their credentials, one row per location. */
	String TABLE_SERVER_LOCATION_MAPPING = ESS_SCHEMA + ".LSSERVERLOCATIONMAPPING";

	/** The storage systems reached through each server location. */
	String TABLE_ESS_SERVER_MAPPING = ESS_SCHEMA + ".ESSSERVERMAPPING";
}
