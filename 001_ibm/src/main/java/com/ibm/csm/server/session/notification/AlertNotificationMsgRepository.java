/*
 * Builds, once at class initialisation, the table that maps each alert key to its notification
 * settings. Every SNMP variable gets the same type code. The static block calls add for each alert
 * and numbers the session state traps 1 to 9 and the high availability traps 30 to 33 by their
 * order in the lists. add derives each trap's OID and its variables' OIDs from fixed bases and
 * from where each variable name sits in VARIABLES.
 */
package com.ibm.csm.server.session.notification;

import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;
import com.ibm.replication.tpc.proxy.TPCAlertApi;
import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;

import java.util.HashMap;
import java.util.Map;

/**
 * The alerts the server sends, by alert key: for each the SNMP trap (its specific trap number,
 * its OID under the server's trap subtree and its variables), the event sent to a TPC data server,
 * the message of the e-mail and the least time between two alerts of one session. Session state
 * changes are keyed by the new state, high availability changes by the new status.
 */
public class AlertNotificationMsgRepository
{
	/** The community of the traps the server sends. */
	public static final OctetString comString = new OctetString("public", true);

	/** The enterprise of the IBM MIBs. */
	public static final OID IBMoid = new OID("1.3.6.1.4.1.2");

	/** The subtree of the traps of this server; the enterprise of its SNMPv1 traps. */
	public static final OID trapoid = new OID("1.3.6.1.4.1.2.6.200");

	/** sysUpTime.0, the first variable of an SNMPv2 trap. */
	public static final OID timer = new OID("1.3.6.1.2.1.1.3.0");

	/** snmpTrapOID.0, the second variable of an SNMPv2 trap. */
	public static final OID SNMPtrap = new OID("1.3.6.1.6.3.1.1.4.1.0");

	/** snmpTrapEnterprise.0. */
	public static final OID SNMPtrapEnterprise = new OID("1.3.6.1.6.3.1.1.4.3.0");

	/**
	 * Ends with a dot so a number can be appended; add also inserts "0.". For example, trap 5
	 * becomes 1.3.6.1.4.1.2.6.200.0.5.
	 */
	private static final String TRAP_BASE = "1.3.6.1.4.1.2.6.200.";

	/**
	 * A variable's OID is this base plus its one-based position in VARIABLES; for example,
	 * currentState at index 2 gives 1.3.6.1.4.1.2.6.200.1.3. Appending to VARIABLES keeps the
	 * existing OIDs, but inserting or reordering changes them.
	 */
	private static final String VAR_BASE = "1.3.6.1.4.1.2.6.200.1.";

	/** The variables of the traps, by the name of the value in the alert's values. */
	private static final String[] VARIABLES = { "sessionName", "previousState", "currentState", "productionSite",
			"subsystemName", "serverName", "activeServerName", "standbyServerName", "remoteServerName", "currentHAStatus",
			"authMechanism", "authMechanismChangeString", "delaytime", "rolepair", "threshold" };

	/**
	 * Filled only by add during class initialisation. Keys are the state or status names for state
	 * change alerts and fixed names for the rest, and a repeated key would replace the earlier
	 * entry.
	 */
	public static final Map<String, AlertNotificationInfo> alertNotificationMap = new HashMap<String, AlertNotificationInfo>();

