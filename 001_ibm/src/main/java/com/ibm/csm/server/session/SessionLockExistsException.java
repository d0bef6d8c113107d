/*
 * Carries no message or cause; callers recognize the condition by its type alone.
 */
package com.ibm.csm.server.session;

/**
 * Thrown when a session command must not wait and another thread already holds the session lock.
 */
public class SessionLockExistsException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SessionLockExistsException()
  {
    super();
  }
}
