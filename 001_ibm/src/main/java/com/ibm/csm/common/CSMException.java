/*
 * Checked exception that holds either a plain message or a message key with inserts; getMsgKey is
 * null unless the key constructor was used.
 */
package com.ibm.csm.common;

/**
 * The checked exception of the server's interfaces. Besides the plain text message it may carry a
 * message id and its inserts, as the command results do, so a caller can show the translated text.
 */
public class CSMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String msgKey = null;
	private String[] inserts = new String[0];

	public CSMException(String message)
	{
		super(message);
	}

	public CSMException(Throwable cause)
	{
		super(cause);
	}

	public CSMException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param msgKey the message id, for example IWNR2999E
	 * @param inserts the values put into the message text
	 */
	public CSMException(String msgKey, String[] inserts)
	{
		// The key doubles as the message, so getMessage shows the key, not the translated text.
		super(msgKey);
		this.msgKey = msgKey;
		// A null array becomes an empty one, so getInserts never returns null; a non-null array is
		// kept as passed, not copied.
		this.inserts = (inserts == null) ? new String[0] : inserts;
	}

	public String getMsgKey()
	{
		return msgKey;
	}

	public String[] getInserts()
	{
		return inserts;
	}
}
