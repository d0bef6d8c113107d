package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.IHardwareLayer;
import com.ibm.csm.server.util.SingleWriterMultipleReaderLock;

/**
 * Constants for the SVC hardware layer.
 */
public interface ISVCHardwareLayer extends IHardwareLayer {
	/**
	 * Lock for maintaining location.
	 */
	SingleWriterMultipleReaderLock LOCK_SVC_LOCATION = new SingleWriterMultipleReaderLock("LOCK_SVC_LOCATION");

	/**
	 * Starting known port for creating socket for the persistent SVC TCP/IP notification.
	 */
	final static int STARTING_NOTIFICATION_PORT = 6120;
	
	/**
	 * Total number of external mapping API parameters
	 */
	final static int NUMBER_MAPPING_API_PARAMETERS = 3; // external
	
	/**
	 * Total number of external mapping API parameters NUMBER_MAPPING_API_PARAMETERS plus, site location ID
	 */
	final static int NUMBER_MAPPING_API_PARAMETERS_SITE_LOC = 4; // external
	
	/**
	 * Username key-string
	 */
	final static int EXTERNAL_PARAM_USERNAME = 1;
	
	/**
	 * Password as string
	 */
	final static int EXTERNAL_PARAM_PASSWORD = 2;
	
	/**
	 * Site location ID
	 */
	final static int EXTERNAL_PARAM_SITE_LOCATION = 3;
	
	/**
	 * Total number of internal mapping API parameters
	 */
	final static int NUMBER_MAPPING_INTERNAL_PARAMETERS = 7; // internal
	
	/**
	 * As in the external set, the count is one more than the highest index: 7 parameters with
	 * named indexes 1 to 6, so index 0 has no constant here.
	 */
	int MAPPING_PARAM_USERNAME = 1;
	
	int MAPPING_PARAM_PASSWORD = 2;
	
	int MAPPING_PARAM_UNIQUE_NAME = 3;
	
	/**
	 * Only the internal set carries a notification port; see STARTING_NOTIFICATION_PORT.
	 */
	int MAPPING_PARAM_NOTIFICATION_PORT = 4;
	
	int MAPPING_PARAM_SITE_LOCATION_ID = 5;
	
	int MAPPING_PARAM_CLUSTER_NAME = 6;
}
