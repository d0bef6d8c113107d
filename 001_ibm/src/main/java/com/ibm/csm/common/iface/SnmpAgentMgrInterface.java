/*
 * Lists, adds and deletes the SNMP managers that receive traps. A manager is removed either by
 * host name alone or by host name and port together.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;

/**
 * The SNMP agent manager: the SNMP managers that receive traps.
 */
public interface SnmpAgentMgrInterface
{
	SNMPManagersResult getSNMPManagers() throws CSMException;

	RMCmdResult addSNMPManager(String hostname, int port) throws CSMException;

	RMCmdResult deleteSNMPManager(String hostname) throws CSMException;

	RMCmdResult deleteSNMPManager(String hostname, int port) throws CSMException;
}

