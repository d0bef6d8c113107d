/*
 * Test request handlers for copy-rule state transitions. Each takes the parameter map, the client
 * and an inserts table, and most return the Response.xml template with ${data} filled in. Copy
 * rules are fetched through the InternalClient obtained in the constructor and looked up by short
 * name. They are then rendered as XML, drawn as a session picture, or walked by StateCrawler to
 * list or simulate state variations. The remaining handlers act on the shared system and hwManager
 * objects: they remove every session or storage connection, clear the message console, or run a
 * raw session command.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SessionXMLPicture;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.test.CopyRuleTester;
import com.ibm.storage.csm.gui.test.StateCrawler;
import com.ibm.storage.csm.system.Session;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Some functionality specific for testing state transitions
 *
 */
public class TestRequestHandler extends AbstractRequestHandler {

	/**
	 * Set once by getClient. Every method that reads copy rules uses this field directly, so those
	 * methods need the default connection to have been connected when the handler was built.
	 */
	private InternalClient csmClient = null;

	/**
	 * Constructor. Obtains InternalClient
	 */
	public TestRequestHandler() {
		getClient();
	}

	/**
	 * Gets the InternalClient
	 */
	private void getClient() {
		// Does nothing if a client is already held. Leaves the field null when the agent is not
		// connected, and no handler method calls this again.
		if (csmClient == null) {
			CSMConnectionAgent csmagent = (CSMConnectionAgent)ConnectionFactory.getDefaultConnection();
			if (csmagent.isConnected()) {
				csmClient = csmagent.getCSMClient();
			}
		}
	}

