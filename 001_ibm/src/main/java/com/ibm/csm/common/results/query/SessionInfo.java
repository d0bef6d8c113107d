/*
 * Extends the session overview with per-sequence infos, status messages, hardware attributes and
 * an image number, and adds them to the JSON form the overview builds. Constructors fill the
 * overview first and then copy the sequence infos through setSequences. Status messages and
 * attributes are set afterwards by setters that swap null for an empty value. The protected copy
 * constructor lets subclasses such as SessionSnapGroupsInfo wrap an existing info.
 * getParticipatingSequences reads the copy rules to pick out the sequences active in the current
 * state.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.status.StatusMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The full information of a session: its overview, the info of each of its sequences, its status
 * messages and its attributes (consistency groups and pools).
 */
public class SessionInfo extends SessionOverview
{
	private static final long serialVersionUID = 1L;

	/**
	 * These defaults keep every field non-null even for a failed query, so the getters and
	 * buildJSONMap need no null checks. A failed query therefore renders an empty sequence list,
	 * an empty message list, empty attributes and image 0.
	 */
	private SequenceInfo[] sequences = new SequenceInfo[0];
	private Collection<StatusMessage> statusMessages = new ArrayList<StatusMessage>();
	private SessionAttributes attributes = new SessionAttributes();
	private int image = 0;

	/**
	 * A failed query of a session.
	 */
	public SessionInfo(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * A session info with current and previous values.
	 */
	public SessionInfo(String sessionName, CopyRules copyRules, String state, int status, String description,
			boolean isRecoverable, boolean isShadowing, boolean exceptionFound, int numCopysets,
			SequenceInfo[] sequences, String[] hwTypes, String productionRole, int practice, String group,
			String prevState, int prevStatus, String prevDescription, boolean prevIsRecoverable,
			boolean prevIsShadowing, boolean prevExceptionFound, int prevNumCopysets, String[] prevHwTypes,
			int prevPractice, String prevGroup, String[] disconnectedBoxes, SessionSite[] sites,
			String productionRoleWithMode, boolean transitioning, AvailableCmds availableCmds, String hyperswapStatus,
			String prevHyperswapStatus)
	{
		super(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, exceptionFound,
				numCopysets, hwTypes, productionRole, practice, group, prevState, prevStatus, prevDescription,
				prevIsRecoverable, prevIsShadowing, prevExceptionFound, prevNumCopysets, prevHwTypes, prevPractice,
				prevGroup, disconnectedBoxes, sites, productionRoleWithMode, transitioning, availableCmds,
				hyperswapStatus, prevHyperswapStatus);
		// The sequences are copied only after the overview is set up; a null array yields an empty
		// one.
		setSequences(sequences);
	}

	/**
	 * A session info that reports no change, e.g. the picture of the session that a command would
	 * leave (image 1), made by a command check.
	 */
	public SessionInfo(String sessionName, CopyRules copyRules, String state, int status, String description,
			boolean isRecoverable, boolean isShadowing, boolean exceptionFound, int numCopysets,
			SequenceInfo[] sequences, String[] hwTypes, String productionRole, int practice, String group,
			String[] disconnectedBoxes, SessionSite[] sites, int image, String productionRoleWithMode,
			boolean transitioning, AvailableCmds availableCmds, String hyperswapStatus)
	{
		super(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, exceptionFound,
				numCopysets, hwTypes, productionRole, practice, group, disconnectedBoxes, sites,
				productionRoleWithMode, transitioning, availableCmds, hyperswapStatus);
		setSequences(sequences);
		// The other public constructors leave image at 0.
		this.image = image;
	}

	/**
	 * A copy of the given session info, for subclasses that add to it.
	 */
	protected SessionInfo(SessionInfo other)
	{
		super(other);
		// The array, the message collection and the attribute object are shared with the other
		// info rather than copied, so a change made through one shows in the other.
		this.sequences = other.sequences;
		this.statusMessages = other.statusMessages;
		this.attributes = other.attributes;
		this.image = other.image;
	}

	public SequenceInfo[] getSequences()
	{
		return sequences;
	}

	/**
	 * Keeps copies of the sequence infos, so that this info still shows the sequences as they were
	 * when a later one is compared with it.
	 */
	private void setSequences(SequenceInfo[] sequences)
	{
		// Sizing from the argument, with 0 for null, keeps the field non-null. For example, a
		// two-element input gives a new two-element array filled with new SequenceInfo objects
		// built from each input.
		this.sequences = new SequenceInfo[(sequences == null) ? 0 : sequences.length];
		for (int i = 0; i < this.sequences.length; i++)
			this.sequences[i] = new SequenceInfo(sequences[i]);
	}

	public Collection<StatusMessage> getStatusMessages()
	{
		return statusMessages;
	}

	public void setStatusMessages(Collection<StatusMessage> statusMessages)
	{
		// A non-null collection is kept as given, so later changes by the caller show up here.
		this.statusMessages = (statusMessages == null) ? new ArrayList<StatusMessage>() : statusMessages;
	}

	public SessionAttributes getAttributes()
	{
		return attributes;
	}

	public void setAttributes(SessionAttributes attributes)
	{
		this.attributes = (attributes == null) ? new SessionAttributes() : attributes;
	}

	/**
	 * @return the value of the attribute; a value holding null when the session has none
	 */
	public SessionAttributes.Value getAttribute(SessionAttributes.Attribute attribute)
	{
		SessionAttributes.Value value = attributes.get(attribute);
		// Never returns null: an attribute the session lacks comes back as a fresh Value whose
		// getValue is null, and that Value is not stored.
		return (value == null) ? new SessionAttributes.Value(null) : value;
	}

	/**
	 * @return the sequences that take part in the session's current state and production role (with
	 *         its mode), empty when the copy rules do not define that state
	 */
	public ArrayList<String> getParticipatingSequences()
	{
		ArrayList<String> participating = new ArrayList<String>();
		if (getCopyRules() != null)
		{
			// The mode-qualified role is preferred; the plain production role is used only when it
			// is null.
			String mode = (getProductionRoleWithMode() != null) ? getProductionRoleWithMode() : getProductionRole();
			// The copy rules look up the state by name and role. If they know no such state, or
			// the state lists no sequences, the list stays empty.
			State state = getCopyRules().getState(getState(), mode);
			if (state != null && state.getParticipatingSeqs() != null)
				participating.addAll(state.getParticipatingSeqs());
		}
		// A new list is built on each call, so callers may change it.
		return participating;
	}

	/**
	 * The overview fields, and the sequences, status messages and attributes.
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		List<Map<String, Object>> seqMaps = new ArrayList<Map<String, Object>>();
		for (SequenceInfo seq : sequences)
			seqMaps.add(seq.buildJSONMap());
		// Each sequence and each message contributes its own map, in array and collection order,
		// under keys added to the overview's map.
		map.put("sequences", seqMaps);
		List<Map<String, Object>> msgMaps = new ArrayList<Map<String, Object>>();
		for (StatusMessage msg : statusMessages)
			msgMaps.add(msg.buildJSONMap());
		map.put("statusmessages", msgMaps);
		map.put("attributes", attributes.buildJSONMap());
		map.put("image", image);
		return map;
	}
}
