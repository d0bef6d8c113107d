/*
 * Holds one session type's fixed description plus lookup tables for its sequences, states and
 * operations. The protected add and set methods fill these once from a subclass constructor, and
 * the public getters read them. Tables are keyed by name (states by mode, then by name), so a
 * second entry with the same key replaces the first, and the getters return null for a null or
 * unknown name. The option table holds the per-session values: it is public, keyed by
 * Options.getKey, and setOptions can replace it whole. The last three methods pick Metro Mirror
 * sequences by role prefix.
 */
package com.ibm.csm.common.policy;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.Options;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The policy of one session type: the roles of a copy set and the hardware each supports, the
 * sites, the sequences (role pairs), the states a session can be in for each mode (production
 * role) with the events and user commands of each state, the operations these run and the state
 * each leads to, the session options and their defaults, the class that checks commands, and the
 * feature licence the type needs. A session keeps its own copy (with its option values) in the
 * database. Subclasses in com.ibm.csm.common.policy.rules fill the tables in their constructor;
 * CopyRulesHelper builds them by name.
 */
public abstract class CopyRules implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** States in which every sequence of a session is activated. */
	public static final Collection<String> FULLY_ACTIVE_STATES = Collections.unmodifiableList(Arrays.asList("Prepared"));

	/**
	 * Prefix of checkCmdClass: setCheckCmdClass("XCmdChecker") stores
	 * "com.ibm.csm.server.checkcmd.XCmdChecker", and the default is that package's
	 * DefaultCmdChecker.
	 */
	protected static final String CHECKCMD_PACKAGE = "com.ibm.csm.server.checkcmd.";

	private final String name;
	private final String shortName;
	private final String type;
	/**
	 * Kept as given and returned as is by getRoles; getNumVolumes is its length, and
	 * setSupportedHW keys its sets by these names.
	 */
	private final String[] roles;
	private final FeatureLicense requiredFeatureLicense;
	private final int requiredFeatureVersion;
	private String checkCmdClass = CHECKCMD_PACKAGE + "DefaultCmdChecker";
	/**
	 * Both start at H1, and the setters overwrite them with no check against roles.
	 */
	private String startingProductionRole = "H1";
	private String lastKnownStartRole = "H1";
	private boolean allowfreeze = false;
	private SessionSiteRoleMap[] sessionSites = new SessionSiteRoleMap[0];
	/**
	 * Maps each role to its set of hardware types; each role gets its own set, so changing one
	 * role's set leaves the others alone.
	 */
	private final HashMap<String, HashSet<String>> supportedHWMaps = new HashMap<String, HashSet<String>>();
	private final Hashtable<String, Sequence> sequences = new Hashtable<String, Sequence>();
	/**
	 * Holds the names given to setSequenceRolesFlipped, which are not checked against sequences.
	 */
	private final Set<String> flippedSequences = new HashSet<String>();
	/**
	 * Maps each mode (production role) to a table of that mode's states by name, so the same state
	 * name can exist in several modes.
	 */
	private final Hashtable<String, Hashtable<String, State>> states = new Hashtable<String, Hashtable<String, State>>();
	private final Hashtable<String, Operation> operations = new Hashtable<String, Operation>();
	/**
	 * Public and keyed by Options.getKey, so an RPO for H1-H2 sits under RPOH1-H2 and the
	 * whole-session one under RPO.
	 */
	public Hashtable<String, Options> options = new Hashtable<String, Options>();

	protected CopyRules(String name, String shortName, String type, String[] roles, FeatureLicense requiredFeatureLicense, int requiredFeatureVersion)
	{
		this.name = name;
		this.shortName = shortName;
		this.type = type;
		this.roles = roles;
		this.requiredFeatureLicense = requiredFeatureLicense;
		this.requiredFeatureVersion = requiredFeatureVersion;
	}

	//------------------------------------------------------------------
	// building the tables (subclass constructors)
	//------------------------------------------------------------------

	protected void setCheckCmdClass(String simpleName)
	{
		this.checkCmdClass = CHECKCMD_PACKAGE + simpleName;
	}

	protected void setAllowfreeze(boolean allowfreeze)
	{
		this.allowfreeze = allowfreeze;
	}

	protected void setSessionSites(SessionSiteRoleMap... sites)
	{
		this.sessionSites = sites;
	}

	/** Every role may be on any of the given hardware types. */
	protected void setSupportedHW(String... hwTypes)
	{
		// Replaces every role's set, so the last call wins; hardware types "a", "a", "b" give each
		// role {a, b}.
		for (String role : roles)
			supportedHWMaps.put(role, new HashSet<String>(Arrays.asList(hwTypes)));
	}

	protected Sequence addSequence(Sequence sequence)
	{
		// Hashtable rejects null, so a sequence with a null name throws NullPointerException; a
		// repeated name replaces the earlier sequence.
		sequences.put(sequence.getName(), sequence);
		return sequence;
	}

	protected void setSequenceRolesFlipped(String sequenceName)
	{
		flippedSequences.add(sequenceName);
	}

	protected State addState(String mode, State state)
	{
		// Creates a mode's table when its first state arrives, so later states of that mode join
		// the same table.
		Hashtable<String, State> modeStates = states.get(mode);
		if (modeStates == null)
		{
			modeStates = new Hashtable<String, State>();
			states.put(mode, modeStates);
		}
		modeStates.put(state.getName(), state);
		return state;
	}

	protected Operation addOperation(Operation operation)
	{
		operations.put(operation.getName(), operation);
		return operation;
	}

	protected void addOption(Options option)
	{
		// The same name and sequence give the same key, so a later option replaces the earlier
		// default.
		options.put(option.getKey(), option);
	}

	//------------------------------------------------------------------
	// reading them
	//------------------------------------------------------------------

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}

	/** @return the session type the clients group by: FC, Snap, MM, GM, MGM, HSIB, MT or MT-MM-GM */
	public String getType()
	{
		return type;
	}

	public String[] getRoles()
	{
		return roles;
	}

	/** @return the number of volumes of a copy set, one per role */
	public int getNumVolumes()
	{
		return roles.length;
	}

	public SessionSiteRoleMap[] getSessionSites()
	{
		return sessionSites;
	}

	/** @return the hardware types some role of a copy set may be on */
	public String[] getSupportedHW()
	{
		// The TreeSet merges and sorts: roles with {b, a} and {a} give [a, b].
		Set<String> all = new java.util.TreeSet<String>();
		for (HashSet<String> hw : supportedHWMaps.values())
			all.addAll(hw);
		return all.toArray(new String[all.size()]);
	}

	/** @return for each role, the hardware types its volumes may be on */
	public HashMap<String, HashSet<String>> getSupportedHWMaps()
	{
		return supportedHWMaps;
	}

	public Hashtable<String, Sequence> getSequences()
	{
		return sequences;
	}

	public Sequence getSequence(String sequenceName)
	{
		// Hashtable.get throws on a null key, so a null name gets null before the lookup.
		return sequenceName == null ? null : sequences.get(sequenceName);
	}

	/** @return the name of the sequence doing the job with this number, or null */
	public String getSequenceByJob(int jobNumber)
	{
		// Hashtable iteration has no fixed order, so if two sequences share a job number, either
		// may be returned.
		for (Sequence sequence : sequences.values())
			if (sequence.getJobNumber() == jobNumber)
				return sequence.getName();
		return null;
	}

	/** @return whether the pairs of the sequence store their source volume under its target role */
	public boolean isSequenceRolesFlipped(String sequenceName)
	{
		return flippedSequences.contains(sequenceName);
	}

	/** @return the states of each mode (production role), by mode and state name */
	public Hashtable<String, Hashtable<String, State>> getStates()
	{
		return states;
	}

	public State getState(String stateName, String mode)
	{
		// An unknown mode, an unknown state and a null name all give null.
		Hashtable<String, State> modeStates = (mode == null) ? null : states.get(mode);
		return (modeStates == null || stateName == null) ? null : modeStates.get(stateName);
	}

	public Operation getOperation(String operationName)
	{
		return operationName == null ? null : operations.get(operationName);
	}

	public Hashtable<String, Options> getOptions()
	{
		return options;
	}

	public void setOptions(Hashtable<String, Options> options)
	{
		// Replaces the table reference itself, so a later addOption writes into the table given
		// here.
		this.options = options;
	}

	public String getStartingProductionRole()
	{
		return startingProductionRole;
	}

	public void setStartingProductionRole(String startingProductionRole)
	{
		this.startingProductionRole = startingProductionRole;
	}

	public String getLastKnownStartRole()
	{
		return lastKnownStartRole;
	}

	public void setLastKnownStartRole(String lastKnownStartRole)
	{
		this.lastKnownStartRole = lastKnownStartRole;
	}

	public String getCheckCmdClass()
	{
		return checkCmdClass;
	}

	/** @return whether the sessions of this type freeze their Metro Mirror pairs on a suspend */
	public boolean isAllowfreeze()
	{
		return allowfreeze;
	}

	public FeatureLicense getRequiredFeatureLicense()
	{
		return requiredFeatureLicense;
	}

	public int getRequiredFeatureVersion()
	{
		return requiredFeatureVersion;
	}

	/**
	 * @return the direction a sequence copies in with the given production role: away from the
	 * production role, towards it when it is the sequence's target, else its own default
	 */
	public Boolean defaultSequenceDirection(String sequenceName, String productionRole)
	{
		Sequence sequence = getSequence(sequenceName);
		if (sequence == null)
			return null;
		// The target is checked first: for a sequence with source H1 and target H2, production
		// role H2 gives false, H1 gives true, and H3 or null gives the sequence's own default.
		if (productionRole != null && productionRole.startsWith(sequence.getTargetRole()))
			return Boolean.FALSE;
		if (productionRole != null && productionRole.startsWith(sequence.getSourceRole()))
			return Boolean.TRUE;
		return Boolean.valueOf(sequence.getSequenceDirection());
	}

	/**
	 * @return for a session whose hosts run at the given site, the Metro Mirror sequence between the
	 * two other sites, which stays inactive; null when there is none
	 */
	public String getProposedInactiveSequence(String productionSite)
	{
		if (productionSite == null)
			return null;
		for (Sequence sequence : sequences.values())
		{
			// Returns the first Metro Mirror sequence that touches neither role: for production
			// H1, with one MM sequence from H1 to H2 and another from H2 to H3, it returns the
			// H2-to-H3 one. Iteration order is not fixed, so with several matches any of them may
			// be returned.
			if ("MM".equals(sequence.getInternalSeqType()) && !productionSite.startsWith(sequence.getSourceRole())
					&& !productionSite.startsWith(sequence.getTargetRole()))
				return sequence.getName();
		}
		return null;
	}

	/**
	 * @return the other Metro Mirror sequence that shares a role with the inactive one: its source
	 * role when direction is true, its target role when false
	 */
	public String getAssociatedSequence(String inactiveSequence, boolean direction)
	{
		Sequence inactive = getSequence(inactiveSequence);
		if (inactive == null)
			return null;
		String role = direction ? inactive.getSourceRole() : inactive.getTargetRole();
		List<String> names = new ArrayList<String>(sequences.keySet());
		// Sorting the names makes the choice repeatable: for an inactive sequence from H2 to H3
		// with direction true, role H2 matches the MM sequence from H1 to H2 before any later
		// name.
		Collections.sort(names);
		for (String name : names)
		{
			Sequence sequence = sequences.get(name);
			// The identity check skips the inactive sequence itself, which always has the role.
			if (sequence != inactive && "MM".equals(sequence.getInternalSeqType())
					&& (role.equals(sequence.getSourceRole()) || role.equals(sequence.getTargetRole())))
				return name;
		}
		return null;
	}
}
