package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;

/** 
 * The HaHostAddConnection wraps a host connection that was added that
 * is to be added to the Standby Primary.<br/>
 *
 */
public class HaHostAddConnection extends HaHostConnection {

	/** 1993250001L */
	private static final long serialVersionUID = 1993250001L;
	
	/**
	 * Constructor for the HaHostAddConnection
	 * 
	 * @param descriptor Connection to be end by HAS
	 */
	public HaHostAddConnection(ConnectionDescriptor descriptor) {
		// Adds no state. The base equals still tells it apart from remove and update wrappers by
		// runtime class.
		super(descriptor);
	}

}
