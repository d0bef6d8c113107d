/*
 * Turns server events into alerts and fans each alert out over SNMP traps, e-mail and TPC alert
 * publishing, and lets administrators manage the SNMP managers, SMTP server, reply-to address and
 * e-mail recipients those alerts go to. event() sorts each incoming event, builds a map of named
 * values for it and calls sendAlert(), which looks up the alert definition, applies its per-key
 * resend throttle, then calls the SNMP, mail and TPC paths in turn. Configuration lives in the
 * database and is cached in fields here, and the caches are reloaded after every change and
 * whenever a standby HA server reads or sends. startup() must run before traps can go out, and
 * shutdown() turns trap sending off again.
 */
package com.ibm.csm.server.session.notification;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionAutoRestartFailedEvent;
import com.ibm.csm.common.communication.SessionAutoRestartProcessedEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.events.AuthenticationChangeEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.events.PathChangeBulkEvent;
import com.ibm.csm.common.hw.events.PathChangeEvent;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.notification.smtp.MailNotification;
import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.replication.tpc.proxy.TPCAlertApi;
import com.tivoli.snmp.SnmpTrap;
import com.tivoli.snmp.SnmpTrapSession;
import com.tivoli.snmp.SnmpV1API;
import com.tivoli.snmp.SnmpV2Trap;
import com.tivoli.snmp.data.IPAddress;
import com.tivoli.snmp.data.OctetString;
import com.tivoli.snmp.data.TimeTicks;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Acts as the SNMP manager registry, e-mail manager, server component and event listener in one
 * object, so the shared fields are read and written from all four roles.
 */
public class AlertNotification implements SnmpAgentMgrInterface, EmailManagerInterface, CSMComponent, InternalEventListener {
	/**
	 * Accepts one or more characters that are none of percent, angle brackets, single quote or
	 * whitespace; setSMTPServer applies it to the whole host name together with MAX_HOST_LENGTH.
	 */
	private static final String HOSTNAME_REGEX = "[^%<>'\\s]{1,}";
	/**
	 * Upper bound on SMTP host name length; the same number is passed as the insert of the
	 * IWNR7042E message.
	 */
	private static final int MAX_HOST_LENGTH = 255;
	
	/**
	 * Final fallback sender, returned by buildSenderAddress only when no candidate domain yields a
	 * valid address.
	 */
	private static final String DEFAULT_SENDER_ADDRESS = "csmServer@localhost.com";
	private static final String DEFAULT_SENDER_DOMAIN = "localhost.com";
	private static final int DEFAULT_SMTP_PORT = 25;
	private static final String DEFAULT_EMAIL_PREFIX = "csmServer";
	private static final String DEFAULT_SENDER_NAME = "csmServer";
	
	/**
	 * Set only at the end of a startup() that ran without exceptions and cleared by shutdown();
	 * while false no traps are built and addSNMPManager refuses.
	 */
	private boolean initialized = false;
	/**
	 * Open trap sessions keyed by manager host and port; add, delete and refresh synchronize on
	 * this map, and a value can be null when opening the session failed during a refresh.
	 */
	private HashMap<HostPort, SnmpTrapSession> managers = new HashMap<HostPort, SnmpTrapSession>();
	/**
	 * Startup time in epoch milliseconds, used as the zero point of the trap uptime.
	 */
	private long starttime = 0;
	private String serverName = "";
	/**
	 * Resolved in startup(); also feeds the candidate domains in buildSenderAddress.
	 */
	private InetAddress serverInetAddress = null;
	private String serverIPAddress = null;
	/**
	 * Agent address placed in every SNMPv1 trap; set to the loopback address when the local
	 * address is not a parsable IPv4 address.
	 */
	private IPAddress localIPAddress = null;
	/**
	 * When null, sendAlert stops after SNMP and e-mail and nothing is published to TPC.
	 */
	private String tpcDataServer = null;
	private int tpcDataServerPort = 0;
	/**
	 * Starts from the repository default and is replaced in startup() when the
	 * csm.server.snmp_community_string setting is present.
	 */
	private OctetString SnmpCommunityString = AlertNotificationMsgRepository.comString;
	/**
	 * Cached SMTP server from the database; null means e-mail is not configured, so sendAlert
	 * skips mail and the test and remove calls return IWNR1736W.
	 */
	private HostPort smtpServer = null;
	private String replytoAddress = null;
	/**
	 * Cached recipient list; stays null until the first successful refreshAlertAddressesList().
	 */
	private Collection<String> alertAddresses = null;
	
	/**
	 * Registers for the event types while the object is being built, so events can arrive before
	 * startup(); until then sendAlert can still mail and publish to TPC, but
	 * sendSnmpMsgAndReturnV1Trap returns null.
	 */
	public AlertNotification(String tpcDataServer, int tpcPort) {
		this.tpcDataServer = tpcDataServer;
		tpcDataServerPort = tpcPort;
		Log.trace(this, "AlertNotification", "Using TPC Data server: "+this.tpcDataServer + ":" + tpcDataServerPort);

		//now we register for events
		Log.trace(this, "AlertNotification", "registering for events");
		EventService.register(DeviceBoxBulkEvent.class, null, this);
		EventService.register(SessionOverviewEvent.class, null, this);
		EventService.register(PathChangeBulkEvent.class, null, this);
		EventService.register(HaOverviewEvent.class, null, this);
		EventService.register(AuthenticationChangeEvent.class, null, this);
		EventService.register(SessionRPOAlertEvent.class, null, this);
		EventService.register(SessionAutoRestartProcessedEvent.class, null, this);
		EventService.register(SessionAutoRestartFailedEvent.class, null, this);
	}

	
	/**
	 * Reports whether startup() completed, which addSNMPManager checks before it opens any
	 * session.
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Sends one alert, named by msg, on every configured channel: it throttles per elapsedTimeKey,
	 * sends the SNMP traps, mails the formatted message when an SMTP server is set, and publishes
	 * to TPC when a data server is set. Every value used as an e-mail insert must be a String in
	 * vars, because it is cast without conversion, which is why callers turn numbers into text
	 * first.
	 */
	protected void sendAlert(String msg, String resource, short resourceType, 
					HashMap<String, Object> vars, Date timestamp) {
		final String METHOD = "sendAlert";
		Log.entry(this, "sendAlert", msg); 
		
		//get alertNotificationInfo
		AlertNotificationInfo alertInfo = AlertNotificationMsgRepository.alertNotificationMap.get(msg);		
		// Alert names with no repository entry are dropped quietly; the session state and HA
		// status strings are passed in as names too, so only the states that have an entry produce
		// alerts.
		if (alertInfo == null) {
			Log.exit(this, "sendAlert", "Msg " + msg + " was not found. can't send alert.  Exiting.");
			return;
		}
		
		// One timestamp is used for the throttle check, the recorded send time and the trap
		// uptime, so all three agree.
		long currTime = System.currentTimeMillis();
		String key = (String) vars.get("elapsedTimeKey");
		
		// The elapsedTimeKey value scopes the throttle; for example, the copy set alert uses the
		// session name, so two sessions throttle apart while repeats for one session within the
		// window are dropped.
		if (alertInfo.notEnoughTimeElapsed(key, currTime)) {
			Log.exit(this,"sendAlert", "Trap not sent-not enough time elapsed since last time sent for " + key);
			return;
		}
		
		//send SNMP trap
		SnmpTrap snmpTrap = sendSnmpMsgAndReturnV1Trap(alertInfo.getSnmpInfo(), vars, currTime);		
		if (snmpTrap == null) {
			Log.trace(this, "sendAlert", "sendMsg returned null SNMP Trap - can't continue with alert");
			//no need to update time since trap was not sent
		} else {
			// The last-sent time is recorded only when a trap was built, so an alert raised before
			// startup() does not start the throttle window.
			alertInfo.updateLastSentMillis(key, currTime);
		}
		
		//do e-mail notification
		MsgNotificationInfo msgInfo = alertInfo.getMsgInfo();
		// Fills the message inserts in the order of the message definition's hash names, taking
		// each value from vars by that name.
		String[] msgInserts = new String[msgInfo.getNumVars()];
		String[] msgHashNames = msgInfo.getHashNames() ;
		for (int i = 0; i < msgInfo.getNumVars(); i++) {
			msgInserts[i] = (String) vars.get(msgHashNames[i]);
		}
		String msgText = msgInfo.getMessageString(msgInserts);
		String msgID = msgInfo.getMsgID();
		// Mail goes out before the TPC check below, so e-mail still works when no TPC data server
		// is set.
		if (smtpServer != null) {
			mailNotification(msgText, msgID); 
		}
		
		//make sure we have info needed to send to TPC
		if (tpcDataServer == null) {
			Log.exit(this, "sendAlert", "TPC Data server not defined - not sending alert");
			return;
		}
		
		//publish Tivoli Event
		Hashtable<String, Object> tecAtts = new Hashtable<String, Object>();

		//populate arguments
		TECEventInfo tecInfo = alertInfo.getTECEventInfo();	
			
		// Copies each TEC argument under its TEC name from the matching vars entry; missing values
		// become empty strings so every declared argument is present.
		String[] tecArgNames = tecInfo.getArgNames();
		String[] tecHashNames = tecInfo.getHashNames();
		for (int i = 0; i < tecInfo.getNumVars(); i++) {		
			Object obj = vars.get(tecHashNames[i]);
			tecAtts.put(tecArgNames[i], (obj == null) ?  "" : obj);
		}
		
		//show stuff we're sending
		StringBuilder sb = new StringBuilder("TPC Alert to ").append(tpcDataServer).append(":");
		sb.append(tpcDataServerPort).append("\n");
		sb.append("server: ").append(serverName).append(" (but send null) ");
		sb.append(" cond: ").append(alertInfo.getAlertCondition()).append("\n");
		sb.append("resource: ").append(resource).append(" (").append(resourceType).append(")\n");
		Log.debug(this, "sendAlert", sb.toString());
		
		// Hands over the SNMPv1 trap built above, which may be null when SNMP is not initialized,
		// together with the TEC class and attributes and the formatted message text; the boolean
		// result is only logged.
		if (TPCAlertApi.publishTPCAlert(
				null, 			//caller's hostname
				resource, 
				resourceType, 
				alertInfo.getAlertCondition(),
				snmpTrap, 
				tecInfo.getTecClass(), 
				tecAtts, 
				msgText, 
				tpcDataServer, 
				tpcDataServerPort))
		{
			Log.trace(this, "sendAlert", "Alert sent to TPC successfully");
		} else {
			Log.trace(this, "sendAlert", "Attempt to send alert to TPC failed");
		}
		
		return;
	}

