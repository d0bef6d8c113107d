package com.ibm.ess.api.tools.io;

import java.io.IOException;
import java.net.Socket;

/**
 * FastCCW listener's socket connection.  Currently this accepts and
 * tracks the connection and closes it when necessary.  No additional
 * work is performed.
 */
public final class FccwSocketConnection extends FccwConnection 
//====================================
{
  private final Socket theSocket;
 
  public FccwSocketConnection(Socket theSocket) throws IOException 
  //---------------------------------------------
  {
    // Throws if the socket cannot supply its streams, for example when it is already closed.
    super(new FccwSocketInputStream(theSocket.getInputStream()), 
          new FccwSocketOutputStream(theSocket.getOutputStream()));
    
    this.theSocket = theSocket;
  }
  
  public final String getHostAddress() { return theSocket.getInetAddress().getHostAddress(); }
  
  public final void close() throws IOException
  //------------------------------------------
  {
    // Each step ignores its own error so the later steps still run. Close never throws.
    try { theSocket.shutdownInput(); }
    catch (Exception e) { }

    try { theSocket.shutdownOutput(); }
    catch (Exception e) { }

    try { theSocket.close(); }
    catch (Exception e) { }
  }

  /**
   * Socket connections are never pre-authenticated.
   */
  public final boolean alreadyAuthenticated()
  //-----------------------------------------
  { return false; }
  
  /**
   * Socket connections have no user scope.
   */
  public String getUserResourceScope() { return null; }
}
