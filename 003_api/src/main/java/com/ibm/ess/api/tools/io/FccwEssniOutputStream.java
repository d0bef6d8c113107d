package com.ibm.ess.api.tools.io;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.exception.NIIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FccwEssniOutputStream implements FccwOutputStream
//=================================================================
{
  private final NIFastCCWIOStream fccwIOStream;
  private final ByteArrayOutputStream byteOutput;
  public static final int COMMIT_RETRY_MAX = 3;
  public static final long COMMIT_RETRY_BASE_TIME_MS = 500;
  private ArrayList pendingCmdWrites = new ArrayList();

  public FccwEssniOutputStream(NIFastCCWIOStream fccwIOStream)
  //----------------------------------------------------------
  {
    this.fccwIOStream = fccwIOStream;
    this.byteOutput = new ByteArrayOutputStream();
  }

  public synchronized void write(byte[] b) throws IOException
  //---------------------------------------------------------
  {
    byteOutput.write(b);
  }

  /**
   * Registers the command ID as pending and writes the bytes to the internal
   * buffer. The ID stays on the pending list until commitWrites() or
   * getAndClearPendingCmdWrites() takes the list.
   *
   * @param b [IN] source buffer
   * @param cmdID [IN] the ESS command ID associated with this write
   * @throws IOException if an issue occurs writing to the buffer
   */
  public synchronized void write(byte[] b, int cmdID) throws IOException
  //--------------------------------------------------------------------
  {
    // The ID is added before the bytes, so it stays pending even if the buffer write fails.
    pendingCmdWrites.add(new Integer(cmdID));

    write(b);
  }

  public synchronized void conditionalCommitWrites() throws IOException
  //-------------------------------------------------------------------
  {
    // Skips the send when nothing is buffered. commitWrites itself would still send an empty
    // array.
    if (0 == byteOutput.size())
    {
      if (Logger.debugEnabled())
      {
        Logger.debug(this, "conditionalCommitWrites", "conditional commit writes but buffer is empty");
      }
      return;
    }

    this.commitWrites();
  }

  public synchronized void commitWrites() throws IOException
  //---------------------------------------------------------
  {
    // The bytes and their IDs are taken before sending, so after a failure they are never sent
    // again by a later commit. The failed IDs travel in the exception instead.
    byte[] bytes = byteOutput.toByteArray();
    byteOutput.reset();
    //Take the command IDs belonging to this buffer; later writes go to a fresh list.
    ArrayList currentCommands = pendingCmdWrites;
    pendingCmdWrites = new ArrayList();

    //Retryable failures resend the same buffer, waiting longer after each attempt.
    for (int i = 1; i <= COMMIT_RETRY_MAX; i++)
    {
      try
      {
        fccwIOStream.write(bytes);
        //Success
        break;
      }
      catch (NIIOException ex)
      {
        Logger.exception(this, "commitWrites():NIIOException", ex);

        //If the exception was retryable, allow for a retry.
        boolean isRetryable = isRetryable(ex);

        //Throw to the caller after the max number of attempts or 
        //if the exception isn't retryable.
        if (isRetryable && i != COMMIT_RETRY_MAX)
        {
          try
          {
            // Waits 500 ms after the first failure and 1000 ms after the second. The third failure
            // throws. wait releases this monitor, so other writes can land in the fresh buffer and
            // list meanwhile.
            this.wait(i * COMMIT_RETRY_BASE_TIME_MS);
          }
          catch (InterruptedException ie)
          {
            Logger.exception(this, "commitWrites(): Interrupded waiting for next retry", ie);
          }
        }
        else
        {
          // A retryable failure that uses up every attempt gets one code; a failure that cannot be
          // retried gets the other.
          int rc = ((isRetryable) ? 0x000000DE : 0x0000007A);
          throw new CommitIOException(ex, currentCommands, rc);
        }
      }
      catch (Throwable ex)
      {
        Logger.exception(this, "commitWrites():Throwable", ex);
        // Any other failure is not retried.
        throw new CommitIOException(ex, currentCommands, 0x0000007A);
      }
    }
  }   

  /**
   * Only reason code 1 is retryable. A null exception is not.
   */
  protected static boolean isRetryable(NIIOException niioex)
  //--------------------------
  {
    if (null != niioex)
    {
      if (niioex.getReasonCode() == 1)
      {
	return true;
      }
    }
    return false;
  }

  public void close() throws IOException
  //------------------------------------
  {
    try { fccwIOStream.close(); }
    catch (Throwable ex) { Logger.exception(this, "close():Throwable", ex);}
  }

  /**
   * Gets the pending command writes, clearing the internal list of pending
   * command writes.
   *
   * @return List<Integer> containing the IDs of commands still pending and
   * written to this stream
   */
  public synchronized List getAndClearPendingCmdWrites()
  //----------------------------------------------------
  {
    List returnValue = pendingCmdWrites;
    pendingCmdWrites = new ArrayList();
    return returnValue;
  }
}
