/*
 * Stand-in for the PST copier daemon library (outside code): the record of the transfers the
 * daemon ran from one source device to one target device.
 */
package com.ibm.storage.ess.et.sldt.entity;

import java.util.Date;

public abstract class SLDTDaemonXferResult {

	private final String srcId;
	private final String tarId;
	private int xferCount;
	private int xferSucCont;
	private int xferFailCont;
	private int lastResult;
	private Date lastStartTime;
	private Date lastEndTime;
	private Date nextStartTime;

	protected SLDTDaemonXferResult(String srcId, String tarId) {
		this.srcId = srcId;
		this.tarId = tarId;
	}

	/** Notes a transfer that ran from start to end with result code (0 = done) and the next one due. */
	public synchronized void recordTransfer(Date start, Date end, int result, Date next) {
		xferCount++;
		if (result == 0) {
			xferSucCont++;
		} else {
			xferFailCont++;
		}
		lastResult = result;
		lastStartTime = start;
		lastEndTime = end;
		nextStartTime = next;
	}

	public String getSrcId() {
		return srcId;
	}

	public String getTarId() {
		return tarId;
	}

	public synchronized int getXferCount() {
		return xferCount;
	}

	public synchronized int getXferSucCont() {
		return xferSucCont;
	}

	public synchronized int getXferFailCont() {
		return xferFailCont;
	}

	public synchronized int getLastResult() {
		return lastResult;
	}

	public synchronized Date getLastStartTime() {
		return lastStartTime;
	}

	public synchronized Date getLastEndTime() {
		return lastEndTime;
	}

	public synchronized Date getNextStartTime() {
		return nextStartTime;
	}
}
