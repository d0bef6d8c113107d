/*
 * Mutable data holder for one history row. It is built either empty and filled through setters, or
 * in one step by the full constructor, with no checks or derived values.
 */
package com.ibm.csm.server.db.objects;

import java.sql.Timestamp;

public class LssOosHistory {
	
	private static final long serialVersionUID = 1L;

	/**
	 * On the no-argument path the strings and timestamps stay null and the int and long counters
	 * stay 0 until their setters run.
	 */
	private String sessionName, sequenceName;
	private Timestamp queryTime, hwTime;
	private int interval, sessionNumber, lss;
	private String boxName;
	/**
	 * Held as a long, while lss and the other counters are int.
	 */
	private long oos;
	
	public LssOosHistory(){
	}

	/**
	 * Takes boxName before lss, which differs from the field declaration order, so callers passing
	 * values by position must follow this parameter list and not the fields.
	 */
	public LssOosHistory(String sessionName, String sequenceName, Timestamp queryTime, Timestamp hwTime, int interval,
			int sessionNumber, String boxName, int lss, long oos) {
		super();
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.queryTime = queryTime;
		this.hwTime = hwTime;
		this.interval = interval;
		this.sessionNumber = sessionNumber;
		this.boxName = boxName;
		this.lss = lss;
		this.oos = oos;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setHwTime(Timestamp hwTime) {
		this.hwTime = hwTime;
	}

	public Timestamp getHwTime() {
		return hwTime;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	public void setQueryTime(Timestamp queryTime) {
		this.queryTime = queryTime;
	}

	public Timestamp getQueryTime() {
		return queryTime;
	}

	public void setSessionNumber(int sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public void setBoxName(String boxName) {
		this.boxName = boxName;
	}

	public String getBoxName() {
		return boxName;
	}

	public void setLss(int lss) {
		this.lss = lss;
	}

	public int getLss() {
		return lss;
	}

	public void setOos(long oos) {
		this.oos = oos;
	}

	public long getOos() {
		return oos;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}

	public String getSequenceName() {
		return sequenceName;
	}
}
