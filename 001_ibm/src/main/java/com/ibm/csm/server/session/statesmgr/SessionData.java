/*
 * Holds a session's summary values as plain fields with no locking. Each setter stores the new
 * value and returns whether it differed from the old one. Object fields are compared null-safely
 * and arrays element by element, so callers can tell whether an update changed anything. Instances
 * are built from names, copied from another ISessionData through syncWith, or loaded from a
 * SessionLocal record.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.db.objects.SessionLocal;

public class SessionData implements ISessionData {
	
	
	private final String sessionName;
	private String state = "Defined";
	/**
	 * Starts at -1, so the first setStatus with any non-negative value reports a change;
	 * numCopysets behaves the same way.
	 */
	private int status = -1;
	private String description;
	private boolean recoverable = false;
	private boolean shadowing = false;
	private boolean exceptionFound = false;
	private int numCopysets = -1;
	/**
	 * Starts empty rather than null, and setHardwareTypes keeps it non-null.
	 */
	private String[] hwTypes = new String[0];
	private String productionRole = null;
	private boolean warningFound = false;
	private String group = "";
	private String hyperswapStatus = "off";
		
	public SessionData(String sessionName, String description, String productionRole) {
		this.sessionName = sessionName;
		this.description = description;
		this.productionRole = productionRole;
		// group already starts as "", so this call reports no change; it just routes the value
		// through the setter.
		setGroup("");
	}
	
	public SessionData(ISessionData data) {
		this.sessionName = data.getName();
		// syncWith copies every field except the name and warningFound, so the name is taken here
		// and warningFound keeps its default of false.
		syncWith(data);
	}
	
	/**
	 * Only state, description, production role and group come from the record; the other fields
	 * keep their defaults, such as -1 for status and copyset count.
	 */
	public SessionData(SessionLocal session) {
		sessionName = session.getSessionName();
		setState(session.getState());
		setDescription(session.getDescription());
		setProductionRole(session.getProductionRole());
		setGroup(session.getGroup());
	}

	/**
	 * The change flags returned by the setters are ignored here.
	 */
	public void syncWith(ISessionData data) {
		this.setCopySetCount(data.getCopySetCount());
		this.setDescription(data.getDescription());
		this.setErrorFound(data.isErrorFound());
		this.setHardwareTypes(data.getHardwareTypes());
		this.setProductionRole(data.getProductionRole());
		this.setRecoverable(data.isRecoverable());
		this.setShadowing(data.isShadowing());
		this.setState(data.getState());
		this.setStatus(data.getStatus());
		this.setGroup(data.getGroup());
		this.setHyperswapStatus(data.getHyperswapStatus());
	}
	
	public int getCopySetCount() {
		return numCopysets;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getHyperswapStatus() {
		return hyperswapStatus;
	}

	public String[] getHardwareTypes() {
		return hwTypes;
	}
	
	public String getName() {
		return sessionName;
	}
	
	public String getProductionRole() {
		return productionRole;
	}
	
	public String getState() {
		return state;
	}
	
	public int getStatus() {
		return status;
	}
	
	public boolean isErrorFound() {
		return exceptionFound;
	}
	
	public boolean isRecoverable() {
		return recoverable;
	}

	public boolean isShadowing() {
		return shadowing;
	}

	public boolean setCopySetCount(int copySetCount) {
		boolean changed = numCopysets != copySetCount;
		this.numCopysets = copySetCount;
		return changed;
	}
	
	public boolean setDescription(String description) {
		boolean changed = isDifferent(this.description, description);
		this.description = description;
		return changed;
	}
	
	public boolean setHyperswapStatus(String iosState) {
		boolean changed = isDifferent(this.hyperswapStatus, iosState);
		this.hyperswapStatus = iosState;
		return changed;
	}
	
	public boolean setErrorFound(boolean errorFound) {
		boolean changed = exceptionFound != errorFound;
		this.exceptionFound = errorFound;
		return changed;
	}
	
	public boolean setHardwareTypes(String hardwareTypes[]) {
		// Null is stored as an empty array, so getHardwareTypes never returns null; the array
		// passed in is kept by reference, not copied.
		if(hardwareTypes == null) {
			hardwareTypes = new String[0];
		}
		boolean changed = isDifferent(hwTypes, hardwareTypes);
		this.hwTypes = hardwareTypes;
		return changed;
	}
	
	public boolean setProductionRole(String productionRole) {
		boolean changed = isDifferent(this.productionRole, productionRole);
		this.productionRole = productionRole;
		return changed;
	}
	
	public boolean setRecoverable(boolean recoverable) {
		boolean changed = this.recoverable != recoverable;
		this.recoverable = recoverable;
		return changed;
	}
	
	public boolean setShadowing(boolean shadowing) {
		boolean changed = this.shadowing != shadowing;
		this.shadowing = shadowing;
		return changed;
	}

	public boolean setState(String state) {
		boolean changed = isDifferent(this.state, state);
		this.state = state;
		return changed;
	}
	
	public boolean setStatus(int status) {
		boolean changed = this.status != status;
		this.status = status;
		return changed;
	}
	
	/**
	 * Two nulls count as equal and a null against a non-null as different; otherwise the result
	 * defers to equals.
	 */
	private boolean isDifferent(Object orig, Object newStr)	{
		if(orig==null) {
			if(newStr==null) {
				return false;
			} else {
				return true;
			}
		} else if(newStr==null) {
			return true;
		} else {
			return !orig.equals(newStr);
		}
	}
	
	/**
	 * Arrays differ if exactly one is null, their lengths differ, or any pair of elements differs
	 * by the object rule. For example, {"A",null} against {"A",null} is not different, but {"A"}
	 * against {"A","B"} is.
	 */
	private boolean isDifferent(Object [] orig, Object [] newarr)	{
		if(orig==null) {
			if(newarr==null) {
				return false;
			} else {
				return true;
			}
		} else if(newarr==null) {
			return true;
		} else if (orig.length!=newarr.length) {
			return true;
		} else {
			for(int i=0;i<orig.length;i++) {
				if(isDifferent(orig[i], newarr[i])) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isWarningFound() {
		return this.warningFound;
	}

	public boolean setWarningFound(boolean warningFound) {
		boolean changed = this.warningFound != warningFound;
		this.warningFound = warningFound;
		return changed;

	}

	@Override
	public String getGroup() {
		return this.group;
	}

	@Override
	public boolean setGroup(String newGroup) {
		boolean changed = isDifferent(this.group, newGroup);
		this.group = newGroup;
		return changed;
	}

}
