package com.ibm.ess.api.client.hyperswap;

/**
 * Result of one HyperSwap command. One thread blocks in callWait while another fills in the
 * response, return code and finished flag through the protected setters.
 */
public class HSIBCommandResult
{
    /**
     * Set locally by callWait when no completion is seen; it does not come from a response packet.
     */
    public static final int RETURN_CODE_TIMEOUT = -10;
    public final static int REASON_CODE_DUPLICATE = 0;
    public final static int REASON_CODE_HF_DUPLICATE = 0x30;
    public final static int REASON_CODE_NOT_DUPLEX = 0x4;
    public final static int REASON_CODE_GM_FREEZE_INDICATOR = 0x0E;
    
    /*
     *  The IOS/SDM load protocol will return a return code of 4 which indicates
     *  some type of exception has occurred.  However, if the reason code is:
     *     0x00, 0x30, 0x04 or 0x0E 
     *  then despite the return code being 4, the load actually did 
     *  succeed (otherwise known as the conditional return 
     *  code of 4).  This return code is used in the isSuccessfulLoad method.
     */
    public final static int RETURN_CODE_LOAD_SUCCESSFUL_CONDITIONAL = 4;  

	private int functionCode;
	private int bufferLength;
	private byte[] buffer;
	private volatile boolean finished;    // modified from multiple threads without synchronization
    private ZOSHyperswapResponsePacket results;
	private int returnCode;
	
    /** 
     * Constructor for commands that executed away from the i5/OS server such that
     * no return from i5/OS had been obtained but yet a return code is available 
     * concerning the action of the command on the local system.
     * @param returnCode return code generated for the command
     **/
    public HSIBCommandResult(int returnCode)
	{
        this.returnCode = returnCode;
		results = null;
	}

    /** 
     * Constructor for commands that required execution by the i5/OS server and
     * which therefore required multi-threading such that control could return
     * to the command initiator while waiting for the command to be executed by
     * i5/OS.
     * @param functionCode
     * @param bufferLength
     * @param buffer
     */
    public HSIBCommandResult(int functionCode, int bufferLength, byte[] buffer)
    {
		this.functionCode = functionCode;
		this.bufferLength = bufferLength;
		this.buffer = buffer;
        finished = false;
		results = null;
        
        return;
    }

    /** 
     * Cause the calling thread to wait for up to a specified time to be notified
     * by the i5/OS command handler of the completion of the command for which
     * this object's caller is waiting.  If notification based on the command 
     * finished attribute of this class is not received within the time out during,
     * then the return code of the command will be set to -10, which indicate that
     * the command timed out.
     * @param timeOut milliseconds to wait for notification of completion 
     *                    before giving up
     */
    public synchronized void callWait (long timeOut)
    {
        try
        {
            // Checking under the monitor avoids waiting when completion came first. wait(0) waits
            // with no limit, and a negative timeout throws IllegalArgumentException, which is not
            // caught.
            if (!finished)
            {
                wait(timeOut);
            }
        }
        catch (InterruptedException e)
        {
            /* an interrupt is treated like the end of the wait */
        }
        // Re-checked after a single wait, not a loop, so an interrupt or any wakeup before
        // finished is set ends in the timeout code. The interrupt status is cleared and not
        // restored.
        if (!finished)
        {
            /* here when we gave up waiting for things to complete */
            returnCode = RETURN_CODE_TIMEOUT;
        }
        
        return;
    }
    
    /**
     * Set the reference to the hyperswap response packet for this command. 
     * @param hsrp response packet obtained
     */
	protected void setHSRP(ZOSHyperswapResponsePacket hsrp)
	{
		// Call before setFinished(true). The volatile write of finished then makes results visible
		// to a thread that first reads isFinished.
		results = hsrp;
        return;
	}
    
    /**
     * Get the buffer for the request
     * @return buffer used for the request
     */
	public byte[] getBuffer()
	{
		return buffer;
	}
    
    /** 
     * Get the length of the buffer that was required/used for the command
     * @return int buffer length
     */
	public int getBufferLength()
	{
		return bufferLength;
	}
    
    /**
     * Determine whether or not the command is finished.  This method is
     * intended to be used as a test condition for loops that wait for
     * the command to be completed async to the program that is running
     * the loop (therefore no monitor or wait being used).
     * @return boolean true if the command has been finished; false otherwise
     */
	public boolean isFinished()
	{
		return finished;
	}
    
