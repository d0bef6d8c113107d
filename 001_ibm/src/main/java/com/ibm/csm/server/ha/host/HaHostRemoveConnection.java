package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;

/** 
 * The HaHostRemoveConnection wraps a host connection that was removed that
 * is to be removed from the Standby Primary.<br/>
 *
 */
public class HaHostRemoveConnection extends HaHostConnection {

	/** 199333250001L */
	private static final long serialVersionUID = 199333250001L;

	/**
	 * Constructor for the HaHostRemoveConnection
	 * 
	 * @param descriptor Connection to be removed from HAS
	 */
	public HaHostRemoveConnection(ConnectionDescriptor descriptor) {
		// Adds no state. It still compares unequal to an add or update wrapper of the same
		// descriptor, because runtime class is checked.
		super(descriptor);
	}

}
