package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.AsyncPPRCStatusOptions;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;

/**
 * Facade for the AsyncPPRC Status call. 
 */
public class AsyncPPRCStatus extends ReadSubSystemData implements AsyncPPRCStatusOptions
{
	/**
	 * Holds exactly one CCW. Every getter below reads slot 0, so growing this array also means
	 * checking those getters and the buffer layout.
	 */
	private final AsyncPPRCStatusCCW[] asynchPPRCStatusCCWs = new AsyncPPRCStatusCCW[1];
	
	/**
	 * Async PPRC status.
	 * 
	 * @param options Associated Options
	 * @param deviceType Device CUT Type
	 * @param logicalSubsystem Logical Subsystem Number (Device Source)
	 * @param deviceAddress Device Source
	 * @throws CommandCreationException 
	 */
	public AsyncPPRCStatus(int[] options, int deviceType, int logicalSubsystem, int deviceAddress) throws CommandCreationException
	{
		// The parent gets the single device address wrapped in a one-element array, and the CCW
		// built next carries the same address.
		super(options, deviceType, logicalSubsystem, new int[]{deviceAddress});
		
		this.asynchPPRCStatusCCWs[0] = new AsyncPPRCStatusCCW(options, deviceType, logicalSubsystem, deviceAddress);
	}

	/**
	 * Async PPRC status.
	 * 
	 * @param options Associated Options
	 * @param deviceType Device CUT Type
	 * @param logicalSubsystem Logical Subsystem Number (Device Source)
	 * @param deviceAddress Device Source
	 * @param sessionID Global Mirror Session ID (0 means all session IDs)
	 * @throws CommandCreationException 
	 */
	public AsyncPPRCStatus(int[] options, int deviceType, int logicalSubsystem, int deviceAddress, int sessionID) throws CommandCreationException
	{
		// Same one-element wrapping as the other constructor. Only the CCW differs, because it
		// also carries the session ID.
		super(options, deviceType, logicalSubsystem, new int[]{deviceAddress});
		
		this.asynchPPRCStatusCCWs[0] = new AsyncPPRCStatusCCW(options, deviceType, logicalSubsystem, deviceAddress, sessionID);
	}
	
	/**
	 * @see com.ibm.ess.api.query.ReadSubSystemData#getCCWCommandBuffer()
	 */
	public byte[] getCCWCommandBuffer()
	{
		final int ccwTotalSize = this.asynchPPRCStatusCCWs[0].getCCWBufferTotalSize();
		final int numberCCWs = this.asynchPPRCStatusCCWs.length;
		
		// Every CCW is assumed to have the first one's total size. With one CCW the result is
		// exactly that CCW's buffer.
		byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
		for(int i = 0; i < numberCCWs; i++)
		{
			byte[] singleCCWBuffer = this.asynchPPRCStatusCCWs[i].getCCWCommandBuffer();
			// CCW i starts at i times the shared size. For example, with a 24-byte size a second
			// CCW would start at byte 24.
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i*ccwTotalSize, ccwTotalSize);
		}
		
		return ccwBuffer;
	}
	
	/**
	 * @see com.ibm.ess.api.query.ReadSubSystemData#getCCWBufferActualSize()
	 */
	public int getCCWBufferActualSize()
	{
		return this.asynchPPRCStatusCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferTotalSize()
	 */
	public int getCCWBufferTotalSize()
	{
		return this.asynchPPRCStatusCCWs[0].getCCWBufferTotalSize();
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber()
	{
		return this.asynchPPRCStatusCCWs[0].getLSSNumber();
	}
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData)
	{		
		return new AsyncPPRCStatusResult(returnCode, responseData);
	}
}
