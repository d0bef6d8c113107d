/*
 * Declares the high availability calls: register an overview listener, check a command, read the
 * status, take over, reconnect, and pair or unpair a standby server. Each call may throw
 * CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;

/**
 * The high availability manager: the standby server of this server, takeover and the status of
 * the pair.
 */
public interface HAMgrInterface
{
	void addHaOverviewListener(HAOverviewListener listener) throws CSMException;

	CheckCmdResult checkCommand(String haCommand) throws CSMException;

	HAStatusResult getHAStatus() throws CSMException;

	CmdResult haTakeover() throws CSMException;

	RMCmdResult reconnect() throws CSMException;

	CmdResult removeHaServer(HAServerInfo haServer) throws CSMException;

	/**
	 * Names the active server and its port as strings. setStandbyServer instead names the standby
	 * and passes its username, password and port.
	 */
	CmdResult setServerAsStandby(String activeServer, String activeHAPort) throws CSMException;

	CmdResult setStandbyServer(String standbyServer, String standbyUsername, String standbyPassword, String standbyPort)
			throws CSMException;
}
