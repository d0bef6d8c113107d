/*
 * Stand-in for the PST copier daemon library (outside code): the transfers from one DS8000 to
 * another.
 */
package com.ibm.storage.ess.et.sldt.entity;

public class DS8KXferResult extends SLDTDaemonXferResult {

	public DS8KXferResult(String srcId, String tarId) {
		super(srcId, tarId);
	}
}
