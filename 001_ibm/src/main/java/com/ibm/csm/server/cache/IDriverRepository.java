/*
 * Declares the driver cache contract: a lifecycle pair (initialize, shutdown), read-only lookups
 * by name, session, sequence, control class or CG, and updates. In DriverRepository, most methods
 * that pass a DBCmdHandler or SessionDBCmdHandler write to the database first and then adjust the
 * in-memory model, and most methods block until initialize has run.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.Collection;
import java.util.Set;

/**
 * Holds all driver objects in the model, grouped by the sessions
 * that contain them.  This information is retrieved from the db.
 */
public interface IDriverRepository {

    /**
     * DriverRepository reloads every driver from the database here, calling shutdown first if it
     * has already run, and releases waiting callers even on failure.
     */
    void initialize();

    void shutdown();

	Collection<DriverLocal> findAllDrivers(String driverName);

	Collection<DriverLocal> findAllDriversInSession(String driverName, String sessionName);

	Collection<DriverLocal> findAllDrivers(String driverName, String sessionName);

	Collection<DriverLocal> findAllDriversByControlClass(String controlClass);

	/**
	 * Returns null when the session or the driver and sequence pair is absent.
	 */
	DriverLocal findDriver(DriverIdentifier driverId);

	Set<DriverLocal> findEveryDriverOnServer();

	/**
	 * An empty CG name is returned as null, as is a missing driver.
	 */
	String findDriverHWCGName(String driverName, String session, String sequence);

	String findDriverSecondaryCGName(String driverName, String session, String sequence);

	Collection<DriverLocal> findDriversBySequence(String sequence, String session);

	Collection<String> findDriverNamesBySequence(String sequence, String session);
	
	Collection<String> findDriverRolePairsByBox(Collection<String> boxes, String session);
	
	Collection<String> findDriversBySession(String session);
	
	Collection<DriverLocal> findDriverLocalsBySession(String session);

	Collection<DriverLocal> findDriversByCG(String cgName);

	Set<String> findSessionNamesByHWCGName(String cgName);

	Set<String> findSessionNamesBySecondaryCGName(String cgName);

	/**
	 * A null or empty new name raises IllegalArgumentException before any database work.
	 */
	void changeDriverName(String origName, String newName, String session, String sequence) throws CSMDBException;

	void insertDriver(DriverLocal driverLocal, SessionDBCmdHandler db)	throws CSMDBException;

	/**
	 * Touches only the in-memory model, not the database.
	 */
	void insertDriverIntoObjectModel(DriverLocal driver);

	void deleteAllDrivers(String sessionName, SessionDBCmdHandler db) throws CSMDBException;

	void deleteDriver(DriverLocal driver, SessionDBCmdHandler db) throws CSMDBException;

	boolean hasDriver(DriverLocal driver);

	void removeDriverFromObjectModel(DriverLocal driver);

	void updateDriverControl(DriverControl driver, SessionDBCmdHandler db)	throws CSMDBException;

	/**
	 * Opens and closes its own handler, and logs database errors instead of throwing them.
	 */
	void updateDriverControl(DriverControl driver);

	void updateDriverHWCGName(String driverID, String sessionName, String cgName, String sequenceName, DBCmdHandler db) throws CSMDBException;

	void updateDriverSecondaryCGName(String driverID, String sessionName, String cgName, String sequenceName, DBCmdHandler db)	throws CSMDBException;

}
