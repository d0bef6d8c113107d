/*
 * Wraps a repository pair with overlay fields that driver commands and queries fill in, so one run
 * can collect changes before anything is written. Each overlay field stays null until it is set,
 * and the getNew accessors fall back to the inherited repository getters. hasPairChanged turns
 * true once a state, flag, timestamp, reason code or message is set. The message fields together
 * make up the pair's last result, which getLastResult rebuilds from them.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.Date;

/**
 * A pair of the repository together with the values a driver command or query gives it. The
 * drivers set the new values (state, flags, message) and write only the changed pairs back
 * (DriverControl.updatePairsInDB). A getNew... method answers the new value when one was set and
 * the repository value otherwise.
 */
public class PairExtended extends PairLocal
{
	/**
	 * Null means the value is not set. A set false or empty string still counts as a change; for
	 * example, the empty pending state MirrorStateCheck sets makes the pair changed.
	 */
	private String newState = null;
	private String newPendingState = null;
	private String newTimestamp = null;
	private String newSusReasonCode = null;
	private Boolean newIsNew = null;
	private Boolean newIsShadowing = null;
	private Boolean newIsConsistent = null;
	private Boolean newIsInHWConsistencyGroup = null;
	private Boolean newDirection = null;
	private Integer newPendingReasonCode = null;

	/** The message of the last command on this pair, with its inserts and time. */
	private String newMsgID = null;
	private Date newMsgDate = null;
	private String hwReturnCode = null;
	private String byteNine = null;
	private CmdResult newResult = null;

	/** The message ID the pair had when it was read from the repository. */
	private final String oldMessageID;

	public PairExtended(PairLocal pair)
	{
		super(pair);
		// When pair is itself a PairExtended, its overridden getLastResult is the one called, so a
		// message it had pending becomes this pair's old message ID.
		CmdResult last = pair.getLastResult();
		oldMessageID = (last == null ? null : last.getMsgKey());
	}

	public boolean hasPairChanged()
	{
		// hwReturnCode and byteNine are only ever set together with a message ID, so hasNewMsgID
		// covers them. Boxed fields that have no has-method are tested directly against null.
		return hasNewState() || hasNewPendingState() || hasNewTimestamp() || newIsNew != null
				|| hasNewIsShadowing() || hasNewIsConsistent() || newIsInHWConsistencyGroup != null
				|| hasNewDirection() || newPendingReasonCode != null || hasNewMsgID() || newResult != null;
	}

	public void setNewState(String state) { newState = state; }
	public boolean hasNewState() { return newState != null; }
	public String getNewState() { return hasNewState() ? newState : getState(); }

	public void setNewPendingState(String pendingState) { newPendingState = pendingState; }
	public boolean hasNewPendingState() { return newPendingState != null; }
	public String getNewPendingState() { return hasNewPendingState() ? newPendingState : getPendingState(); }

	public void setNewTimestamp(String timestamp) { newTimestamp = timestamp; }
	public boolean hasNewTimestamp() { return newTimestamp != null; }
	public String getNewTimestamp() { return hasNewTimestamp() ? newTimestamp : getTimestamp(); }

	public void setNewIsNew(boolean isNew) { newIsNew = isNew; }
	public boolean getNewIsNew() { return newIsNew != null ? newIsNew : getIsNew(); }

	public void setNewIsShadowing(boolean isShadowing) { newIsShadowing = isShadowing; }
	public boolean hasNewIsShadowing() { return newIsShadowing != null; }
	public boolean getNewIsShadowing() { return hasNewIsShadowing() ? newIsShadowing : getIsShadowing(); }

	public void setNewIsConsistent(boolean isConsistent) { newIsConsistent = isConsistent; }
	public boolean hasNewIsConsistent() { return newIsConsistent != null; }
	public boolean getNewIsConsistent() { return hasNewIsConsistent() ? newIsConsistent : getIsConsistent(); }

	public void setNewIsInHWConsistencyGroup(boolean inCG) { newIsInHWConsistencyGroup = inCG; }
	public boolean getNewIsInHWConsistencyGroup()
	{
		return newIsInHWConsistencyGroup != null ? newIsInHWConsistencyGroup : getIsInHWConsistencyGroup();
	}

	public void setNewDirection(boolean direction) { newDirection = direction; }
	public boolean hasNewDirection() { return newDirection != null; }
	public boolean getNewDirection() { return hasNewDirection() ? newDirection : getDirection(); }

	public void setNewPendingReasonCode(int reasonCode) { newPendingReasonCode = reasonCode; }
	public int getNewPendingReasonCode() { return newPendingReasonCode != null ? newPendingReasonCode : getPendingReasonCode(); }

	/** The suspension reason code the hardware reported; it rides on the pair's message. */
	public void setNewSusReasonCode(String reasonCode) { newSusReasonCode = reasonCode; }

