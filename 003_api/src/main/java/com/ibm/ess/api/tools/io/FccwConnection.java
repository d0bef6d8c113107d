package com.ibm.ess.api.tools.io;

import java.io.IOException;

/**
 * Pairs an input and an output stream with one endpoint. Subclasses decide how closing, the host
 * address, authentication and the user scope behave.
 */
public abstract class FccwConnection 
//=====================================
{
  private final FccwInputStream input;
  private final FccwOutputStream output;
   
  /**
   * Both streams are fixed here; the getters are final, so subclasses cannot swap them later.
   */
  public FccwConnection(FccwInputStream input, FccwOutputStream output) 
  //--------------------------------------------------------------------
  {
    this.input = input;
    this.output = output;
  }

  /**
   * Get the connection's InputStream
   */
  public final FccwInputStream getInputStream() { return input; }
  
  /**
   * Get the connection's OutputStream
   */
  public final FccwOutputStream getOutputStream() { return output; }
  
  /**
   * Close the connection.  Attempt to close everything to make sure
   * no resources are leaked.
   */
  public abstract void close() throws IOException;

  /**
   * Get the host address of the other end of the connection
   */
  public abstract String getHostAddress();
  
  /**
   * If the connection has already been authenticated. 
   */
  public abstract boolean alreadyAuthenticated();
  
  /**
   * If the connection is limited to a particular user scope, 
   * finds out what that user resource scope is. 
   * Returns null if there is no such restriction.
   */
  public abstract String getUserResourceScope();
}
