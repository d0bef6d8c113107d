package com.ibm.csm.server.session.driver.iface;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.ControlException;

/**
 * The commands a remote copy (Metro Mirror, Global Mirror) driver runs on its pairs. The timestamp
 * is the formatted time of the session command that the drivers put on their pairs.
 */
public interface MMInterface
{
	/** Starts copying from the sources to the targets of the pairs. */
	CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException;

	/** Suspends the pairs. */
	CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException;

	/** Removes the relationships of the pairs from the hardware. */
	CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException;

	/** Suspends the pairs consistently, together. */
	CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException;

	/** Lets I/O go on after a freeze. */
	CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException;

	/** Makes the targets of the pairs usable. */
	CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException;
}
