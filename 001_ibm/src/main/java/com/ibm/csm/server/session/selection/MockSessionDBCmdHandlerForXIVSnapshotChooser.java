/*
 * Test double for the driver repository in which only findDriversBySession returns data: one fixed
 * driver name for a session named "match", another for "mismatch", and an empty list for any other
 * name. Every other finder returns null and hasDriver returns false. All insert, update, rename,
 * delete and lifecycle methods do nothing, so no call changes what later lookups return. The two
 * canned names share all leading segments and differ only in the last one.
 */
package com.ibm.csm.server.session.selection;

import com.ibm.csm.server.cache.IDriverRepository;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class MockSessionDBCmdHandlerForXIVSnapshotChooser implements
		IDriverRepository {

	@Override
	public Collection<String> findDriversBySession(String sessionName) {
		// A new list on each call, so a caller that changes it does not affect later calls.
		ArrayList<String> drivers = new ArrayList<String>();
		// A null session name makes equals throw NullPointerException; a name matching neither
		// branch leaves the list empty.
		if (sessionName.equals("match")) {
		  drivers.add("XIV:POOL:MN12345:11111");
		} else if (sessionName.equals("mismatch")) {
		  drivers.add("XIV:POOL:MN12345:22222");
		}

		return drivers;
	}

	/**
	 * Like every void method below, this ignores its arguments and keeps no state, so
	 * findDriversBySession keeps returning the same canned list.
	 */
	@Override
	public void changeDriverName(String origName, String newName, String session,
			String sequence) throws CSMDBException {

	}

	@Override
	public void deleteDriver(DriverLocal driver, SessionDBCmdHandler db)
			throws CSMDBException {

	}

	/**
	 * Reports no driver as present, whatever is passed in.
	 */
	@Override
	public boolean hasDriver(DriverLocal driver) {
		return false;
	}

	@Override
	public void insertDriverIntoObjectModel(DriverLocal driver) {

	}

	@Override
	public void removeDriverFromObjectModel(DriverLocal driver) {

	}

	@Override
	public void deleteAllDrivers(String sessionName, SessionDBCmdHandler db)
			throws CSMDBException {

	}

	public void deleteDriver(String driverName, String sessionName,
			String groupname, SessionDBCmdHandler sessDBCmdHandler)
			throws CSMDBException {

	}

	/**
	 * Returns null rather than an empty collection, as does every finder here except
	 * findDriversBySession; a caller iterating the result would get a NullPointerException.
	 */
	@Override
	public Collection<DriverLocal> findAllDrivers(String first, String second) {
		return null;
	}

	@Override
	public Collection<DriverLocal> findAllDrivers(String driverName) {

		return null;
	}

	@Override
	public Collection<DriverLocal> findAllDriversByControlClass(String controlClass) {

		return null;
	}

	@Override
	public Collection<DriverLocal> findAllDriversInSession(String driverName,
			String sessionName) {

		return null;
	}

	@Override
	public DriverLocal findDriver(DriverIdentifier driverId) {

		return null;
	}

	@Override
	public String findDriverHWCGName(String driverName, String session, String sequence) {

		return null;
	}

	@Override
	public Collection<DriverLocal> findDriverLocalsBySession(String session) {

		return null;
	}

	@Override
	public Collection<String> findDriverNamesBySequence(String sequence, String session) {

		return null;
	}

	@Override
	public Collection<String> findDriverRolePairsByBox(Collection<String> boxes,
			String session) {

		return null;
	}

	@Override
	public Collection<DriverLocal> findDriversByCG(String cgName) {

		return null;
	}

	@Override
	public Collection<DriverLocal> findDriversBySequence(String sequence,
			String session) {

		return null;
	}

	@Override
	public String findDriverSecondaryCGName(String driverName, String session, String sequence) {

		return null;
	}

	@Override
	public Set<DriverLocal> findEveryDriverOnServer() {

		return null;
	}

	@Override
	public Set<String> findSessionNamesByHWCGName(String cgName) {

		return null;
	}

	@Override
	public Set<String> findSessionNamesBySecondaryCGName(String cgName) {

		return null;
	}

	/**
	 * Holds no resources, so this and shutdown are empty.
	 */
	@Override
	public void initialize() {

	}

	@Override
	public void insertDriver(DriverLocal driverLocal, SessionDBCmdHandler db)
			throws CSMDBException {

	}

	@Override
	public void shutdown() {


	}

	@Override
	public void updateDriverControl(DriverControl driver,
			SessionDBCmdHandler db) throws CSMDBException {

	}

	@Override
	public void updateDriverControl(DriverControl driver) {

	}

	@Override
	public void updateDriverHWCGName(String driverID, String sessionName, String cgName,
			String sequenceName, DBCmdHandler db) throws CSMDBException {

	}

	@Override
	public void updateDriverSecondaryCGName(String driverID, String sessionName,
			String cgName, String sequenceName, DBCmdHandler db) throws CSMDBException {

	}

}
