package com.ibm.ess.api.tools.io;

import java.io.IOException;

/**
 * Reading side of a connection to an FCCW endpoint (a socket or an ESSNI stream).
 */
public interface FccwInputStream
//==============================
{
  /**
   * Reads up to b.length bytes into b.
   *
   * @return the number of bytes read, or -1 at the end of the stream
   * @throws IOException if the connection fails
   */
  public int read(byte[] b) throws IOException;

  /**
   * Close the stream
   */
  public void close() throws IOException;
}
