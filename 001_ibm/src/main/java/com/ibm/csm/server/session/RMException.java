/*
 * The message ID also becomes the exception's message; the no-argument form leaves the ID null and
 * the inserts empty.
 */
package com.ibm.csm.server.session;

/**
 * Base of the session layer's exceptions: a message ID and the inserts of that message, which
 * callers turn into a command result.
 */
public class RMException extends Exception
{
  private static final long serialVersionUID = 1L;

  private String messageID = null;

  private String[] msgInserts = new String[0];

  public RMException()
  {
    super();
  }

  /**
   * Constructor receives message ID and strings containing insert text for message
   */
  public RMException(String messageID, String[] msgInserts)
  {
    super(messageID);
    this.messageID = messageID;
    // A null inserts array keeps the empty default, so getInserts never answers null.
    if (msgInserts != null)
      this.msgInserts = msgInserts;
  }

  public String getMessageID()
  {
    return messageID;
  }

  public String[] getInserts()
  {
    return msgInserts;
  }
}