	/**
	 * Builds an SNMPv2 trap, which it sends to every open manager session, and an SNMPv1 trap
	 * carrying the same arguments, which it returns for TPC instead of sending. Returns null only
	 * when startup() has not completed.
	 */
	private SnmpTrap sendSnmpMsgAndReturnV1Trap(SnmpNotificationInfo trapmsg, HashMap<String, Object> vars, long currTime) {
		Log.entry(this, "sendSnmpMsg", "msg = " + trapmsg.toString());

		// Nothing is sent and null is returned, which also tells sendAlert not to record a send
		// time.
		if (!initialized) {
			Log.exit(this, "sendSnmpMsg", "SNMP Agent not initialized");
			return null;
		}
		
		// build the trap
		long uptime = (currTime - starttime) / 10L;
		
		//create time stamp
		TimeTicks tt = new TimeTicks(uptime);

		// create V2 and V1 traps...always send both, let user config SNMP manager to do what it prefers to look at
		SnmpV2Trap sendV2Trap = new SnmpV2Trap();
		// Operation 6 on the v2 trap and generic trap 6 on the v1 trap both mark an
		// enterprise-specific trap, with the specific trap number taken from the alert's SNMP
		// info.
		sendV2Trap.communityString = SnmpCommunityString;
		sendV2Trap.operation = 6;
		
		// The uptime above is in hundredths of a second, as SNMP TimeTicks are: 12,340 ms after
		// startup gives 1,234 ticks.
		SnmpTrap sendV1Trap = new SnmpTrap();
		sendV1Trap.communityString = SnmpCommunityString;
		sendV1Trap.genericTrap = 6;
		sendV1Trap.enterprise = AlertNotificationMsgRepository.trapoid;
		sendV1Trap.specificTrap = trapmsg.getSpecificTrap();
		sendV1Trap.timeStamp = tt;
		sendV1Trap.agentAddr = localIPAddress;
		
		//add standard var binds...user will map trap type to snmptrapoid
		
		//first item in SNMPv2 trap PDU...only add timer in SNMPv2 alert
		sendV2Trap.addVarBind(AlertNotificationMsgRepository.timer, tt);
		// These bindings give the v2 trap its trap OID and enterprise; v1 carries the same through
		// its enterprise and specific trap fields, so they are added only to the v2 trap.
		sendV2Trap.addVarBind(AlertNotificationMsgRepository.SNMPtrap, trapmsg.getOid());
		sendV2Trap.addVarBind(AlertNotificationMsgRepository.SNMPtrapEnterprise, AlertNotificationMsgRepository.IBMoid);
		
		//not needed in SNMPv1 ...these get populated into the generic trap fields.
		
		// add args...from trap info
		if (trapmsg.getArgTypes() != null) {
			// Arg types, OIDs and hash names are parallel arrays indexed together by position.
			String[] hashNames = trapmsg.getHashNames();
			for(int i=0; i<trapmsg.getArgTypes().length; i++)
			{
				// A failed binding, for example a value of the wrong type for its declared kind,
				// is logged and only that argument is left out of the traps.
				try {
					// Type 2 binds the vars value as an Integer and type 1 as an OctetString built
					// from a String; any other type code adds no binding.
					switch(trapmsg.getArgTypes()[i])
					{
						case 2:	// integer argument
							sendV2Trap.addVarBind(trapmsg.getArgOIDs()[i], (Integer)vars.get(hashNames[i]));
							sendV1Trap.addVarBind(trapmsg.getArgOIDs()[i], (Integer)vars.get(hashNames[i]));
							break;
						case 1:	// string argument
							sendV2Trap.addVarBind(trapmsg.getArgOIDs()[i],
											new OctetString((String) vars.get(hashNames[i]), true));
							sendV1Trap.addVarBind(trapmsg.getArgOIDs()[i],
									new OctetString((String) vars.get(hashNames[i]), true));
							break;
					}
				} catch (Throwable t) {
					Log.exception(this, "sendSnmpMsg", t);
				}
			}
		}
		
		//see if we need to refresh list of SNMP managers (for HA)
		// Note this code will refresh all alerts configuration even if only SNMP managers changed
        // Is that ok? Alerts configuration is not something that typically changes....
		if (CSM.getHaManager() != null && !CSM.getHaManager().isActive()) {
			// A standby server reloads managers, SMTP and recipients from the database before
			// sending, because changes are made only on the active server and the cached copies
			// here may be stale.
			refreshAlertConfigurationFromDB();
		}
		
		Log.trace(this, "sendSnmpMsg", sendV2Trap.toString());
		// Iterates the live map values; entries with no open session are skipped.
		Collection<SnmpTrapSession> lt = managers.values();
		for (SnmpTrapSession session : lt) {
			try {
			    // Only the v2 trap is sent to managers; the v1 trap goes only to TPC.
			    if (session != null) session.sendTrapOrInform(sendV2Trap);
			} catch (IOException ioe) {
				Log.exception(this, "sendSnmpMsg", ioe);
			} catch (Throwable e) {
				Log.exception(this, "sendSnmpMsg", e);
				// An I/O error moves on to the next manager, but any other failure stops sending
				// to all remaining managers.
				break;	// we probably had a really bad error
			}
		}
		
		Log.exit(this, "sendSnmpMsg");
		
		// Returned even when no manager is configured or every send failed.
		return sendV1Trap;
	}

