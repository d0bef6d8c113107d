package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;

/** 
 * The HaHostUpdateConnection wraps a host connection that was updated that
 * is to be updated in the Standby Primary.<br/>
 *
 */
public class HaHostUpdateConnection extends HaHostConnection {

	/** 1993250023401L */
	private static final long serialVersionUID = 1993250023401L;

	/**
	 * Constructor for the HaHostUpdateConnection
	 * 
	 * @param descriptor Connection to be updated in HAS
	 */
	public HaHostUpdateConnection(ConnectionDescriptor descriptor) {
		// Adds no state. It still compares unequal to an add or remove wrapper of the same
		// descriptor, because runtime class is checked.
		super(descriptor);
	}

}
