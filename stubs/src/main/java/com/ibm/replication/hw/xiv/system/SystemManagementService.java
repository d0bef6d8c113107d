/*
 * Stand-in for the XIV client API (a device client library): the identity and clock of the
 * in-memory system; its clock is this machine's.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.XIVException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SystemManagementService {
	private final Connection connection;

	public SystemManagementService(Connection connection) {
		this.connection = connection;
	}

	public Configuration getConfiguration() throws XIVException {
		return connection.system().getConfiguration();
	}

	public Time getTime() throws XIVException {
		connection.system();
		Date now = new Date();
		TimeZone zone = TimeZone.getDefault();
		return new Time(new SimpleDateFormat("yyyy-MM-dd").format(now), new SimpleDateFormat("HH:mm:ss").format(now), zone.getID(),
			zone.inDaylightTime(now) ? "yes" : "no");
	}
}
