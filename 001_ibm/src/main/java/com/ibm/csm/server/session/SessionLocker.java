package com.ibm.csm.server.session;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.concurrent.TimeUnit;

/**
 * A session locker class that assists in providing an opaque interface for
 * Session locking & unlocking. It handles the case whereby the session is no
 * longer in the list of sessions managed by the session manager. If the session
 * is found and the lock is granted, the getLock methods return true. If the
 * session is not found while the server is restarting, or the lock is not
 * granted, they return false. If the session is not found and the server is not
 * restarting, a SessionNoLongerExistsException is thrown.
 *
 */
@Deprecated
public class SessionLocker
{

  /**
   * Every lock method looks up the session through this hook, so a subclass can replace the
   * lookup.
   */
  protected StateMgr getStateMgr(String sessionName) {
    return CSM.getSessionMgr().getSessionStateMgr(sessionName);
  }
  
  protected boolean isSystemRestarting() {
    return CSM.getSessionMgr().isSessionRestarting();
  }
    
  /**
   * Tries to acquire the session lock without waiting.
   * 
   * @param sessionName
   * @return boolean. Will return true if the session is found & the lock is
   *         granted. Will return false if either the session can't be found
   *         while the server is restarting or if the lock cannot be granted.
   * @throws SessionNoLongerExistsException
   *           if the session is not found and the server is not restarting
   */
  @Deprecated
  public boolean getLock(String sessionName) throws SessionNoLongerExistsException
  {
    RMLog.log.entry(this, "getLock(sessionName)", "entering getLock for session " + sessionName);

    // sessionExists returns true, returns false only during a restart, or throws.
    if(sessionExists(sessionName)) 
    {
        return tryLock(sessionName);
    }
    else
    // the session passed in is not on the statemgr session list...might be still initializing 
    {
      // Reached only while the server is restarting.
      return false;
    }
  }


  /**
   * Tries to acquire the session lock, waiting at most the given time.
   * 
   * @param sessionName
   * @param timeout
   * @param unit
   * @return boolean. Will return true if the session is found & the lock is
   *         granted. Will return false if either the session can't be found
   *         while the server is restarting or if the lock cannot be acquired
   *         within the specified timeout.
   * @throws SessionNoLongerExistsException
   *           if the session is not found and the server is not restarting
   */
  @Deprecated
  public boolean getLock(String sessionName, long timeout, TimeUnit unit) 
    throws SessionNoLongerExistsException 
  {
    RMLog.log.entry(this, "getLock(String, long, TimeUnit)", "entering getLock for session " + sessionName);

    if ( sessionExists(sessionName)  ) 
    {
        return tryLock(sessionName,timeout,unit);
    }
    else 
    // the session passed in is not on the statemgr session list...
        // might be still initializing
    { 
      return false;
    }
  }


  /*
   * Tries to acquire the lock of the session passed in without waiting.
   */
  private boolean tryLock(String sName) {
    // The state manager is fetched again here, so a session that disappears after the existence
    // check yields false.
    StateMgr sm = getStateMgr(sName);
    if (sm != null) return sm.getSessionLock().tryLock();
    return false;
  }

  /*
   * Tries to acquire the lock of the session passed in, waiting at most the
   * time and unit passed in. Returns false if interrupted while waiting.
   */
  private boolean tryLock(String sessionName, long timeout, TimeUnit unit) {
    StateMgr sm = getStateMgr(sessionName);
    try {
      // Gives up after the timeout; an interrupt while waiting also gives false.
      if (sm != null) return sm.getSessionLock().tryLock(timeout, unit);
    } catch (InterruptedException ie) {
      return false;
    }
    return false;
  }

  
  /* Checks if the session passed in still exists or not
   * Will throw a SessionNoLongerExistsException if the session
   * doesn't exists and the server is not starting up.
   * @param sName
   * @return boolean
   * @throws SessionNoLongerExistsException
   */
  private boolean sessionExists(String sName) throws SessionNoLongerExistsException {
    
    // if restarting, then instead of waiting here until re-initialize state is complete, just return false
    
    // get the SM to test
    StateMgr sm = getStateMgr(sName);
    
    // The restart check decides between returning false and throwing, and it runs only when the
    // session is missing.
    if (sm == null) 
    {
      if(isSystemRestarting()) {
        RMLog.log.exit("ProcessorHelper", "getLock", "the session passed in is not on the statemgr session list...might still be initializing");
        return false;
      }
      else {
        RMLog.log.exit("ProcessorHelper", "getLock", "the session wasn't found in the session list and the server is not restarting");
        throw new SessionNoLongerExistsException();
      }
    }
    else {
      // Always true at this point.
      return (sm != null);
    }
  }
  /**
   * Release a session's mutually exclusive lock.
   * 
   * @param sessionName
   */
  @Deprecated
  public void releaseLock(String sessionName) 
  {
    RMLog.log.entry(this, "releaseLock", "entering releaseLock for session " + sessionName);
    StateMgr sm = getStateMgr(sessionName);
    // Releasing the lock of an unknown session does nothing.
    if ( sm != null )
      sm.getSessionLock().unlockSession();
    RMLog.log.exit(this, "releaseLock", "exiting releaseLock for session " + sessionName);
  }

  /**
   * Helper method to check whether the session lock is held.
   * @param sessionName 
   */
  @Deprecated
  public boolean checkLock(String sessionName)
  {
    RMLog.log.entry(this, "checkLock", "entering checkLock for session " + sessionName);
    StateMgr sm = getStateMgr(sessionName);
    // sessionName must name an existing session; the state manager is not null-checked here.
    boolean result = sm.getSessionLock().isLocked();
    RMLog.log.exit(this, "checkLock", sessionName + " isLocked? " + result);
    return result;
  }

  }
