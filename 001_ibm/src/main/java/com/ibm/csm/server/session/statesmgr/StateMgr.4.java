package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.status.OpenswapDisabledMessage;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.WaitingForInitialCopyStatusMessage;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.polling.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class StateMgr implements SessionStateManager, StateChangeEventListener {

    /** The corresponding session name. */
    private String sessionName;

    /** Copy rules associated with this session. */
    private CopyRules copyRules;

    /** A map of wrappers around the copy sequences. */
    private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();

    /**
     * A map of messages that contain status about the session that need to be reported to the user
     */
    private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();

    /** A list of progress monitors that are associated with this session. */
    private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();

    private SessionInfoBuilder infoBuilder;

    /**
     * Get the set of commands that the user can currently execute.
     * <p>
     * In order to determine the available commands, the following logic is used . . .
     * <ol>
     * <li>Get the current session state and use it to find the corresponding state object.
     * <li>Loop through the set of user commands that are available for the current state.
     * <li>Skip commands that are not allowed when the session has no copysets.
     * <li>Process the command checks, if one of the checks identifies that the command is not available, then skip to
     * the next user command.
     * </ol>
     * 
     * @return - The set of commands that the user can currently execute.
     */
    public AvailableCmds getAvailableCommands() {
        String METHOD = "getAvailableCommands";

        // Read on every call, default false. It only gates the trace calls; the exit trace at the
        // end is always written.
        boolean debug = CSMConfiguration.get(
                "com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
        if (debug) {
            entry(this, METHOD, "session: " + getSessionName());
        }

        // The result starts with no commands. It is returned as-is when no license is installed.
        AvailableCmds result = new AvailableCmds("IWNR1528I", new String[] { sessionName }, new Date());

        // Without a license no commands are available.
        if (!isLicenseInstalled()) {
            if (debug) {
                exit(this, METHOD, "No license to continue running.");
            }
            return result;
        }

        boolean noCopysets = false;
        if (getNumCopysets() == 0) {
            if (debug) {
                trace(this, METHOD, "no copysets in the session");
            }
            noCopysets = true;
        }

        CopyRules rules = getCopyRules();
        String state = getState();

        String prodRole = getProductionRole();

        if (debug) {
            trace(this, METHOD, "productionRole =  " + prodRole + ", state = " + state + " startingRole: "
                    + getCopyRules().getStartingProductionRole());
        }
        // The state definition is looked up by both the state name and the production role. The
        // same state name can have different commands per role.
        State ruleState = rules.getState(state, prodRole);

        // At this point, the set of user commands represents the entire set of commands that
        // can become active for the current state if the underlying device checks pass.
        if (ruleState == null) {
            Log.error(this, METHOD, "State '" + state + "' with production mode '" + prodRole + "' is not defined.");

            // The state rule for the specified state and production role cannot be found.
            result.setInserts(new String[] { sessionName, state, rules.getName() });
            // An undefined state yields no commands and an error key whose inserts are the
            // session, the state and the rule set name.
            result.setMsgKey("IWNR1529E");

            Log.message(this, METHOD, result);
            return result;
        }

        ArrayList<UserCommand> availableCommands = new ArrayList<UserCommand>();
        for (UserCommand command : ruleState.getUserCommands().values()) {
            if (debug) {
                trace(this, METHOD, "checking cmd: " + command.getName());
            }
            // determineUserCommand may return a different command or null. A null result drops the
            // command silently.
            command = determineUserCommand(command);
            if (debug) {
                trace(this, METHOD, "command = " + command);
            }
            if (command != null) {
                try {

                    // Check if the command can be executed if there are no copysets, if the command is listed as not
                    // allowed to be executed, then the command will be ignored.
                    if (debug) {
                        trace(this, METHOD, "isAllowedIfNoCopysets: " + command.isAllowedIfNoCopysets());
                    }
                    if (noCopysets && !command.isAllowedIfNoCopysets()) {
                        if (debug) {
                            trace(this, METHOD, "command " + command.getName()
                                    + " is not allowed when there are not copysets in the session");
                        }
                        continue;
                    }

                    // If there was not any command checks for this command, then we just add this to the list of
                    // available commands
                    int[] cmdchecks = command.getCmdChecks();
                    // A command with no checks only has to pass the no-copyset rule.
                    if (cmdchecks == null || cmdchecks.length == 0) {
                        availableCommands.add(command);
                        continue;
                    }

                    // Hardware types are fetched inside the try, so a failure here also makes the
                    // command available.
                    String[] hwTypes = getHwTypes();

                    boolean allowCmd = true;
                    Hashtable<String, Options> sessOptions = rules.getOptions();

                    // Checks run in list order and the loop stops at the first one that fails, so
                    // allowCmd is always true when a check starts. That is why cases 7 to 10 and
                    // the default may assign it outright without undoing an earlier rejection.
                    for (int check : cmdchecks) {

                        // Some checks also require ESS, DS8000 or DS6000 hardware in the session
                        boolean requireSharkvols = false;

                        switch (check) {

                        case 1: { // Not allowed for a single hardware type that is not SVC
                            // Only a session whose hardware is exactly one non-SVC type is
                            // rejected. Mixed hardware, or no hardware types at all, passes.
                            if (hwTypes.length == 1 && !SVCUtils.isSVCDeviceType(hwTypes[0])) {
                                allowCmd = false;
                            }
                            break;
                        }

                        case 2: { // Requires ESS, DS8000 or DS6000 hardware
                            requireSharkvols = true;
                            break;
                        }

                        case 3: {// Requires the freeze policy to be set
                            if (debug) {
                                trace(this, METHOD, "check for freeze and stop cmdcheck");
                            }
                            FreezePolicyOption fpr;
                            if (isMultiTargetMMRules()) {
                                // Multi-target Metro Mirror rules keep the freeze policy under the
                                // H1-H2 key. Other rules use the plain key.
                                fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICYH1-H2");
                            } else {
                                fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICY");
                            }

                            // A missing or unset freeze policy rejects the command. A set one
                            // still needs ESS, DS8000 or DS6000 hardware.
                            if (!(fpr != null && fpr.isSet())) {
                                allowCmd = false;
                            } else {
                                requireSharkvols = true;
                            }
                            break;
                        }
                        case 4: { // Not allowed if managed by Hyperswap

                            Options option;
                            if (isMultiTargetMMRules()) {
                                option = sessOptions.get("HYPERSWAP");
                            } else {
                                option = sessOptions.get("HYPERSWAP");
                            }

                            // Without a HYPERSWAP option the command passes. Only a set option
                            // rejects it.
                            if (option != null) {
                                HyperswapOptions hyperoption = (HyperswapOptions) option;
                                if (hyperoption.isSet()) {
                                    if (debug) {
                                        trace(this, METHOD, "Manage by Hyperswap is set so do not allow the command.");
                                    }
                                    allowCmd = false;
                                }
                            }
                            break;
                        }
                        case 5: {// Not allowed if an Openswap option exists and is not set

                            Options openswapOption = sessOptions.get("OPENSWAP");

                            // Only an OPENSWAP option that exists and is not set rejects the
                            // command. A session without the option passes.
                            if (openswapOption != null) {
                                OpenSwapOptions osoption = (OpenSwapOptions) openswapOption;
                                if (!osoption.isSet()) {
                                    if (debug) {
                                        trace(this, METHOD, "Manage by Openswap is set so allow the command.");
                                    }
                                    allowCmd = false;
                                }
                            }
                            break;
                        }
                        case 6: { // Requires the session to be recoverable
                            boolean recoverable = isRecoverable();
                            if (debug) {
                                trace(this, METHOD, "IF_RECOVERABLE check is active - " + recoverable);
                            }
                            if (!recoverable) {
                                allowCmd = false;
                            }
                            break;
                        }
                        case 7: { // Requires any Hyperswap sequence to have the command available and be connected

                            trace(this, METHOD, "In the HS_CMD_AVAIL case");

                            boolean anyAvailableAndConnected = false;
                            // At least one Hyperswap sequence must be available and connected. If
                            // findHSSequences returns no names, the command is rejected.
                            for (String hsSequence : ZOSHyperswapManager.findHSSequences(this)) {

                                SequenceWrapper sw = sequences.get(hsSequence);
                                if (sw.isHSCmdAvailable() && sw.isIOSConnected()) {
                                    anyAvailableAndConnected = true;
                                } else {
                                    trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?"
                                            + sw.isHSCmdAvailable() + "isConnected?" + sw.isIOSConnected());
                                }
                            }
                            allowCmd = anyAvailableAndConnected;

                            break;
                        }

                        case 8: {
                            trace(this, METHOD, "In the HS_CMD_AVAIL H1H2 case");
                            allowCmd = isHSCmdAvailable("H1-H2");
                            break;
                        }
                        case 9: {
                            trace(this, METHOD, "In the HS_CMD_AVAIL H1H3 case");
                            allowCmd = isHSCmdAvailable("H1-H3");
                            break;
                        }
                        case 10: {
                            trace(this, METHOD, "In the HS_CMD_AVAIL H2H3 case");
                            allowCmd = isHSCmdAvailable("H2-H3");
                            break;
                        }
                        // Unknown check numbers never block a command.
                        default: {
                            allowCmd = true;
                            break;
                        }
                        }

                        // At least one hardware type must match "ESS", "DS8000" or "DS6000"
                        // exactly, case included. This applies to check 2, and to check 3 when the
                        // freeze policy is set.
                        if (requireSharkvols) {
                            boolean anySharkvols = false;
                            for (int j = 0; j < hwTypes.length; j++) {
                                if (hwTypes[j].equals("ESS") || hwTypes[j].equals("DS8000")
                                        || hwTypes[j].equals("DS6000")) {
                                    anySharkvols = true;
                                }
                            }
                            if (!anySharkvols) {
                                allowCmd = false;
                            }
                        }

                        // Break the command checks if any check returned false
                        if (!allowCmd) {
                            break;
                        }
                    }

                    // Add the command to the list of available commands if it was allowed
                    if (allowCmd) {
                        availableCommands.add(command);
                    }
                    continue;
                } catch (Exception e) {
                    Log.exception(this, METHOD, e);
                    availableCommands.add(command);
                }
            }
        }

        // Commands keep the iteration order of the state's user-command map.
        result.setAvailCmdObjs(availableCommands.toArray(new UserCommand[availableCommands.size()]));
        exit(this, METHOD, result);
        return result;
    }

    /**
     * A wrapper must exist for hsSequence, because the lookup result is used without a null check.
     * The command counts as available only when it is both available and connected.
     */
    private boolean isHSCmdAvailable(String hsSequence) {
        String METHOD = "isHSCmdAvailable";
        SequenceWrapper sw = sequences.get(hsSequence);
        if (sw.isHSCmdAvailable() && sw.isIOSConnected()) {
            return true;
        }

        trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + "isConnected?"
                + sw.isIOSConnected());

        return false;
    }

    /**
     * An unknown sequence counts as not connected.
     */
    public boolean isIOSConnected(String hsSequence) {
        String METHOD = "isIOSConnected";
        boolean connected;
        SequenceWrapper sw = sequences.get(hsSequence);

        if (sw != null) {
            trace(this, METHOD, "Sequence: " + hsSequence + " isConnected?" + sw.isIOSConnected());
            connected = sw.isIOSConnected();
        } else {
            connected = false;
        }

        return connected;
    }

    public boolean isIOSDisabled(String hsSequence) {
        String METHOD = "isIOSDisabled";
        boolean isDisabled = false;
        SequenceWrapper sw = sequences.get(hsSequence);
        if (sw != null) {
            // Only the HS_Disabled load state counts. An unknown sequence counts as not disabled.
            if (sw.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Disabled) {
                isDisabled = true;
            }
        }
        trace(this, METHOD, "Sequence: " + hsSequence + " isDisabled?" + isDisabled);
        return isDisabled;
    }

    public CopyRules getCopyRules() {
        return copyRules;
    }

    // Get the name of the current state for this session
    public String getState() {
        return getSessionData().getState();
    }

    /**
     * Get the array of participating sequences for the current state of the session.
     * 
     * @return the participating sequences, empty if they cannot be determined
     */
    public ArrayList<String> getParticipatingSequences() {
        // Any failure, including a state with no definition, yields an empty list rather than an
        // exception; the failure is logged.
        ArrayList<String> participatingSequences = new ArrayList<String>();
        try {
            CopyRules rules = getCopyRules();
            State state = rules.getState(getState(), getProductionRole());
            participatingSequences.addAll(state.getParticipatingSeqs());
        } catch (Throwable t) {
            RMLog.log.exception(this, "getParticipatingSequences()", t);
        }
        return participatingSequences;
    }

    /**
     * Get session information.
     * 
     * Status messages are returned along with session information about all of the copysets.
     * 
     * @return the session info object for the current session
     */
    public SessionInfo getSessionInfo() {
        SessionInfo sessInfo = null;
        // Holding the sequences lock keeps code that locks the same table from changing the
        // wrappers while messages are gathered and the info is built.
        synchronized (sequences) {
            // Add all of the status messages, including RPO status messages
            Collection<StatusMessage> msgs = new ArrayList<StatusMessage>();
            for (SequenceWrapper si : sequences.values()) {
                Progress progress = si.getProgress();
                // getStatusMessage falls back to a new OpenswapDisabledMessage when the
                // OPENSWAP-disabled condition holds. So each of the three lookups that finds no
                // stored message can add its own copy.
                StatusMessage msg = getStatusMessage(si.getSequenceName());
                processMessage(msgs, progress, msg);
                // Each sequence can contribute up to three messages, keyed by its name, name +
                // "_RPO" and name + "HS_DEGRADED" (no underscore before HS). For "H1-H2" the keys
                // are "H1-H2", "H1-H2_RPO" and "H1-H2HS_DEGRADED".
                msg = getStatusMessage(si.getSequenceName() + "_RPO");
                processMessage(msgs, progress, msg);
                msg = getStatusMessage(si.getSequenceName() + "HS_DEGRADED"); // For Hyperswap
                processMessage(msgs, progress, msg);
            }

            RMLog.log.trace(this, "getSessionInfo()", "before buildSessionInfo");
            sessInfo = infoBuilder.buildSessionInfo();
            // The gathered messages replace whatever status messages buildSessionInfo set.
            sessInfo.setStatusMessages(msgs);
        }
        RMLog.log.trace(this, "getSessionInfo()", "Returning - SessionInfo for " + sessionName);
        return sessInfo;
    }

    private void processMessage(Collection<StatusMessage> msgs, Progress progress, StatusMessage msg) {
        if ((progress != null) && (msg != null)) {
            // The estimate is written onto the message object itself, which is the instance held
            // in statusMessages, so the stored message is updated too.
            msg.setTimeEstimate(progress.getTimeEstimate());
        }

        if (msg != null) {
            msgs.add(msg);
        }
    }

    public SessionAttributes getSessionAttributes() {
        String METHOD = "getSessionAttributes";

        SessionAttributes sa = new SessionAttributes();

        // The XIV check comes first, so an MMXIV or GMXIV session never takes the SVC branch.
        if (isXIVRemoteSessionType()) {

            String h1CG = null;
            Element h1PoolElement = null;
            String h2CG = null;
            Element h2PoolElement = null;

            Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);

            if (drivers != null && !drivers.isEmpty()) {
                // Gain access to an arbitrary driver local object.
                // It is needed in order to extract the CG info.
                DriverLocal driver = drivers.iterator().next();
                DriverControl control = driver.getCgInfo();

                SequenceSpecifics ss = null;
                try {
                    ss = control.getSequenceSpecifics();
                } catch (ControlException e) {
                    Log.exception(this, METHOD, e);
                }
                if (ss instanceof XIVSequenceSpecifics) {
                    XIVSequenceSpecifics xivss = (XIVSequenceSpecifics) ss;
                    h1CG = simplifyXIVCGName(driver.getHwConsistencyGroupName());
                    h1PoolElement = xivss.getH1Pool();
                    h2CG = simplifyXIVCGName(driver.getSecondaryCGName());
                    h2PoolElement = xivss.getH2Pool();
                }
            }

            // The four XIV attributes are always present, possibly with null values.
            sa.put(SessionAttributes.Attribute.h1CG, new SessionAttributes.Value(h1CG));
            sa.put(SessionAttributes.Attribute.h1Pool, new SessionAttributes.Value(h1PoolElement));
            sa.put(SessionAttributes.Attribute.h2CG, new SessionAttributes.Value(h2CG));
            sa.put(SessionAttributes.Attribute.h2Pool, new SessionAttributes.Value(h2PoolElement));
        } else if (isSVCSessionType()) {
            final String SVC_MM_CONTROL_CLASS = "SVCMM";
            final String SVC_GM_CONTROL_CLASS = "SVCGM";
            final String SVC_FC_CONTROL_CLASS = "SVCFC";
            String hwCG = null;

            Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);

            // copyType is not reset per driver. A driver whose control class matches none of the
            // three keeps the previous driver's type. Before any match it stays -1, which makes
            // simplifySVCCGName return null.
            int copyType = -1;
            if (drivers != null && !drivers.isEmpty()) {

                for (DriverLocal driver : drivers) {

                    String name = driver.getHwConsistencyGroupName();
                    if ((name == null) || (name.equals(""))) {
                        continue;
                    }

                    // Determine the copy type
                    String controlClass = driver.getControlClass();

                    // Metro Mirror maps to 3, Global Mirror to 2 and FlashCopy to 4. FlashCopy
                    // names use a different parser in simplifySVCCGName.
                    if (controlClass.equals(SVC_MM_CONTROL_CLASS)) {
                        copyType = 3;
                    }
                    if (controlClass.equals(SVC_GM_CONTROL_CLASS)) {
                        copyType = 2;
                    }
                    if (controlClass.equals(SVC_FC_CONTROL_CLASS)) {
                        copyType = 4;
                    }

                    // The first non-empty CG name is taken whatever its type. After that, only
                    // non-FlashCopy drivers replace it, so the last non-FlashCopy driver wins.
                    // Example: FC "a" then MM "b" gives "b", and MM "b" then FC "c" keeps "b".
                    if (hwCG == null) {
                        hwCG = simplifySVCCGName(name, copyType);
                    } else {
                        // Prefer the CG name of a driver other than FlashCopy
                        if (copyType != 4) {
                            hwCG = simplifySVCCGName(name, copyType);
                        }
                    }
                }
            }
            sa.put(SessionAttributes.Attribute.hwCG, new SessionAttributes.Value(hwCG));

        }

        return sa;
    }

    /**
     * Assuming we have a rather simple XIV CG name, extract just the XIV CG portion.
     * 
     * @param name - The full CG name (may be <code>null</code>).
     * @return The simplified name (may be <code>null</code>).
     */
    private String simplifyXIVCGName(String name) {
        // A null or empty name gives null without parsing.
        if (name == null || name.equals("")) {
            return null;
        }
        XIVConsistencyGroup xivCG = XIVConsistencyGroup.parse(name);
        return xivCG.getCGroupName();
    }

    /**
     * Parse the SVC CG name and return the simplified name.
     * 
     * @param name - The CG name from the DB driver object.
     * @param copyType - The copy type, or -1 if unknown.
     * @return String, the simplified consistency group name.
     */
    private String simplifySVCCGName(String name, int copyType) {
        // With an unknown copy type no parse is attempted.
        if (copyType == -1) {
            return null;
        }

        String cgname = null;
        try {
            if (copyType == 4) {
                SVCFCConsistencyGroup cg = SVCFCConsistencyGroup.parseConsistencyGroup(name);
                cgname = cg.getConsistencyGroupName();
            } else {
                SVCRemoteCopyConsistencyGroup cg = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(name, copyType);
                cgname = cg.getConsistencyGroupName();
            }
        } catch (Throwable t) {
            Log.exception(this, "simplifySVCCGName() - Unexpected exception occurred parsing consistency group", t);
        }
        return cgname;
    }

    /**
     * Is this an XIV remote mirror session type?
     * 
     * @return <code>boolean</code>
     */
    private boolean isXIVRemoteSessionType() {
        String name = copyRules.getShortName();
        // The constants are on the left, so a null short name just gives false.
        return ("MMXIV".equals(name) || "GMXIV".equals(name));
    }

    /**
     * Is this an SVC session type?
     *
     * @return true if the session contains SVC copysets
     */
    private boolean isSVCSessionType() {
        return getSessionOverview().containsSVCCopySets();
    }

    /**
     * Adds a status message on the session and, if the session status changed, sends the session info and session
     * overview events.
     * 
     * @param statusMessage - status message to report
     */
    public void addSevereStatusMessage(StatusMessage statusMessage) {
        // The message is stored first, and addStatusMessage already sends a session info event.
        // Both events are sent again here only when setStatus reports that the session status
        // changed.
        addStatusMessage(statusMessage);
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }

    /**
     * Removes a status message from the session and, if the session status changed, sends the session info and
     * session overview events.
     * 
     * @param statusMessage - status message to remove
     */
    public void removeSevereStatusMessage(StatusMessage statusMessage) {
        removeStatusMessage(statusMessage);
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }

    /**
     * Sets a status message on the session for the role pair of the message. A message with the same key that is
     * already set on the role pair is kept.
     * 
     * @param statusMessage - status message to report
     */
    public void addStatusMessage(StatusMessage statusMessage) {
        // Keeps an existing message with the same key on the role pair.
        addStatusMessage(statusMessage, false);
    }

    /**
     * Sets a status message on the session for the role pair of the message, replacing the message currently set on
     * that role pair. The message is also logged.
     * 
     * @param statusMessage - status message to report
     * @param updateIfExists - true to replace an existing status message with the same key.
     */
    public void addStatusMessage(StatusMessage statusMessage, boolean updateIfExists) {
        String METHOD = "addStatusMessage";

        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }

        entry(this, METHOD, statusMessage.toString() + " - Update: " + updateIfExists);

        if ((statusMessage.getRolePairName()) == null) {
            Log.warning(this, METHOD, "The role pair for the status message was null");
            return;
        }

        synchronized (statusMessages) {
            // Only one message is kept per role pair. A message with a different key always
            // replaces the current one. A message with the same key (compared ignoring case) is
            // kept unless updateIfExists is true, and then no monitor, alert or event is
            // triggered.
            StatusMessage currMsg = statusMessages.get(statusMessage.getRolePairName());
            if ((currMsg != null) && (currMsg.getMsgKey().equalsIgnoreCase(statusMessage.getMsgKey())) && (!updateIfExists)) {
                exit(this, METHOD, "Message already exists on rolepair");
                return;
            }

            trace(this, METHOD, "status message will be added.");

            statusMessages.put(statusMessage.getRolePairName(), statusMessage);
        }

        // Every stored message restarts rate discovery on the progress monitors of its role pair,
        // even when it replaces an existing message.
        for (ProgressMonitor pm : progressMonitors) {
            if (pm.getSequenceName().equals(statusMessage.getRolePairName())) {
                pm.startRateDiscovery();
            }
        }

        // Post an alert event if the message is a threshold type of status message
        if (statusMessage instanceof RPOWarningThresholdStatusMessage
                || statusMessage instanceof RPOSevereThresholdStatusMessage
                || statusMessage instanceof RpoLaggingMessage) {
            EventService.postEvent(new SessionRPOAlertEvent(statusMessage.isSevere(), statusMessage.getSessionName(),
                    statusMessage.getRolePairName(), statusMessage.getThresholdLevel()));
        }

        Log.message(this, METHOD, statusMessage);

        // Sent after every stored message, duplicates excepted.
        throwSessionInfoEvent();
    }

    /**
     * isFirstPassPollerRunning
     * 
     * Checks whether a status message waiting for the initial copy is set on the session.
     * 
     * @return boolean - true if the poller is currently running, else false.
     */
    public boolean isFirstPassPollerRunning() {
        String METHOD = "isFirstPassPollerRunning";
        entry(this, METHOD);
        boolean pollerRunning = false;

        synchronized (statusMessages) {
            // Any WaitingForInitialCopyStatusMessage on any role pair counts as the poller
            // running.
            for (StatusMessage currMsg : statusMessages.values()) {
                if (currMsg instanceof WaitingForInitialCopyStatusMessage) {
                    pollerRunning = true;
                    break;
                }
            }
        }

        exit(this, METHOD, "pollerRunning: " + pollerRunning);
        return pollerRunning;
    }

    /**
     * Clear all of the status messages found for the various sequences.
     */
    public void clearStatusMessages() {
        RMLog.log.entry(this, "clearStatusMessages");

        synchronized (statusMessages) {
            // No session info event is sent after clearing.
            statusMessages.clear();
        }

        RMLog.log.exit(this, "clearStatusMessages");
    }

    /**
     * Removes status messages from the hashtable if possible.
     * 
     * @param statusMessage - message to remove. If it exists must be the same.
     */
    public void removeStatusMessage(StatusMessage statusMessage) {
        String METHOD = "removeStatusMessage";

        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }
        entry(this, METHOD, statusMessage.toString());

        if ((statusMessage.getRolePairName()) == null) {
            Log.warning(this, METHOD, "The role pair for the status message was null");
            return;
        }

        StatusMessage tmpMsg;
        synchronized (statusMessages) {
            tmpMsg = statusMessages.get(statusMessage.getRolePairName());

            // Removal matches keys case-sensitively, while the duplicate check in addStatusMessage
            // ignores case. The stored message is removed only if it carries the same key, so a
            // newer message on the role pair survives.
            if ((tmpMsg != null) && (tmpMsg.getMsgKey().equals(statusMessage.getMsgKey()))) {
                statusMessages.remove(statusMessage.getRolePairName());
            } else {
                // Nothing was removed, so no session info event is sent.
                return;
            }
        }

        throwSessionInfoEvent();
    }

    /**
     * Return the status message for the specified role pair or <code>null</code>.
     * 
     * @param sequenceName
     * @return the status message, or <code>null</code> if there is none
     */
    public StatusMessage getStatusMessage(String sequenceName) {
        // A null name returns null, without the OPENSWAP-disabled fallback.
        if (null == sequenceName) {
            return null;
        }

        // Get the status message from the hashTable
        StatusMessage statusMessage = null;

        synchronized (statusMessages) {
            statusMessage = statusMessages.get(sequenceName);
        }

        // If the status message was not found, then check if it is a special conditional status message. Each of these
        // conditional status messaged must be created on demand and they will not be added to the status messages
        // list.
        if (statusMessage == null) {
            // The fallback message is built on each call and never stored, so removeStatusMessage
            // and clearStatusMessages cannot affect it.
            statusMessage = getStatusMessageForOpenSwapDisabled(sequenceName);
        }

        return statusMessage;
    }

    private StatusMessage getStatusMessageForOpenSwapDisabled(String sequenceName) {
        // If managed by OPENSWAP and currently disabled, then return the OPENSWAP disabled message
        OpenswapDisabledMessage message = null;
        if (isOpenSwapManagedButDisabled()) {
            message = new OpenswapDisabledMessage();
        }

        return message;
    }

    private boolean isOpenSwapManagedButDisabled() {
        // Only a session in prepared state that is managed by OPENSWAP and disabled qualifies
        if ("Prepared".equals(getState()) == false) {
            return false;
        }

        Map<String, Options> options = getCopyRules().getOptions();
        OpenSwapOptions openswapOptions = (OpenSwapOptions) options.get("OPENSWAP");
        if (openswapOptions == null) {
            return false;
        }

        // The option must be both managed and disabled.
        return openswapOptions.isOpenswapManaged() && openswapOptions.isOpenswapDisabled();
    }

    public SequenceInfo getSequenceInfo(String sequenceName) {
        if (null != sequenceName) {
            SequenceWrapper seqWrapper = sequences.get(sequenceName);
            if (null != seqWrapper) {
                return seqWrapper.getSequenceInfo();
            }
        }
        return null;
    }

    public String getSequenceBaseCopyType(String sequenceName) {
        if (null == sequenceName) {
            return null;
        }

        // sequenceName must name an existing wrapper. Unlike getSequenceInfo, the lookup result is
        // dereferenced directly.
        return sequences.get(sequenceName).getBaseCopyType();
    }
}
