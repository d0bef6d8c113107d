/*
 * Snapshot of one session's stored state. Every field is fixed by the constructor, and only group
 * can change afterwards, through setGroup.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.policy.CopyRules;

public class SessionLocal {
	
	private String sessionName;
	private String description;
	private String group;
	private CopyRules copyRules;
	private String state;
	/**
	 * These initial values are always overwritten by the single constructor, so they never show
	 * through.
	 */
	private int numActiveDrivers = 0;
	private boolean  inuse = false;
	private boolean ingenerate = false;
	private String cmdBeingProcessed = null;
	private String productionRole = null;
	
	/**
	 * groupName comes last in the parameter list and is stored through setGroup, so any logic
	 * added to setGroup also runs at construction.
	 */
	public SessionLocal(String sessionName, String description, CopyRules copyRules, String state, int numActiveDrivers, boolean inuse, boolean ingenerate, String cmdBeingProcessed, String productionRole, String groupName) {
		super();
		this.sessionName = sessionName;
		this.description = description;
		this.copyRules = copyRules;
		this.state = state;
		this.numActiveDrivers = numActiveDrivers;
		this.inuse = inuse;
		this.ingenerate = ingenerate;
		this.cmdBeingProcessed = cmdBeingProcessed;
		this.productionRole = productionRole;
		setGroup(groupName);
	}

	public CopyRules getCopyRules() {
		return copyRules;
	}

	public String getDescription() {
		return description;
	}

	public String getSessionName() {
		return sessionName;
	}

	public boolean isIngenerate() {
		return ingenerate;
	}

	public boolean isInuse() {
		return inuse;
	}

	public int getNumActiveDrivers() {
		return numActiveDrivers;
	}

	public String getState() {
		return state;
	}

	/**
	 * Returns the name of the command being processed for this session, or null if there is none.
	 */
	public String getCmdBeingProcessed() {
		return cmdBeingProcessed;
	}

	public String getProductionRole() {
		return productionRole;
	}

	/**
	 * Returns null when the constructor was given a null groupName and setGroup has not been
	 * called since.
	 */
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

}
