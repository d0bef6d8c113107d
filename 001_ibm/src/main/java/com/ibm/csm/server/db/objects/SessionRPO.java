/*
 * Holds one RPO query result for a session and sequence, covering the times, master details, RPO
 * values, CG counts and totals, and an error code and state. It is filled either by the full
 * constructor or by the empty one plus setters. No value is derived or checked here, so each
 * getter returns exactly what was last stored.
 */
package com.ibm.csm.server.db.objects;

import java.sql.Timestamp;

public class SessionRPO {
	
	private static final long serialVersionUID = 1L;

	private String sessionName, sequenceName;
	private Timestamp queryTM, hwTime;
	/**
	 * The constructor takes masterSessionNumber before masterBox and masterLSS, following
	 * declaration order.
	 */
	private int interval, masterSessionNumber;
	private String masterBox;
	private int masterLSS;
	private String masterState;
	/**
	 * lastCGTime is a separate Timestamp from queryTM and hwTime, and none of the three is
	 * compared or ordered here.
	 */
	private Timestamp lastCGTime;
	/**
	 * The RPO values and totalOos are long; the other counters are int.
	 */
	private long avgRPO, instRPO;
	private int goodCGs, failedCGs, failedCGAttempts;
	private int totalLSSs;
	private long totalOos;
	/**
	 * err is an int and errState a String; both are stored as given, with no link enforced between
	 * them.
	 */
	private int totalJoined, totalSus, err;
	private String errState;
	
	/**
	 * Takes all 21 values by position in declaration order. Neighbouring int and long parameters
	 * share types, so swapping goodCGs and failedCGs, for example, still compiles and only shows
	 * up as wrong data.
	 */
	public SessionRPO(String sessionName, String sequenceName, Timestamp queryTM, Timestamp hwTime, int interval,
			int masterSessionNumber, String masterBox, int masterLSS, String masterState, Timestamp lastCGTime,
			long avgRPO, long instRPO, int goodCGs, int failedCGs, int failedCGAttempts, int totalLSSs, long totalOos,
			int totalJoined, int totalSus, int err, String errState) {
		super();
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.queryTM = queryTM;
		this.hwTime = hwTime;
		this.interval = interval;
		this.masterSessionNumber = masterSessionNumber;
		this.masterBox = masterBox;
		this.masterLSS = masterLSS;
		this.masterState = masterState;
		this.lastCGTime = lastCGTime;
		this.avgRPO = avgRPO;
		this.instRPO = instRPO;
		this.goodCGs = goodCGs;
		this.failedCGs = failedCGs;
		this.failedCGAttempts = failedCGAttempts;
		this.totalLSSs = totalLSSs;
		this.totalOos = totalOos;
		this.totalJoined = totalJoined;
		this.totalSus = totalSus;
		this.err = err;
		this.errState = errState;
	}
	
	/**
	 * Leaves strings and timestamps null and every number 0 until the matching setter runs.
	 */
	public SessionRPO(){
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setQueryTM(Timestamp queryTM) {
		this.queryTM = queryTM;
	}

	public Timestamp getQueryTM() {
		return queryTM;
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

	public void setMasterBox(String masterBox) {
		this.masterBox = masterBox;
	}

	public String getMasterBox() {
		return masterBox;
	}

	public void setMasterLSS(int masterLSS) {
		this.masterLSS = masterLSS;
	}

	public int getMasterLSS() {
		return masterLSS;
	}

	public void setMasterSessionNumber(int masterSessionNumber) {
		this.masterSessionNumber = masterSessionNumber;
	}

	public int getMasterSessionNumber() {
		return masterSessionNumber;
	}

	public void setMasterState(String masterState) {
		this.masterState = masterState;
	}

	public String getMasterState() {
		return masterState;
	}

	public void setLastCGTime(Timestamp lastCGTime) {
		this.lastCGTime = lastCGTime;
	}

	public Timestamp getLastCGTime() {
		return lastCGTime;
	}

	public void setAvgRPO(long avgRPO) {
		this.avgRPO = avgRPO;
	}

	public long getAvgRPO() {
		return avgRPO;
	}

	public void setInstRPO(long instRPO) {
		this.instRPO = instRPO;
	}

	public long getInstRPO() {
		return instRPO;
	}

	public void setGoodCGs(int goodCGs) {
		this.goodCGs = goodCGs;
	}

	public int getGoodCGs() {
		return goodCGs;
	}

	public void setFailedCGs(int failedCGs) {
		this.failedCGs = failedCGs;
	}

	public int getFailedCGs() {
		return failedCGs;
	}

	public void setFailedCGAttempts(int failedCGAttempts) {
		this.failedCGAttempts = failedCGAttempts;
	}

	public int getFailedCGAttempts() {
		return failedCGAttempts;
	}

	public void setTotalLSSs(int totalLSSs) {
		this.totalLSSs = totalLSSs;
	}

	public int getTotalLSSs() {
		return totalLSSs;
	}

	public void setTotalOos(long totalOos) {
		this.totalOos = totalOos;
	}

	public long getTotalOos() {
		return totalOos;
	}

	public void setTotalJoined(int totalJoined) {
		this.totalJoined = totalJoined;
	}

	public int getTotalJoined() {
		return totalJoined;
	}

	/**
	 * The setter is named setTotalSUs and the getter getTotalSus, so search for both spellings
	 * when tracing this value.
	 */
	public void setTotalSUs(int totalSus) {
		this.totalSus = totalSus;
	}

	public int getTotalSus() {
		return totalSus;
	}

	public void setErr(int err) {
		this.err = err;
	}

	public int getErr() {
		return err;
	}

	public void setErrState(String errState) {
		this.errState = errState;
	}

	public String getErrState() {
		return errState;
	}
}
