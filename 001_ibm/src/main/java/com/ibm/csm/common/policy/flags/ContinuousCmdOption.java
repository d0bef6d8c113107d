/*
 * Lists the options of continuous copy commands, each with its text and an integer hardware code.
 * A code of -1 means the option has none, and getHWCmdOptions leaves such options out. The static
 * factories return a new CmdFlags on each call, so a caller may add or remove options without
 * touching the flags other callers hold.
 */
package com.ibm.csm.common.policy.flags;

/**
 * Options of the commands on continuous (Metro Mirror, Global Copy, Global Mirror) pairs. Hardware codes
 * are the options of the PPRC establish command; the others steer the drivers.
 */
public enum ContinuousCmdOption implements CmdFlagOption
{
	/**
	 * Only EXTENDED_DISTANCE, FULL_COPY, RESYNC, INCREMENTAL_RESYNC,
	 * INCREMENTAL_RESYNC_FAILBACK_FORCE and INCREMENTAL_RESYNC_INIT give hardware codes. The rest
	 * count where code tests for them, as getIssueToSecondary tests ISSUE_TO_SEC.
	 */
	ASYNCHRONOUS("asynchronous", -1),
	BYPASS_MM_CHECK("bypass mm check", -1),
	CHECK_SEQ_X_CONSISTENCY_FIRST("check seq x consistency first", -1),
	DISABLE_HEARTBEAT("disable heartbeat", -1),
	DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING("dont term if pairs tgt defined pending", -1),
	DO_NOT_ADD_TO_GROUP("do not add to group", -1),
	DO_NOT_ASSIMILATE_PAIRS("do not assimilate pairs", -1),
	DO_NOT_FREEZE_IF_CONFIG_LOADED("do not freeze if config loaded", -1),
	DO_NOT_MAKE_DEFINED("do not make defined", -1),
	DO_NOT_TERM_TO_SEC_AS_SEC("do not term to sec as sec", -1),
	ESTABLISH_REVERSE_PATHS("establish reverse paths", -1),
	EXTENDED_DISTANCE("extended distance", 4),
	FAILOVER_TGTAVAIL_PAIRS("failover tgtavail pairs", -1),
	FORCE_REMOVE_PAIR("force remove pair", -1),
	FORCE_TERM_F12_PAIRS("force term f12 pairs", -1),
	FULL_COPY("full copy", 7),
	IF_6K_800_IN_COPYSET("if 6k 800 in copyset", -1),
	IF_8000_ONLY_IN_COPYSET("if 8000 only in copyset", -1),
	IF_SEQ_X_FROZEN("if seq x frozen", -1),
	IF_TGT_ESE("if tgt ese", -1),
	INCLUDE_SUSPENDED_PAIRS("include suspended pairs", -1),
	INCREMENTAL_RESYNC("incremental resync", 44),
	INCREMENTAL_RESYNC_FAILBACK_FORCE("incremental resync failback force", 47),
	INCREMENTAL_RESYNC_INIT("incremental resync init", 45),
	INCREMENTAL_RESYNC_NO_INIT("incremental resync no init", -1),
	/**
	 * getIssueToSecondary treats this option the same as setIssueToSecondary(true).
	 */
	ISSUE_TO_SEC("issue to sec", -1),
	MM_CONSISTENT_AFTER_STOP("mm consistent after stop", -1),
	NOT_SUSPENDED_PAIRS("not suspended pairs", -1),
	NO_CASCADING("no cascading", -1),
	NO_TERMINATE_MARK_TGT_DEFINED("no terminate mark tgt defined", -1),
	ONLY_PAIRS_IN_CG("only pairs in cg", -1),
	ONLY_PAIRS_NOT_IN_CG("only pairs not in cg", -1),
	ONLY_PREPARED_PAIRS("only prepared pairs", -1),
	PATHS_NO_CG("paths no cg", -1),
	PATHS_WITH_CG("paths with cg", -1),
	REESTABLISH_PAIRS("reestablish pairs", -1),
	RESYNC("resync", 8),
	/**
	 * BaseRules.Leg.start appends this option to a start command and gives the command action the
	 * deciding sequence as its parameter.
	 */
	SEQUENCE_X_DETERMINES_FULLCOPY("sequence x determines fullcopy", -1),
	SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST("sequence x must be tgt avail first", -1),
	SET_TA_PAIRS_TO_SUSPENDED("set ta pairs to suspended", -1),
	SKIP_SUSPEND_GC("skip suspend gc", -1),
	SKIP_UNFENCE("skip unfence", -1),
	SYNCHRONOUS("synchronous", -1),
	TERM_6K_ESS_PAIRS_ONLY("term 6k ess pairs only", -1),
	TERM_DEFINED_PAIRS("term defined pairs", -1),
	TERM_FAILED_OVER_SECONDARY_ONLY("term failed over secondary only", -1),
	TERM_IF_6K_800_IN_COPYSET("term if 6k 800 in copyset", -1),
	TERM_ONLY_DEFINED_PAIRS("term only defined pairs", -1),
	TERM_ONLY_IF_SEQ_X_DEFINED("term only if seq x defined", -1),
	TERM_ONLY_NON_FAILED_OVER_MT_PAIRS("term only non failed over mt pairs", -1),
	THAW_ONLY_IF_FREEZE_STOP_SET("thaw only if freeze stop set", -1),
	USE_SEQ_X_CONSISTENCY("use seq x consistency", -1);

	private final String text;
	private final int hwOption;

	private ContinuousCmdOption(String text, int hwOption)
	{
		this.text = text;
		this.hwOption = hwOption;
	}

	public String getText()
	{
		return text;
	}

	public int getHWOption()
	{
		return hwOption;
	}

	/** @return flags for a start with the default options: a synchronous copy */
	public static CmdFlags getCmdFlagsWithDefaultOptions()
	{
		// Holds SYNCHRONOUS alone, which has no hardware code, so getHWCmdOptions on these flags
		// gives an empty array.
		return new CmdFlags(new CmdFlagOption[] { SYNCHRONOUS });
	}

	public static CmdFlags getCmdFlagsWithNoOptions()
	{
		// Empty flags: no options, no parameters, and every value null or false.
		return new CmdFlags();
	}

	/** @return flags for the thaw a start issues itself: only when the freeze policy stops */
	public static CmdFlags getCmdFlagsForInternalThawOnStart()
	{
		// THAW_ONLY_IF_FREEZE_STOP_SET carries no hardware code, so getHWCmdOptions on these flags
		// is empty.
		return new CmdFlags(new CmdFlagOption[] { THAW_ONLY_IF_FREEZE_STOP_SET });
	}
}
