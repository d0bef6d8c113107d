/*
 * Extends the hardware command result with the device's numeric or string return code, raw sense
 * bytes, the storage object concerned and an optional array of child results for commands over
 * many objects. The aggregate constructor derives its message key from the children. Subclasses
 * expose the children in their own type through the protected generic getTheResults. That method
 * may replace the stored array with a typed copy, so the view and the field stay in step.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.StorageIdentification;

import java.lang.reflect.Array;

/**
 * The result of a hardware command: besides the message it carries the return code the device
 * gave (as a number or as a string), the sense data, the storage object it is about and, for a
 * command over many objects, one result per object.
 */
public class CommandResult extends HWCmdResult
{
	private static final long serialVersionUID = 1L;

	private int commandReturnCode;
	private String stringReturnCode;
	private byte[] byteArrayReturnInfo;
	private StorageIdentification storageIdentifier;
	/**
	 * Child results, one per object. The field may be null, and the code here tolerates null
	 * entries in it.
	 */
	private CommandResult[] theResults;

	public CommandResult()
	{
		super();
	}

	public CommandResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public CommandResult(int commandReturnCode, String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
		this.commandReturnCode = commandReturnCode;
	}

	/**
	 * An overall result of the given results: IWNH1000I when all of them succeeded, else IWNH1001E.
	 */
	public CommandResult(CommandResult[] theResults)
	{
		super("IWNH1000I", new String[0]);
		this.theResults = theResults;
		// A null array or null entries count as success, so the key stays IWNH1000I. A single
		// failed child is enough to switch it to IWNH1001E.
		if (theResults != null)
			for (CommandResult r : theResults)
				if (r != null && !r.isSuccessful())
					setMsgKey("IWNH1001E");
	}

	public int getCommandReturnCode()
	{
		return commandReturnCode;
	}

	public void setCommandReturnCode(int commandReturnCode)
	{
		this.commandReturnCode = commandReturnCode;
	}

	public String getStringReturnCode()
	{
		return stringReturnCode;
	}

	public void setStringReturnCode(String stringReturnCode)
	{
		this.stringReturnCode = stringReturnCode;
	}

	public byte[] getByteArrayReturnInfo()
	{
		return byteArrayReturnInfo;
	}

	public void setByteArrayReturnInfo(byte[] byteArrayReturnInfo)
	{
		this.byteArrayReturnInfo = byteArrayReturnInfo;
	}

	public StorageIdentification getStorageIdentifier()
	{
		return storageIdentifier;
	}

	public void setStorageIdentifier(StorageIdentification storageIdentifier)
	{
		this.storageIdentifier = storageIdentifier;
	}

	public CommandResult[] getTheResults()
	{
		return theResults;
	}

	public void setTheResults(CommandResult[] theResults)
	{
		this.theResults = theResults;
	}

	/**
	 * The per-object results as an array of the given result type; the stored array itself when it
	 * already is one, so writes into it reach this result.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends CommandResult> T[] getTheResults(Class<T> type)
	{
		// A null array is returned as null. An array whose component type already is T or a
		// subtype is returned as is; for example, a RelationshipResult[] asked for as
		// RelationshipResult.
		if (theResults == null || type.isAssignableFrom(theResults.getClass().getComponentType()))
			return (T[]) theResults;
		// Otherwise a new T array of the same length is built, and any entry that is not a T
		// becomes null.
		T[] typed = (T[]) Array.newInstance(type, theResults.length);
		boolean allTyped = true;
		for (int i = 0; i < theResults.length; i++)
		{
			typed[i] = type.isInstance(theResults[i]) ? type.cast(theResults[i]) : null;
			// allTyped stays true only while every non-null entry was a T, that is, while nothing
			// has been dropped.
			allTyped &= typed[i] != null || theResults[i] == null;
		}
		// Only a lossless copy replaces the stored array. Later calls then take the fast path, and
		// writes into the returned array reach this result. When an entry was dropped, the caller
		// gets a detached copy instead.
		if (allTyped)
			theResults = typed;
		return typed;
	}
}