	/**
	 * Lists the configured managers as parallel host name and port arrays in map iteration order;
	 * a standby server first reloads the list from the database.
	 */
	@Override
	public SNMPManagersResult getSNMPManagers() throws CSMException {
		Log.entry(this, "getSNMPManagers()");
		if(!CSM.getHaManager().isActive())
		{
			this.refreshSNMPManagersFromDB();
		}
		int i = 0;
		String[] retstr = new String[managers.size()];
		int[] ports = new int[managers.size()];
		
		Collection<HostPort> keys = managers.keySet();
		for (HostPort addr : keys) {
			String hostname = addr.getHostname();
			ports[i] = addr.getPort();
			retstr[i++] = hostname;
		}
		
		SNMPManagersResult result = new SNMPManagersResult(retstr, ports); 
		result.setMsgKey("IWNR1704I");

		return result;
	}

	@Override
	public RMCmdResult addSNMPManager(String hostname, int port) throws CSMException {
		final String METHOD = "addSNMPManager";
		// ONLY ALLOW ADMIN TO ADD SNMP MANAGER

		try {
			// Any caller without administrator permission gets IWNR4000E and nothing is changed.
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can add an SNMP manager.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4000E", new String[0]);
		}
		if (!isInitialized()) {
			return new RMCmdResult("IWNR1705E", new String[0]);
		}
		// A port of -1 selects 162, the standard SNMP trap port.
		int p = (port == -1) ? 162 : port;
		RMCmdResult res = new RMCmdResult("IWNR1701I", new String[] { hostname, Integer.toString(p) });
		// Holding the map lock keeps a concurrent refresh from replacing the map contents between
		// the open, insert and put below.
		synchronized (managers) {
			SessionDBCmdHandler db = null;
            HostPort hp = new HostPort(hostname, p);
            SnmpTrapSession session = null;
			try {
				// The session is opened before the database insert, so an unreachable host is
				// rejected without leaving a row behind.
				session = SnmpTrapSession.open(hp.getHostname(), hp.getPort());
				db = new SessionDBCmdHandler();
				db.insertSnmpManager(hostname, p);
				// Added to the map only after both the open and the insert succeeded.
				managers.put(hp, session);
			} catch (Exception x) {
				Log.exception(this, "addSNMPManager db error", x);
				res.setMsgKey("IWNR1700E");
                // A session opened before a failed insert is closed here so it is not left
                // dangling outside the map.
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) {
                        Log.exception(this, METHOD, e);
                    }
                }                
			} finally {
				// The database handler is closed on success and failure alike; a failure to close
				// is logged and does not change the result.
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						Log.exception(this, "addSNMPManager: error closing connection", e);
					}
				}
			}
			Log.message(this, "addSNMPManager()", res);
		}
		return res;
	}

	/**
	 * Deletes a manager by host name alone, compared without case; it fails with IWNR1703E when no
	 * manager or more than one manager has that host name, since the port is then ambiguous.
	 */
	@Override
	public RMCmdResult deleteSNMPManager(String hostname) throws CSMException {
		final String METHOD = "deleteSNMPManager";
		// ONLY ALLOW ADMIN TO DELETE SNMP MANAGER
	
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, "deleteSNMPManager", "Only an Administrator can remove an SNMP manager.");
			Log.exit(this, "deleteSNMPManager");
			return new RMCmdResult("IWNR4000E", new String[0]);
		}
		RMCmdResult res = new RMCmdResult("IWNR1702I", new String[] { hostname });

		// The lock is held across the search and the delete below; Java monitors are reentrant, so
		// deleteSNMPManagerCommon can take the same lock again.
		synchronized (managers) {
			try {
                HostPort key = null;
                for (HostPort addr : managers.keySet()) {
                    if (addr.getHostname().equalsIgnoreCase(hostname)) {
                        // A second match with the same host on another port ends the search with
                        // an error, so the caller must use the host and port form.
                        if (key != null) {
                            // There is already a host with this hostname. we do not allow using the
                            // simplified delete for this. User should use the port specific delete
                            // to remove the desired host
                            res.setMsgKey("IWNR1703E");
                            return res;
                        }
                        key = addr;
                    }
                }
                if (key == null) {
                    // If we reached here, this means that we did not find a host in the managers
                    // collection with the given hostname
                    res.setMsgKey("IWNR1703E");
                    return res;
                }
                // Deletes with the host name as given and the port of the single match.
                res = deleteSNMPManagerCommon(hostname, key.getPort());
            } catch (Exception e) {
                Log.exception(this, "deleteSNMPManager", e);
                res.setMsgKey("IWNR1703E");
            }
        }
		Log.message(this, "deleteSNMPManager", res);

		return res;
	}
	
    /**
     * Deletes exactly the manager registered for the given host and port, with the same
     * administrator check as the other SNMP manager changes.
     */
    @Override
    public RMCmdResult deleteSNMPManager(String hostname, int port) throws CSMException {
        final String METHOD = "deleteSNMPManager";

        // ONLY ALLOW ADMIN TO DELETE SNMP MANAGER
        try {
            CSMAccessController.checkPermission(AdministratorPermission.permission);
        }
        catch (CSMSecurityException e) {
            Log.error(this, "deleteSNMPManager", "Only an Administrator can add an SNMP manager.");
            Log.exit(this, "deleteSNMPManager");
            return new RMCmdResult("IWNR4000E", new String[0]);
        }

        RMCmdResult res = deleteSNMPManagerCommon(hostname, port);

        Log.message(this, "deleteSNMPManager", res);

        return res;
    }
    
   /**
    * Removes a manager from the database and then from the map, closing its session, and returns
    * IWNR1702I on success or IWNR1703E when the map had no such entry or anything failed.
    */
   private RMCmdResult deleteSNMPManagerCommon(String hostname, int port) {
        final String METHOD = "deleteSNMPManagerCommon";

        RMCmdResult res = new RMCmdResult("IWNR1702I", new String[] { hostname });

        synchronized (managers) {
            SessionDBCmdHandler db = null;
            try {
                HostPort hp = new HostPort(hostname, port);

                // The database row is deleted before the map is checked, so a stored row is
                // removed even when the map has no matching entry and the result reports an error.
                db = new SessionDBCmdHandler();
                db.deleteSnmpManager(hostname, port);

                if (!managers.containsKey(hp)) {
                    res.setMsgKey("IWNR1703E");
                }
                else {
                    // The value can be null when the session could not be opened during a refresh,
                    // hence the check before closing.
                    SnmpTrapSession session = managers.remove(hp);
                    if (session != null) {
                        session.close();
                    }
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);
                res.setMsgKey("IWNR1703E");
            }
            finally {
                if(db != null)
                {
                    try {
                        db.close();
                    }
                    catch(Exception e1)
                    {
                        Log.exception(this, METHOD, e1);
                    }
                }
            }
        }

        return res;
    }

	// CSMComponent

	@Override
	public void startup() {
		// Sets the uptime origin, starts the SNMP API, resolves the local host, picks the trap
		// agent address and community string, and loads the cached configuration; initialized is
		// set only when all of it ran without throwing.
		Log.entry(this, "startup");
		
		// initialize the established date for traps
		starttime = System.currentTimeMillis();

		try {	// initialize the SNMP agent
			// The SNMP API is initialized first; if this throws, the catch below logs it and the
			// component stays uninitialized.
			SnmpV1API.initialize(-1);

			// A failed host lookup is logged and startup carries on with an empty server name and
			// no IP address, which sends the code below to the loopback address.
			try { 
				serverInetAddress = NetworkHelper.getLocalHost();
				serverName = serverInetAddress.getHostName();
				serverIPAddress = serverInetAddress.getHostAddress();
	       	} catch (UnknownHostException e1) { 
	       		Log.exception(this, "startup", e1);
	       	}
	       	
	       	// SNMPv1 agent addresses are IPv4, so an IPv6 or missing local address falls back to
	       	// the loopback address.
	       	if ((serverIPAddress != null) && UtilFunctions.isIPv4Address(serverIPAddress)) {
	       	
	       		//fall back to the loopback address if the local address can't be parsed
	       		try {
	       			localIPAddress = new IPAddress(serverIPAddress);
	       		} catch (NumberFormatException nfe) {
	       			localIPAddress = new IPAddress("127.0.0.1");
	       		}
	       	} else {
	       		localIPAddress = new IPAddress("127.0.0.1");
	       	}

	       	// A failure reading the configured community string is logged and the repository
	       	// default stays in use.
	       	try {  //allow config value to override default:
	       		String commString = CSMConfiguration.get("csm.server.snmp_community_string");
	       		if (commString != null) {
	       			SnmpCommunityString = new OctetString(commString, true);
	       			Log.trace(this, "startup", "Using SNMP community string specified by the user");
	       		}
	       	} catch (Exception e) {
	       		Log.exception(this, "startup", e);
	       	}
	       		       	
			// Loaded before initialized is set, so the first trap already sees the stored
			// managers.
			refreshAlertConfigurationFromDB();
			initialized = true;
		} catch (Exception e) {
			Log.exception(this, "startup", e);
		}
	}
	
	/**
	 * Reloads the three cached parts of the configuration from the database in turn; callers use
	 * it at startup, on a standby before sending, and when HA goes disconnected.
	 */
	private void refreshAlertConfigurationFromDB() {
		refreshSNMPManagersFromDB();
		refreshSMTPConfiguration();
		refreshAlertAddressesList();
	}

	@Override
	public void shutdown() {
		Log.entry(this, "shutdown");
		// The map is cleared before the API is terminated, and clearing initialized makes later
		// sends return no trap and addSNMPManager refuse.
		managers.clear();
		SnmpV1API.terminate();
		initialized = false;
	}

	/**
	 * Dispatches each event by its type to build the vars map, log messages, and call sendAlert;
	 * any Throwable is caught and logged so nothing propagates back to the event service.
	 */
	@Override
	public void event(CSMEvent event) {
		Log.entry(this, "event", "event received");
		try {
			if(event != null)
			{
				Log.entry(this, "event", event.toString());
				// Bulk device event: boxes with status 1, 9, 12 or 13 and subsystems with status 3
				// are collected, subsystem alerts are dropped for any subsystem whose box is also
				// alerting, and reason code 1 chooses the TOSS alert over the error alert.
				if (event instanceof DeviceBoxBulkEvent) {
					DeviceBoxBulkEvent dbbe = (DeviceBoxBulkEvent) event;
					
					//if remote event, don't handle this.  Remote server will decide whether to send alert
					//otherwise, we can wind up sending duplicate alerts
					if (dbbe.isRemoteEvent()) {
						// Remote events are left to the server that raised them, so both HA
						// servers do not alert on the same device.
						Log.trace(this, "event", "Ignoring Remote Event");
						return;
					}
					
					DeviceBoxEvent[] deviceEventArray = dbbe.getDeviceEvents();
					
					/**
					 * If a bulk event comes in with boxes that cannot be accessed and their respective 
					 * subsystems, we will want to send an alert for the boxes but not the subsystems.  The following 
					 * hashtable is used to add all of the box device events to it.
					 */
					Hashtable<String, DeviceBoxEvent> boxEventHash = null;
					
					/**
					 * We also keep a vector of the subsystem events for any subsystem that could not be accessed.
					 * When all of the box device events have been added to the box event hash we will process the
					 * subsystem device events and send alerts for any subsystems that are in the condition of interest
					 * and we do not send alerts for any subsystems whose box is also in the condition of interest.
					 */
					Vector<DeviceBoxEvent> ssEventVector = null;
					
					// Null entries in the array are logged and skipped.
					for(int i=0;i<deviceEventArray.length;i++)
					{
						DeviceBoxEvent deviceEvent = deviceEventArray[i];
						if(deviceEvent == null)
						{
							Log.trace(this, "event", "DeviceBoxEvent [" + i + "]is null");
						}
						else if (((deviceEvent.getDeviceStatus() == 1)) ||
								 (deviceEvent.getDeviceStatus() == 9) ||
								 (deviceEvent.getDeviceStatus() == 12) ||
								 (deviceEvent.getDeviceStatus() == 13) ) {		
							// Keyed by device name, so a later event for the same box in one batch
							// replaces the earlier one and yields a single alert.
							if (boxEventHash == null) {
								boxEventHash = new Hashtable<String, DeviceBoxEvent>();
							}
							boxEventHash.put(deviceEvent.getDeviceName(), deviceEvent);
						}
						else if (deviceEvent.getDeviceStatus() == 3) {
							// Only created when a subsystem event is present; the null check below
							// relies on that.
							if (ssEventVector == null) {
								ssEventVector = new Vector<DeviceBoxEvent>();
							}
							ssEventVector.add(deviceEvent);
						}
					}
					
					//filter subsystem events whose box is also in an alert state
					if (ssEventVector != null && boxEventHash != null) {
						// For example, a subsystem event whose box name, from getBoxName, is also
						// a key in the box table is removed here, so only the box alert is sent.
						Iterator<DeviceBoxEvent> it = ssEventVector.iterator();
						while (it.hasNext()) {
							DeviceBoxEvent deviceEvent = it.next();
							// The subsystem's device name is reduced to its box name so it can be
							// matched against the box table keys.
							if (boxEventHash.containsKey(getBoxName(deviceEvent.getDeviceName()))) {
								it.remove();
							}
						}
						
						//now process the subsystem events
						it = ssEventVector.iterator();
						// Each remaining subsystem alert carries the server and subsystem names
						// and the event's own timestamp as its date.
						while(it.hasNext()) {
							DeviceBoxEvent deviceEvent = it.next();
							//create date
							Date eventDate = new Date(deviceEvent.getTimestamp());
							HashMap<String, Object> vars = new HashMap<String, Object>();
							vars.put("serverName", serverName);
							vars.put("subsystemName", deviceEvent.getDeviceName());
							//Send the SNMP trap and the message
							if (deviceEvent.getReasonCode() == 1) {
								// Reason code 1 maps to the TOSS alert name and every other code
								// to the error alert name.
								sendAlert("ibmTPCRMcfTOSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate);
							} else {
								sendAlert("ibmTPCRMcfErrorSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate);
							}
						}
					}
					
					//now send traps for all boxes in alert state
					if (boxEventHash != null) {
						// Box alerts also log IWNR1954E or IWNR1955E to the message log, which the
						// subsystem alerts above do not.
						Enumeration<DeviceBoxEvent> elems = boxEventHash.elements();
						while(elems.hasMoreElements()){
							DeviceBoxEvent deviceEvent = elems.nextElement();
							HashMap<String, Object> vars = new HashMap<String, Object>();
							vars.put("serverName", serverName);
							vars.put("subsystemName", deviceEvent.getDeviceName());
							
							//create date
							Date eventDate = new Date(deviceEvent.getTimestamp());
							//Send the SNMP trap and the message
							if (deviceEvent.getReasonCode() == 1) {
								// Same reason code split as for subsystems, with the message id
								// chosen to match.
								Log.message(this, "event()", new CmdResult("IWNR1954E",
									new String[]{serverName,deviceEvent.getDeviceName()},eventDate));
								sendAlert("ibmTPCRMcfTOSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate);
							} else {
								Log.message(this, "event()", new CmdResult("IWNR1955E",
									new String[]{serverName,deviceEvent.getDeviceName()},eventDate));
								sendAlert("ibmTPCRMcfErrorSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate);
							}
						}
					}
				} else if (event instanceof SessionOverviewEvent) {
					// Session overview events cover state, status and copy set changes, and also
					// the two auto-restart subclasses handled first below.
					SessionOverviewEvent soe = (SessionOverviewEvent) event;
					SessionOverview so = soe.getSessionOverview();

					
					//see whether we need to send an event...could be bad to send event in most cases 
					if (so == null) {
						// With no overview the change cannot be checked, so nothing is logged or
						// sent.
						Log.trace(this, "event", "SessionOverview is null");
						//do not send event - can't perform sanity check
					} else { //we have a valid session overview to send
						Date eventDate = so.getBaseDate();
					
						// The auto-restart events are tested inside this branch, so they reach it
						// as SessionOverviewEvent instances and use the overview's session name
						// and base date.
						if (event instanceof SessionAutoRestartProcessedEvent)
						{
							SessionAutoRestartProcessedEvent sarp = (SessionAutoRestartProcessedEvent)event;
                            HashMap<String, Object> vars = new HashMap<String, Object>();
							vars.put("sessionName", so.getSessionName());
							// The delay is turned into text because sendAlert casts every message
							// insert to String.
							vars.put("delaytime", String.valueOf(sarp.getDelaytime()));
							sendAlert("ibmTPCRsscAutoRestartProcessed", so.getSessionName(), TPCAlertApi.getResRmSession(), vars, eventDate);
							
						}
						else if(event instanceof SessionAutoRestartFailedEvent)
						{
							HashMap<String, Object> vars = new HashMap<String, Object>();
							vars.put("sessionName", so.getSessionName());
							sendAlert("ibmTPCRsscAutoRestartFailed", so.getSessionName(), TPCAlertApi.getResRmSession(), vars, eventDate);
						}						
						
						// REAL WORK BEGINS HERE
						else
						{
							// The new state name itself is the alert name passed to sendAlert, so
							// a state change alerts only when the repository has an entry for that
							// state.
							if (so.didStateChange()) {
								RMCmdResult stateChangeResult = new RMCmdResult("IWNR1950I", 
											new String[]{so.getSessionName(),so.get_prev_state(),so.getState()}, eventDate);
								stateChangeResult.setSession(so.getSessionName());
								Log.message(this, "event()", stateChangeResult);
						
								HashMap<String, Object> vars = new HashMap<String, Object>();
								vars.put("sessionName", so.getSessionName());
								vars.put("previousState", so.get_prev_state());
								vars.put("currentState", so.getState());
								vars.put("productionSite", so.getProductionRole());
								sendAlert(so.getState(), so.getSessionName(), TPCAlertApi.getResRmSession(), vars, eventDate);
							}
						
							if (so.didStatusChange()) {
								// Tracks whether this same event moved the session into the
								// Suspended state, which turns off the warning for an expected
								// suspend below.
								boolean didSessionSuspend = false;
								if(so.didStateChange()) {
									if("Suspended".equals(so.getState()))
									{
										didSessionSuspend = true;
									}	
								}
								// A status of -1 on either side means it is unknown, and then no
								// status message is logged.
								if ((so.get_prev_status() != -1) && (so.getStatus() != -1)) {
									// A new status of 0, or a move from 2 to 1, is logged as
									// information; any other change is a warning, except a move to
									// 2 when the session just became Suspended and no exception
									// was found.
									if (  (so.getStatus() == 0) || 
											  ( (so.get_prev_status() == 2) && (so.getStatus() == 1) )
										  ) {		// these are info messages
										RMCmdResult statusChangeResult = new RMCmdResult("IWNR1960I", 
											new String[]{so.getSessionName(), so.getStatusStr(so.get_prev_status()), so.getStatusStr(so.getStatus())},
											eventDate);
										statusChangeResult.setSession(so.getSessionName());
										Log.message(this, "event()", statusChangeResult);
									} else if ((so.getStatus() != 2) || ((so.getStatus() == 2) && !didSessionSuspend) 
											   || ( (so.getStatus() == 2) && didSessionSuspend && so.isExceptionFound())) {	//warning
										// Example: previous status 1, new status 2 and state
										// changed to Suspended with no exception logs nothing,
										// while the same change without the state change logs
										// IWNR1959W.
										RMCmdResult statusChangeResult = new RMCmdResult("IWNR1959W", 
											new String[]{so.getSessionName(), so.getStatusStr(so.get_prev_status()), so.getStatusStr(so.getStatus())},
											eventDate);
										statusChangeResult.setSession(so.getSessionName());
										Log.message(this, "event()", statusChangeResult);
									}
								}
								// The end alert needs status 2 and either an exception or a state
								// not starting with Suspended, so an ordinary suspend with no
								// exception sends no alert.
								if ((so.getStatus() == 2) && ((so.isExceptionFound()) || !so.getState().startsWith("Suspended"))) {
									HashMap<String, Object> vars = new HashMap<String, Object>();
									vars.put("sessionName", so.getSessionName());
									sendAlert("ibmTPCRMseEnd", so.getSessionName(), TPCAlertApi.getResRmSession(), vars, eventDate);
								}									
							}

							// Copy set count alerts come only from the active server and only once
							// a previous count is known, and they are throttled per session
							// through the elapsedTimeKey value.
							if (so.didNumCopysetsChange() && CSM.getHaManager().isActive() && so.get_prev_numCopysets() != -1) {
								HashMap<String, Object> vars = new HashMap<String, Object>();
								vars.put("sessionName", so.getSessionName());
								vars.put("elapsedTimeKey", so.getSessionName());
								sendAlert("ibmTPCRMccCopySet", so.getSessionName(), TPCAlertApi.getResRmSession(), vars, eventDate);
							}
							
							//if session was deleted, we want to reset the last sent time
							//otherwise, if a session is created/deleted multiple times within
							//the "elapsedTimeKey" window, an alert will never be sent
							if (soe.isDeleted()) {
								// Resetting the last-sent time to 0 for a deleted session lets an
								// alert for a new session with the same name go out at once
								// instead of being throttled.
								AlertNotificationInfo alertInfo = AlertNotificationMsgRepository.alertNotificationMap.get("ibmTPCRMccCopySet");
								alertInfo.updateLastSentMillis(so.getSessionName(), 0L);
							}
						}	// support updates only
					}	// session overview not null
				} else if (event instanceof PathChangeBulkEvent) {
					//IMPORTANT !!!!
					// Only send alerts on the active server..otherwise, our duplicate event logic in HA breaks!!!!
					if (CSM.getHaManager().isActive()) {
						// The path events are read only on the active server, because the HA
						// duplicate-event handling expects alerts from that server alone.
						PathChangeBulkEvent pcbe = (PathChangeBulkEvent) event;
						PathChangeEvent[] pathChangeEventArray = pcbe.getPathChangeEvents();
						// Null arrays, null entries, null paths and paths that are not ESS paths
						// are logged and skipped; only ESS paths produce an alert.
						if(pathChangeEventArray == null)
						{
							Log.trace(this, "event", "PathChangeEvent[] array is null");
						}
						else
						{
							for(int i=0;i<pathChangeEventArray.length;i++)
							{
								PathChangeEvent pathEvent = pathChangeEventArray[i];
								if(pathEvent == null)
								{
									Log.trace(this, "event", "PathChangeEvent is null");
								}
								else if(pathEvent.getThePath() == null)	{
									Log.trace(this, "event", "The path is null");
								} else if (!(pathEvent.getThePath() instanceof ESSPathIdentification)) {
									Log.trace(this, "event", "Unknown path type: " +
											pathEvent.getThePath().getClass().getName());
								} else {
									ESSPathIdentification essPathId = (ESSPathIdentification)pathEvent.getThePath();
									// The alert is keyed by the ID of the path's source box, and
									// that ID also names the resource passed to TPC.
									String srcBoxId = ESSElementCreator.getEssElementID(essPathId.getSourceBoxName());
								
									HashMap<String, Object> vars = new HashMap<String, Object>();
									vars.put("subsystemName", srcBoxId);

									Log.trace(this, "event", "Sending path event for source box: " + srcBoxId);
									sendAlert("ibmTPCRMccPaths", srcBoxId, TPCAlertApi.getResPath(), vars, new Date(pathEvent.getTimestamp()));
								}
							}
						}
					}
				} else if (event instanceof HaOverviewEvent) {
					// HA events can carry a status change, a connection error or both, and each is
					// handled on its own.
					HaOverviewEvent haEvent = (HaOverviewEvent) event;
					if (haEvent.didStatusChange()) {
						// Active and standby names are chosen by whether this server is the active
						// one, so the message always lists the active server first.
						Log.message(this, "event()", new CmdResult("IWNR1951I", 
								new String[]{haEvent.isActive()?haEvent.getLocalServerHostName():haEvent.getRemoteServerHostName(),
								             haEvent.isActive()?haEvent.getRemoteServerHostName():haEvent.getLocalServerHostName(),
								             haEvent.getHaStatus()},
								haEvent.getCreatedDate()));
						HashMap<String, Object> vars = new HashMap<String, Object>();
						vars.put("standbyServerName", (haEvent.isActive()?haEvent.getRemoteServerHostName():haEvent.getLocalServerHostName()));
						vars.put("activeServerName", (haEvent.isActive()?haEvent.getLocalServerHostName():haEvent.getRemoteServerHostName()));
						vars.put("serverName", haEvent.getLocalServerHostName());
						vars.put("remoteServerName", haEvent.getRemoteServerHostName());
						vars.put("currentHAStatus", haEvent.getHaStatus());
						
						// The HA status string is the alert name, so only statuses that have a
						// repository entry produce an alert.
						sendAlert(haEvent.getHaStatus(), serverName, TPCAlertApi.getResRmServer(), vars,
								haEvent.getCreatedDate());
						
						// If we enter the Disconnected state, on the local server do a refresh of alert information from the 
						// database. Since on the disconnected server the table is out of date, we want to ensure that we have 
						// the most up to date information before being the active and trying to send alerts.
						if(haEvent.getHaStatus().equals("Disconnected") || haEvent.getHaStatus().equals("Disconnected Consistent"))
						{
							// A disconnected server's cached configuration may be out of date, so
							// it is reloaded now, before this server may become active and send
							// alerts.
							Log.trace(this, "event", "HA is now Disconnected - refresh SNMP Managers from DB.  isActive? " + CSM.getHaManager().isActive());
							refreshAlertConfigurationFromDB();
						}
					}
					if (haEvent.didConnError()) {
						String msg = null;
						String cpMsg = "IWNR1952E";
						String active = null;
						String standby = null;
						// On the active server the error names the local host as active; on the
						// standby it uses the standby error names and reverses the roles.
						if (haEvent.isActive()) {
							msg = "ibmTPCRMcfActiveError";
							cpMsg = "IWNR1952E";
							active = haEvent.getLocalServerHostName();
							standby = haEvent.getRemoteServerHostName();
						} else {
							msg = "ibmTPCRMcfStandbyError";
							cpMsg = "IWNR1953E";
							active = haEvent.getRemoteServerHostName();
							standby = haEvent.getLocalServerHostName();
						}
						Log.message(this, "event()", new CmdResult(cpMsg, 
								new String[]{haEvent.getLocalServerHostName(),haEvent.getRemoteServerHostName()},
								haEvent.getCreatedDate()));
						
						HashMap<String, Object> vars = new HashMap<String, Object>();
						vars.put("activeServerName",active);
						vars.put("standbyServerName",standby);
						// Dated with the current time, since only the message log entry above uses
						// the event's creation date.
						sendAlert(msg, serverName, TPCAlertApi.getResRmServer(), vars, new Date());
					}
				} else if (event instanceof AuthenticationChangeEvent) {
					AuthenticationChangeEvent acEvent = (AuthenticationChangeEvent) event;
					Log.message(this, "event()", acEvent.getCmdResult());
					HashMap<String, Object> vars = new HashMap<String, Object>();
					vars.put("serverName", serverName);
					vars.put("authMechanism", acEvent.getAuthenticationType());
					vars.put("authMechanismChangeString", acEvent.getCmdResult().toString());
					// The change result's text is passed as an insert, and its base date becomes
					// the alert date.
					sendAlert("ibmTPCRauthChanged", serverName, TPCAlertApi.getResRmServer(), vars, acEvent.getCmdResult().getBaseDate());
				} else if (event instanceof SessionRPOAlertEvent) {
					SessionRPOAlertEvent rae = (SessionRPOAlertEvent) event;
					HashMap<String, Object> vars = new HashMap<String, Object>();
					vars.put("rolepair", rae.getRolePairName());
					vars.put("sessionName", rae.getSessionName());
					vars.put("threshold", Integer.toString(rae.getThresholdLevel()));
					// The default is a warning alert, and an event type of 1 raises it to a severe
					// alert.
					String trapType = "ibmRPOWarningAlert"; //start small
					if (rae.getEventType() == 1) {	// severe RPO alert
						trapType = "ibmRPOSevereAlert";
					}
					sendAlert(trapType, rae.getSessionName(), TPCAlertApi.getResRmSession(), vars, rae.getCreatedDate());
				}
			} else
				Log.trace(this, "event", "msg was null");
		} catch(Throwable e) {
			// Any failure while handling one event is only logged, so the listener keeps receiving
			// later events.
			Log.exception(this, "UNKNOWN error occured processing message", e);
		}
		Log.exit(this, "event");
	}

	/**
	 * Parses the port text and passes everything to the int form; null arguments keep the stored
	 * host or port, and a port that fails to parse returns IWNR1711E along with the current
	 * configuration.
	 */
	@Override 
	public SMTPConfigResult setSMTPServer(String server, String portStr, String replyto) {
		final String METHOD = "setSMTPServer";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can change the SMTP Configuration.");
			Log.exit(this, METHOD);
			return new SMTPConfigResult("IWNR4000E", new String[0]);
		}

		// Changes are only accepted on the active HA server; a standby returns IWNR1902E naming
		// this method.
		if(!CSM.getHaManager().isActive()) return new SMTPConfigResult("IWNR1902E", new String[]{METHOD});
		
		SMTPConfigResult result = new SMTPConfigResult();
		int port = DEFAULT_SMTP_PORT;
		if (smtpServer != null) {
			port = smtpServer.getPort();
			if (server == null) server = smtpServer.getHostname();
		}
		
		if (portStr != null) {
			try {
				// A parsed port goes straight to the int form, which checks its range.
				port = Integer.parseInt(portStr);
				return setSMTPServer(server, port, replyto);
			} catch (NumberFormatException e) {
				// The result is refreshed from the database so it shows the configuration that is
				// still in force.
				Log.exception(this, METHOD, e);
				result.appendMsg("IWNR1731E", new String[]{portStr});
				result.setMsgKey("IWNR1711E");
				result.setInserts(new String[]{server, portStr});
				refreshSMTPConfiguration();
				result.setSMTPServer(smtpServer);
				Log.message(this, METHOD, result);
				return result;
			}
		}

		// Reached only when no port text was given, with the stored or default port.
		return setSMTPServer(server, port, replyto);
	}
	
	/**
	 * Validates and stores a new SMTP host and port and, on its own terms, the reply-to address; a
	 * null server leaves the server alone, and the result always reports the stored state after
	 * the call.
	 */
	@Override 
	public SMTPConfigResult setSMTPServer(String server, int port, String replyto) {
		final String METHOD = "setSMTPServer";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can change the SMTP Configuration.");
			Log.exit(this, METHOD);
			return new SMTPConfigResult("IWNR4000E", new String[0]);
		}

		if(!CSM.getHaManager().isActive()) return new SMTPConfigResult("IWNR1902E", new String[]{METHOD});
		
		SMTPConfigResult result = new SMTPConfigResult();
		boolean success = true;
		boolean warning = false;
		// A database failure in any step lands in the catch below, which marks the whole call as
		// failed.
		try {
			if (server != null) {
				// do not set a default port if none is given
				if((port < 1) || (port > 65535)) {
					// The port must lie between 1 and 65535, and no default takes the place of a
					// bad one.
					result.appendMsg("IWNR1731E", new String[] { Integer.toString(port) });
					success = false;
				}
				
				// The host must be non-empty, at most MAX_HOST_LENGTH characters, and match
				// HOSTNAME_REGEX; an empty host fails the same way as a bad one.
				if ((server != null) && (!server.isEmpty())) {
					if ((server.length() > MAX_HOST_LENGTH) || (!server.matches(HOSTNAME_REGEX))){
						success = false;
						result.appendMsg("IWNR7042E", new String[] { Integer.toString(MAX_HOST_LENGTH) });
					}				
				} else {
					success = false;
					result.appendMsg("IWNR7042E", new String[] { Integer.toString(MAX_HOST_LENGTH) });
				}
			
				if (success) {
					// The stored server is removed before the new one is inserted, so there is at
					// most one SMTP server row.
					SessionDBCmdHandler.removeSmtpServer();
					SessionDBCmdHandler.insertSmtpServer(server, port);
					result.appendMsg("IWNR1710I", new String[]{server, Integer.toString(port)});
				}	
			}
			// The reply-to address is handled even when the server part failed: an empty string
			// clears it, a valid address replaces it, and an invalid one only adds a warning.
			if (replyto != null) {
				if (replyto.isEmpty()) {
					SessionDBCmdHandler.removeReplytoAddress();
				} else if (validateEmailAddress(replyto)) {
					SessionDBCmdHandler.removeReplytoAddress();
					SessionDBCmdHandler.setReplytoAddress(replyto);
					result.appendMsg("IWNR1714I", new String[]{replyto});
				} else {
					result.appendMsg("IWNR1716E", new String[]{replyto});
					warning = true;
				}
			}
			// The summary key is set here, but a failure, marked below, overrides it with
			// IWNR1711E.
			if (warning) result.setMsgKey("IWNR1735W");
			else result.setMsgKey("IWNR1728I");
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			success = false;
		}
		if (!success) {
			result.setMsgKey("IWNR1711E");
			result.setInserts(new String[]{server, Integer.toString(port)});
		}
		// Reloading from the database makes the returned server and reply-to address the values
		// actually stored, whatever the outcome.
		refreshSMTPConfiguration();
		result.setSMTPServer(smtpServer);
		result.setReplyto(replytoAddress);
		Log.message(this, METHOD, result);
		return result;
	}

	@Override 
	public SMTPConfigResult getSMTPServer() {
		// can be called from internal methods so no need for authorization
		
		if(!CSM.getHaManager().isActive()) refreshSMTPConfiguration();
		// Readable without authorization; a standby reloads first, and a missing server returns
		// IWNR1736W.
		SMTPConfigResult result = new SMTPConfigResult(smtpServer, replytoAddress);
		if (smtpServer == null) result.setMsgKey("IWNR1736W");
		else result.setMsgKey("IWNR1715I");
		return result;
	}

	@Override 
	public CmdResult removeSMTPServer() {
		final String METHOD = "removeSMTPServer";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can remove the SMTP Configuration.");
			Log.exit(this, METHOD);
			return new SMTPConfigResult("IWNR4000E", new String[0]);
		}

		if(!CSM.getHaManager().isActive()) return new SMTPConfigResult("IWNR1902E", new String[]{METHOD});
		
		CmdResult result = new CmdResult();
		// With no server configured there is nothing to remove, and a warning is returned.
		if (smtpServer == null) {
			result.setMsgKey("IWNR1736W");
			return result;
		}
		
		// Removing the server also removes the reply-to address, so both are gone together.
		try {
			SessionDBCmdHandler.removeSmtpServer();
			SessionDBCmdHandler.removeReplytoAddress();
			result.setMsgKey("IWNR1712I");
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNR1713E");
		}
		// The cache is reloaded on success and on failure so it matches the database either way.
		refreshSMTPConfiguration();
		Log.message(this, METHOD, result);
		return result;
	}

	@Override 
	public EmailRecipientResult addEmailRecipient(String address) {
		final String METHOD = "addEmailRecipient";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can add e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if(!CSM.getHaManager().isActive()) return new EmailRecipientResult("IWNR1902E", new String[]{METHOD});
		
		// Wraps the single address and reuses the batch path, which checks permission and HA role
		// again.
		ArrayList<String> list = new ArrayList<String>();
		list.add(address);
		
		return addEmailRecipients(list);
	}

	@Override 
	public EmailRecipientResult addEmailRecipients(Collection<String> addresses) {
		final String METHOD = "addEmailRecipients";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can add e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if(!CSM.getHaManager().isActive()) return new EmailRecipientResult("IWNR1902E", new String[]{METHOD});
		
		EmailRecipientResult result = new EmailRecipientResult();
		boolean invalid = false;

		ArrayList<String> valids = new ArrayList<String>();
		// Null entries are skipped, invalid ones add IWNR1716E, addresses already on the list add
		// IWNR1730W, and duplicates within the batch are kept once.
		for (String address : addresses) {
			if ((address != null) && (!validateEmailAddress(address))) {
				invalid = true;
				result.appendMsg("IWNR1716E", new String[]{address});
			} else if (address != null) {
				// Compared against the cached list, which is loaded at startup and after each
				// change.
				if (alertAddresses.contains(address)) {
					result.appendMsg("IWNR1730W", new String[]{address});
				}
				else {
					if (!valids.contains(address)) {
						valids.add(address);					
					}
				}
			}
		}
		
		try {
			// All valid new addresses are written in one call; each gets IWNR1724I only after that
			// call succeeds.
			SessionDBCmdHandler.addEmailAlertAddresses(valids);
			for (String address : valids) 
				result.appendMsg("IWNR1724I", new String[]{address});
			
			// A batch with any invalid address reports IWNR1721W even when the valid ones were
			// stored.
			if (invalid) result.setMsgKey("IWNR1721W");
			else result.setMsgKey("IWNR1720I");
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNR1722E");
		}
		// The returned list is reloaded from the database, so it shows what was actually stored.
		refreshAlertAddressesList();
		result.setAddresses(alertAddresses);
		Log.message(this, METHOD, result);
		return result;
	}

	@Override 
	public EmailRecipientResult getEmailRecipients() {
		final String METHOD = "getEmailRecipients";
		
		// can only be used by Administrator
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can get e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		// A standby reloads the list first so it reports what the active server stored.
		if(!CSM.getHaManager().isActive()) refreshAlertAddressesList();
		EmailRecipientResult result = new EmailRecipientResult();
		result.setAddresses(alertAddresses);
		// An empty list returns IWNR1734W.
		if (alertAddresses.isEmpty())
			result.setMsgKey("IWNR1734W");
		else
			result.setMsgKey("IWNR1717I");
		// no need to log retrieval
		return result;
	}

	@Override 
	public EmailRecipientResult removeEmailRecipient(String address) throws CSMException {
		final String METHOD = "removeEmailRecipient";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can remove e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if(!CSM.getHaManager().isActive()) return new EmailRecipientResult("IWNR1902E", new String[]{METHOD});
		
		// Wraps the single address and reuses the batch path, which checks permission and HA role
		// again.
		ArrayList<String> list = new ArrayList<String>();
		list.add(address);

		return removeEmailRecipients(list);
	}
	
	@Override 
	public EmailRecipientResult removeEmailRecipients(Collection<String> addresses) throws CSMException {
		final String METHOD = "removeEmailRecipients";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can remove e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if(!CSM.getHaManager().isActive()) return new EmailRecipientResult("IWNR1902E", new String[]{METHOD});
		
		EmailRecipientResult result = new EmailRecipientResult();
		boolean success = true;
		
		// Addresses not on the cached list only add IWNR1729W and do not make the call fail.
		for (String address : addresses) {
			if (!alertAddresses.contains(address)) {
				result.appendMsg("IWNR1729W", new String[]{address});
			} else {
				// Each address is removed on its own, so one database failure sets IWNR1725E for
				// that address and the overall IWNR1722E while the others are still processed.
				try {
					SessionDBCmdHandler.removeEmailAlertAddress(address);
					result.appendMsg("IWNR1723I", new String[]{address});	
				} catch (CSMDBException e) {
					Log.exception(this, METHOD, e);
					result.appendMsg("IWNR1725E", new String[]{address});	
					success = false;
				}
			}
		}
		
		if (success) result.setMsgKey("IWNR1720I");	
		else result.setMsgKey("IWNR1722E");	
		// Reloaded so the returned list shows what is left in the database.
		refreshAlertAddressesList();
		result.setAddresses(alertAddresses);
		Log.message(this, METHOD, result);
		return result;
	}

	@Override 
	public RMCmdResult testEmailAlert() {
		final String METHOD = "testEmailAlert";
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			Log.error(this, METHOD, "Only an Administrator can test e-mail alerts.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4000E", new String[0]);
		}

		// The text of this result becomes the test mail body and its key the message id, so the
		// test reaches every configured recipient like a real alert.
		RMCmdResult result = new RMCmdResult("IWNR1726I", new String[0]);
		if (smtpServer == null) {
			result.setMsgKey("IWNR1736W");
			return result;
		}
		try { 
			// On success the mail sender's own result is returned instead of IWNR1726I; any
			// exception becomes IWNR1727E carrying its message.
			return mailNotification(result.toString(), result.getMsgKey());
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			result = new RMCmdResult("IWNR1727E", new String[]{e.getLocalizedMessage()});
		}
		return result;
	}

	/**
	 * 
	 * @param elementid
	 * @return the boxname for the subsystem
	 */
	private String getBoxName(String elementid) {
		// Reduces a subsystem element ID to its box name so that subsystem events can be matched
		// against box events.
		return UtilFunctions.getBoxName(elementid);
	}
	
	/**
	 * Rebuilds the manager map from the database rows, keeping open sessions for managers that are
	 * still listed and opening sessions for new ones.
	 */
	private void refreshSNMPManagersFromDB() {
		final String METHOD = "refreshSNMPManagersFromDB";

		Log.entry(this, METHOD);

		synchronized (managers) {
			// The clone holds the old sessions while the map is cleared and refilled under the
			// same lock.
			@SuppressWarnings("unchecked")
            HashMap<HostPort, SnmpTrapSession> clone = (HashMap<HostPort, SnmpTrapSession>)managers.clone();
            managers.clear();
			// Example: with A and B open and the database listing B and C, B keeps its session, C
			// gets a new one, and A is no longer in the map.
			Collection<HostPort> mgrs = SessionDBCmdHandler.findSnmpManagers();
			
			// reuse already open sessions, open new ones for managers not seen before
			for(HostPort m : mgrs) {
				// Removing from the clone hands an existing session over to the rebuilt map.
				SnmpTrapSession session = clone.remove(m);
				// A failed open is logged and the manager is still put in the map with no session,
				// and the send loop skips it.
				if (session == null) {
					try {
						session = SnmpTrapSession.open(m.getHostname(), m.getPort());
					} catch (Throwable e) {
						Log.exception(this, METHOD, e);
					}
				}
				managers.put(m, session);   
			}
		}
		// The count is read after the lock is released, so it reflects the map at that moment.
		Log.exit(this, METHOD, managers.size()+" managers found in DB");
	}
	/**
	 * Both values are read before either field is assigned, so a database failure on either read
	 * leaves both cached values as they were.
	 */
	private void refreshSMTPConfiguration() {
		final String METHOD = "refreshSMTPConfiguration";
		try {
			HostPort server = SessionDBCmdHandler.getSmtpServer();
			String address = SessionDBCmdHandler.getReplytoAddress();
			smtpServer = server;
			replytoAddress = address;
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
		}
	}
	/**
	 * A failed read keeps the previous list, which is null if no read has ever succeeded.
	 */
	private void refreshAlertAddressesList() {
		final String METHOD = "refreshAlertAddressesList";
		try {
			Collection<String> addresses = SessionDBCmdHandler.getEmailAlertAddresses();
			alertAddresses = addresses;
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
		}
	}
	/**
	 * Returns true only when the address parses as an internet address and passes its validation;
	 * any AddressException gives false.
	 */
	private boolean validateEmailAddress(String address) {
		try {
			InternetAddress ia = new InternetAddress(address);
			ia.validate();
			return true;
		} catch (AddressException e) {
			return false;
		}
	}
	
	/**
	 * Builds and sends one HTML mail from the cached SMTP server, reply-to address and recipients,
	 * and returns the mail sender's own result.
	 */
	private RMCmdResult mailNotification(String msgText, String msgID) {
		// A configured sender address takes precedence; buildSenderAddress is only used when none
		// is set.
		String senderAddress = CSMConfiguration.get("csm.server.notification.sender.address", buildSenderAddress());
		String senderName = CSMConfiguration.get("csm.server.notification.sender.name", DEFAULT_SENDER_NAME);
		MailNotification mail = new MailNotification(smtpServer, senderName, senderAddress, replytoAddress, alertAddresses);
		mail.setMessage(msgID, msgText, "text/html");
		return mail.send();
	}

	/**
	 * Builds a sender address from a prefix and the first candidate domain that gives a valid
	 * address, trying the server name, the server name with .com, the canonical host name and the
	 * same with .com, and then localhost.com.
	 */
	private String buildSenderAddress() {
		// The prefix is the wlp.server.name system property, or csmServer when that property is
		// not set.
		String prefixAddress = System.getProperty("wlp.server.name", DEFAULT_EMAIL_PREFIX);
		ArrayList<String> domains = new ArrayList<String>();
		domains.add(serverName);
		domains.add(serverName+".com");
		if (serverInetAddress != null) {
			domains.add(serverInetAddress.getCanonicalHostName());
			domains.add(serverInetAddress.getCanonicalHostName()+".com");
		}
		domains.add(DEFAULT_SENDER_DOMAIN);
		String address = null;
		for (String domain : domains) {
			address = prefixAddress+"@"+domain;
			if (validateEmailAddress(address)) return address;
		}
		// Reached only when every candidate fails validation.
		return DEFAULT_SENDER_ADDRESS;
	}
}
