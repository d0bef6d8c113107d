/*
 * Checked exception with only a no-argument constructor, so it is always thrown with no message
 * and no cause.
 */
package com.ibm.csm.server.session;

/**
 * Thrown when a session is not in the session manager's list and the server is not restarting,
 * so the session was removed.
 */
public class SessionNoLongerExistsException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SessionNoLongerExistsException()
  {
    super();
  }
}
