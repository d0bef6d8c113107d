package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * This class implements the rules involved in creating COPY/MIRROR/RECOVER
 * relationships for ESS/DS FC.
 *
 */
public abstract class FCChooserRules extends BaseChooserRules implements ICompatibleSequence
{
	public FCChooserRules(String sessionName, String sequenceName)
	{
		super(sessionName, sequenceName);
	}

	/**
	 * Checks for compatibility of the copy set.  Throws an exception
	 * that embodies the rule that was violated by the two volumes.
	 *
	 * @param source element to compare
	 * @param target element to compare
	 * @throws CompatibilityException
	 */
	protected void checkCompatibility(Element source, Element target)
	 throws CompatibilityException
	{
		// Order matters: box, then type, then capacity. Only the first failure is thrown, so a
		// pair on different boxes reports that even if the sizes also differ.
		if (!isOnSameBox(source, target))
		{
			throw new NotOnSameDeviceException(source, target);
		}
		else if (!isSameType(source, target))
		{
			throw new DevicesNotCompatibleException(source, target);
		}
		else if (!isSameCapacity(source, target))
		{
			throw new SizeMismatchException(source, target);
		}
	}

	/**
	 * This method determines whether the two supplied volumes are compatible; it
	 * does not cause an exception to be thrown...in fact, it always returns a
	 * CmdResult, with any messages there as appropriate. A successful CmdResult
	 * means that they are compatible. The Date passed in is used to associate
	 * the timestamp directly with the supplied CmdResult object.
	 */
	public CmdResult isCompatible(Element source, Element target,
	    String copysetID, Date cmdDate)
	{
		// Insert order is source, target, session, sequence, copysetID. The success and failure
		// results share these inserts, because only the key changes.
		String[] messageInserts =
		{
		    source.getElementID(),
		    target.getElementID(),
		    getSessionName(),
		    getSequenceName(),
		    copysetID
		};
		// The result starts as success, stamped with cmdDate. A failed rule replaces only its
		// message key.
		CmdResult result =
		    new CmdResult("IWNR5006I", messageInserts, cmdDate);

		try
		{
			checkCompatibility(source, target);
		}
		catch (CompatibilityException ex)
		{
			result = handleCompatibilityException(ex, result);
		}

		return result;
	}

	/**
	 * Sets the message key of the compatibility exception on the result.
	 */
	protected CmdResult handleCompatibilityException(CompatibilityException ex,
			CmdResult result)
	{
		// Inserts and date are kept. Subclasses can override this to change more of the result.
		result.setMsgKey(ex.getMessageKey());

		return result;
	}

	private boolean isSameType(Element source, Element target)
	{
		return source.getSpecificType().equals(target.getSpecificType()) && source.getElementType().equals(target.getElementType());
	}

	private boolean isSameCapacity(Element source, Element target)
	{
	    // both the capacity and the capacity type must match
	    return (source.getCapacity() == target.getCapacity() && source.getCapacityType().equals(target.getCapacityType()));
	}

	private boolean isOnSameBox(Element source, Element target)
	{
		// Same box means equal super parent IDs. The source's super parent ID must be non-null.
		return source.getSuperParentID().equals(target.getSuperParentID());
	}
}
