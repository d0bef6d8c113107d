package com.ibm.ess.api.tools.io;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.exception.NIIOException;

import java.io.IOException;

/**
 * Reads from the ESSNI IO stream, keeping the last block received in a buffer
 * until it has been fully handed out to the caller.
 */
public final class FccwEssniInputStream implements FccwInputStream
//================================================================
{
  private final NIFastCCWIOStream fccwIOStream;
  private byte[] buffer = new byte[0];
  private int bufferOffset = 0;
  
  public FccwEssniInputStream(NIFastCCWIOStream fccwIOStream)
  //---------------------------------------------------------
  {
    this.fccwIOStream = fccwIOStream;
  }
  
  /**
   * Once every byte of the block has been handed out, the block is dropped and the offset goes
   * back to 0. This keeps buffer.length > bufferOffset as the test for "data left".
   */
  private synchronized void incrementBuffer(int bytesRead) 
  //------------------------------------------------------
  {
    bufferOffset += bytesRead;
    if (buffer.length <= bufferOffset) 
    {
      buffer = new byte[0];
      bufferOffset = 0;
    }  
  }
  
  /**
   * @param dst byte array to be filled from the data remaining in the
   * internal buffer
   * @return byte count copied, or 0 if the buffer is empty
   */
  private synchronized int readBuffer(byte[] dst)
  //-----------------------------------------------------------------------
  {
    // Copies at most dst.length bytes from the current offset. A 10-byte block read into a 4-byte
    // array gives 4, then 4, then 2, and then the block is cleared.
    if (buffer.length > bufferOffset)
    {
      int bytesRead = Math.min(buffer.length - bufferOffset, dst.length);
      System.arraycopy(buffer, bufferOffset, dst, 0, bytesRead);
      incrementBuffer(bytesRead);
      return bytesRead;
    }
    else
      return 0;
  }

  /**
   * @param b byte array to be filled by reading incoming data from the
   * ESSNI stream to a maximum of array size
   * @return byte count read from incoming data
   * @exception IOException on read failure from the ESSNI stream
   */
  public synchronized int read(byte[] b) throws IOException
  //-------------------------------------------------- 
  {
    int bytesRead;
    
    if (b == null)
      throw new NullPointerException("Destination byte array is null");

    // An empty array returns 0 without touching the stream.
    if (b.length == 0)
      return 0;
    
    //if partial buffer available return to user with
    //  whatever exists
    if ((bytesRead = readBuffer(b)) > 0)
      return bytesRead;
   
    // get more from the ESSNI stream
    try 
    { 
      // Blocks until a whole new block arrives. If the block is empty, readBuffer returns 0.
      buffer = fccwIOStream.read(); 
    } 
    catch (NIIOException ex) 
    { 
      Logger.exception(this, "read(byte[]):NIIOException", ex); 
      // Every failure is rethrown as IOException with only the message kept. An interrupt is not
      // logged.
      throw new IOException("ESSNI IOException Occurred: " + ex.getMessage());
    } 
    catch (InterruptedException ex) 
    {
      //If we got interrupted that probably means we're supposed to stop
      throw new IOException("InterruptedException Occurred: " + ex.getMessage());
    }
    catch(Throwable ex) 
    {
      Logger.exception(this, "read(byte[]):Throwable", ex); 
      throw new IOException("Throwable Occurred: " + ex.getMessage());
    }

    // return the next buffer full from the new bytes    
    return readBuffer(b);
  }

  public void close() throws IOException
  //------------------------------------
  {
    try { fccwIOStream.close(); }
    catch (Throwable ex) { Logger.exception(this, "close():Throwable", ex);}
  }
}