    /** 
     * Get the function code of the command that this object represents
     * @return int the function code
     */
	public int getFunctionCode()
	{
		return functionCode;
	}
    
    /** 
     * Get the hyperswap response packet 
     * @return ZOSHyperswapResponsePacket response packet from i5/OS for the command
     *         that this object represents
     */
	public ZOSHyperswapResponsePacket getResults()
	{
		return results;
	}

    /**
     * Set the object status to finished
     * @param finished controls whether the object should be finished or not
     */
	protected void setFinished(boolean finished)
	{
		// This does not notify. Whoever completes the command must also call notify or notifyAll
		// on this object, or callWait runs until its timeout.
		this.finished = finished;
        return;
	}

    /**
     * Set the return code for the command
     * @param retCode return code
     */
	protected void setReturnCode(int retCode)
	{
		this.returnCode = retCode;
        return;
	}

    /**
     * Get the return code for the command
     * @return int return code of the command
     */
	public int getReturnCode()
	{
		return returnCode;
	}

    /**
     * Determine whether or not the command that this object 
     * represents has performed a successful load.
     * @return boolean - true when the returnCode is indicative of 
     * a successful load; false otherwise.
     */
	public boolean isSuccessfulLoad()
	{
        // Needs local returnCode 0 (no timeout) and a response. Then response RC 0 passes, as does
        // RC 4 with reason 0x00, 0x30, 0x04 or 0x0E; RC 4 with reason 0x08 fails.
        boolean isSuccessful = false;
        if (returnCode == 0 && results != null &&
            (results.getReturnCode() == 0
            || (results.getReturnCode() == RETURN_CODE_LOAD_SUCCESSFUL_CONDITIONAL && results.getReasonCode() == REASON_CODE_DUPLICATE)
            || (results.getReturnCode() == RETURN_CODE_LOAD_SUCCESSFUL_CONDITIONAL && results.getReasonCode() == REASON_CODE_HF_DUPLICATE)
            || (results.getReturnCode() == RETURN_CODE_LOAD_SUCCESSFUL_CONDITIONAL && results.getReasonCode() == REASON_CODE_NOT_DUPLEX)
            || (results.getReturnCode() == RETURN_CODE_LOAD_SUCCESSFUL_CONDITIONAL && results.getReasonCode() == REASON_CODE_GM_FREEZE_INDICATOR)))
        {
		    isSuccessful = true;
        }
        return isSuccessful;
	}
    
    /**
     * Return whatever return code we have obtained.  If we have gotten a response,
     * then obtain and return the return code from the response code.  If the
     * response code is null (indicating we had not reached i5/OS) then use
     * this class' return code instead, which has been set to the return code found
     * before we attempted to communicate with i5/OS.
     * 
     * @return int the return code obtained from i5/OS or, when a call to i5/OS could
     * not be made, from the local workstation.
     */
	public int getIOSOrSDMReturnCode()
	{
		if (results != null)
		{
			return results.getReturnCode();
		}
		else
		{
			return returnCode;
		}
	}
	
    /**
     * Return whatever return code we have obtained.  If we have gotten a response,
     * then obtain and return the return code from the response code.  If the
     * response code is null (indicating we had not reached i5/OS) then use
     * this class' return code instead, which has been set to the return code found
     * before we attempted to communicate with i5/OS.
     * 
     * @return String the return code obtained from i5/OS or, when a call to i5/OS could
     * not be made, from the local workstation.
     */
	public String getIOSOrSDMReturnCodeStr()
	{
		if (results != null)
		{
			// Response codes print as hex and local ones as decimal, with no prefix. Response RC
			// 16 prints "10", local -10 prints "-10", and response -1 prints "ffffffff".
			return Integer.toHexString(results.getReturnCode());
		}
		else
		{
			return Integer.toString(returnCode);
		}
	}
    
    /**
     * Return whatever reason code we have obtained converted to a String.
     * If we have gotten a response, then obtain and return the reason code 
     * from the response code.  If the response code is null (indicating we 
     * had not reached i5/OS) then report zero (0) instead, which is intended
     * to serve as a convenience to the caller, who might desire to treat such
     * cases as if the reason code were zero.
     * 
     * @return String the reason code obtained from i5/OS or zero if the command
     * could not be sent to i5/OS.
     */
	public String getIOSOrSDMReasonCodeStr()
	{
		if (results != null)
		{
			return Integer.toHexString(results.getReasonCode());
		}
		else
		{
			// "0" here is indistinguishable from a real reason of 0 in a response.
			return Integer.toString(0);
		}
	}
}
