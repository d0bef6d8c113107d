/*
 * Collects per-pair results for one hardware command. Each added pair gets an Info record in a
 * Hashtable. setMessage and setAllMsgs fill in that record's message ID, hardware return code and
 * extra inserts. cmdExit turns the records, together with any additional messages, into a
 * CmdResult array and stores each pair's last result through Repository. A pair must be added
 * before a message is set on it, because messages for unknown pairs are dropped. The static
 * cmdExit variants skip the table and build results straight from PairExtended objects.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ResultPackage 
{
	/**
	 * A hardware return code starting with this prefix selects a different error message in
	 * setHardwareErrorMessageOnPair.
	 */
	private final static String HWLAYER_MESSAGE_PREFIX = "IWNH";

	/**
	 * One Info per pair, keyed by the pair's equals/hashCode. Enumeration order is unspecified, so
	 * per-pair results come out in no fixed order.
	 */
	private Hashtable<PairLocal, Info> pairTable;
	/**
	 * Set by any setMessage call, even for a pair not in the table. While it is false, cmdExit
	 * returns only the additional messages.
	 */
	private boolean messageSet = false;
	private boolean addedmessageSet = false;
	private Date cmdDate = null;
	private Vector<CmdResult> additionalMessages = new Vector<CmdResult>();

	public ResultPackage(Date cmdDate) 
	{
		this.pairTable = new Hashtable<PairLocal, Info>();
		this.cmdDate = cmdDate;
	}
	
	public ResultPackage(PairLocal pair, Date cmdDate) 
	{
		this.pairTable = new Hashtable<PairLocal, Info>();
		this.cmdDate = cmdDate;
		add(pair);
		
	}
	
	public ResultPackage(Collection<? extends PairLocal> pairs, Date cmdDate) 
	{
		this.pairTable = new Hashtable<PairLocal, Info>();
		this.cmdDate = cmdDate;
		Iterator<? extends PairLocal> iterator = pairs.iterator();
		while (iterator.hasNext())
		{
			PairLocal pair = iterator.next();
			add(pair);
		}	
	}
	
	public Date getCmdDate()
	{
		return cmdDate;
	}

	/**
	 * Snapshots the pair's session, copyset, source, target and nicknames at add time. Adding an
	 * equal pair again replaces its Info and discards any message already set on it.
	 */
	public void add(PairLocal pair)
	{
		String sID     = pair.getSourceID();
		String tID     = pair.getTargetID();
		String cpID    = pair.getCopysetID();
		String sNname  = pair.getSourceNickname();
		String tNname  = pair.getTargetNickname();

		Info info = new Info(pair.getSessionName(), cpID, sID, tID, sNname, tNname);
		pairTable.put(pair, info);
	}
	
	public void remove(PairLocal pair)
	{
		pairTable.remove(pair);
	}

	public void setMessage(PairLocal pair, String msgID)
	{
		setMessage(pair, msgID, 0, null);
	}

	public void setMessage(PairLocal pair, String msgID, int hwCode)
	{
		setMessage(pair, msgID, hwCode, null);
	}

	public void setMessage(PairLocal pair, String msgID, String insert)
	{
		setMessage(pair, msgID, 0, new String[] {insert});
	}

	public void setMessage(PairLocal pair, String msgID, String[] additionalInserts)
	{
		setMessage(pair, msgID, 0, additionalInserts);
	}
	
	public void setMessages(Collection<? extends PairLocal> pairs, String msgID)
	{
		if (pairs == null)
			return;
		
		for (PairLocal pair : pairs)
		{
			setMessage(pair, msgID, 0, null);
		}
	}
	
	public void setMessage(PairLocal pair, String msgID,  int hwCode, String[] additionalInserts)
	{
		messageSet = true;

		// A pair that was never added, or was removed, is ignored silently.
		Info info = pairTable.get(pair);
		if (info == null) {
			return;
		}

		info.messageID         = msgID;
		info.hwReturnCode      = hwCode;
		info.additionalInserts = additionalInserts;
	}

	/**
	 * Returns a new list, so callers can modify it without touching the table.
	 */
	public Collection<PairLocal> getPairCollection() {
		ArrayList<PairLocal> vector =  new ArrayList<PairLocal>();
		Enumeration<PairLocal> pairs = pairTable.keys();
		while (pairs.hasMoreElements()) {
			vector.add(pairs.nextElement());
		}
		return vector;
	}

	public void setAllMsgs(String msgID)
	{
		setAllMsgs(msgID, 0, null);
	}

	public void setAllMsgs(String msgID, int hwCode)
	{
		setAllMsgs(msgID, 	hwCode, null);
	}

	/**
	 * The string goes in as a single additional insert; the numeric hardware code stays 0, so
	 * orgInserts adds no hex code.
	 */
	public void setAllMsgs(String msgID, String hwCode)
	{
		setAllMsgs(msgID, 	0, new String[]{hwCode});
	}

	public void setAllMsgs(String msgID, String[] additionalInserts)
	{
		setAllMsgs(msgID, 	0, additionalInserts);
	}

	/**
	 * Applies the same message to every pair currently in the table; if the table is empty, it
	 * does nothing.
	 */
	public void setAllMsgs(String msgID, int hwCode, String[] additionalInserts)
	{
		Enumeration<PairLocal> tableKeys = pairTable.keys();
		while (tableKeys.hasMoreElements())
		{
			PairLocal pair = tableKeys.nextElement();
			setMessage(pair, msgID, hwCode, additionalInserts);
		}
	}
	
	public void setAdditionalMsg(String msgID, String[] inserts)
	{
		this.setAdditionalMsg(new CmdResult(msgID, inserts, cmdDate));
	}
	
	public void setAdditionalMsg(CmdResult cmdResult)
	{
		this.addedmessageSet = true;
		this.additionalMessages.add(cmdResult);
	}
	
	/**
	 * Clears the pending state in memory and then persists it, so the pair object and the
	 * repository stay in step.
	 */
	@SuppressWarnings("rawtypes")
	public void clearPendingState(PairLocal pair)
	{
		pair.setPendingState("");
		Repository.pair.updatePairPendingState(pair);
	}
	
	@SuppressWarnings("rawtypes")
	public void 
	clearAllPendingState()
	{
		Enumeration<PairLocal> tableKeys = this.pairTable.keys();
		while (tableKeys.hasMoreElements())
		{
			PairLocal pair = tableKeys.nextElement();
			pair.setPendingState("");
			Repository.pair.updatePairPendingState(pair);
		}
	}

	@SuppressWarnings("rawtypes")
	public CmdResult[] cmdExit() 
	{
		return cmdExit(true);
	}

	/**
	 * When returnResultsOnAllSuccess is false, an empty array comes back unless some result has a
	 * nonzero result type.
	 */
	@SuppressWarnings("rawtypes")
	public CmdResult[] cmdExit(boolean returnResultsOnAllSuccess) 
	{
		// No per-pair message was ever set, so only the additional messages are returned, whatever
		// returnResultsOnAllSuccess says.
		if (messageSet == false) {
			CmdResult returnSet[] = new CmdResult[0];
			if (this.addedmessageSet)
			{
				RMLog.log.trace(this, "cmdExit", "Additional messages were added...sending back to caller");
				returnSet = new CmdResult[this.additionalMessages.size()];
				for (int i = 0; i < additionalMessages.size(); i++)
				{
					CmdResult cr = additionalMessages.get(i);
					returnSet[i] = cr; 
				}
			}
			return returnSet;
		}


		Enumeration<PairLocal> tableKeys = pairTable.keys();
		// Additional messages fill the first slots and pairs follow. A pair with no message ID
		// leaves its slot null, because i still advances at the end of the loop. For example, 1
		// additional message and 2 pairs with only one message set give 3 slots, one of which is
		// null.
		CmdResult result[] = new CmdResult[pairTable.size()+additionalMessages.size()];
		boolean areFailures = false;
		int i;
		for (i = 0; i < additionalMessages.size(); i++)
		{
			result[i] = additionalMessages.get(i);
			if (result[i].getResultType() != 0)
				areFailures = true;
		}

		while (tableKeys.hasMoreElements()) 
		{
			PairLocal pair = tableKeys.nextElement();
			Info info = pairTable.get(pair);
			if (info.messageID != null) {
				// Each result stored here is also written to the pair and persisted as its last
				// result.
				result[i] = new CmdResult(info.messageID, info.orgInserts(), cmdDate);	
				if (result[i].getResultType() != 0)
					areFailures = true;
				
				// Update the last result in the database.
				pair.setLastResult(result[i]);
				Repository.pair.updatePairLastResult(pair);
			}
			i++;
		}
		if (areFailures || returnResultsOnAllSuccess == true)
			return result;
		else
			return new CmdResult[0];
	}

	/**
	 * Wraps the single pair in a list and delegates. copyDirection is passed unchanged to
	 * getNewMsgInserts.
	 */
	public static CmdResult[] cmdExit(PairExtended pair, boolean returnResultsOnAllSuccess, List<CmdResult> additionalMessages, Date cmdDate, boolean copyDirection)
	{
		ArrayList<PairExtended> pList = new ArrayList<PairExtended>(1);
		pList.add(pair);
		return cmdExit(pList, returnResultsOnAllSuccess, additionalMessages, cmdDate, copyDirection);

	}

	/**
	 * Returns an array of CommandResults
	 * @param pairs
	 * @param returnResultsOnAllSuccess
	 * @param additionalMessages
	 * @param cmdDate
	 * @param copyDirection
	 * @return
	 */
	public static CmdResult[] cmdExit(Collection<PairExtended> pairs, boolean returnResultsOnAllSuccess, Collection<CmdResult> additionalMessages, Date cmdDate, boolean copyDirection)
	{
		List<CmdResult> result = new ArrayList<CmdResult>();
		
		// Failure here means isSuccessful() is false. The instance method instead checks for a
		// nonzero result type.
		boolean areFailures = false;
		if (additionalMessages != null)
			for (CmdResult r : additionalMessages)
			{
				result.add(r);
				if (!r.isSuccessful())
					areFailures = true;
			}

		// Only pairs reporting a new message ID contribute, so the array has no null slots.
		// Nothing is persisted here.
		for (PairExtended pair : pairs)
		{
			if (pair.hasNewMsgID())
			{
				CmdResult r = new CmdResult(pair.getMostRecentMsgID(), pair.getNewMsgInserts(copyDirection), cmdDate);
				result.add(r);
				if (!r.isSuccessful())
					areFailures = true;
			 }
		}
		
		if (areFailures || returnResultsOnAllSuccess == true)
			return result.toArray(new CmdResult[result.size()]);
		else
			return new CmdResult[0];
	}
	
	/**
	 * Returns an array of CommandResults
	 * @param pair
	 * @param returnResultsOnAllSuccess
	 * @param additionalMessages
	 * @param cmdDate
	 * @return
	 */
	public static CmdResult[] 
	cmdExit(PairExtended pair, boolean returnResultsOnAllSuccess, List<CmdResult> additionalMessages, Date cmdDate) 
	{
		ArrayList<PairExtended> pList = new ArrayList<PairExtended>(1);
		pList.add(pair);
		return cmdExit(pList, returnResultsOnAllSuccess, additionalMessages, cmdDate);
	}
	
	/**
	 * Returns an array of CommandResults
	 * @param pairs
	 * @param returnResultsOnAllSuccess
	 * @param additionalMessages
	 * @param cmdDate
	 * @return
	 */
	public static CmdResult[] cmdExit(Collection<PairExtended> pairs, boolean returnResultsOnAllSuccess, Collection<CmdResult> additionalMessages, Date cmdDate) 
	{
		List<CmdResult> result = new ArrayList<CmdResult>();
		
		boolean areFailures = false;
		if (additionalMessages != null)
			for (CmdResult r : additionalMessages)
			{
				result.add(r);
				if (!r.isSuccessful())
					areFailures = true;
			}

		for (PairExtended pair : pairs)
		{
			if (pair.hasNewMsgID())
			{
				// Unlike the variant that takes copyDirection, this one uses each pair's own
				// direction to build the inserts.
				CmdResult r = new CmdResult(pair.getMostRecentMsgID(), pair.getNewMsgInserts(pair.getDirection()), cmdDate);
				result.add(r);
				if (!r.isSuccessful())
					areFailures = true;
			 }
		}
		
		if (areFailures || returnResultsOnAllSuccess == true)
			return result.toArray(new CmdResult[result.size()]);
		else
			return new CmdResult[0];	}

	/**
	 * Return null if the pair is not in the response set.
	 */
	@SuppressWarnings("rawtypes")
	public CmdResult getPairCmdResult(PairLocal pair) 
	{
		Info info = pairTable.get(pair);
		if (info == null)
			return null;
		return new CmdResult(info.messageID, info.orgInserts(), cmdDate);
	}

	/**
	 * The pair must be in the table; otherwise get returns null and dereferencing it throws
	 * NullPointerException. getMessageID below has the same precondition.
	 */
	@SuppressWarnings("rawtypes")
	public int getHWReturnCode(PairLocal pair) {
		Info info = pairTable.get(pair);
		return info.hwReturnCode;
	}

	@SuppressWarnings("rawtypes")
	public String getMessageID(PairLocal pair) {
		return pairTable.get(pair).messageID;
	}
	
	/**
	 * Check if a given pair has a successful message.
	 * @param pair
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public boolean getIsSuccessfulMsg(PairLocal pair)
	{
		// Any exception, including one for a pair missing from the table, is reported as not
		// successful. A pair with no message yet is judged by what CmdResult makes of a null ID.
		try
		{
			String msgID = pairTable.get(pair).messageID;
			CmdResult cRes = new CmdResult(msgID, null, this.cmdDate);
			int type = cRes.getResultType();
			if (type != 0)
				return false;
			else
				return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}


	/**
	 * Inserts are the return code followed by the pair's sequence name. A pair that is null is
	 * ignored, but a hwReturnCode that is null would fail at startsWith.
	 */
	public void setHardwareErrorMessageOnPair(PairExtended pair,String hwReturnCode) {
		
		if (pair == null)
			return;

		String[] inserts = new String[] {hwReturnCode, pair.getSequenceName()};

		if (hwReturnCode.startsWith(HWLAYER_MESSAGE_PREFIX)) {
			this.setMessage(pair, "IWNR2109E", inserts);
		} else {
			this.setMessage(pair, "IWNR2108E", inserts); 
		}
	}
	
	public void setHardwareErrorMessageOnPairs(Collection<PairExtended> pairs,String hwReturnCode)
	{
		if (pairs == null)
			return;
		
		for (PairExtended pEx : pairs)
		{
			setHardwareErrorMessageOnPair(pEx, hwReturnCode);
		}

	}
	// --------------------------------------------------------------------------
	// Internal Helper class
	// --------------------------------------------------------------------------
	private static class Info {
		String sessionID  = null;
		String copysetID = null;
		String sourceID   = null;
		String targetID   = null;
		String srcNickname = null;
		String tgtNickname = null;
		String messageID  = null;
		int hwReturnCode = 0;
		String additionalInserts[] = null;

		Info(String session, String copyset, String source,
				String target, String sourceNickname, String targetNickname)
		{
			this.sessionID   = session;
			this.copysetID  = copyset;
			this.sourceID    = source;
			this.targetID    = target;
			this.srcNickname = sourceNickname;
			this.tgtNickname = targetNickname;
		}

		/**
		 * Builds the message inserts in a fixed order: session, copyset, source, target, then the
		 * optional hex return code, then the additional inserts. For example, hwReturnCode 255
		 * with one extra insert gives 4+1+1 = 6 entries, with "ff" in the fifth slot.
		 */
		String[] orgInserts() {
			int size = 4;
			if (hwReturnCode != 0) {
				size ++;
			}
			if (additionalInserts != null) {
				size += additionalInserts.length;
			}
			String[] inserts = new String[size];
			int index = 0;
			inserts[index++] = sessionID;
			inserts[index++] = copysetID;
			// The nickname is appended in parentheses only when it is present and differs from the
			// ID. Source "V1" with nickname "db" becomes "V1(db)", and nickname "V1" gives just
			// "V1".
			if ((srcNickname == null) || 
					(srcNickname.isEmpty()) || (sourceID.equals(srcNickname))) {
				inserts[index++] = sourceID;
			} else {
				inserts[index++] = 
					new StringBuffer(sourceID).append("(").append(srcNickname).append(")").toString();
			}
			if ((tgtNickname == null) || (tgtNickname.isEmpty()) || 
					(targetID.equals(tgtNickname))) {
				inserts[index++] = targetID;
			} else {
				inserts[index++] = 
					new StringBuffer(targetID).append("(").append(tgtNickname).append(")").toString();
			}
			// A code of 0 means no hardware code, so it takes no slot. This matches the size
			// computed above.
			if (hwReturnCode != 0) {
				inserts[index++] = Integer.toHexString(hwReturnCode);
			}
			if (additionalInserts != null) {
				System.arraycopy(additionalInserts, 0, inserts, index, additionalInserts.length);
			}
			return inserts;
		}
	}
}
