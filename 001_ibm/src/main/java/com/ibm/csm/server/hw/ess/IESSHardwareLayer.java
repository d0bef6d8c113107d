/*
 * Holds shared constants for the ESS hardware layer: one reader/writer lock, server type names and
 * numeric codes, and array index positions. The positions cover internal device mappings, the
 * external parameter lists for each server type, and an ESS information array. An index only has
 * meaning together with the server type of the array, because several layouts reuse the same
 * numbers.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.hw.IHardwareLayer;
import com.ibm.csm.server.util.SingleWriterMultipleReaderLock;

/**
 * Contains static values for a IESSHardwareLayer
 */
public interface IESSHardwareLayer extends IHardwareLayer
{

	/**
	 * Interface fields are implicitly static and final, so every implementor shares this single
	 * lock instance.
	 */
	public static final SingleWriterMultipleReaderLock LOCK_ESS_LOCATION = new SingleWriterMultipleReaderLock(
			"LOCK_ESS_LOCATION");

	/**
	 * The four server type names, ICAT, API, ESSNI and ZOS, used by the mapping layouts below.
	 */
	public static final String SERVER_TYPE_ESS_ICAT = "ICAT";

	public static final String SERVER_TYPE_ESS_API = "API";

	public static final String SERVER_TYPE_ESS_ESSNI = "ESSNI";

	public static final String SERVER_TYPE_ESS_ZOS = "ZOS";

	/**
	 * Counts of external parameters per server type. Each count is one more than the highest
	 * zero-based EXTERNAL_PARAM index of that layout. Example: ESSNI indices run 0 to 4, giving 5,
	 * and adding DEVICE_NAME at 5 gives 6.
	 */
	public static final int NUMBER_MAPPINGS_ESS_ZOS_PARAMETERS = 4;

	public static final int NUMBER_MAPPING_ESS_ICAT_PARAMETERS = 3;

	public static final int NUMBER_MAPPING_ESS_ESSNI_PARAMETERS = 5;

	public static final int NUMBER_MAPPING_ESS_ESSNI_PARAMETERS_DEVICE = 6;

	public static final int NUMBER_MAPPING_ESS_API_PARAMETERS = 8;

	public static final int NUMBER_MAPPING_ESS_API_DEVICE_PARAMETERS = 9;

	public static final int NUMBER_MAPPING_ESS_API_SITE_LOC_PARAMETERS = 10;

	/**
	 * Numeric server type codes. Each one equals the base parameter count of the same type: ZOS 4,
	 * ICAT 3, ESSNI 5, API 8.
	 */
	public static final int SERVER_TYPE_INT_ESS_ZOS = 4;

	public static final short SERVER_TYPE_INT_ESS_ICAT = 3;

	public static final short SERVER_TYPE_INT_ESS_API = 8;

	public static final short SERVER_TYPE_INT_ESS_ESSNI = 5;

	/**
	 * The number of parameters that can be stored in the device mapping
	 */
	public static final int NUMBER_MAPPING_INTERNAL_PARAMETERS = 17;

	/**
	 * Indices into the internal mapping array. The highest internal index used is 16, ESS_NAME,
	 * which fits in an array of NUMBER_MAPPING_INTERNAL_PARAMETERS, 17.
	 */
	public static final int MAPPING_PARAM_SERVER_TYPE = 1;

	public static final int MAPPING_PARAM_USERNAME = 2;

	public static final int MAPPING_PARAM_PASSWORD = 3;

	public static final int MAPPING_PARAM_UNIQUE_NAME = 4;

	public static final int MAPPING_PARAM_NOTIFICATION_PORT = 5;

	/*
	 * Internal parameter mappings for ESS location information
	 */

	// ICAT
	public static final int MAPPING_PARAM_CCW_NEW_LOCATION = 2;

	// API
	public static final int MAPPING_PARAM_SERVER_HOST_CLUSTER_0 = 6;

	public static final int MAPPING_PARAM_SERVER_PORT_CLUSTER_0 = 7;

	public static final int MAPPING_PARAM_USERNAME_CLUSTER_0 = 8;

	public static final int MAPPING_PARAM_PASSWORD_CLUSTER_0 = 9;

	public static final int MAPPING_PARAM_SERVER_HOST_CLUSTER_1 = 10;

	public static final int MAPPING_PARAM_SERVER_PORT_CLUSTER_1 = 11;

	public static final int MAPPING_PARAM_USERNAME_CLUSTER_1 = 12;

	public static final int MAPPING_PARAM_PASSWORD_CLUSTER_1 = 13;

	/**
	 * Indices 14 to 16 come after both cluster blocks, 6 to 9 and 10 to 13.
	 */
	public static final int MAPPING_PARAM_SITE_LOCATION_ID = 14;

