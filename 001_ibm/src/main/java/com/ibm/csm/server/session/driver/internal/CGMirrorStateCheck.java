/*
 * Specializes MirrorStateCheck to read mirror status at consistency-group level from the
 * XIVRemoteCopyDriver, and to freeze through that same driver.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

import java.util.Collection;

public class CGMirrorStateCheck extends MirrorStateCheck {

	public CGMirrorStateCheck(XIVRemoteCopyDriver driver, Collection<PairExtended> pairs) {
		super(driver, pairs);
	}

	/**
	 * A ControlException here is logged and swallowed, so callers get null and must handle it;
	 * getMirror instead passes the exception on to its caller.
	 */
	@Override
	public XIVMirror getSecondaryMirror() {
		XIVMirror mirror = null;
		try {
			mirror = getDriver().getSecondaryCGMirrorStatus();
		} catch ( ControlException controlEx ) {
			Log.exception(this, "getSecondaryMirror", controlEx);
		}
		return mirror;
	}

	@Override
	public XIVMirror getMirror() throws ControlException {
		return getDriver().getPrimaryCGMirrorStatus();
	}

	@Override
	public void doFreeze() {
		getDriver().freeze(null, RMUtil.getFormattedDate());
	}

}
