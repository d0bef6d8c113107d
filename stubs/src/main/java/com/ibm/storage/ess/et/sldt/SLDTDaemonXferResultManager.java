/*
 * Stand-in for the PST copier daemon library (outside code): the records of the transfers the
 * daemon ran, one per source and target device.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KXferResult;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SLDTDaemonXferResultManager {

	private final Map<String, SLDTDaemonXferResult> results = new LinkedHashMap<String, SLDTDaemonXferResult>();

	SLDTDaemonXferResultManager() {
	}

	/** The record of the transfers from srcId to tarId, made on first use. */
	synchronized SLDTDaemonXferResult result(String srcId, String tarId) {
		String key = srcId + ">" + tarId;
		SLDTDaemonXferResult result = results.get(key);
		if (result == null) {
			result = new DS8KXferResult(srcId, tarId);
			results.put(key, result);
		}
		return result;
	}

	public synchronized List<SLDTDaemonXferResult> getResultBySrc(String srcId) {
		List<SLDTDaemonXferResult> list = new ArrayList<SLDTDaemonXferResult>();
		for (SLDTDaemonXferResult r : results.values()) {
			if (r.getSrcId().equals(srcId)) {
				list.add(r);
			}
		}
		return list;
	}

	/** How many target devices the source sends to. */
	public int getTargetCount(String srcId) {
		return getResultBySrc(srcId).size();
	}

	/** How many targets of the source failed their last transfer. */
	public int getFailureCountBySrc(String srcId) {
		int failed = 0;
		for (SLDTDaemonXferResult r : getResultBySrc(srcId)) {
			failed += r.getLastResult() == 0 ? 0 : 1;
		}
		return failed;
	}
}
