/*
 * A DBCmdHandler subclass whose property lookup ignores all four arguments and always returns
 * null.
 */
package com.ibm.csm.server.db;

public class DriverDBCmdHandler extends DBCmdHandler {

    public String getProperty(String sessionName, String driverName, String sequence, String propertyName) {
		return null;
	}

}
