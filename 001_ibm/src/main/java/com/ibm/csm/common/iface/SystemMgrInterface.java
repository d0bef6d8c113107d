/*
 * Exchanges certificates with an authentication server in both directions, adds a z/OS
 * certificate, switches z/OS connection encryption and sets a named server property with a
 * description. Every call can throw CSMException; the certificate syncs return RMCmdResult and the
 * rest return CmdResult.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import java.util.Map;

/**
 * The system manager: certificates, server properties and z/OS connection settings.
 */
public interface SystemMgrInterface
{
	RMCmdResult syncCertToAuthServer(String aHost, int aPort, String user, String pw) throws CSMException;

	RMCmdResult syncCertFromAuthServer(Map<String, String> ksProperties, byte[] keystoreData) throws CSMException;

	CmdResult setEncryptZOSConnection(boolean newStatus) throws CSMException;

	CmdResult setServerProperty(String name, String value, String description) throws CSMException;

	CmdResult addZOSCertificate(byte[] cert) throws CSMException;
}

