/*
 * Checked exception for a failure to start the ESS SNMP trap receiver, optionally carrying a
 * message and an underlying cause.
 */
package com.ibm.csm.server.hw.ess;

/**
 * Thrown when the SNMP trap receiver of the ESS hardware layer cannot be started.
 */
public class ESSSnmpException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ESSSnmpException()
	{
		super();
	}

	public ESSSnmpException(String message)
	{
		super(message);
	}

	public ESSSnmpException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
