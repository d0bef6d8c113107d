/*
 * Declares the PST copier calls: enable it with a delay, disable it, read its status, add or
 * remove storage systems by box name, and register a status change listener.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import java.util.Collection;

/**
 * The PST copier manager: enables the copier and sets the storage systems it serves.
 */
public interface PSTCopierMgrInterface
{
	PSTCopierCmdResult disablePSTCopier() throws CSMException;

	/**
	 * Disabling takes no arguments; enabling takes only the delay.
	 */
	PSTCopierCmdResult enablePSTCopier(long delayTime) throws CSMException;

	PSTCopierStatusResult getPSTCopierStatus() throws CSMException;

	PSTCopierCmdResult addStorageSystems(Collection<String> boxNames) throws CSMException;

	PSTCopierCmdResult removeStorageSystems(Collection<String> boxNames) throws CSMException;

	void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMException;
}

