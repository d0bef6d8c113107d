/*
 * Fixes the z/OS descriptor's type to ZOS_NATIVE.
 */
package com.ibm.csm.common.connections;

/**
 * The native connection to the z/OS system the server itself runs on.
 */
public class ZOSNativeConnectionDescriptor extends ZOSConnectionDescriptor
{
	private static final long serialVersionUID = 1L;

	public static final String TYPE_ZOS_NATIVE = "ZOS_NATIVE";

	public ZOSNativeConnectionDescriptor()
	{
		super(TYPE_ZOS_NATIVE);
	}

	public ZOSNativeConnectionDescriptor(ConnectionDescriptor other)
	{
		// The type becomes ZOS_NATIVE; the z/OS names carry over only when the other descriptor is
		// a z/OS descriptor.
		super(TYPE_ZOS_NATIVE, other);
	}
}
