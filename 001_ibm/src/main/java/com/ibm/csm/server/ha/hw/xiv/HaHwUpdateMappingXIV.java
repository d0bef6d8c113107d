package com.ibm.csm.server.ha.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.ha.hw.HaHwUpdateMapping;
import com.ibm.replication.hw.conn.XIVDirectConnection;

/**
 * Class <code>HaHwUpdateMappingXIV</code> is an implementation of the
 * <code>HaHwUpdateMapping</code> class used to specify XIV device specific
 * information to the server for an updated mapping.
 */
public class HaHwUpdateMappingXIV extends HaHwUpdateMapping {
	private static final long serialVersionUID = 1L;
	private final XIVDirectConnection conn;

	/**
	 * Constructs a <code>HaHwUpdateMappingXIV</code>
	 * 
	 * @param conn Xiv direct connection
	 */
	public HaHwUpdateMappingXIV(XIVDirectConnection conn) {
		// Unlike the add mapping, the base class gets the connection's own parameters. conn must
		// not be null, or this throws NullPointerException before the field is set.
		super(XIVECConstants.deviceSpecificTypeConstant(), conn.getConnectionParameters());

		this.conn = conn;
	}

	/**
	 * @return the updated connection
	 */
	public XIVDirectConnection getConnection() {
		return conn;
	}
}
