/*
 * Enumerates command sequences ("variations") through a copy rule's state machine and records
 * which mode/state/command combinations they exercise. The constructor fills a coverage table with
 * every hardware-supported combination marked "Not Found". Each crawl starts at state "Defined" in
 * mode "H1" and explores every user command depth-first, settling transient states by following
 * events. It keeps only paths that return to "Defined", and marks each command it reaches "Found".
 * Results come out as XML or as one CLI script file per variation, and getUnvisitedStateModes
 * reports coverage, which is meaningful only after a crawl.
 */
package com.ibm.storage.csm.gui.test;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.OperationBreakOnSuccessAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.StepBreakOnSuccessAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class StateCrawler
{
  /**
   * Rule being crawled; all states, operations, events, sequences and the short name are read from
   * it.
   */
  private CopyRules copyRule = null;
  public static final String SVC = "SVC";
  public static final String ESS_DS = "ESS_DS";
  public static final String XIV = "XIV";
  public static final String NOT_FOUND = "Not Found";
  public static final String FOUND = "Found";

  /**
   * Static, so it is shared by every instance; any constructor given a non-null directory
   * overwrites it for all later output paths.
   */
  public static String DIR = "variations";
  /**
   * Read by the mode and command support filters and embedded in the csv variable name of
   * generated scripts.
   */
  private String hwType = "ESS_DS";
  /**
   * Used as both the output folder name and the file-name prefix, so it must be set before getPath
   * is called.
   */
  private String outputCopyRuleName = "";
  /**
   * Keys have the form mode_state_command, for example "H1_Defined_Flash", and values are "Not
   * Found" or "Found"; a crawl only flips or adds entries and never resets them.
   */
  private Hashtable<String, String> allStateModeCommands = new Hashtable();

  public static final int NUM_STATE_VISITS = 1;



  /**
   * The rule must be non-null because its short name is read at once; the two-argument constructor
   * passes the current DIR, which leaves the shared directory unchanged.
   */
  public StateCrawler(CopyRules rule, String hardwareType, String directory)
  {
    if (directory != null)
    {
      DIR = directory;
    }
    this.copyRule = rule;
    this.hwType = hardwareType;
    // Example: short name "MM" with hardware "ESS_DS" gives "MMESS_DS", while a short name such as
    // "GMSVC" is used as it is because it already names its hardware.
    if ((!rule.getShortName().contains("SVC")) && (!rule.getShortName().contains("XIV")))
    {
      this.outputCopyRuleName = (rule.getShortName() + this.hwType);
    }
    else
    {
      this.outputCopyRuleName = rule.getShortName();
    }
    // Must run last, because the mode and command filters read hwType and copyRule.
    computeAllStateModes();
  }

  public StateCrawler(CopyRules rule, String hardwareType)
  {
    this(rule, hardwareType, DIR);
  }

  /**
   * Each call runs a fresh crawl; the result is the Variation elements joined together with no
   * enclosing root element.
   */
  public String getVariationsAsXML()
  {
    StringBuffer xml = new StringBuffer();

    ArrayList<VariationPath> variations = crawlRule();

    Iterator<VariationPath> iter = variations.iterator();
    while (iter.hasNext())
    {
      VariationPath variation = iter.next();
      xml.append(variation.toXML());
    }
    return xml.toString();
  }

  public void printVariationsToFile()
  {
    printVariationsToFile(null);
  }

  /**
   * Runs a fresh crawl and writes each variation's script to DIR/name/name_ABBR.var. Any exception
   * ends the writing silently, so the remaining variations are skipped.
   */
  public void printVariationsToFile(ClientProcessor client) {
    ArrayList<VariationPath> variations = crawlRule();

    File filePath = new File(getPath());
    // mkdirs creates the whole DIR/name chain in one call if it is missing.
    if (!filePath.exists()) {
      filePath.mkdirs();
    }
    try
    {
      Iterator<VariationPath> iter = variations.iterator();
      while (iter.hasNext())
      {
        VariationPath variation = iter.next();

        // Example: for "MMESS_DS" and the commands Start H1->H2, Suspend and Terminate, the
        // abbreviation is "S12UT", giving "MMESS_DS_S12UT.var".
        OutputStream fos = new FileOutputStream(getPath() + getFileSeparator() + this.outputCopyRuleName + "_" + variation.toAbbreviation(this.copyRule) + ".var");
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos));
        w.write(variation.toCLIVariation(this.copyRule));
        w.close();
        fos.close();
      }
    }
    catch (Exception e)
    {
    }
  }



  /**
   * Falls back to "/" if the system property is absent.
   */
  public static String getFileSeparator()
  {
    return System.getProperty("file.separator", "/");
  }

  private String getPath()
  {
    return DIR + getFileSeparator() + this.outputCopyRuleName;
  }

  /**
   * Walks modes, then the states in each mode, then each state's user commands. It keeps a
   * combination only when the mode and the command pass the hardware filters and the state is a
   * settled command state for that command, so transient states add no key.
   */
  private void computeAllStateModes()
  {
    Hashtable<String, Hashtable<String, State>> modes = this.copyRule.getStates();
    Set<Map.Entry<String, Hashtable<String, State>>> modeList = modes.entrySet();
    Iterator<Map.Entry<String, Hashtable<String, State>>> modeIter = modeList.iterator();
    while (modeIter.hasNext())
    {
      Map.Entry<String, Hashtable<String, State>> mode = modeIter.next();
      String modeName = mode.getKey();
      if (!isHWSupportedMode(modeName))
      {
        continue;
      }
      // The raw cast yields the per-mode table of state name to State.
      Set<Map.Entry<String, State>> stateList = ((Hashtable)mode.getValue()).entrySet();
      Iterator<Map.Entry<String, State>> stateIter = stateList.iterator();
      while (stateIter.hasNext())
      {
        Map.Entry<String, State> state = stateIter.next();
        String stateName = state.getKey();
        StateCrawler.StateMode stateMode = new StateCrawler.StateMode(stateName, modeName);
        Hashtable<String, UserCommand> commands = state.getValue().userCommands;
        Iterator<Map.Entry<String, UserCommand>> e = commands.entrySet().iterator();
        while (e.hasNext())
        {
          Map.Entry<String, UserCommand> command = e.next();
          // The command key, not UserCommand.getName, is passed to isCommandState and used in the
          // hash key.
          if ((!isHWSupportedCommand(command.getValue())) || (!isCommandState(stateMode, command.getKey())))
            continue;
          String commandName = command.getKey();
          String hashValue = modeName + "_" + stateName + "_" + commandName;
          this.allStateModeCommands.put(hashValue, "Not Found");
        }
      }
    }
  }

  /**
   * For SVC or XIV device types, any mode name containing "GC", "HS" or "hs" is excluded; every
   * mode is allowed for the other types.
   */
  public boolean isHWSupportedMode(String mode)
  {
    if (((SVCUtils.isSVCDeviceType(this.hwType)) || (XIVUtils.isXIVStorageSystemType(this.hwType))) && (
      (mode.contains("GC")) || (mode.contains("HS")) || (mode.contains("hs"))))
    {
      return false;
    }

    return true;
  }

  /**
   * Returns the output rule name, a totals line and the "Not Found" keys one per line, in
   * Hashtable order.
   */
  public String getUnvisitedStateModes()
  {
    StringBuffer result = new StringBuffer(this.outputCopyRuleName);
    result.append("\n");
    StringBuffer notFound = new StringBuffer();
    int numNotFound = 0;
    Set<Map.Entry<String, String>> entries = this.allStateModeCommands.entrySet();
    Iterator<Map.Entry<String, String>> iter = entries.iterator();
    while (iter.hasNext())
    {
      Map.Entry<String, String> entry = iter.next();
      if (entry.getValue().equals("Not Found"))
      {
        notFound.append(entry.getKey()).append("\n");
        numNotFound++;
      }
    }

    int total = this.allStateModeCommands.size();
    // Percent is a 0..1 ratio, not scaled by 100: 10 missing out of 40 prints 0.25. With an empty
    // table, the double division 0.0/0.0 prints NaN instead of throwing.
    result.append("Total: " + total + " Not found: " + numNotFound + " Percent: " + (numNotFound * 1.0D / (total * 1.0D)));
    result.append("\n----------------------------\n");
    result.append(notFound);
    result.append("\n");

    return result.toString();
  }

  /**
   * Each command of the starting state gets its own fresh VariationPath, so branches never share
   * issued commands or visit counts.
   */
  private ArrayList<VariationPath> crawlRule()
  {
    StateMode startingState = new StateMode("Defined", "H1");
    State definedState = this.copyRule.getState("Defined", "H1");
    Hashtable<String, UserCommand> commandTable = definedState.getUserCommands();
    Enumeration<String> commands = commandTable.keys();
    ArrayList<VariationPath> executedVariations = new ArrayList();
    while (commands.hasMoreElements())
    {
      VariationPath variation = new VariationPath(startingState);
      String commandName = commands.nextElement();
      UserCommand command = commandTable.get(commandName);
      ArrayList<VariationPath> commandVariations = executeCommand(variation, command);
      if (commandVariations != null)
      {
        executedVariations.addAll(commandVariations);
        // Only a null result means the command was rejected, so an empty list still marks the
        // starting combination "Found".
        this.allStateModeCommands.put(startingState.mode + "_" + startingState.state + "_" + command.getName(), "Found");
      }
    }

    return executedVariations;
  }

  /**
   * Command check codes: 2 excludes SVC and XIV device types, and 1 excludes "ESS_DS" (compared
   * case-insensitively). A command with an empty check array is supported everywhere.
   */
  private boolean isHWSupportedCommand(UserCommand command)
  {
    int[] cmdChecks = command.getCmdChecks();
    for (int check : cmdChecks)
    {
      if ((check == 2) && (SVCUtils.isSVCDeviceType(this.hwType)))
        return false;
      if ((check == 2) && (XIVUtils.isXIVStorageSystemType(this.hwType)))
        return false;
      if ((check == 1) && (this.hwType.equalsIgnoreCase("ESS_DS"))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Applies one command to the variation, which it mutates, so callers pass a fresh or cloned
   * path. It returns null for a dead end, or the completed paths reached through it: a path is
   * collected only when it arrives at "Defined", so paths that die deeper are dropped.
   */
  private ArrayList<VariationPath> executeCommand(VariationPath variation, UserCommand command)
  {
    // Depth cap: a path holding 25 commands may take one more, but at 26 every further command is
    // refused, so no variation exceeds 26 commands.
    if (variation.issuedCommands.size() > 25)
    {
      return null;
    }
    if (!isHWSupportedCommand(command))
    {
      return null;
    }
    ArrayList<VariationPath> executedVariations = new ArrayList();
    String commandName = command.getName();
    String opName = command.getOperationName();
    Operation operation = this.copyRule.getOperation(opName);
    if (operation == null)
    {
      return null;
    }
    // Null when the operation changes neither state nor mode, which ends this branch.
    StateMode newState = getNewStateFromOperation(operation, variation.currentState.mode, variation.currentState.state);

    if (newState == null)
    {
      return null;
    }
    ArrayList<StateMode> visitedStates = new ArrayList();
    visitedStates.add(newState);
    CommandTransition commandTransition = new CommandTransition(commandName, visitedStates);
    // Returning to "Defined" completes a variation at once, without exploring further commands.
    if (newState.state.equalsIgnoreCase("Defined"))
    {
      variation.addCommandTransition(commandTransition);

      executedVariations.add(variation);
      return executedVariations;
    }
    // Any earlier visit blocks re-entry, except for "Flash". Flash may re-enter a state visited
    // once but not one visited twice, and not straight after another Flash. issuedCommands is
    // non-empty here because the start state "Defined" was handled above.
    if (variation.hasVisitedState(newState.toString()))
    {
      if (!commandName.equalsIgnoreCase("Flash"))
        return null;
      if (variation.hasVisitedSpecialState(newState.toString()))
        return null;
      if (commandName.equalsIgnoreCase(variation.getLastCommand()))
      {
        return null;
      }
    }

    // Tracks the State whose user commands are explored once the loop below settles.
    State currentState = this.copyRule.getState(newState.state, newState.mode);

    // Settling loop: while the reached state is transient, follow events. When an event leads back
    // to the same state, the next lookup runs once with useAltState 1 to take the alternate
    // branch, then drops back to 0.
    int useAltState = 0;
    while (!isCommandState(newState, commandName))
    {
      StateMode nextState = getNextState(newState, commandName, useAltState);
      if (useAltState != 0)
      {
        useAltState = 0;
      }
      if (nextState == null)
      {
        return null;
      }
      // A self-transition is not recorded and does not move the path; only real moves append to
      // the transition and update the current state.
      if (newState.toString().equalsIgnoreCase(nextState.toString()))
      {
        useAltState++;
      }
      else
      {
        currentState = this.copyRule.getState(nextState.state, nextState.mode);
        commandTransition.states.add(nextState);
        variation.currentState = nextState;
      }

      // Landing on "Defined" while settling also completes the variation.
      if (nextState.state.equalsIgnoreCase("Defined"))
      {
        variation.addCommandTransition(commandTransition);

        executedVariations.add(variation);
        return executedVariations;
      }

      // "Target Available" may carry a copy-complete event that shifts the mode; the shifted state
      // is appended as an extra step so scripts wait for it.
      if (nextState.state.equalsIgnoreCase("Target Available"))
      {
        StateMode tempState = checkForFCBGCopy(nextState);
        if (tempState != null)
        {
          nextState = tempState;
          currentState = this.copyRule.getState(nextState.state, nextState.mode);
          commandTransition.states.add(nextState);
        }
      }
      newState = nextState;
    }

    // Recorded only after settling, so visit counts include every intermediate state and
    // currentState becomes the settled one.
    variation.addCommandTransition(commandTransition);

    // Each follow-up command runs on a clone, because executeCommand appends to the path it is
    // given and sibling branches must not see each other's commands.
    Hashtable<String, UserCommand> commandTable = currentState.getUserCommands();
    Enumeration<String> commands = commandTable.keys();
    while (commands.hasMoreElements())
    {
      VariationPath newVariation = variation.clone();

      String newCommandName = commands.nextElement();
      UserCommand newCommand = commandTable.get(newCommandName);

      ArrayList<VariationPath> commandVariations = executeCommand(newVariation, newCommand);
      if (commandVariations != null)
      {
        executedVariations.addAll(commandVariations);
        // Marks the settled state's combination, which is the same key form the constructor built
        // for command states.
        this.allStateModeCommands.put(newState.mode + "_" + newState.state + "_" + newCommand.getName(), "Found");
      }
    }

    return executedVariations;
  }

  /**
   * Looks for the first event, in Hashtable order, whose name contains "FC_COPY_COMPLETE". It
   * returns the same state under the mode that event's operation produces, and does so even when
   * that mode is unchanged; it returns null when there is no such event.
   */
  private StateMode checkForFCBGCopy(StateMode currentState)
  {
    State state = this.copyRule.getState(currentState.state, currentState.mode);
    Enumeration<String> events = state.getEvents().keys();
    while (events.hasMoreElements())
    {
      String currEventName = events.nextElement();
      if (currEventName.contains("FC_COPY_COMPLETE"))
      {
        Event event = state.getEvent(currEventName);
        String opName = event.getOperationName();
        Operation operation = this.copyRule.getOperation(opName);
        String newMode = getNewModeFromOperation(operation, currentState.mode);
        return new StateMode(currentState.state, newMode);
      }
    }
    return null;
  }



  /**
   * Scans every event of the state and keeps the last candidate that the command's family accepts,
   * so for unguarded branches Hashtable order decides. With useAltChoice 1, "Prepared" events may
   * override an earlier candidate and "FIRST_PASS_COMPLETE" is ignored. It returns null when no
   * event matches.
   */
  private StateMode getNextState(StateMode currentState, String commandName, int useAltChoice)
  {
    StateMode candidateState = null;
    State state = this.copyRule.getState(currentState.state, currentState.mode);
    Enumeration<String> events = state.getEvents().keys();
    while (events.hasMoreElements())
    {
      String currEventName = events.nextElement();
      Event event = state.getEvent(currEventName);
      if (commandName.startsWith("Start"))
      {
        // This "Target Available" branch applies only to rules whose short name contains "MGM".
        if ((currEventName.contains("Target Available")) && (this.copyRule.getShortName().contains("MGM")))
        {
          Operation operation = this.copyRule.getOperation(event.getOperationName());
          candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
        }
        else if (currEventName.contains("Prepared"))
        {
          // A session state change event names its target state directly; otherwise the target
          // comes from running the event's operation.
          if ((event instanceof SessionStateChangeEvent) && ((candidateState == null) || (useAltChoice == 1)))
          {
            candidateState = new StateMode(((SessionStateChangeEvent)event).getNewSessionState(), currentState.mode);
          }
          else if ((candidateState == null) || (useAltChoice == 1))
          {
            Operation operation = this.copyRule.getOperation(event.getOperationName());
            candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
          }


        }
        else if (currEventName.contains("FIRST_PASS_COMPLETE"))
        {
          Operation operation = this.copyRule.getOperation(event.getOperationName());
          String newMode = getNewModeFromOperation(operation, currentState.mode);
          // Keeps the same state and changes only the mode, and only on the default choice.
          if (useAltChoice == 0)
          {
            candidateState = new StateMode(currentState.state, newMode);
          }
        }
        else if ((commandName.equals("Start H1->H3")) && (currEventName.contains("H1-H2Suspended")))
        {
          // Only the exact command "Start H1->H3" follows "H1-H2Suspended" events.
          Operation operation = this.copyRule.getOperation(event.getOperationName());
          candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
        }
      }
      else if (commandName.equalsIgnoreCase("Terminate"))
      {
        // For Terminate, any session state change event counts, and the last one enumerated wins.
        if ((event instanceof SessionStateChangeEvent))
        {
          candidateState = new StateMode(((SessionStateChangeEvent)event).getNewSessionState(), currentState.mode);
        }
      }
      else if (commandName.equalsIgnoreCase("Flash"))
      {
        // For Flash, "Target Available" events always overwrite, while "Prepared" events are
        // guarded like in the Start branch.
        if (currEventName.contains("Target Available"))
        {
          if ((event instanceof SessionStateChangeEvent))
          {
            candidateState = new StateMode(((SessionStateChangeEvent)event).getNewSessionState(), currentState.mode);
          }
          else
          {
            Operation operation = this.copyRule.getOperation(event.getOperationName());
            candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
          }
        }
        else if ((currEventName.contains("FIRST_PASS_COMPLETE")) && (useAltChoice == 0))
        {
          Operation operation = this.copyRule.getOperation(event.getOperationName());
          candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
        }
        else if ((currEventName.contains("Prepared")) && ((candidateState == null) || (useAltChoice == 1)))
        {
          if ((event instanceof SessionStateChangeEvent))
          {
            candidateState = new StateMode(((SessionStateChangeEvent)event).getNewSessionState(), currentState.mode);
          }
          else
          {
            Operation operation = this.copyRule.getOperation(event.getOperationName());
            candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
          }

        }

      }
      else if (commandName.startsWith("Recover"))
      {
        // Recover commands follow only "Target Available" events.
        if (currEventName.contains("Target Available"))
        {
          if ((event instanceof SessionStateChangeEvent))
          {
            candidateState = new StateMode(((SessionStateChangeEvent)event).getNewSessionState(), currentState.mode);
          }
          else
          {
            Operation operation = this.copyRule.getOperation(event.getOperationName());
            candidateState = getNewStateFromOperation(operation, currentState.mode, currentState.state);
          }
        }
      }
      else if ((commandName.startsWith("Suspend")) && (currEventName.contains("Suspended")))
      {
        // Suspend commands accept only session state change events whose names contain
        // "Suspended".
        if ((event instanceof SessionStateChangeEvent))
        {
          candidateState = new StateMode(((SessionStateChangeEvent)event).getNewSessionState(), currentState.mode);
        }
      }
    }

    return candidateState;
  }

  /**
   * A state whose name contains "ing" after its first character is transient and not settled. Two
   * exceptions are settled: "Preparing" when "GC" appears past the first character of the mode,
   * and Start commands that map to a GM sequence. Example: "Target Available" has no "ing", so it
   * is settled.
   */
  private boolean isCommandState(StateMode state, String commandName)
  {
    if (state.state.indexOf("ing") > 0)
    {
      if ((state.state.equalsIgnoreCase("Preparing")) && (state.mode.indexOf("GC") > 0)) {
        return true;
      }
      if (isSequenceReversedGM(commandName, this.copyRule)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * The mode comes from the operation's role-change actions. The state is the last value
   * enumerated from the operation's state transition table; if the table is empty, the state stays
   * the same.
   */
  private StateMode getNewStateFromOperation(Operation operation, String currMode, String currState)
  {
    String newState = currState;
    String newMode = getNewModeFromOperation(operation, currMode);

    if (newMode.equals("REMOVE_HYPERSWAP_MODE"))
    {
      // Keeps the text before the first '*'; for example "A*B" becomes "A". The array is empty
      // only when the mode consists solely of '*' characters, because split drops trailing empty
      // strings.
      String[] prodRoleSplit = currMode.split("\\*");
      if (prodRoleSplit.length != 0)
        newMode = prodRoleSplit[0];
    }
    Hashtable<String, String> stateTrans = operation.getStateTransition();
    Set<Map.Entry<String, String>> mode = stateTrans.entrySet();
    Iterator<Map.Entry<String, String>> iter = mode.iterator();
    while (iter.hasNext())
    {
      Map.Entry<String, String> entry = iter.next();
      newState = entry.getValue();
    }

    // The comparison ignores case, so a move that differs only in case counts as no move.
    if ((newState.equalsIgnoreCase(currState)) && (newMode.equalsIgnoreCase(currMode))) {
      return null;
    }
    return new StateMode(newState, newMode);
  }

  /**
   * Walks the steps and their actions in order, and the last role change seen wins. A step-break
   * action skips the rest of that step, and an operation-break action stops at once. Example: step
   * one [role H2, step break, role H3] and step two [role H4] gives H4, because H3 is skipped.
   */
  private String getNewModeFromOperation(Operation operation, String currMode)
  {
    String newMode = currMode;

    Vector<Step> steps = operation.getSteps();
    for (Step step : steps)
    {
      Vector<Action> actions = step.getActions();
      for (Action action : actions)
      {
        if ((action instanceof SessionProdRoleChangeAction))
        {
          SessionProdRoleChangeAction change = (SessionProdRoleChangeAction)action;
          newMode = change.getNewRole();
        }
        else
        {
          if ((action instanceof StepBreakOnSuccessAction))
            break;
          if ((action instanceof OperationBreakOnSuccessAction))
          {
            return newMode;
          }
        }
      }
    }

    return newMode;
  }

  /**
   * One issued command and the states it passed through in order, where the last entry is the
   * state it settled in.
   */
  private class CommandTransition
  {
    public String command = null;
    public ArrayList<StateCrawler.StateMode> states = null;

    public CommandTransition(String _command, ArrayList<StateCrawler.StateMode> _states) {
      this.command = _command;
      this.states = _states;
    }

    /**
     * Emits a Command element containing one SubState element per state passed through.
     */
    public String toXML()
    {
      StringBuffer xml = new StringBuffer();
      xml.append(XMLUtils.createOpenTag("Command", new String[] { "name", this.command }));
      Iterator<StateCrawler.StateMode> iter = this.states.iterator();
      while (iter.hasNext())
      {
        StateCrawler.StateMode state = iter.next();
        xml.append(state.toXML());
      }
      xml.append(XMLUtils.createCloseTag("Command"));

      return xml.toString();
    }
  }

  /**
   * One path through the state machine: visit counts keyed by StateMode.toString, the commands
   * issued so far, and the current position.
   */
  private class VariationPath implements Cloneable {
    private Hashtable<String, Integer> visitedStates = null;
    private ArrayList<StateCrawler.CommandTransition> issuedCommands = null;
    public StateCrawler.StateMode currentState = null;
    private int maxStateVisits = 1;
    private int maxSpecialStateVisits = 2;

    /**
     * The starting state counts as visited once, so re-entering it is treated as a revisit.
     */
    public VariationPath(StateCrawler.StateMode state) {
      this.currentState = state;
      this.visitedStates = new Hashtable();
      this.visitedStates.put(this.currentState.toString(), new Integer(1));
      this.issuedCommands = new ArrayList();
    }

    /**
     * Stores the given collections as they are; clone passes fresh copies.
     */
    public VariationPath(Hashtable<String, Integer> states, ArrayList<StateCrawler.CommandTransition> commands, StateCrawler.StateMode state)
    {
      this.visitedStates = states;
      this.issuedCommands = commands;
      this.currentState = state;
    }

    /**
     * Every state in the transition, including intermediate ones, gains a visit. The transition
     * must hold at least one state, since the last one becomes current.
     */
    public void addCommandTransition(StateCrawler.CommandTransition command) {
      this.issuedCommands.add(command);
      for (int i = 0; i < command.states.size(); i++)
      {
        Integer previousVisits = this.visitedStates.get(command.states.get(i).toString());
        int numVisits = 1;
        if (previousVisits != null)
        {
          numVisits = previousVisits.intValue() + 1;
        }
        this.visitedStates.put(command.states.get(i).toString(), new Integer(numVisits));
      }
      this.currentState = command.states.get(command.states.size() - 1);
    }

    /**
     * With maxStateVisits of 1, any recorded visit returns true.
     */
    public boolean hasVisitedState(String state)
    {
      if (this.visitedStates.get(state) != null)
      {
        int numVisits = this.visitedStates.get(state).intValue();
        if (numVisits >= this.maxStateVisits)
          return true;
        return false;
      }
      return false;
    }

    /**
     * True once a state has been visited twice, which is the limit for Flash re-entries.
     */
    public boolean hasVisitedSpecialState(String state)
    {
      if (this.visitedStates.get(state) != null)
      {
        int numVisits = this.visitedStates.get(state).intValue();
        if (numVisits >= this.maxSpecialStateVisits)
          return true;
        return false;
      }
      return false;
    }

    /**
     * Throws IndexOutOfBoundsException if no command has been issued yet.
     */
    public String getLastCommand()
    {
      return this.issuedCommands.get(this.issuedCommands.size() - 1).command;
    }

    /**
     * Shallow copy: the table and list are new, so later additions stay separate, but the
     * CommandTransition and StateMode objects are shared.
     */
    public StateCrawler.VariationPath clone()
    {
      return new StateCrawler.VariationPath((Hashtable)this.visitedStates.clone(), (ArrayList)this.issuedCommands.clone(), this.currentState);
    }

    /**
     * Emits a Variation element with the Command elements in issue order.
     */
    public String toXML()
    {
      StringBuffer xml = new StringBuffer();
      xml.append(XMLUtils.createOpenTag("Variation", new String[0]));

      Iterator<StateCrawler.CommandTransition> iter = this.issuedCommands.iterator();
      while (iter.hasNext())
      {
        StateCrawler.CommandTransition command = iter.next();
        xml.append(command.toXML());
      }
      xml.append(XMLUtils.createCloseTag("Variation"));

      return xml.toString();
    }

    /**
     * Builds a CLI script. It defines the session type and name, creates the session and imports a
     * csv file. For each command it issues the command, answers "y", expects a message code, waits
     * for the final state and runs extra checks; it ends with cleanup that terminates and removes
     * the session.
     */
    public String toCLIVariation(CopyRules copyrule)
    {
      Hashtable<String, String> ruleMap = new Hashtable();
      ruleMap.put("FC", "fc");
      ruleMap.put("SNAPSHOT", "snap");
      ruleMap.put("MMBasic", "mmsd");
      ruleMap.put("GMBasic", "gmsd");
      ruleMap.put("GMBasicSVC", "gmsdsvc");
      ruleMap.put("MM", "mmfofb");
      ruleMap.put("MMXIV", "mmfofbxiv");
      ruleMap.put("GM", "gmfofb");
      ruleMap.put("GMSVC", "gmfofbsvc");
      ruleMap.put("GMCVSVC", "gmcvsvc");
      ruleMap.put("GMXIV", "gmfofbxiv");
      ruleMap.put("MGM", "mgm");
      ruleMap.put("MMHyperswap", "hs");
      ruleMap.put("MMPracticeOneSite", "pmm");
      ruleMap.put("MMPracticeOneSiteSVC", "pmmsvc");
      ruleMap.put("GMPracticeOneSite", "pgm");
      ruleMap.put("GMPracticeOneSiteSVC", "pgmsvc");
      ruleMap.put("GMPracticeTwoSite", "pgm2s");
      ruleMap.put("MGMPracticeOneSite", "pmgm");

      StringBuffer var = new StringBuffer();
      // A short name missing from ruleMap gives the text "type=null" through string concatenation.
      var.append("/var type=" + ruleMap.get(StateCrawler.this.copyRule.getShortName()) + "\n");
      var.append("/var sess=" + StateCrawler.this.copyRule.getShortName() + "_automation\n");
      if ((StateCrawler.this.copyRule.getShortName().contains("SVC")) && (StateCrawler.this.copyRule.getShortName().contains("ractice")))
      {
        var.append("chsess -svccopyrate 100 -quiet &sess\n");
      }
      var.append("mksess -cptype &type &sess\n");
      var.append("%IWNR1021I\n");
      // Example: hardware "SVC" yields the script variable "&csvSVCFile".
      String csvFileName = "&csv" + StateCrawler.this.hwType + "File";
      var.append("importcsv -file " + csvFileName + " &sess\n");
      var.append("%IWNR1000I\n");
      for (int i = 0; i < this.issuedCommands.size(); i++)
      {
        StateCrawler.CommandTransition command = this.issuedCommands.get(i);
        // Only the last state of each transition is awaited, lowercased, for example "target
        // available".
        String newState = command.states.get(command.states.size() - 1).state.toLowerCase();
        var.append("cmdsess -action " + StateCrawler.this.transformCommand(command.command) + " &sess\n");
        var.append(">y\n");

        boolean waitForFlashNeeded = true;
        String mode = command.states.get(command.states.size() - 1).mode;
        // Reads the digit after the first 'H' in the final mode, for example "H2" gives 2. A mode
        // without 'H' falls back to its first character, and a non-digit there throws
        // NumberFormatException.
        int activeSite = Integer.valueOf(mode.charAt(mode.indexOf('H') + 1) + "").intValue();

        // For practice rules, a Recover that lands on site 2 right after "Stop" expects a
        // different message code and disables the later flash wait.
        if (StateCrawler.this.copyRule.getShortName().contains("ractice"))
        {
          if ((activeSite == 2) && (command.command.contains("Recover")))
          {

            if (compareToPreviousCommand(i, "Stop"))
            {
              waitForFlashNeeded = false;
              var.append("%IWNR1027E\n");
            }
            else {
              var.append("%IWNR1026I\n");
            }
          }
          else
          {
            var.append("%IWNR1026I\n");
          }

        }
        else {
          var.append("%IWNR1026I\n");
        }

        var.append("@waitforstate &sess " + newState + "\n");
        // Hardware is validated after "target available" or any state ending in "ed", such as
        // "Prepared" or "Suspended".
        if ((newState.equalsIgnoreCase("target available")) || (newState.endsWith("ed")))
        {
          var.append("@validatehardware &sess\n");
        }
        // The recover check expects "no" when either of the two commands before this one was
        // "Stop". Example at i = 3: entries 2 and then 1 are checked.
        if (newState.equalsIgnoreCase("target available"))
        {
          if (compareToPreviousCommand(i, "Stop"))
          {
            var.append("@isrecover &sess no\n");
          }
          else
          {
            if (compareToPreviousCommand(i - 1, "Stop"))
            {
              var.append("@isrecover &sess no\n");
            }
            else var.append("@isrecover &sess yes\n");
          }
        }
        // The flash wait applies only to a practice Recover directly followed by a command
        // containing "nable".
        if ((StateCrawler.this.copyRule.getShortName().contains("ractice")) && (command.command.contains("Recover")) && (i + 1 < this.issuedCommands.size()) && (this.issuedCommands.get(i + 1).command.contains("nable")))
        {
          int numRolesAtActiveSite = 0;
          String[] roles = copyrule.getRoles();
          for (String role : roles)
          {
            // A plain substring match, so any role name containing the site digit is counted.
            if (role.contains(activeSite + ""))
            {
              numRolesAtActiveSite++;
            }

          }

          // A flash wait is added when at least two roles belong to the active site, it was not
          // disabled above, and the rule is either not MGM or is MGM ending at site 3.
          if ((((StateCrawler.this.copyRule.getShortName().contains("MGM")) && (activeSite == 3)) || (!StateCrawler.this.copyRule.getShortName().contains("MGM"))) && 
            (numRolesAtActiveSite >= 2) && (waitForFlashNeeded))
          {
            var.append("@waitforflash &sess H" + activeSite + "-I" + activeSite + "\n");
          }
        }
      }
      var.append("/cleanup\n");
      var.append("cmdsess -quiet -action Terminate &sess\n");
      var.append("rmsess -quiet &sess");

      return var.toString();
    }

    /**
     * Compares the command just before the given index, matching case exactly; index 0 or lower
     * has no predecessor and yields false.
     */
    private boolean compareToPreviousCommand(int currentCmdIndex, String previousCmdName)
    {
      if (currentCmdIndex <= 0) {
        return false;
      }
      StateCrawler.CommandTransition cmd = this.issuedCommands.get(currentCmdIndex - 1);
      if (cmd == null) {
        return false;
      }

      return previousCmdName.equals(cmd.command);
    }

    /**
     * Concatenates the one-letter or short code of each issued command, in order, to form the
     * file-name suffix.
     */
    public String toAbbreviation(CopyRules copyrule)
    {
      StringBuffer var = new StringBuffer();
      Iterator<StateCrawler.CommandTransition> iter = this.issuedCommands.iterator();
      while (iter.hasNext())
      {
        StateCrawler.CommandTransition command = iter.next();
        var.append(StateCrawler.abbreviateCommand(command.command));
      }
      return var.toString();
    }
  }

  /**
   * The checks run in order and the first match wins, so a name containing "Background" is "I"
   * even if it also contains "Start". Start and Suspend append the first character after each 'H':
   * "Start H1->H2" becomes "S12". "Recover H2" becomes "R2". A Start name containing "GC" begins
   * with "G". Anything unmatched becomes "Z".
   */
  public static String abbreviateCommand(String command)
  {
    if (command.equalsIgnoreCase("terminate"))
      return "T";
    if (command.equalsIgnoreCase("flash"))
      return "F";
    if (command.equalsIgnoreCase("stop"))
      return "X";
    if (command.contains("Background"))
      return "I";
    if (command.contains("nable"))
      return "E";
    if (command.contains("Recover"))
    {
      if (!command.contains("H"))
        return "R";
      return "R" + command.charAt(command.indexOf('H') + 1);
    }

    if (command.contains("Start"))
    {
      if (!command.contains("H"))
      {
        if (command.contains("GC"))
        {
          return "G";
        }
        return "S";
      }

      String[] tokens = command.split("H");
      String abbreviation = "S";
      if (command.contains("GC"))
      {
        abbreviation = "G";
      }
      for (int i = 1; i < tokens.length; i++)
      {
        abbreviation = abbreviation + tokens[i].charAt(0);
      }

      return abbreviation;
    }
    if (command.contains("Suspend"))
    {
      if (!command.contains("H")) {
        return "U";
      }
      String[] tokens = command.split("H");
      String abbreviation = "U";
      for (int i = 1; i < tokens.length; i++)
      {
        abbreviation = abbreviation + tokens[i].charAt(0);
      }

      return abbreviation;
    }

    return "Z";
  }

  /**
   * Replaces spaces with '_' and each "->" with ':', keeping lone '-' as it is; "Start H1->H2"
   * becomes "Start_H1:H2". Null input returns null.
   */
  public String transformCommand(String command)
  {
    if (command == null) {
      return null;
    }
    String newString = "";
    int onChar = 0;
    while (onChar < command.length())
    {
      if (command.charAt(onChar) == ' ')
      {
        newString = newString + "_";
        onChar++;
      }
      else
      {
        if (command.charAt(onChar) == '-')
        {
          // The bounds check lets a trailing '-' be copied without reading past the end.
          if ((onChar < command.length() - 1) && (command.charAt(onChar + 1) == '>'))
          {
            newString = newString + ":";
            onChar++;
            onChar++;
          }
          else
          {
            newString = newString + "-";
            onChar++;
          }
        }
        else
        {
          newString = newString + command.charAt(onChar);
          onChar++;
        }
      }
    }
    return newString;
  }

  /**
   * Dry run of one command from a given mode and state. It uses the same operation and settling
   * logic as executeCommand but has no depth or visit limits and records no coverage. It returns
   * the settled SubState XML, or null when nothing changes or settling fails. userCommand must be
   * a key in that state's command table.
   */
  public String simulateCommand(String userCommand, String currMode, String currState)
  {
    State startingState = this.copyRule.getState(currState, currMode);
    Hashtable<String, UserCommand> commandTable = startingState.getUserCommands();
    UserCommand command = commandTable.get(userCommand);
    String commandName = command.getName();
    String opName = command.getOperationName();
    Operation operation = this.copyRule.getOperation(opName);

    StateMode newState = getNewStateFromOperation(operation, currMode, currState);

    if (newState == null)
    {
      return null;
    }

    int useAltState = 0;
    while (!isCommandState(newState, commandName))
    {
      StateMode nextState = getNextState(newState, commandName, useAltState);
      if (useAltState != 0)
      {
        useAltState = 0;
      }

      if (nextState == null)
      {
        return null;
      }
      if (newState.toString().equalsIgnoreCase(nextState.toString()))
      {
        useAltState++;
      }
      // Unlike the crawl, the mode shift replaces the state without recording the intermediate
      // step, since only the final state is returned.
      if (nextState.state.equalsIgnoreCase("Target Available"))
      {
        StateMode tempState = checkForFCBGCopy(nextState);
        if (tempState != null)
        {
          nextState = tempState;
        }
      }
      newState = nextState;
    }

    return newState.toXML();
  }

  /**
   * Reads fixed character positions from the command name. "Start H2->H1" gives the target "J2"
   * (index 7) and the source "H1" (indices 10 to 11), so it looks up "H1-J2". A name too short for
   * these positions throws, is caught, and yields false.
   */
  public boolean isSequenceReversedGM(String commandName, CopyRules rule)
  {
    if (!commandName.startsWith("Start"))
    {
      return false;
    }
    try
    {
      String target = "J" + commandName.substring(7, 8);
      String source = commandName.substring(10, 12);
      Sequence gmSequence = rule.getSequence(source + "-" + target);
      if (gmSequence == null)
      {
        return false;
      }
      // True only when the sequence exists and its internal type starts with "GM".
      if (!gmSequence.internalSeqType.startsWith("GM"))
      {
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * A state name and a mode name. equals compares both while ignoring case, but visit tracking
   * keys on toString instead.
   */
  private class StateMode
  {
    public String state = null;
    public String mode = null;

    public StateMode(String _state, String _mode)
    {
      this.state = _state;
      this.mode = _mode;
    }

    public boolean equals(Object o)
    {
      if ((o instanceof StateMode))
      {
        StateMode other = (StateMode)o;
        if ((this.state.equalsIgnoreCase(other.state)) && (this.mode.equalsIgnoreCase(other.mode)))
        {
          return true;
        }
      }

      return false;
    }

    /**
     * Joins the two names with no separator, so "Defined" in "H1" becomes "DefinedH1", the key
     * used for visit counts.
     */
    public String toString()
    {
      return this.state + this.mode;
    }

    /**
     * Emits an empty SubState element whose state and mode are given as attributes.
     */
    public String toXML() {
      StringBuffer xml = new StringBuffer();
      xml.append(XMLUtils.createOpenTag("SubState", new String[] { "state", this.state, "mode", this.mode }));
      xml.append(XMLUtils.createCloseTag("SubState"));

      return xml.toString();
    }
  }
}
