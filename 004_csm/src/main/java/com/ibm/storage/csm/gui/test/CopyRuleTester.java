/*
 * Renders a copy rule's policy model as nested XML strings for inspection. CopyRule holds Mode
 * elements, each Mode holds its State elements, and each State holds its participating sequences
 * followed by its Event and Command elements. Events and commands expand the Operation they name
 * into its steps, their actions and the NewState transitions the operation causes. Modes and
 * states are sorted by name so repeated runs give the same order, while events, commands, steps
 * and actions follow their collection order. Each method builds its own fragment in a fresh
 * StringBuffer and returns it, so the document is assembled bottom-up by string concatenation.
 */
package com.ibm.storage.csm.gui.test;

import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CheckBinarySessionOptionAction;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.OperationAction;
import com.ibm.csm.common.policy.OperationBreakOnErrorAction;
import com.ibm.csm.common.policy.OperationBreakOnSuccessAction;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.StepBreakOnErrorAction;
import com.ibm.csm.common.policy.StepBreakOnSuccessAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.status.ClearStatusMessageAction;
import com.ibm.csm.common.policy.status.SetStatusMessageAction;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class CopyRuleTester {

	/**
	 * Emits only the name and shortName attributes, with no modes inside.
	 */
	public static String getCopyRuleAsXML(CopyRules copyRule) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("CopyRule", new String[] {
				"name", copyRule.getName(),
				"shortName", copyRule.getShortName()
		}));
		xml.append(XMLUtils.createCloseTag("CopyRule"));

		return xml.toString();
	}

	/**
	 * The full form nests every mode, state, event and command between the CopyRule tags.
	 */
	public static String getCopyRuleDetailsAsXML(CopyRules copyRule) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("CopyRule", new String[] {
				"name", copyRule.getName(),
				"shortName", copyRule.getShortName()
		}));

		// Modes->States->(Command->User Command Name, Event->Event Name)
		xml
				.append(getModesAsXML(copyRule.getStates(),
						copyRule));

		xml.append(XMLUtils.createCloseTag("CopyRule"));

		return xml.toString();
	}

	/**
	 * Each key is a mode name, and its value is that mode's table of states.
	 */
	public static String getModesAsXML(
			Hashtable<String, Hashtable<String, State>> modes, CopyRules copyRule) {
		StringBuffer xml = new StringBuffer();

		// put modes alphabetically in an array first
		Enumeration<String> modeNames = modes.keys();
		// Hashtable.keys has no defined order, so the names are copied into a list and sorted;
		// keys B and A come out as Mode A followed by Mode B.
		ArrayList<String> modeList = new ArrayList<String>(modes.keySet().size());
		while (modeNames.hasMoreElements()) {
			modeList.add(modeNames.nextElement());
		}
		Collections.sort(modeList);

		for (int i = 0; i < modeList.size(); i++) {
			xml.append(XMLUtils.createOpenTag("Mode", new String[] { "name",
					modeList.get(i) }));
			// Only the State values are used, and the mode name is passed down so nested NewState
			// elements can be tagged with it.
			xml.append(getStatesAsXML(modes.get(modeList.get(i)).values(),
					copyRule, modeList.get(i)));
			xml.append(XMLUtils.createCloseTag("Mode"));
		}

		return xml.toString();
	}

	public static String getStatesAsXML(Collection<State> statesCollection,
			CopyRules copyRule, String mode) {
		StringBuffer xml = new StringBuffer();

		// put states alphabetically in an array first
		ArrayList<State> stateList = new ArrayList<State>(statesCollection.size());
		Iterator<State> states = statesCollection.iterator();
		while (states.hasNext()) {
			stateList.add(states.next());
		}
		// States are ordered by getName so the output order does not depend on the collection's
		// own iteration order.
		Collections.sort(stateList, new Comparator<State>() {
			@Override
			public int compare(State state1, State state2) {
				return (state1.getName().compareTo(state2
						.getName()));
			}
		});

		for (int i = 0; i < stateList.size(); i++) {
			xml.append(getStateAsXML(stateList.get(i), copyRule, mode));
		}

		return xml.toString();
	}

	/**
	 * Builds one State element: participating sequences first, then events, then commands.
	 */
	public static String getStateAsXML(State state, CopyRules copyRule,
			String mode) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("State",
				new String[] { "name", state.getName() }));

		// participating sequences
		ArrayList<String> particSeqs = state.getParticipatingSeqs();
		// Each participating sequence becomes its own element, with the sequence name as its text.
		for (int i = 0; i < particSeqs.size(); i++) {
			xml.append(XMLUtils.createOpenTag("ParticipatingSeq"));
			xml.append(particSeqs.get(i));
			xml.append(XMLUtils.createCloseTag("ParticipatingSeq"));
		}

		// Events are always written before commands within a State.
		xml.append(getEventsAsXML(state.getEvents().values(), copyRule, mode));

		xml.append(getCommandsAsXML(state.getUserCommands().values(), copyRule,
				mode));

		xml.append(XMLUtils.createCloseTag("State"));

		return xml.toString();
	}

	public static String getEventsAsXML(Collection<Event> eventCollection,
			CopyRules copyRule, String mode) {
		StringBuffer xml = new StringBuffer();

		Iterator<Event> events = eventCollection.iterator();
		while (events.hasNext()) {
			xml.append(getEventAsXML(events.next(), copyRule, mode));
		}

		return xml.toString();
	}

	public static String getEventAsXML(Event event, CopyRules copyRule,
			String mode) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("Event", new String[] { "name",
				event.getName() }));

		// if state change event...
		if (event instanceof SessionStateChangeEvent) {
			// A state change event reports its new state paired with the mode this state was
			// listed under.
			xml.append(XMLUtils.createOpenTag("NewState", new String[] {
					"state", ((SessionStateChangeEvent) event).getNewSessionState(), "mode",
					mode }));
			xml.append(XMLUtils.createCloseTag("NewState"));
		}

		// get operation triggered by event
		String opName = event.getOperationName();
		// An event with no operation name, or one naming an operation the rule does not hold,
		// yields an Event element with nothing inside but its optional NewState.
		if (opName != null) {
			Operation operation = copyRule.getOperation(opName);
			if (operation != null) {
				xml.append(getOperationsAsXML(operation, copyRule, mode));
			}
		}

		xml.append(XMLUtils.createCloseTag("Event"));

		return xml.toString();
	}

	public static String getCommandsAsXML(
			Collection<UserCommand> commandCollection, CopyRules copyRule,
			String mode) {
		StringBuffer xml = new StringBuffer();

		Iterator<UserCommand> commands = commandCollection.iterator();
		while (commands.hasNext()) {
			xml.append(getCommandAsXML(commands.next(), copyRule,
					mode));
		}

		return xml.toString();
	}

	public static String getCommandAsXML(UserCommand command,
			CopyRules copyRule, String mode) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("Command", new String[] { "name",
				command.getName() }));

		// get operation triggered by command
		String opName = command.getOperationName();
		// The same lookup as for events, so a missing operation leaves the Command element empty.
		if (opName != null) {
			Operation operation = copyRule.getOperation(opName);
			if (operation != null) {
				xml.append(getOperationsAsXML(operation, copyRule, mode));
			}
		}

		xml.append(XMLUtils.createCloseTag("Command"));

		return xml.toString();
	}

	/**
	 * Renders one operation: all its steps first, then one NewState per state-transition entry,
	 * each tagged with the role the operation switches to.
	 */
	private static String getOperationsAsXML(Operation operation,
			CopyRules copyRule, String mode) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("Operation", new String[] { "name",
				operation.getName() }));

		// Starts as the current mode; when several SessionProdRoleChangeAction actions occur, the
		// last one across all steps wins, so role changes to H2 and then H1 leave H1.
		String newRole = mode;

		Vector<Step> steps = operation.getSteps();
		for (Step step : steps) {
			// Steps are written while the role is being scanned, which is why every Step element
			// comes before the NewState elements.
			xml.append(getStepAsXML(step));
			Vector<Action> actions = step.getActions();
			for (Action action : actions) {

				// look for SessionProdRoleChangeAction to determine new mode
				if (action instanceof SessionProdRoleChangeAction) {
					SessionProdRoleChangeAction change = (SessionProdRoleChangeAction) action;
					newRole = change.getNewRole();
				}
			}
		}

		// get state transition triggered by operation
		Hashtable<String, String> stateTrans = operation.getStateTransition();
		// Only the transition values are shown, the keys are ignored, and Hashtable iteration
		// order is unspecified.
		for (Map.Entry<String, String> entry : stateTrans.entrySet()) {
			String newState = entry.getValue();

			xml.append(XMLUtils.createOpenTag("NewState", new String[] {
					"state", newState, "mode", newRole }));
			xml.append(XMLUtils.createCloseTag("NewState"));
		}

		xml.append(XMLUtils.createCloseTag("Operation"));

		return xml.toString();
	}

	/**
	 * Wraps each of the step's actions, in vector order, inside a Step element.
	 */
	public static String getStepAsXML(Step step) {
		StringBuffer xml = new StringBuffer();

		xml.append(XMLUtils.createOpenTag("Step", new String[] { "name",
				step.getName() }));

		Vector<Action> actions = step.getActions();
		for (Action action : actions) {
			xml.append(getActionAsXML(action));
		}

		xml.append(XMLUtils.createCloseTag("Step"));

		return xml.toString();
	}

	public static String getActionAsXML(Action action) {
		StringBuffer xml = new StringBuffer();

		// Actions of a type not matched below keep "unknown" for both attributes.
		String actionName = "unknown";
		String actionValue = "unknown";
		// get action name
		if (action instanceof SessionProdRoleChangeAction) {
			actionName = "Session Role Change";
			actionValue = ((SessionProdRoleChangeAction) action).getNewRole();
		} else if (action instanceof CheckBinarySessionOptionAction) {
			actionName = "Binary Option Action";
			actionValue = ((CheckBinarySessionOptionAction) action).getOptionName();
		} else if (action instanceof CommandAction) {
			actionName = "Command Action";
			// The command and sequence names are joined with no separator between them.
			actionValue = ((CommandAction) action).getCmdName()
					+ ((CommandAction) action).getSequenceName();
		} else if (action instanceof HyperswapAction) {
			actionName = "Hyperswap";
			actionValue = ((HyperswapAction) action).getName();
		} else if (action instanceof OperationBreakOnErrorAction) {
			actionName = "Operation Break on Error";
			actionValue = "";
		} else if (action instanceof OperationBreakOnSuccessAction) {
			actionName = "Operation Break on Success";
			actionValue = "";
		} else if (action instanceof SequenceAction) {
			actionName = "Sequence";
			actionValue = ((SequenceAction) action).getSequenceName();
			int seqAction = ((SequenceAction) action).getAction();
			// Codes 0 to 3 each add their own suffix and any other code adds "-unknown", so
			// sequence S with code 1 gives "S-Reverse".
			switch (seqAction) {
			case 0:
				actionValue = actionValue + "-No change";
				break;
			case 1:
				actionValue = actionValue + "-Reverse";
				break;
			case 2:
				actionValue = actionValue + "-Forwards";
				break;
			case 3:
				actionValue = actionValue + "-Backwards";
				break;
			default:
				actionValue = actionValue + "-unknown";
				break;
			}
		} else if (action instanceof StepBreakOnErrorAction) {
			actionName = "Step Break on Error";
			actionValue = "";
		} else if (action instanceof StepBreakOnSuccessAction) {
			actionName = "Step Break on Success";
			actionValue = "";
		} else if (action instanceof OperationAction) {
			// The value is the operation name and the step joined by a dash.
			actionName = "Operation";
			actionValue = ((OperationAction) action).getOperationName() + "-"
					+ ((OperationAction) action).getStep();
		} else if (action instanceof ThreadAction) {
			// For thread actions, the sequence name fills the name attribute and the value is the
			// class name after its last dot, so "a.b.Copy" gives "Copy"; with no dot, lastIndexOf
			// returns -1 and the whole name is kept.
			actionName = ((ThreadAction) action).getSequenceName();
			actionValue = ((ThreadAction) action).getActionClass();
			actionValue = actionValue
					.substring(actionValue.lastIndexOf(".") + 1);
		} else if (action instanceof ClearStatusMessageAction) {
			actionName = "Clear Status Message";
			actionValue = "";
		} else if (action instanceof SetStatusMessageAction) {
			actionName = "Set Status Message";
			actionValue = ((SetStatusMessageAction) action).getStatusMessage()
					.toString();
		}

		// Every action, matched or not, produces exactly one empty Action element carrying name
		// and value attributes.
		xml.append(XMLUtils.createOpenTag("Action", new String[] { "name",
				actionName, "value", actionValue }));
		xml.append(XMLUtils.createCloseTag("Action"));

		return xml.toString();
	}
}
