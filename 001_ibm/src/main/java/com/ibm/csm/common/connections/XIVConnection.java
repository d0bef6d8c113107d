/*
 * Descriptor of XIV storage connections, with its type fixed to TYPE_XIV.
 */
package com.ibm.csm.common.connections;

/**
 * The stored connection to one node of an XIV storage system; its system id is the XIV's
 * serial and its node the node number.
 */
public class XIVConnection extends ConnectionDescriptor
{
	private static final long serialVersionUID = 1L;

	/**
	 * The type name every XIVConnection is created with.
	 */
	public static final String TYPE_XIV = "XIV";

	public XIVConnection()
	{
		super(TYPE_XIV);
	}
}
