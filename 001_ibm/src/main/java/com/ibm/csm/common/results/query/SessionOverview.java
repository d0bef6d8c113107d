/*
 * Holds the reported state of one session in two sets of fields, current and previous, so a
 * receiver can test what changed with the did…Change methods. The no-change constructor sets every
 * field and copies the current values into the previous ones. The full constructor calls it first
 * and then overwrites the previous values. The copy constructor feeds both sets from another
 * overview through the full constructor. buildJSONMap adds the current values to the map from
 * CmdResult, and additionalToString gives a short line with current and previous state and status.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The overview of a session: its name, copy rules (session type), state, status, description,
 * flags, copy set count, hardware types, production role, group, sites, disconnected boxes, the
 * commands it can run and its HyperSwap status, together with the values of the previous overview
 * so that a receiver sees what changed.
 */
public class SessionOverview extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/** Status of an inactive session */
	private static final int STATUS_INACTIVE = -1;
	/** The status names, indexed by status + 1 */
	private static final String[] STATUS_STRINGS = { "Inactive", "Normal", "Warning", "Severe" };

	private String sessionName;
	private CopyRules copyRules;
	private String state;
	/**
	 * Because status and prevStatus both start at -1, a failed-query overview reads as Inactive
	 * and reports no status change.
	 */
	private int status = STATUS_INACTIVE;
	private String description;
	private boolean isRecoverable;
	private boolean isShadowing;
	private boolean exceptionFound;
	private int numCopysets;
	/**
	 * Arrays and commands start empty rather than null, so a failed-query overview can still be
	 * rendered and scanned.
	 */
	private String[] hwTypes = new String[0];
	private String productionRole;
	private int practice;
	private String group;
	private String[] disconnectedBoxes = new String[0];
	private SessionSite[] sites = new SessionSite[0];
	private String productionRoleWithMode;
	private boolean transitioning;
	private AvailableCmds availableCmds = new AvailableCmds();
	private String hyperswapStatus;

	/**
	 * Previous values. Only state, status and copy set count are compared by the did…Change
	 * methods.
	 */
	private String prevState;
	private int prevStatus = STATUS_INACTIVE;
	private String prevDescription;
	private boolean prevIsRecoverable;
	private boolean prevIsShadowing;
	private boolean prevExceptionFound;
	/**
	 * -1 differs from any real count, so a failed-query overview, whose numCopysets is 0, reports
	 * didNumCopysetsChange as true.
	 */
	private int prevNumCopysets = -1;
	private String[] prevHwTypes = new String[0];
	private int prevPractice;
	private String prevGroup;
	private String prevHyperswapStatus;

	/**
	 * A failed query of a session.
	 */
	public SessionOverview(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * An overview with current and previous values.
	 */
	public SessionOverview(String sessionName, CopyRules copyRules, String state, int status, String description,
			boolean isRecoverable, boolean isShadowing, boolean exceptionFound, int numCopysets, String[] hwTypes,
			String productionRole, int practice, String group, String prevState, int prevStatus,
			String prevDescription, boolean prevIsRecoverable, boolean prevIsShadowing, boolean prevExceptionFound,
			int prevNumCopysets, String[] prevHwTypes, int prevPractice, String prevGroup, String[] disconnectedBoxes,
			SessionSite[] sites, String productionRoleWithMode, boolean transitioning, AvailableCmds availableCmds,
			String hyperswapStatus, String prevHyperswapStatus)
	{
		// Java requires the delegated call first. It copies current into previous, and the
		// assignments below then overwrite the previous values with the given ones.
		this(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, exceptionFound,
				numCopysets, hwTypes, productionRole, practice, group, disconnectedBoxes, sites,
				productionRoleWithMode, transitioning, availableCmds, hyperswapStatus);
		this.prevState = prevState;
		this.prevStatus = prevStatus;
		this.prevDescription = prevDescription;
		this.prevIsRecoverable = prevIsRecoverable;
		this.prevIsShadowing = prevIsShadowing;
		this.prevExceptionFound = prevExceptionFound;
		this.prevNumCopysets = prevNumCopysets;
		// Among the previous values only prevHwTypes gets a null check; a null prevState or
		// prevGroup is kept as null.
		this.prevHwTypes = (prevHwTypes == null) ? new String[0] : prevHwTypes;
		this.prevPractice = prevPractice;
		this.prevGroup = prevGroup;
		this.prevHyperswapStatus = prevHyperswapStatus;
	}

	/**
	 * An overview whose previous values are its current ones, so that it reports no change.
	 */
	public SessionOverview(String sessionName, CopyRules copyRules, String state, int status, String description,
			boolean isRecoverable, boolean isShadowing, boolean exceptionFound, int numCopysets, String[] hwTypes,
			String productionRole, int practice, String group, String[] disconnectedBoxes, SessionSite[] sites,
			String productionRoleWithMode, boolean transitioning, AvailableCmds availableCmds, String hyperswapStatus)
	{
		// No message key or inserts are passed up here; the copy constructor sets them afterwards.
		super();
		this.sessionName = sessionName;
		this.copyRules = copyRules;
		this.state = state;
		this.status = status;
		this.description = description;
		this.isRecoverable = isRecoverable;
		this.isShadowing = isShadowing;
		this.exceptionFound = exceptionFound;
		this.numCopysets = numCopysets;
		// Null arrays and a null command set become empty ones, so the getters, the contains…
		// scans and buildJSONMap never meet null.
		this.hwTypes = (hwTypes == null) ? new String[0] : hwTypes;
		this.productionRole = productionRole;
		this.practice = practice;
		this.group = group;
		this.disconnectedBoxes = (disconnectedBoxes == null) ? new String[0] : disconnectedBoxes;
		this.sites = (sites == null) ? new SessionSite[0] : sites;
		this.productionRoleWithMode = productionRoleWithMode;
		this.transitioning = transitioning;
		this.availableCmds = (availableCmds == null) ? new AvailableCmds() : availableCmds;
		this.hyperswapStatus = hyperswapStatus;
		this.prevState = state;
		this.prevStatus = status;
		this.prevDescription = description;
		this.prevIsRecoverable = isRecoverable;
		this.prevIsShadowing = isShadowing;
		this.prevExceptionFound = exceptionFound;
		this.prevNumCopysets = numCopysets;
		// prevHwTypes shares the same array as hwTypes, which has already been null-checked above.
		this.prevHwTypes = this.hwTypes;
		this.prevPractice = practice;
		this.prevGroup = group;
		this.prevHyperswapStatus = hyperswapStatus;
	}

	/**
	 * A copy of the given overview, for subclasses that add to it.
	 */
	protected SessionOverview(SessionOverview other)
	{
		// The fields of other go through the full constructor, so arrays, sites and availableCmds
		// are shared with other rather than copied. The null checks there change nothing, because
		// other's fields are already non-null.
		this(other.sessionName, other.copyRules, other.state, other.status, other.description, other.isRecoverable,
				other.isShadowing, other.exceptionFound, other.numCopysets, other.hwTypes, other.productionRole,
				other.practice, other.group, other.prevState, other.prevStatus, other.prevDescription,
				other.prevIsRecoverable, other.prevIsShadowing, other.prevExceptionFound, other.prevNumCopysets,
				other.prevHwTypes, other.prevPractice, other.prevGroup, other.disconnectedBoxes, other.sites,
				other.productionRoleWithMode, other.transitioning, other.availableCmds, other.hyperswapStatus,
				other.prevHyperswapStatus);
		// The delegated constructor passes nothing to CmdResult, so the message key, inserts and
		// base date of other are copied here.
		setMsgKey(other.getMsgKey());
		setInserts(other.getInserts());
		setBaseDate(other.getBaseDate());
	}

	public String getSessionName()
	{
		return sessionName;
	}

	public CopyRules getCopyRules()
	{
		return copyRules;
	}

	public String getState()
	{
		return state;
	}

	/**
	 * @return -1 inactive, 0 normal, 1 warning, 2 severe
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * @return the name of a status: Inactive, Normal, Warning or Severe
	 */
	public String getStatusStr(int status)
	{
		// The index is status + 1 into the four STATUS_STRINGS, so only -1 to 2 are named. For
		// example, status 1 gives index 2, Warning, while status 3 or -2 gives Unknown.
		if (status < -1 || status >= STATUS_STRINGS.length - 1)
			return "Unknown";
		return STATUS_STRINGS[status + 1];
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isRecoverable()
	{
		return isRecoverable;
	}

	public boolean isShadowing()
	{
		return isShadowing;
	}

	public boolean isExceptionFound()
	{
		return exceptionFound;
	}

	public int getNumCopysets()
	{
		return numCopysets;
	}

	public String[] getHwTypes()
	{
		return hwTypes;
	}

	public String getProductionRole()
	{
		return productionRole;
	}

	public int getPractice()
	{
		return practice;
	}

	public String getGroup()
	{
		return group;
	}

	public String[] getDisconnectedBoxes()
	{
		return disconnectedBoxes;
	}

	public SessionSite[] getSites()
	{
		return sites;
	}

	public String getProductionRoleWithMode()
	{
		return productionRoleWithMode;
	}

	public boolean isTransitioning()
	{
		return transitioning;
	}

	public AvailableCmds getAvailableCmds()
	{
		return availableCmds;
	}

	public String getHyperswapStatus()
	{
		return hyperswapStatus;
	}

	public String get_prev_state()
	{
		return prevState;
	}

	public int get_prev_status()
	{
		return prevStatus;
	}

	public int get_prev_numCopysets()
	{
		return prevNumCopysets;
	}

	public boolean didStateChange()
	{
		// A null-safe comparison: two null states mean no change, while a null current state
		// against a non-null previous one counts as a change.
		return (state == null) ? prevState != null : !state.equals(prevState);
	}

	public boolean didStatusChange()
	{
		// For example, status 2 with prevStatus 0 is a change. The no-change constructor makes
		// both equal, and neither field is reassigned later, so such an overview returns false.
		return status != prevStatus;
	}

	public boolean didNumCopysetsChange()
	{
		return numCopysets != prevNumCopysets;
	}

	/**
	 * @return true when the session holds volumes of an SVC family device
	 */
	public boolean containsSVCCopySets()
	{
		// Stops at the first matching hardware type. An empty hwTypes array, as in a failed query,
		// gives false.
		for (String type : hwTypes)
			if (SVCUtils.isSVCDeviceType(type))
				return true;
		return false;
	}

	/**
	 * @return true when the session holds volumes of an ESS, DS6000 or DS8000
	 */
	public boolean containsESSDSCopySets()
	{
		// The same scan as containsSVCCopySets, but with the ESS/DS device test.
		for (String type : hwTypes)
			if (ESSECConstants.isDeviceType(type))
				return true;
		return false;
	}

	/**
	 * The fields of the overview for its JSON form.
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// Adds current values only; this method puts none of the previous ones into the map.
		map.put("name", sessionName);
		// type and shorttype are null when there are no copy rules, e.g. for a failed query.
		map.put("type", (copyRules == null) ? null : copyRules.getName());
		map.put("shorttype", (copyRules == null) ? null : copyRules.getShortName());
		map.put("state", state);
		// The status goes out as its name, e.g. -1 as Inactive, not as a number.
		map.put("status", getStatusStr(status));
		map.put("description", description);
		map.put("isrecoverable", isRecoverable);
		map.put("isshadowing", isShadowing);
		map.put("exceptionfound", exceptionFound);
		map.put("numcopysets", numCopysets);
		// hwtypes and disconnectedboxes are put as the arrays themselves, while each site below is
		// turned into its own map.
		map.put("hwtypes", hwTypes);
		map.put("productionrole", productionRole);
		map.put("productionrolewithmode", productionRoleWithMode);
		map.put("practice", practice);
		map.put("group", group);
		map.put("disconnectedboxes", disconnectedBoxes);
		List<Map<String, Object>> siteMaps = new ArrayList<Map<String, Object>>();
		for (SessionSite site : sites)
			siteMaps.add(site.buildJSONMap());
		map.put("sites", siteMaps);
		map.put("istransitioning", transitioning);
		map.put("availablecommands", availableCmds.getAvailCmds());
		map.put("hyperswapstatus", hyperswapStatus);
		return map;
	}

	@Override
	protected String additionalToString()
	{
		// Gives, for example, name state=current(previous) status=0(-1) role=… copysets=3 hw=[…],
		// with each previous value in parentheses after the current one.
		return sessionName + " state=" + state + "(" + prevState + ") status=" + status + "(" + prevStatus
				+ ") role=" + productionRoleWithMode + " copysets=" + numCopysets + " hw=" + Arrays.toString(hwTypes);
	}
}
