/*
 * Holds one RPO sample for a session and sequence: the query time, cgName, interval, and the RPO
 * both as a String and as a long. It is set either by the full constructor or by setters after the
 * empty one.
 */
package com.ibm.csm.server.db.objects;

import java.sql.Timestamp;

public class SVCGMSessionRPO {
	
	private static final long serialVersionUID = 1L;

	private String sessionName, sequenceName;
	private Timestamp queryTM;
	private String cgName;
	private int interval;
	/**
	 * The two RPO fields are set independently, and nothing here keeps the String and long forms
	 * in step, so callers must update both.
	 */
	private String RPO;
	private long RPO_int;
	
	public SVCGMSessionRPO(String sessionName, String sequenceName, Timestamp queryTM, String cgName, int interval,
			String rPO, long rPO_int) {
		super();
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.queryTM = queryTM;
		this.cgName = cgName;
		this.interval = interval;
		RPO = rPO;
		RPO_int = rPO_int;
	}

	public SVCGMSessionRPO(){
		
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}

	public Timestamp getQueryTM() {
		return queryTM;
	}

	public void setQueryTM(Timestamp queryTM) {
		this.queryTM = queryTM;
	}

	public String getCgName() {
		return cgName;
	}

	public void setCgName(String cgName) {
		this.cgName = cgName;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getRPO() {
		return RPO;
	}

	public void setRPO(String rPO) {
		RPO = rPO;
	}

	public String getSessionName() {
		return sessionName;
	}

	/**
	 * The accessor names use RPO_INT in upper case while the field is RPO_int, so bean-style
	 * property access sees a property called RPO_INT.
	 */
	public long getRPO_INT() {
		return RPO_int;
	}

	public void setRPO_INT(long rPO_INT) {
		RPO_int = rPO_INT;
	}
	
}
