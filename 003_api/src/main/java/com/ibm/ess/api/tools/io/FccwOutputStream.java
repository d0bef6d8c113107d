package com.ibm.ess.api.tools.io;

import java.io.IOException;

/**
 * Interface providing buffered writes to a connected endpoint.  The subclass
 * is expected to maintain an internal buffer for all writes and not send any
 * bytes across the connection until a commitWrites is called.
 */
public interface FccwOutputStream
//===============================
{
  /**
   * Write source bytes to the internal buffer for delivery to the connected endpoint.
   *
   * @param b source buffer
   * @throws IOException if an issue occurs writing to the buffer
   */
  public void write(byte[] b) throws IOException;

  /**
   * Write source bytes to the internal buffer for delivery to the connected
   * endpoint along with registering an ESS command ID which is now write pending.
   *
   * @param b [IN] source buffer
   * @param cmdID [IN] the ESS command ID associated with this write
   * @throws IOException if an issue occurs writing to the buffer
   */
  public void write(byte[] b, int cmdID) throws IOException;

  /**
   * Actually deliver the contents of the internal buffer to the connected endpoint.  
   * This will also clear out the contents of the output buffer after write.
   *
   * @throws IOException if an issue occurs writing to the buffer
   */
  public void commitWrites() throws IOException;

  /**
   * Actually deliver the contents of the internal buffer to the connected endpoint
   * if it is not empty.  This will also clear out the contents of the output
   * buffer after write.
   *
   * @throws IOException if an issue occurs writing to the buffer
   */
  public void conditionalCommitWrites() throws IOException;

  /**
   * Close the connection
   */
  public void close() throws IOException;
}
