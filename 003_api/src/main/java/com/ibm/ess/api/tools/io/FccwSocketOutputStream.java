/*
 * Writes go straight through to the wrapped OutputStream, so both commit methods have nothing left
 * to send.
 */
package com.ibm.ess.api.tools.io;

import java.io.IOException;
import java.io.OutputStream;

public final class FccwSocketOutputStream implements FccwOutputStream 
//===================================================================
{
  private final OutputStream output;
  
  public FccwSocketOutputStream(OutputStream output) { this.output = output; }

  public final void write(byte[] b) throws IOException { output.write(b); }

  /**
   * The command ID is dropped, since no pending list is kept when each write has already gone out.
   */
  public void write(byte[] b, int cmdID) throws IOException { this.write(b); }

  public final void commitWrites() throws IOException {/* no action needed since we write-through */}

  public final void close() throws IOException { output.close(); }

  public void conditionalCommitWrites() throws IOException {/* no action needed since we write-through */}
}
