/*
 * Wraps one ESSNI fast-CCW stream as a connection whose input and output wrappers share that
 * stream. It reports a fixed host label, counts itself as already authenticated and returns the
 * user resource scope it was given.
 */
package com.ibm.ess.api.tools.io;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;

import java.io.IOException;

public final class FccwEssniConnection extends FccwConnection 
//============================================================
{
  private final NIFastCCWIOStream fccwIOStream;
  private final String userResourceScope;
 
  public FccwEssniConnection(NIFastCCWIOStream fccwIOStream, String userResourceScope) 
  //-----------------------------------------------------------------------------------
  {
    // Closing either wrapper or this connection closes the same shared stream.
    super(new FccwEssniInputStream(fccwIOStream), new FccwEssniOutputStream(fccwIOStream));
    this.fccwIOStream = fccwIOStream;
    this.userResourceScope = userResourceScope;
  }

  public void close() throws IOException
  //------------------------------------
  {
    // Every failure is logged and swallowed, so this close never throws.
    try { fccwIOStream.close(); }
    catch (Throwable ex) { Logger.exception(this, "close():Throwable", ex);}
  }
  
  public String getHostAddress() { return "ESSNI-HMC"; }
  
  /**
   * Always true for ESSNI connections.
   */
  public final boolean alreadyAuthenticated()
  //-----------------------------------------
  { return true; }
 
  public String getUserResourceScope() { return userResourceScope; }

}
