/*
 * Passes a message, a cause or both on to CSMException, so a licence key that cannot be read is
 * thrown and caught as a CSMException.
 */
package com.ibm.csm.common.license;

import com.ibm.csm.common.CSMException;

/**
 * A licence key that cannot be read: wrong format, wrong length, or contents that do not decode.
 */
public class InvalidLicenseKeyException extends CSMException
{
	private static final long serialVersionUID = 1L;

	public InvalidLicenseKeyException(String message)
	{
		super(message);
	}

	public InvalidLicenseKeyException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InvalidLicenseKeyException(Throwable cause)
	{
		super(cause);
	}
}
