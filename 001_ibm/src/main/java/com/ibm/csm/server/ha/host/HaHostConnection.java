package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.ha.HaObject;

/** 
 * The HaHostConnection class is the base class for the information
 * that is passed to the Standby Primary for Host connections.<br/>
 *
 */
public abstract class HaHostConnection implements HaObject {

	/** 19253568501L */
	private static final long serialVersionUID = 19253568501L;
	
	/** Connection to be end by HAS */
	private final ConnectionDescriptor descriptor;
	
	/**
	 * Constructor for the HOST Connection
	 * 
	 * @param descriptor Connection to be end by HAS
	 */
	public HaHostConnection(ConnectionDescriptor descriptor) {
		// Null is rejected because toString, equals and hashCode call the descriptor without
		// checks.
		if(descriptor == null)
			throw new NullPointerException("ConnectionDescriptor is null");
		
		this.descriptor = descriptor;
	}
	
	/**
	 * Gets the Descriptor to be sent to the Standby Primary
	 * 
	 * @return the descriptor
	 */
	public final ConnectionDescriptor getDescriptor() {
		return descriptor;
	}

	public final String toString() {
		return new StringBuffer(this.getClass().getName())
			.append(",ConnectionDescriptor=")
			.append(descriptor.toString())
			.toString();
	}

	public final boolean equals(Object o) {
		if( !(o instanceof HaHostConnection) )
			return false;
		
		HaHostConnection obj = (HaHostConnection) o;
		
		// The runtime class must match too, so Add and Remove wrappers of the same descriptor are
		// not equal.
		return (descriptor.equals(obj.descriptor) && this.getClass().equals(obj.getClass()) ? true : false);
	}

	public final int hashCode() {
		// The class name hash mirrors the class check in equals, so equal objects hash alike.
		return descriptor.hashCode() + this.getClass().getName().hashCode();
	}
}
