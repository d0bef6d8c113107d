/*
 * Declares the calls a client has on the server: one getter for each component manager, the
 * connection service, and two ways to check a user. Callers get a manager and invoke its methods
 * on it. Both authenticateUser forms answer with an AuthenticationResult and may throw
 * CSMException.
 */
package com.ibm.csm.client;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.AuthenticationResult;

/**
 * The server's API as a client uses it: one manager interface per component, each call made as the
 * client's user, and the checks of a user's credentials.
 */
public interface InternalClient {

	/**
	 * The getters take no user argument, so the user a call runs as is fixed by the implementing
	 * client.
	 */
	SessionMgrInterface getSessionMgr();

	ESSMgrInterface getESSMgr();

	SVCMgrInterface getSVCMgr();

	XIVMgrInterface getXIVMgr();

	HAMgrInterface getHAMgr();

	ECMgrInterface getECMgr();

	UserMgrInterface getUserMgr();

	PSTCopierMgrInterface getPSTCopierMgr();

	EmailManagerInterface getEmailMgr();

	SnmpAgentMgrInterface getSnmpMgr();

	SystemMgrInterface getSystemMgr();

	ConnectionService getConnectionService();

	/**
	 * Checks a user name and password against the server's user registry.
	 */
	AuthenticationResult authenticateUser(String username, String password) throws CSMException;

	/**
	 * Checks a single sign-on token.
	 */
	AuthenticationResult authenticateUser(String token) throws CSMException;
}