	/**
	 * Gets the CopyRuleTypes
	 */
	public String getCopyRuleTypes(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
		// Copies the available rules into a list, sorts it by display name and appends each rule's
		// XML in that order. For example, rules named B and A come out A first.
		CopyRulesResult copyRulesResult = csmClient.getSessionMgr().getAvailableCopyRules();
		CopyRules[] copyRules = copyRulesResult.getRules();
		ArrayList<CopyRules> ruleList = new ArrayList<CopyRules>(copyRules.length);
		for (int i = 0; i < copyRules.length; i++) {
			ruleList.add(copyRules[i]);
		}
		Collections.sort(ruleList, new Comparator<CopyRules>() {
			@Override
			public int compare(CopyRules rule1, CopyRules rule2) {
				return rule1.getName().compareTo(rule2.getName());
			}

		});
		StringBuffer xml = new StringBuffer();
		// Looping up to copyRules.length covers exactly the sorted list, because the list holds
		// the same rules.
		for (int i = 0; i < copyRules.length; i++) {
			xml.append(CopyRuleTester.getCopyRuleAsXML(ruleList.get(i)));
		}
		// The joined rule XML replaces the ${data} placeholder of the Response.xml template, and
		// the other handlers use the same pattern.
		inserts.put("${data}", xml.toString());
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Returns a table that displays the details of a CopyRule
	 *
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return table as a string in XML
	 * @throws Exception
	 */
	public String getCopyRuleDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
		StringBuffer xml = new StringBuffer();
		String ruleName = getArg(parms, "rulename");
		// getCopyRule returns null for an unknown short name, and that null is passed on
		// unchanged.
		CopyRules copyRule = getCopyRule(ruleName);
		xml.append(CopyRuleTester.getCopyRuleDetailsAsXML(copyRule));

		inserts.put("${data}", xml.toString());
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Returns a picture for a given copy rule, mode, and state
	 *
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return picture
	 * @throws Exception
	 */
	public String getCopyRuleImage(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
		StringBuffer xml = new StringBuffer();
		String ruleName = getArg(parms, "rulename");
		CopyRules copyRule = getCopyRule(ruleName);
		// Converts each site-role map into a SessionSite with its site name and role names,
		// keeping the rule's site order.
		SessionSiteRoleMap[] siteRoleMap = copyRule.getSessionSites();
		int numSites = siteRoleMap.length;
		SessionSite[] sites = new SessionSite[numSites];

		for (int i = 0; i < numSites; i++) {
			String[] roles = siteRoleMap[i].getRoleNames();
			sites[i] = new SessionSite(siteRoleMap[i].getSiteName(), roles);
		}

		// Mode is also part of args.
		String mode = getArg(parms, "mode");

		SessionXMLPicture pic = new SessionXMLPicture(0);

		// Add all sequences to the picture.
		Collection<Sequence> seqCollection = copyRule.getSequences().values();
		Iterator<Sequence> seqIterator = seqCollection.iterator();
		while (seqIterator.hasNext()) {
			Sequence seq = seqIterator.next();
			// Only add sequences that should be displayed.
			if (seq.getVisibility() == 0) {
				// The state is looked up again for every visible sequence, each time with the same
				// arguments.
				boolean isFunctional = copyRule.getState(getArg(parms, "state"), mode).getParticipatingSeqs()
					.contains(seq.getName());
				pic.addRolePair(seq.getSourceRole(), seq.getTargetRole(), seq.getInternalSeqType(),
					copyRule.getName(), true, seq.getSequenceDirection(), false, isFunctional, seq.getPicOrder());
			}
		}

		// set picture's production role
		String prodRole = mode.substring(0, 2);
		pic.setProductionRole(prodRole);

		// add sites/roles to picture
		for (int s = 0; s < sites.length; s++) {
			String[] locNames = sites[s].getLocationNames();
			// A site with no location names is drawn under its own site name.
			if (locNames == null || locNames.length == 0) {
				locNames = new String[] { sites[s].getName() };
			}
			String roles[] = sites[s].getRoles();
			pic.addSite(locNames, roles);
		}

		xml.append(pic.getXMLDescription());
		inserts.put("${data}", xml.toString());
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Removes all sessions
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the response as a string in XML
	 * @throws Exception
	 */
	public String removeAllSessions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		// Sessions are destroyed one at a time by name through the shared system object. An
		// exception from any call ends the loop, and the sessions after it remain.
		Session[] sessionList = system.getAllSessions();
		for (int i = 0; i < sessionList.length; i++) {
			system.destroySession(client, sessionList[i].getSessionName());
		}
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Removes all the Storage Device Connections
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the response as a string in XML
	 * @throws Exception
	 */
	public String removeAllStorageDevices(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		// Connections are removed one at a time by name. The first failure ends the loop, and the
		// connections after it remain.
		HWConnection[] connections = hwManager.getALLHWConnections();

		for (int i = 0; i < connections.length; i++) {
			hwManager.removeHWConnectionCommand(client, connections[i].getName());
		}

		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Clears the console and returns an empty message
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the empty console as a string in XML
	 * @throws Exception
	 */
	public String clearConsole(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
		MessageHandler messageHandler = system.getMessageHandler();
		// Empties the message handler's queue through its field. The response carries only the
		// template with the caller's inserts.
		messageHandler.messageQueue.clear();
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Crawls one Copy Rule and returns a table with proposed state variations
	 *
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the table as a string in XML
	 * @throws Exception
	 */
	public String crawlCopyRule(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		StringBuffer xml = new StringBuffer();
		String ruleName = getArg(parms, "rulename");
		CopyRules copyRule = getCopyRule(ruleName);

		// default hardware type
		String hwType = (copyRule.getShortName().contains("SVC") ? "SVC" : "ESS_DS");

		StateCrawler crawler = new StateCrawler(copyRule, hwType);
		xml.append(crawler.getVariationsAsXML());

		inserts.put("${data}", xml.toString());
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Writes the generated state variations of all copy rules to files, along with the
	 * unvisited state modes
	 *
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the response as a string in XML
	 * @throws Exception
	 */
	public String generateVariations(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		StringBuffer xml = new StringBuffer();
		StringBuffer unvisitedStateModes = new StringBuffer();

		CopyRulesResult copyRulesResult = csmClient.getSessionMgr().getAvailableCopyRules();
		CopyRules[] copyRules = copyRulesResult.getRules();

		for (int i = 0; i < copyRules.length; i++) {
			// A rule that supports both hardware families is crawled twice, once for each type.
			// Both runs write variation files and add their unvisited state modes to the shared
			// buffer.
			if (supportsBothHardwareTypes(copyRules[i])) {
				StateCrawler crawler = new StateCrawler(copyRules[i], "SVC");
				crawler.printVariationsToFile(client);
				unvisitedStateModes.append(crawler.getUnvisitedStateModes());

				crawler = new StateCrawler(copyRules[i], "ESS_DS");
				crawler.printVariationsToFile(client);
				unvisitedStateModes.append(crawler.getUnvisitedStateModes());
			} else {
				String hwType = (copyRules[i].getShortName().contains("SVC") ? "SVC" : "ESS_DS");
				StateCrawler crawler = new StateCrawler(copyRules[i], hwType);
				crawler.printVariationsToFile(client);
				unvisitedStateModes.append(crawler.getUnvisitedStateModes());
			}
		}

		OutputStream outputStream;
		// All unvisited state modes collected above go into one MissingVariations file in the
		// crawler's directory. FileOutputStream replaces any earlier file of that name.
		outputStream = new FileOutputStream(StateCrawler.DIR + StateCrawler.getFileSeparator() + "MissingVariations");
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
		writer.write(unvisitedStateModes.toString());
		writer.close();
		outputStream.close();

		inserts.put("${data}", xml.toString());
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Runs a session command built from the emperor key and up to three arguments, separated by "?"
	 *
	 * @return the command identifier
	 */
	public String strikeMeDown(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		// Each argument is read by name. argument2 and argument3 are left out when they are null,
		// so the key with three arguments gives key?arg1?arg2?arg3.
		String emperorKey = getArg(parms, "emperorKey");
		String sessionName = getArg(parms, "session");
		String argument1 = getArg(parms, "argument1");
		String argument2 = getArg(parms, "argument2");
		String argument3 = getArg(parms, "argument3");

		String emperorCommand = emperorKey + "?" + argument1;

		if (argument2 != null) {
			emperorCommand = emperorCommand + "?" + argument2;
		}
		if (argument3 != null) {
			emperorCommand = emperorCommand + "?" + argument3;
		}
		// Returns the identifier from runSessionCommand directly, not a Response.xml document.
		String commandIdentifier = system.runSessionCommand(client, sessionName, emperorCommand, null);
		return commandIdentifier;
	}

	/**
	 * Returns the actions of a state for the given CopyRule and mode
	 *
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the table as a string in XML
	 * @throws Exception
	 */
	public String getStateActions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		String stateName = getArg(parms, "stateName");
		String ruleName = getArg(parms, "rulename");
		String mode = getArg(parms, "mode");
		CopyRules copyRule = getCopyRule(ruleName);
		// Finds the named state in the given mode, then renders that state's user commands as XML
		// for this rule and mode.
		State requestedState = copyRule.getState(stateName, mode);

		String xml = CopyRuleTester.getCommandsAsXML(requestedState.getUserCommands().values(), copyRule, mode);

		inserts.put("${data}", xml);
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Simulates a session command
	 *
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return the table as a string in XML
	 * @throws Exception
	 */
	public String simulateSessionCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
		Hashtable<String, String> inserts) throws Exception {
		String stateName = getArg(parms, "stateName");
		String ruleName = getArg(parms, "rulename");
		String mode = getArg(parms, "mode");
		String command = getArg(parms, "userAction");

		CopyRules copyRule = getCopyRule(ruleName);

		// default hardware type
		String hwType = (copyRule.getShortName().contains("SVC") ? "SVC" : "ESS_DS");
		StateCrawler crawler = new StateCrawler(copyRule, hwType);
		String xml = crawler.simulateCommand(command, mode, stateName);

		inserts.put("${data}", xml);
		return xformat.getFormattedXML("Response.xml", inserts);
	}

	/**
	 * Gets a CopyRule
	 * @param ruleName
	 * @return CopyRule
	 * @throws Exception
	 */
	private CopyRules getCopyRule(String ruleName) throws Exception {
		CopyRules copyRule = null;
		// The rule list is fetched from the server on every call. The loop keeps the last rule
		// whose short name equals ruleName exactly, and the method returns null when none matches.
		CopyRules[] availableRules = csmClient.getSessionMgr().getAvailableCopyRules().getRules();
		for (int i = 0; i < availableRules.length; i++) {
			if (availableRules[i].getShortName().equals(ruleName)) {
				copyRule = availableRules[i];
			}
		}
		return copyRule;
	}

	/**
	 * Does the CopyRule support SVC and ESS
	 * @param copyRule
	 * @return true if supports both hardware types
	 */
	private boolean supportsBothHardwareTypes(CopyRules copyRule) {
		String[] supportedHardware = copyRule.getSupportedHW();
		boolean supportsESS_DS = false;
		boolean supportsSVC = false;

		// An SVC type, as judged by SVCUtils, sets the SVC flag, and every other type sets the
		// ESS_DS flag. An empty list returns false.
		for (String hwType : supportedHardware) {
			if (SVCUtils.isSVCDeviceType(hwType)) {
				supportsSVC = true;
			} else {
				supportsESS_DS = true;
			}
		}
		return (supportsESS_DS && supportsSVC);
	}

}
