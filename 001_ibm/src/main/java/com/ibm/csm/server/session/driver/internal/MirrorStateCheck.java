/*
 * Reconciles the stored states of a remote copy driver's pairs with the mirror the storage system
 * reports, then writes them back. A subclass supplies the primary and secondary mirrors and the
 * freeze. runCheck reads the primary mirror first and reads the secondary only when the primary is
 * inactive. It changes the pairs in memory and persists them through the driver, and only then
 * calls doFreeze.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

import java.util.Collection;
import java.util.Date;

/**
 * Checks the pairs of an XIV remote copy driver against the mirror the hardware reports for them
 * (a consistency group mirror or one volume mirror) and moves the pairs to the state the mirror
 * shows: an inactive mirror whose secondary took the master role means a failover (Target
 * Available), any other inactive mirror a suspension, after which the subclass freezes what
 * belongs with it.
 */
public abstract class MirrorStateCheck
{
	private final XIVRemoteCopyDriver driver;

	private final Collection<PairExtended> pairs;

	protected MirrorStateCheck(XIVRemoteCopyDriver driver, Collection<PairExtended> pairs)
	{
		this.driver = driver;
		this.pairs = pairs;
	}

	protected XIVRemoteCopyDriver getDriver()
	{
		return driver;
	}

	/** The mirror at the primary. */
	public abstract XIVMirror getMirror() throws ControlException;

	/** The mirror at the secondary; null when it cannot be read. */
	public abstract XIVMirror getSecondaryMirror() throws ControlException;

	/** Freezes what must stay consistent with the suspended pairs. */
	public abstract void doFreeze();

	public void runCheck()
	{
		final String METHOD = "runCheck";
		// With no pairs there is nothing to reconcile, so the mirror is never read.
		if (pairs == null || pairs.isEmpty())
			return;

		XIVMirror mirror;
		try {
			mirror = getMirror();
		} catch (ControlException e) {
			Log.exception(this, METHOD, e);
			return;
		}
		// A null mirror is handled like an active one, so an unreadable mirror changes no pair.
		if (mirror == null || mirror.isActive()) {
			Log.trace(this, METHOD, "mirror is active or unknown, no change");
			return;
		}

		// If reading the secondary fails, the failure is only logged and secondary stays null.
		// failedOver is then false, so the pairs are marked Suspended rather than Target
		// Available.
		XIVMirror secondary = null;
		try {
			secondary = getSecondaryMirror();
		} catch (ControlException e) {
			Log.exception(this, METHOD, e);
		}
		boolean failedOver = secondary != null && XIVMirrorRole.Master == secondary.getCurrentRole();

		Date now = new Date();
		boolean suspended = false;
		for (PairExtended pEx : pairs) {
			String state = pEx.getState();
			// Pairs that were never started or are already failed over are left untouched.
			if ("Defined".equals(state) || "Target Available".equals(state))
				continue;
			if (failedOver) {
				pEx.setNewState("Target Available");
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", now);
			} else if (!"Suspended".equals(state)) {
				pEx.setNewState("Suspended");
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				PairCollections.setSuspendedMessageOnPair(pEx, mirror, now);
				suspended = true;
			}
		}
		// Every pair is handed over, changed or not, and this happens before doFreeze, so the new
		// states are recorded before the freeze runs.
		driver.updatePairsInDB(pairs);
		if (suspended)
			doFreeze();
	}
}