	/**
	 * Sets the message of the last command on this pair.
	 */
	public void setNewMsgID(String msgID, Date timestamp)
	{
		// A plain message clears the return code, byte nine and any stored result, so
		// getLastResult rebuilds from this message instead of returning an older result. The
		// suspension reason code is kept.
		newMsgID = msgID;
		newMsgDate = timestamp;
		hwReturnCode = null;
		byteNine = null;
		newResult = null;
	}

	/**
	 * Sets an error message together with the return code the hardware gave.
	 */
	public void setNewMsgIDWithHWReturnCode(String msgID, Date timestamp, String hwCode)
	{
		setNewMsgID(msgID, timestamp);
		// Must follow setNewMsgID, which clears hwReturnCode.
		hwReturnCode = hwCode;
	}

	/**
	 * Sets an error message with the hardware return code and the byte 9 (reason) of its sense data.
	 */
	public void setNewMsgIDWithHWReturnCode(String msgID, Date timestamp, String hwCode, String byteNine)
	{
		setNewMsgIDWithHWReturnCode(msgID, timestamp, hwCode);
		this.byteNine = byteNine;
	}

	public boolean hasNewMsgID() { return newMsgID != null; }

	public String getNewMsgID() { return newMsgID; }

	/** True when a new message was set and it is informational. */
	public boolean isNewMsgIDSuccess()
	{
		// The result type is parsed from the message key by CmdResult. With no new message this
		// answers false, even if the old message was informational.
		return hasNewMsgID() && CmdResult.parseResultType(newMsgID) == CmdResult.INFORMATIONAL;
	}

	/** The new message if one was set, else the message the pair had. */
	public String getMostRecentMsgID() { return hasNewMsgID() ? newMsgID : oldMessageID; }

	public String getOldMessageID() { return oldMessageID; }

	public String getHWReturnCode() { return hwReturnCode; }

	public String getByteNine() { return byteNine; }

	public Date getCmdResultTimestamp() { return newMsgDate; }

	/**
	 * The inserts of the pair's new message: the volumes in the order of the copy direction, then
	 * the hardware return code and the suspension reason when there are any.
	 */
	public String[] getNewMsgInserts(boolean direction)
	{
		String src = direction ? getSourceNickname() : getTargetNickname();
		String tgt = direction ? getTargetNickname() : getSourceNickname();
		// For example, direction false, source A, target B, return code RC and no reason code give
		// {B, A, RC}.
		if (hwReturnCode != null && newSusReasonCode != null)
			return new String[] { src, tgt, hwReturnCode, newSusReasonCode };
		if (hwReturnCode != null)
			return new String[] { src, tgt, hwReturnCode };
		if (newSusReasonCode != null)
			return new String[] { src, tgt, newSusReasonCode };
		return new String[] { src, tgt };
	}

	/**
	 * Records the result of a command on this pair; it is written with the pair's next update.
	 */
	@Override
	public void setLastResult(CmdResult result)
	{
		// Both the inherited result and the overlay are set, and newResult alone makes
		// hasPairChanged true. A null result clears newResult but keeps any message ID already
		// set.
		super.setLastResult(result);
		newResult = result;
		if (result != null) {
			// Keeping the message key and date in step with the result lets getNewMsgID and
			// isNewMsgIDSuccess agree with it.
			newMsgID = result.getMsgKey();
			newMsgDate = result.getBaseDate();
		}
	}

	/**
	 * The result of the last command on this pair, built from a new message when one was set.
	 */
	@Override
	public CmdResult getLastResult()
	{
		// Order of precedence: first a stored result, then one built from the new message with
		// inserts ordered by the new direction, then the inherited result. The built result is a
		// new object on each call.
		if (newResult != null)
			return newResult;
		if (hasNewMsgID())
			return new CmdResult(newMsgID, getNewMsgInserts(getNewDirection()), newMsgDate);
		return super.getLastResult();
	}

	/**
	 * The space efficiency of the target volume as the element catalog knows it; UNK when the
	 * catalog holds no such volume.
	 */
	public Element.SpaceEfficientType getTargetSEtype()
	{
		// Looks the target up in the server's element catalog on every call, and only the first
		// entity is examined.
		ElementCatalogResult ecr = CSM.getECMgr().getElement(getTargetID());
		Entity[] entities = (ecr == null ? null : ecr.getEntities());
		// A missing catalog result, an empty entity array, a first entity that is not an Element
		// and a null type all end in UNK.
		if (entities != null && entities.length > 0 && entities[0] instanceof Element) {
			Element.SpaceEfficientType type = ((Element) entities[0]).getSpaceEfficientType();
			if (type != null)
				return type;
		}
		return Element.SpaceEfficientType.UNK;
	}
}