	public static final int MAPPING_PARAM_HEARTBEAT_GUID = 15;
	
	public static final int MAPPING_PARAM_ESS_NAME = 16;
	/**
	 * We need slightly different parameters for ESSNI support
	 */
	public static final int MAPPING_PARAM_ESSNI_MAIN_ADDR = 6;

	/**
	 * ESSNI reuses indices 6 to 9, which the API layout gives to cluster 0. Which meaning applies
	 * depends on the mapping's server type.
	 */
	public static final int MAPPING_PARAM_ESSNI_USERNAME = 7;

	public static final int MAPPING_PARAM_ESSNI_PASSWORD = 8;

	public static final int MAPPING_PARAM_ESSNI_SECONDARY_ADDR = 9;

	/**
	 * Index 10 is skipped in the ESSNI internal layout. The old and new locations sit at 11 and
	 * 12.
	 */
	public static final int MAPPING_PARAM_ESSNI_OLD_LOCATION = 11;

	public static final int MAPPING_PARAM_ESSNI_NEW_LOCATION = 12;

	/**
	 * Positions of user name and password in an external list. They clash with the API cluster-0
	 * indices below, so each list is read by its own layout.
	 */
	public static final int EXTERNAL_PARAM_USERNAME = 1;

	public static final int EXTERNAL_PARAM_PASSWORD = 2;

	/**
	 * API external layout: cluster 0 at positions 0 to 3 and cluster 1 at 4 to 7, then device name
	 * at 8 and site location at 9.
	 */
	public static final int EXTERNAL_PARAM_SERVER_HOST_CLUSTER_0 = 0;

	public static final int EXTERNAL_PARAM_SERVER_PORT_CLUSTER_0 = 1;

	public static final int EXTERNAL_PARAM_USERNAME_CLUSTER_0 = 2;

	public static final int EXTERNAL_PARAM_PASSWORD_CLUSTER_0 = 3;

	public static final int EXTERNAL_PARAM_SERVER_HOST_CLUSTER_1 = 4;

	public static final int EXTERNAL_PARAM_SERVER_PORT_CLUSTER_1 = 5;

	public static final int EXTERNAL_PARAM_USERNAME_CLUSTER_1 = 6;

	public static final int EXTERNAL_PARAM_PASSWORD_CLUSTER_1 = 7;

	public static final int EXTERNAL_PARAM_DEVICE_NAME = 8;

	public static final int EXTERNAL_PARAM_SITE_LOCATION = 9;

	/**
	 * ESSNI external layout: main address, user, password and secondary address at 0 to 3, then
	 * site location at 4 and device name at 5.
	 */
	public static final int EXTERNAL_PARAM_ESSNI_HMC_MAIN_ADDR = 0;

	public static final int EXTERNAL_PARAM_ESSNI_HMC_USERNAME = 1;

	public static final int EXTERNAL_PARAM_ESSNI_HMC_PASSWORD = 2;

	public static final int EXTERNAL_PARAM_ESSNI_HMC_SECONDARY_ADDR = 3;

	public static final int EXTERNAL_PARAM_ESSNI_HMC_SITE_LOCATION = 4;

	public static final int EXTERNAL_PARAM_ESSNI_HMC_DEVICE_NAME = 5;

	/**
	 * z/OS external layout: four zero-based positions, matching
	 * NUMBER_MAPPINGS_ESS_ZOS_PARAMETERS.
	 */
	public static final int EXTERNAL_PARAM_ZOS_HOSTNAME = 0;

	public static final int EXTERNAL_PARAM_ZOS_BOXNAME = 1;

	public static final int EXTERNAL_PARAM_ZOS_SITE_LOCATION = 2;

	public static final int EXTERNAL_PARAM_ZOS_ZOSID = 3;

	/**
	 * The size of an ESS Information array
	 */
	public static final int ESS_INFORMATION_ARRAY_SIZE = 5;

	/**
	 * The ESS Information mappings in the array
	 */
	public static final int ESS_INFORMATION_MODEL = 0;

	/**
	 * Valid ESS information indices run from 0 to 4, within ESS_INFORMATION_ARRAY_SIZE.
	 */
	public static final int ESS_INFORMATION_CODE_LEVEL = 1;

	/**
	 * The ip address of the ess
	 */
	public static final int ESS_INFORMATION_IP_ADDRESS = 2;

	/**
	 * What is the DNS name of the ESS
	 */
	public static final int ESS_INFORMATION_DNS_NAME = 3;

	/**
	 * The WWN of the ESS
	 */
	public static final int ESS_INFORMATION_WWN = 4;

}
