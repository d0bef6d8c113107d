/*
 * Hands reads and close straight to the wrapped InputStream with no buffering, so read follows
 * InputStream.read and returns -1 at end of stream.
 */
package com.ibm.ess.api.tools.io;

import java.io.IOException;
import java.io.InputStream;

public final class FccwSocketInputStream implements FccwInputStream 
//============================================
{
  private final InputStream input;
  
  public FccwSocketInputStream(InputStream input) { this.input = input; }
  public final int read(byte[] b) throws IOException { return input.read(b); }
  public final void close() throws IOException { input.close(); }
}
