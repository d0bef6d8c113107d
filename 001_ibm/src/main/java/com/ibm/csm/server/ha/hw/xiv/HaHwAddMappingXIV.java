package com.ibm.csm.server.ha.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.ha.hw.HaHwAddMapping;
import com.ibm.csm.server.hw.XIVDeviceParameters;
import com.ibm.replication.hw.conn.XIVDirectConnection;

/**
 * Class <code>HaHwAddMappingXIV</code> is an implementation of the
 * <code>HaHwAddMapping</code> class used to specify XIV device specific
 * information to the server for an added mapping.
 */
public class HaHwAddMappingXIV extends HaHwAddMapping {
	private static final long serialVersionUID = 1L;
	private final XIVDirectConnection conn;

	/**
	 * Constructs a <code>HaHwAddMappingXIV</code>
	 * 
	 * @param conn Xiv connection
	 */
	public HaHwAddMappingXIV(XIVDirectConnection conn) {
		// The base class receives an empty parameter set; the XIV details for the new mapping
		// travel in the connection returned by getConnection instead.
		super(XIVECConstants.deviceSpecificTypeConstant(), new XIVDeviceParameters(new String[0]));

		this.conn = conn;
	}

	/**
	 * @return the connection to be established
	 */
	public XIVDirectConnection getConnection() {
		return conn;
	}
}
