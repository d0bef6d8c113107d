/*
 * Names one driver by its session, sequence and driver name, and can resolve that key to the
 * matching DriverLocal through Repository.driver or, one step further, to its DriverControl.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.session.driver.DriverControl;

/**
 * A locator object that uniquely identifies a singular instance of a driver
 */
public class DriverIdentifier {
	private String sessionName;
	private String driverName;
	private String sequenceName;
	
	/**
	 * Both copy constructors pass the names in session, sequence, driver order to match the
	 * three-argument constructor's parameters.
	 */
	public DriverIdentifier(DriverControl control) {
		this(control.getSessionName(), control.getSequenceName(), control.getDriverName());
	}
	
	public DriverIdentifier(DriverLocal driver) {
		this(driver.getSessionName(),driver.getSequenceName(),driver.getDriverName());
	}
	
	public DriverIdentifier(String sessionName, String sequenceName, String driverName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.driverName = driverName;
	}
	
	public String getSessionName() {
		return sessionName;
	}

	public String getSequenceName() {
		return sequenceName;
	}
	
	public String getDriverName() {
		return driverName;
	}
	
	/**
	 * Resolves through getDriverLocal, and that object's getCgInfo also points the control back at
	 * the DriverLocal before returning it.
	 */
	public DriverControl getDriverControl() {
		DriverLocal driver = getDriverLocal();
		return driver.getCgInfo();
	}
	
	public DriverLocal getDriverLocal() {
		return Repository.driver.findDriver(this);
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof DriverIdentifier)) return false;
		DriverIdentifier that = (DriverIdentifier)o;
		return this.getSessionName().equals(that.getSessionName())
				&& this.getSequenceName().equals(that.getSequenceName())
				&& this.getDriverName().equals(that.getDriverName());
	}
	
	/**
	 * Joins the three names before hashing, so identifiers that are equal also hash alike;
	 * distinct splits such as "ab"+"c" and "a"+"bc" can still collide.
	 */
	@Override
	public int hashCode() {
		return (sessionName+sequenceName+driverName).hashCode();
	}
	
	@Override
	public String toString() {
		return sessionName+", "+sequenceName+", "+driverName;
	}
}
