package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.hw.base.svc.SVCUtils;

/**
 * Creates the copy set matcher that fits the given hwType; returns null for
 * an unsupported hwType.
 */
final class CopySetMatcherFactory
{
	/**
	 * hwType must be non-null. ESS, DS6000 and DS8000 share one matcher, and any type not listed
	 * gives null.
	 */
	public static CopySetMatcher createCopySetMatcher(String hwType)
	{

		if (hwType.equals("ESS") || hwType.equals("DS6000") ||
		    (hwType.equals("DS8000"))) return new ESSCopySetMatcher();
		if (SVCUtils.isSVCDeviceType(hwType)) return new SVCCopySetMatcher();
		if (hwType.equals("XIV")) return new XIVCopySetMatcher();
		return null;
	}
}