	static {
		String[] state = { "sessionName", "previousState", "currentState", "productionSite" };
		// Numbers follow the list order: Defined is trap 1, Preparing 2, and so on up to Flashing
		// 9. Reordering the list renumbers the traps.
		int trap = 1;
		for (String s : new String[] { "Defined", "Preparing", "Prepared", "Suspending", "Suspended", "Recovering",
				"Target Available", "Terminating", "Flashing" })
			add(s, trap++, TPCAlertApi.getRmSessionStateChange(), "TPCRM_Session_State_Change", "IWNR1950I", state, 0);

		String[] subsystem = { "serverName", "subsystemName" };
		add("ibmTPCRMcfTOSS", 20, TPCAlertApi.getRmCommunicationFailure(), "TPCRM_Communication_Failure", "IWNR1954E", subsystem, 0);
		add("ibmTPCRMcfErrorSS", 21, TPCAlertApi.getRmCommunicationFailure(), "TPCRM_Communication_Failure", "IWNR1955E", subsystem, 0);

		String[] ha = { "serverName", "remoteServerName", "activeServerName", "standbyServerName", "currentHAStatus" };
		// Connected gets trap 30, Disconnected 31, Disconnected Consistent 32 and Synchronization
		// Pending 33.
		trap = 30;
		for (String s : new String[] { "Connected", "Disconnected", "Disconnected Consistent", "Synchronization Pending" })
			add(s, trap++, TPCAlertApi.getRmMgmtServerStateChange(), "TPCRM_Server_State_Change", "IWNR1951I", ha, 0);
		String[] haError = { "activeServerName", "standbyServerName" };
		add("ibmTPCRMcfActiveError", 40, TPCAlertApi.getRmCommunicationFailure(), "TPCRM_Communication_Failure", "IWNR1952E", haError, 0);
		add("ibmTPCRMcfStandbyError", 41, TPCAlertApi.getRmCommunicationFailure(), "TPCRM_Communication_Failure", "IWNR1953E", haError, 0);

		String[] session = { "sessionName" };
		add("ibmTPCRMseEnd", 50, TPCAlertApi.getRmSuspendEventNotify(), "TPCRM_Suspend_Event", "IWNR1956W", session, 0);
		// The only alert with a minimum interval: at least 5 minutes between two copy set change
		// alerts of one session. The other alerts pass 0, meaning no least time.
		add("ibmTPCRMccCopySet", 51, TPCAlertApi.getRmConfigChange(), "TPCRM_Config_Change", "IWNR1957I", session, 5);
		add("ibmTPCRMccPaths", 52, TPCAlertApi.getRmPprcPathStateChange(), "TPCRM_Path_State_Change", "IWNR1958W",
				new String[] { "subsystemName" }, 0);
		add("ibmTPCRsscAutoRestartProcessed", 53, TPCAlertApi.getRmSessionStateChange(), "TPCRM_Session_State_Change", "IWNR1961I",
				new String[] { "sessionName", "delaytime" }, 0);
		add("ibmTPCRsscAutoRestartFailed", 54, TPCAlertApi.getRmSessionStateChange(), "TPCRM_Session_State_Change", "IWNR1962E", session, 0);

		add("ibmTPCRauthChanged", 60, TPCAlertApi.getRmConfigChange(), "TPCRM_Config_Change", "IWNR1963I",
				new String[] { "serverName", "authMechanism", "authMechanismChangeString" }, 0);

		String[] rpo = { "sessionName", "rolepair", "threshold" };
		add("ibmRPOWarningAlert", 70, TPCAlertApi.getRmSessionStateChange(), "TPCRM_RPO_Threshold", "IWNR1964W", rpo, 0);
		add("ibmRPOSevereAlert", 71, TPCAlertApi.getRmSessionStateChange(), "TPCRM_RPO_Threshold", "IWNR1965E", rpo, 0);
	}

	private AlertNotificationMsgRepository()
	{
	}

	/**
	 * Adds an alert whose variables are all strings.
	 */
	private static void add(String key, int specificTrap, short condition, String tecClass, String msgID, String[] vars, int minIntervalMins)
	{
		int[] types = new int[vars.length];
		OID[] oids = new OID[vars.length];
		for (int i = 0; i < vars.length; i++) {
			types[i] = 1;
			// indexOf throws IllegalArgumentException for a name not in VARIABLES. Since add runs
			// only from the static block, such a name keeps the class from initialising.
			oids[i] = new OID(VAR_BASE + (indexOf(vars[i]) + 1));
		}
		SnmpNotificationInfo snmp = new SnmpNotificationInfo(specificTrap, new OID(TRAP_BASE + "0." + specificTrap), vars, types, oids);
		// The same vars array goes to the SNMP info, twice to the event info and to the message
		// info, so all four use one order of names.
		alertNotificationMap.put(key, new AlertNotificationInfo(condition, snmp, new TECEventInfo(tecClass, vars, vars),
				new MsgNotificationInfo(msgID, vars), minIntervalMins));
	}

	private static int indexOf(String var)
	{
		// A linear search is enough here, since it covers fifteen names and runs only while the
		// class initialises.
		for (int i = 0; i < VARIABLES.length; i++)
			if (VARIABLES[i].equals(var))
				return i;
		throw new IllegalArgumentException(var);
	}
}
