package com.ibm.ess.api.client.zos;

/**
 * Title: This class is used to pass discovery results and error information
 */
public class ZOSDiscoveryResult
{

	private ZOSFDSDHeader[] headers = null;
	private boolean successful = false;
	private int returnCode = 0;
	private int reasonCode = 0;
	private Exception exception = null;

	public final static int RC_SUCCESSFUL = 0;
	public final static int RSN_SUCCESSFUL = 0;

	/**
	 * @return Returns the headers.
	 */
	public ZOSFDSDHeader[] getHeaders()
	{
		return headers;
	}
	/**
	 * @param headers
	 *            The headers to set; non-empty headers mark the result as successful.
	 */
	public void setHeaders(ZOSFDSDHeader[] headers)
	{
		this.headers = headers;
		
		// This only ever sets the flag to true. Null or empty headers leave it as it was, which is
		// false by default.
		if (headers != null && headers.length > 0)
		{
			this.successful = true;
		}
	}
	/**
	 * @return Returns the reasonCode.
	 */
	public int getReasonCode()
	{
		return reasonCode;
	}
	/**
	 * @param reasonCode
	 *            The reasonCode to set.
	 */
	protected void setReasonCode(int reasonCode)
	{
		this.reasonCode = reasonCode;
	}
	/**
	 * @return Returns the returnCode.
	 */
	public int getReturnCode()
	{
		return returnCode;
	}
	/**
	 * @param returnCode
	 *            The returnCode to set.
	 */
	protected void setReturnCode(int returnCode)
	{
		this.returnCode = returnCode;
	}
	/**
	 * @return Returns the isSuccessful. Set to true if headers are found
	 */
	public boolean isSuccessful()
	{
		// All four conditions must hold. A result with headers is still unsuccessful if a return
		// code, reason code or exception was also set.
		return this.successful && (this.returnCode == RC_SUCCESSFUL)
			&& (this.reasonCode == RSN_SUCCESSFUL) && (this.exception == null);
	}
	/**
	 * @param isSuccessful
	 *            The isSuccessful to set.
	 */
	protected void setSuccessful(boolean isSuccessful)
	{
		this.successful = isSuccessful;
	}
	/**
	 * @return Returns the exception.
	 */
	public Exception getException()
	{
		return exception;
	}
	/**
	 * @param exception
	 *            The exception to set.
	 */
	protected void setException(Exception exception)
	{
		this.exception = exception;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("ZOSDiscoveryResult: ");
		if (this.headers != null)
		{
			sb.append("headers.length = " + this.headers.length);
		}
		else
		{
			sb.append("headers = null");
		}
		sb.append(", reasonCode = " + this.reasonCode);
		sb.append(", returnCode = " + this.returnCode);
		// Prints the raw flag, which can differ from isSuccessful() when a code or exception is
		// set.
		sb.append(", isSuccessful = " + this.successful);
		if (this.exception != null)
		{
			sb.append(", Exception = " + this.exception.getMessage());
		}
		return sb.toString();
	}

}
