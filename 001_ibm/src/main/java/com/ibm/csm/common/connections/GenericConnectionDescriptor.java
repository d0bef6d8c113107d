/*
 * Lets a caller refer to a stored connection without choosing a concrete descriptor subclass.
 */
package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A descriptor of any kind of connection; it names a stored connection by its id (and address)
 * when the caller does not know or need its kind.
 */
public class GenericConnectionDescriptor extends ConnectionDescriptor
{
	private static final long serialVersionUID = 1L;

	public GenericConnectionDescriptor()
	{
		super(TYPE_UNKNOWN);
	}

	public GenericConnectionDescriptor(InetSocketAddress socketAddress)
	{
		super(TYPE_UNKNOWN, socketAddress);
	}

	public GenericConnectionDescriptor(ConnectionDescriptor other)
	{
		// Keeps the other descriptor's type name instead of TYPE_UNKNOWN, so a generic copy of a
		// z/OS or XIV descriptor still reports that type.
		super(other.getTypeName(), other);
	}
}
