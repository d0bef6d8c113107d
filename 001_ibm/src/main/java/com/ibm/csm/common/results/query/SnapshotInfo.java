/*
 * Result of a snapshot query that can only be made through Builder. One of the four static
 * factories picks the message key and inserts for the outcome; the caller may then add snapshots,
 * another key or a cause, and build() copies the builder's fields into the result. The key and
 * inserts go to the CmdResult constructor, while the session name, group and snapshots stay for
 * getSnapshots and additionalToString. build() may be called more than once, and every result made
 * that way holds the same snapshot collection the builder had at that moment.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.replication.i18n.Localizable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The snapshots of a snapshot group of a session. It is made through a builder that starts from
 * the outcome: success, group not found, a session type without snapshots, or a failure.
 */
public class SnapshotInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/** The snapshots of the group were found */
	private static final String MSG_SUCCESS = "IWNR1254I";
	/** The session type has no snapshot groups */
	private static final String MSG_INVALID_SESSION_TYPE = "IWNR1256E";
	/** The snapshot group is not in the session */
	private static final String MSG_GROUP_NOT_FOUND = "IWNR1257E";
	/** The snapshots could not be read */
	private static final String MSG_FAILURE = "IWNR1258E";

	private final String sessionName;
	private final XIVSnapGroup snapGroup;
	/**
	 * Never null: the builder starts it as an empty list, and snapshots() replaces it with a copy.
	 */
	private final Collection<XIVSnapshot> snapshots;

	private SnapshotInfo(Builder builder)
	{
		super(builder.msgKey, builder.inserts);
		this.sessionName = builder.sessionName;
		this.snapGroup = builder.snapGroup;
		this.snapshots = builder.snapshots;
	}

	/**
	 * @return the snapshots of the group; empty unless the group was found
	 */
	public Collection<XIVSnapshot> getSnapshots()
	{
		return snapshots;
	}

	/**
	 * The snapshots of the given group were found; add them with {@link Builder#snapshots}.
	 */
	public static Builder success(String sessionName, XIVSnapGroup snapGroup)
	{
		// snapGroup.getName() is called here, so a null group throws NullPointerException. The
		// inserts are group name then session name, while invalidSessionType puts the session name
		// first.
		Builder builder = new Builder(sessionName, MSG_SUCCESS, new String[] { snapGroup.getName(), sessionName });
		builder.snapGroup = snapGroup;
		return builder;
	}

	public static Builder groupNotFound(String sessionName, String groupName)
	{
		return new Builder(sessionName, MSG_GROUP_NOT_FOUND, new String[] { groupName, sessionName });
	}

	public static Builder invalidSessionType(String sessionName, CopyRules copyRules)
	{
		// A null copyRules gives an empty second insert instead of failing.
		return new Builder(sessionName, MSG_INVALID_SESSION_TYPE,
				new String[] { sessionName, (copyRules == null) ? "" : copyRules.getName() });
	}

	/**
	 * The snapshots could not be read; the message may be set with {@link Builder#msgKey} or taken
	 * from the cause with {@link Builder#causedBy}.
	 */
	public static Builder failure(String sessionName)
	{
		// The session name is the only insert; causedBy may replace it with two inserts or with
		// the cause's own inserts.
		return new Builder(sessionName, MSG_FAILURE, new String[] { sessionName });
	}

	public static class Builder
	{
		private final String sessionName;
		private String msgKey;
		private String[] inserts;
		private XIVSnapGroup snapGroup;
		/**
		 * Starts empty, so the non-success outcomes report zero snapshots and additionalToString
		 * can call size() safely.
		 */
		private Collection<XIVSnapshot> snapshots = new ArrayList<XIVSnapshot>();

		private Builder(String sessionName, String msgKey, String[] inserts)
		{
			this.sessionName = sessionName;
			this.msgKey = msgKey;
			this.inserts = inserts;
		}

		public Builder msgKey(String msgKey)
		{
			this.msgKey = msgKey;
			return this;
		}

		public Builder snapshots(Collection<XIVSnapshot> snapshots)
		{
			// Copying keeps later changes to the caller's collection out of the result; a null
			// argument throws from the ArrayList constructor.
			this.snapshots = new ArrayList<XIVSnapshot>(snapshots);
			return this;
		}

		/**
		 * Takes the message of the cause when it carries one, else puts its text into the
		 * failure message.
		 */
		public Builder causedBy(Exception cause)
		{
			// The cause must be Localizable and must carry a non-null key; a Localizable cause
			// whose key is null goes to the else branch.
			if (cause instanceof Localizable && ((Localizable) cause).getMsgKey() != null)
			{
				msgKey = ((Localizable) cause).getMsgKey();
				inserts = ((Localizable) cause).getInserts();
			}
			else
			{
				// The message key is left as it was, which is MSG_FAILURE after failure(), and the
				// cause's string form becomes the second insert; a null cause gives the text
				// "null".
				inserts = new String[] { sessionName, String.valueOf(cause) };
			}
			return this;
		}

		public SnapshotInfo build()
		{
			return new SnapshotInfo(this);
		}
	}

	@Override
	protected String additionalToString()
	{
		// For example, session S1 with group G and 3 snapshots gives "S1 G snapshots=3"; with no
		// group the name part is empty.
		return sessionName + " " + ((snapGroup == null) ? "" : snapGroup.getName()) + " snapshots=" + snapshots.size();
	}
}
