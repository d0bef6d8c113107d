/*
 * An exception whose hardware message id and inserts are kept apart from the text message.
 * msgInserts is never null, since both the field default and the three-argument constructor use an
 * empty array.
 */
package com.ibm.csm.server.hw;

/**
 * A failure of the hardware layer. Besides the plain text message it may carry a hardware message
 * id (for example IWNH1005E) and its inserts, so that a caller can report it as a result.
 */
public class HardwareException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String hwMessage = null;

	private String[] msgInserts = new String[0];

	public HardwareException()
	{
		super();
	}

	/**
	 * @param hwMessage the hardware message id
	 * @param msg the plain text message
	 */
	public HardwareException(String hwMessage, String msg)
	{
		super(msg);
		this.hwMessage = hwMessage;
	}

	/**
	 * @param hwMessage the hardware message id
	 * @param msgInserts the inserts of the message
	 */
	public HardwareException(String hwMessage, String[] msgInserts)
	{
		// The id doubles as the text message, so new HardwareException("X", inserts).getMessage()
		// returns X.
		this(hwMessage, msgInserts, hwMessage);
	}

	/**
	 * @param hwMessage the hardware message id
	 * @param msgInserts the inserts of the message
	 * @param msg the plain text message
	 */
	public HardwareException(String hwMessage, String[] msgInserts, String msg)
	{
		super(msg);
		this.hwMessage = hwMessage;
		this.msgInserts = (msgInserts == null) ? new String[0] : msgInserts;
	}

	/**
	 * @return the hardware message id, or null when only a plain text message was given
	 */
	public String hwMessage()
	{
		return hwMessage;
	}

	/**
	 * @return the inserts of the hardware message
	 */
	public String[] messageInserts()
	{
		// Returns the stored array itself, so changing it changes what later callers see.
		return msgInserts;
	}
}
