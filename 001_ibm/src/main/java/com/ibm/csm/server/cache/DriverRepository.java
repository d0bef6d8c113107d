package com.ibm.csm.server.cache;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.driver.DriverAndSequenceNameFilter;
import com.ibm.csm.server.cache.driver.DriverBySequenceNameFilter;
import com.ibm.csm.server.cache.driver.DriverCGNameFilter;
import com.ibm.csm.server.cache.driver.DriverControlClassFilter;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Holds all driver objects in the model, grouped by the sessions
 * that contain them.  This information is retrieved from the db.
 */
public class DriverRepository implements IDriverRepository {

	private static final String REPOSITORY_DEBUG_PROPERTY = "com.ibm.csm.server.cache.DriverRepository.DEBUG";
	/**
	 * Read once when the repository is created and false by default; it gates entry and exit
	 * tracing only, not exception logging.
	 */
	private boolean debug = CSMConfiguration.get(REPOSITORY_DEBUG_PROPERTY, false); 
	
	/**
	 * The current initialization state of the object
	 */
	private enum InitializationState {
		Uninitialized,
		Initializing,
		Completed,
		ShuttingDown,
		Failed
	}
	
	/**
	 * Current state
	 */
	private InitializationState state = InitializationState.Uninitialized;
	
	
	/**
	 * Map of each session name to its map of drivers.
	 */
	private ConcurrentHashMap<String, SessionDriverMap> driversBySession = new ConcurrentHashMap<String, SessionDriverMap>();

	
	/**
	 * Readers block on this until initialize finishes. It is volatile because shutdown swaps in a
	 * new latch while unsynchronized readers in other threads read the field.
	 */
	private volatile CountDownLatch initializationLatch = new CountDownLatch(1);
	
	/**
	 * Set up the initial state of the repository.  This is a potentially expensive operation.
	 */
	@Override
	public synchronized void initialize()
	{
		final String METHOD = "initialize";
		logEntry(METHOD);

		try
		{
			// Re-initializing first clears the model through shutdown. That releases threads
			// waiting on the old latch and installs a new one, so they may see an empty or partial
			// model.
			if (state != InitializationState.Uninitialized){
				shutdown();
			}
			
			state = InitializationState.Initializing;
	
			// The model is filled only from the db; drivers inserted into the model earlier are
			// dropped by the shutdown above.
			Set<DriverLocal> drivers = SessionDBCmdHandler.findEveryDriverOnServer();	
			for (DriverLocal driver : drivers)
			{
				// This does not wait on the latch; a waiting call here would block forever, since
				// the latch is only counted down after the loop.
				insertDriverIntoObjectModel(driver);
			}
			state = InitializationState.Completed;
		}
		catch(Exception ex){
			logException(METHOD, ex);
			// On failure the drivers inserted before the exception stay in the model and the state
			// records Failed.
			state = InitializationState.Failed;
		}
		finally
		{
			// The countDown runs in finally, so a failed load still releases waiting readers
			// instead of blocking them forever.
			initializationLatch.countDown();
		}
		
		logExit(METHOD, state);
	}
	
	/**
	 * Clear out the model.
	 */
	@Override
	public synchronized void shutdown(){
		final String METHOD = "shutdown";
		logEntry(METHOD);

		// Both methods are synchronized, so initialize never observes this transient state.
		state = InitializationState.ShuttingDown;
		
		driversBySession.clear();
		
		state = InitializationState.Uninitialized;
		
		initializationLatch.countDown();
		// The old latch is counted down first so its waiters return. The fresh latch makes every
		// waiting method block until initialize runs again.
		initializationLatch = new CountDownLatch(1);
		
		logExit(METHOD, state);
	}

	/**
	 * Add the driver to the model
	 * @param driver new driver to add.
	 */
	@Override
	public void insertDriverIntoObjectModel(DriverLocal driver)
	{
		String sessionName = driver.getSessionName();

		// putIfAbsent makes concurrent inserts for one session share a single map. The new map is
		// thrown away when another thread stored one first.
		SessionDriverMap map = new SessionDriverMap(sessionName);
		SessionDriverMap prevMap = driversBySession.putIfAbsent(sessionName, map);
		
		if(prevMap != null){
			map = prevMap;
		}
		
		map.addDriver(driver);
	}
	
	private void waitForInitializationComplete(){
		try {
			// Latch waits follow the shared field, so a call made after shutdown waits on the new
			// latch.
			initializationLatch.await();
		} catch (InterruptedException ie){
			logException("waitForInitializationComplete", ie);
			// The interrupt flag is restored and the caller carries on without waiting, possibly
			// against a model that is not yet loaded.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Insert a Driver Local object into the database and into the model.
	 * @param driverLocal the driver local to insert
	 * @param db command handler used to access the database
	 * @throws CSMDBException
	 */
	@Override
	public void insertDriver(DriverLocal driverLocal, SessionDBCmdHandler db) throws CSMDBException{
		final String METHOD = "insertDriver";
		logEntry(METHOD, driverLocal.getDriverName(), driverLocal.getSessionName(), driverLocal.getSequenceName(), driverLocal.getControlClass());
		
		waitForInitializationComplete();
		try {
			// The db is written before the model, so the model gains the driver only if the db
			// insert succeeded.
			db.insertDriver(driverLocal);
			insertDriverIntoObjectModel(driverLocal);
		}
		catch(Throwable t){
			logException(METHOD, t);
			if(t instanceof CSMDBException){
				throw (CSMDBException)t;
			}
			if(t instanceof RuntimeException){
				throw (RuntimeException)t;
			}
			if(t instanceof Error){
				throw (Error)t;
			}
		}
		logExit(METHOD);
	}
	
	/**
	 * Delete all drivers associated with the session.
	 * @param sessionName session whose drivers are being deleted
	 * @param db the command handler used to access the database
	 */
	@Override
	public void deleteAllDrivers(String sessionName, SessionDBCmdHandler db) throws CSMDBException{
		final String METHOD = "deleteAllDrivers";
		logEntry(METHOD, sessionName);
		
		waitForInitializationComplete();

		// If the db delete throws, the session stays in the model unchanged.
		db.deleteAllDrivers(sessionName);

		//The whole session map is dropped rather than removing the drivers one by one.
		driversBySession.remove(sessionName);
		
		logExit(METHOD);
	}

	/**
	 * Determine if the specific driver is represented in the repository.
	 * @param driver The driver to look for
	 * @return true if it exists, false otherwise
	 */
	@Override
	public boolean hasDriver(DriverLocal driver)
	{
		final String METHOD = "hasDriver";
		// A null driver returns false at once, without waiting for initialization.
		if (driver == null)
		{
			logExit(METHOD, "Null driver - returning false");
			return false;
		}

		logEntry(METHOD, driver.getDriverName(), driver.getSessionName(), driver.getSequenceName());

		waitForInitializationComplete();
		
		SessionDriverMap map = driversBySession.get(driver.getSessionName());
		if (map == null) {
			logExit(METHOD, "The session " + driver.getSessionName() + " does not exist.");
			return false;
		}
		
		// A match needs the same session, sequence name and driver name; other fields of the
		// driver are ignored.
		boolean exists = map.hasDriversMatching(new DriverAndSequenceNameFilter(driver.getSequenceName(), driver.getDriverName()));
		
		logExit(METHOD, exists);
		return exists;
	}
	

	/**
	 * Delete the driver from the db and from the model.
	 * @param driver the driver to delete
	 * @param db the command handler used to access the db
	 */
	@Override
	public void deleteDriver(DriverLocal driver, SessionDBCmdHandler db) throws CSMDBException{
		final String METHOD = "deleteDriver";
		logEntry(METHOD, driver.getDriverName(), driver.getSessionName(), driver.getSequenceName());

		waitForInitializationComplete();

		db.deleteDriver(driver.getDriverName(), driver.getSessionName(), driver.getSequenceName() );
		// The model is changed only after the db delete returned without an exception.
		removeDriverFromObjectModel(driver);
		
		logExit(METHOD);
	}
	
	/**
	 * Given a driver, dissociate it from the containers that are part of the model, but
	 * do not delete it from the underlying storage.
	 * @param driver the driver to remove from the cache
	 */
	@Override
	public void removeDriverFromObjectModel(DriverLocal driver)
	{
		final String METHOD = "removeDriverFromObjectModel";
		logEntry(METHOD, driver.getDriverName(), driver.getSessionName(), driver.getSequenceName());

		// This does not wait for initialization. Every cached driver with the same session,
		// sequence and name is removed, not just the given instance.
		SessionDriverMap map = driversBySession.get(driver.getSessionName());
		
		if(map != null){
			Collection<DriverLocal> drivers = map.getDrivers(new DriverAndSequenceNameFilter(driver.getSequenceName(), driver.getDriverName()));
			for(DriverLocal d : drivers){
				map.removeDriver(d);
			}
		}
		
		logExit(METHOD);
	}


	/**
	 * Get the drivers using the given name, regardless of sequence name 
	 * @param driverName name of the driver to retrieve
	 * @return A collection of all matching driver names
	 */
	@Override
	public Collection<DriverLocal> findAllDrivers(String driverName) {
		waitForInitializationComplete();

		// Results from all sessions are merged into one set, so drivers equal by equals appear
		// once.
		Set<DriverLocal> drivers = new HashSet<DriverLocal>();
		for(SessionDriverMap driverMap : driversBySession.values()){
			Set<DriverLocal> driversInSession = driverMap.getDriversLikeName( driverName);
			drivers.addAll(driversInSession);
		}
		return drivers;
	}
	
	/**
	 * Find all drivers, across every session, matching the two names provided.
	 * @param driverName the first name to match
	 * @param sessionName the second name to match
	 * @return all matching driver local objects
	 */
	@Override
	public Collection<DriverLocal> findAllDrivers(String driverName, String sessionName) {
		waitForInitializationComplete();
		
		Set<DriverLocal> drivers = new HashSet<DriverLocal>();
		for(SessionDriverMap driverMap : driversBySession.values()){
			Set<DriverLocal> driversInSession = driverMap.getDriversLikeNames( driverName, sessionName);
			drivers.addAll(driversInSession);
		}
		return drivers;
	}

	/**
	 * Find every driver, in any session, that uses the given control class.
	 * @param controlClass the control class the drivers must use
	 * @return A collection of all matching drivers.
	 */
	@Override
	public Collection<DriverLocal> findAllDriversByControlClass(String controlClass) {
		waitForInitializationComplete();

		Set<DriverLocal> drivers = new HashSet<DriverLocal>();
		for(SessionDriverMap driverMap : driversBySession.values()){
			Set<DriverLocal> driversInSession = driverMap.getDrivers(new DriverControlClassFilter(controlClass));
			drivers.addAll(driversInSession);
		}
		return drivers;
	}

	/**
	 * Find the drivers in a session that match the given name.
	 * @param driverName name of the driver to retrieve
	 * @param sessionName name of the session the drivers are in
	 * @return the drivers who satisfy the parameters.
	 */
	@Override
	public Collection<DriverLocal> findAllDriversInSession(String driverName, String sessionName) {
		waitForInitializationComplete();

		Set<DriverLocal> drivers = new HashSet<DriverLocal>();
		SessionDriverMap map = driversBySession.get(sessionName);
		// An unknown session yields an empty set, never null.
		if(map == null){return drivers;}
		
		Set<DriverLocal> driversForSession = map.getDriversLikeName( driverName);
		drivers.addAll(driversForSession);
		
		return drivers;
	}

	/**
	 * Retrieve the HW CG Name of the driver given its name, session, and
	 * sequence name.
	 * @param driverName name of the driver
	 * @param session name of session driver is a part of
	 * @param sequence name of sequence driver is a part of
	 * @return the name of the HW CG Name of the driver.  If this driver is not in the 
	 * HW CG Name, null is returned.
	 */
	@Override
	public String findDriverHWCGName(String driverName, String session, String sequence) {
		waitForInitializationComplete();

		DriverLocal driver = findDriver(driverName, session, sequence);
		if (driver == null) {
			return null;
		}
		String cgName = driver.getHwConsistencyGroupName();
		// An empty CG name is reported as null, so callers see "no CG" the same way for both.
		if ("".equals(cgName)) {
			cgName = null;
		}
		return cgName;
	}
	
	/**
	 * Retrieve the Secondary CG Name of the driver given its name, session, and
	 * sequence name.
	 * @param driverName name of the driver
	 * @param session name of session driver is a part of
	 * @param sequence name of sequence driver is a part of
	 * @return the name of the Secondary CG Name of the driver.  If this driver is not in the 
	 * secondary CG Name, null is returned.
	 */
	@Override
	public String findDriverSecondaryCGName(String driverName, String session, String sequence) {
		waitForInitializationComplete();

		DriverLocal driver = findDriver(driverName, session, sequence);
		if (driver == null) {
			return null;
		}
		String cgName = driver.getSecondaryCGName();
		if ("".equals(cgName)) {
			cgName = null;
		}
		return cgName;
	}
	
	/**
	 * This does not wait for initialization; the public callers wait first.
	 */
	private DriverLocal findDriver(String driverName, String session, String sequence){
		SessionDriverMap map = driversBySession.get(session);
		if(map == null){return null;}
		
		DriverFilter filter = new DriverAndSequenceNameFilter(sequence, driverName);
		Set<DriverLocal> driversForSession = map.getDrivers(filter );
		
		if(driversForSession.isEmpty()){return null;}
		
		// When several drivers match, whichever the set's iterator yields first is returned; this
		// code guarantees no order.
		return driversForSession.iterator().next();
	}
	
	/**
	 * Retrieve a driver using the driver's identifier
	 * @param driverId driver identifier for the driver to find
	 * @return the referenced driver, or null if the driver name does not exist
	 */
	@Override
	public DriverLocal findDriver(DriverIdentifier driverId) {
		waitForInitializationComplete();

		// The identifier must not be null.
		return findDriver(driverId.getDriverName(), driverId.getSessionName(), driverId.getSequenceName());
	}
	
	/**
	 * Retrieve the drivers from the repository given the session name.
	 * @param session name of the session whose drivers are being retrieved.
	 * @return A collection of all the drivers in the session
	 */
	@Override
	public Collection<DriverLocal> findDriverLocalsBySession(String session){
		waitForInitializationComplete();

		Set<DriverLocal> matchingDrivers = new HashSet<DriverLocal>();

		SessionDriverMap map = driversBySession.get(session);
		if(map != null){
			matchingDrivers.addAll(map.getAllDrivers());
		}
		
		return matchingDrivers;
	}

	/**
	 * Return the names of all the drivers in the given sequence.
	 * @param sequence name of the sequence whose driver's names are being returned
	 * @param session name of the session whose drivers are being returned
	 * @return a list of all the names of the drivers in the sequence
	 */
	@Override
	public Collection<String> findDriverNamesBySequence(String sequence, String session) {
		waitForInitializationComplete();

		// Names go into a list, so two drivers with the same name give two entries.
		List<String> driverNames = new ArrayList<String>();
		Collection<DriverLocal> drivers = findDriversBySequence(sequence, session);
		
		for(DriverLocal driver : drivers){
			driverNames.add(driver.getDriverName());
		}
		
		return driverNames;
	}
	
	/**
	 * Find all the role pairs (not role types) in the indicated boxes and session.
	 * @param boxNames box names being queried
	 * @param session name of session to retrieve drivers for
	 * @return the list of all role pairs for the query described above.
	 */
	@Override
	public Collection<String> findDriverRolePairsByBox(Collection<String> boxNames, String session) {
		waitForInitializationComplete();

		Set<String> rolePairs = new HashSet<String>();
		SessionDriverMap map = driversBySession.get(session);

		if(map != null){
			rolePairs.addAll(map.getDriverRolePairsByBox(boxNames));
		}
		return rolePairs;
	}
	
	/**
	 * Find all the drivers using the given CG.
	 * @param cgName the name of the CG that all drivers must have
	 * @return a list of all the drivers using the given CG.
	 */
	@Override
	public Collection<DriverLocal> findDriversByCG(String cgName) {
		waitForInitializationComplete();

		Set<DriverLocal> drivers = new HashSet<DriverLocal>();
		DriverFilter filter = new DriverCGNameFilter(cgName);
		
		for(SessionDriverMap driverMap : driversBySession.values()){
			Set<DriverLocal> driversInSession = driverMap.getDrivers(filter);
			drivers.addAll(driversInSession);
		}
		
		return drivers;
	}
	
	/**
	 * Retrieve all the drivers in a sequence.
	 * @param sequence name of the sequence whose drivers are being retrieved
	 * @param session name of the session whose drivers are being retrieved
	 * @return A collection of all the drivers in the sequence.
	 */
	@Override
	public Collection<DriverLocal> findDriversBySequence(String sequence, String session) {
		waitForInitializationComplete();

		Set<DriverLocal>  drivers = new HashSet<DriverLocal>();
		
		SessionDriverMap map = driversBySession.get(session);
		if(map != null){
			drivers.addAll(map.getDrivers(new DriverBySequenceNameFilter(sequence)));
		}
		
		return drivers;
	}

	/**
	 * Return all the drivers in the given session.
	 * @param session Name of the session whose drivers are being returned
	 * @return a list of all the names of the drivers in the session
	 */
	@Override
	public Collection<String> findDriversBySession(String session) {
		waitForInitializationComplete();

		// Names go into a list without dedup; an unknown session gives an empty list.
		List<String> driverNames = new ArrayList<String>();

		SessionDriverMap map = driversBySession.get(session); 
		if(map == null){
			return driverNames;
		}
		
		for(DriverLocal driver : map.getAllDrivers()) {
			driverNames.add(driver.getDriverName());
		}

		return driverNames;
	}
	
	/**
	 * Return all the drivers on the server.
	 * @return a list of all the drivers on the server.
	 */
	@Override
	public Set<DriverLocal> findEveryDriverOnServer() {
		waitForInitializationComplete();

		Set<DriverLocal> drivers = new HashSet<DriverLocal>();
		
		for(SessionDriverMap driverMap : driversBySession.values()){
			Set<DriverLocal> driversInSession = driverMap.getAllDrivers();
			drivers.addAll(driversInSession);
		}
		
		return drivers;
	}


	/**
	 * Return all the session names which use the given Primary CG
	 * (only the PRIMARY CG role).
	 * @param cgName name of the CG to look for
	 * @return all session names which use the CG as primary CG
	 */
	@Override
	public Set<String> findSessionNamesByHWCGName(String cgName) {
		waitForInitializationComplete();
		return findSessionNamesByCGName(cgName, DriverCGNameFilter.Scope.Primary);
	}
	

	/**
	 * Return all the sessions names which use the given secondary
	 * CG.
	 * @param cgName name of the CG to query
	 * @return the list of session names which use the CG
	 */
	@Override
	public Set<String> findSessionNamesBySecondaryCGName(String cgName){
		waitForInitializationComplete();
		return findSessionNamesByCGName(cgName, DriverCGNameFilter.Scope.Secondary);
	}
	
	
	/**
	 * This does not wait for initialization; both public callers wait first. The set holds each
	 * session name at most once.
	 */
	private Set<String> findSessionNamesByCGName(String cgName, DriverCGNameFilter.Scope scope){
		Set<String> matchingSessions = new HashSet<String>();
		DriverFilter filter = new DriverCGNameFilter(cgName, scope);
		
		for (SessionDriverMap driverMap : driversBySession.values()){
			if (driverMap.hasDriversMatching(filter)){
				matchingSessions.add(driverMap.getSessionName());
			}
		}
		
		return matchingSessions;
	}

	/**
	 * Update the state of the driver on this server.
	 * @param driver data used to update driver state
	 * @param db command handler used to access the db
	 */
	@Override
	public void updateDriverControl(DriverControl driver, SessionDBCmdHandler db) throws CSMDBException{
		waitForInitializationComplete();

		// Only the db is written; cached DriverLocal objects are not changed here.
		db.updateDriverControl(driver);
	}

	/**
	 * Update the state of the driver.
	 * @param driverState data used to update driver state
	 */
	@Override
	public void updateDriverControl(DriverControl driverState) {
		final String METHOD = "updateDriverControl";
		waitForInitializationComplete();

		SessionDBCmdHandler dbh = null;
		try {
			// This opens its own handler and closes it in finally. db failures are logged and not
			// thrown to the caller.
			dbh = new SessionDBCmdHandler();
			dbh.updateDriverControl(driverState);
		}
		catch (CSMDBException e1) {
			Log.exception(this, METHOD + ": exception modifying pair info", e1);
		}
		finally {
			if (dbh != null)
				try {
					dbh.close();
				}
				catch (CSMDBException e2) {
					Log.exception(this, METHOD + ": exception closing connection", e2);
				}
		}
	}
	
    /**
     * This method updates the HW CG Name field in the driver_local record for the deviceId
     * that has a driver name = driverID and a session name = sessionName.
     * 
     * @param  driverID:   the name of the driver.
     * @param  sessionName:  the session name that the current driver participates in.
     * @param  cgName:     the new HW CG Name that will be set in the driver_local table.
     * @param  sequenceName: the sequence name that the current driver participates in.
	 * @param  db:         handle to the DB command handler
     *
     * @exception CSMDBException:  DB exception happened.
     */
    @Override
    public void updateDriverHWCGName(String     driverID,
    		                         String     sessionName,
    						         String     cgName,
    						         String     sequenceName,
    						         DBCmdHandler db)
    	throws CSMDBException
    {
    	final String METHOD = "udpateDriverHWCGName";
		logEntry(METHOD, driverID, sessionName, cgName, sequenceName);
		
		waitForInitializationComplete();

		// The cached driver is changed only after the db update succeeded. A driver missing from
		// the model is skipped silently.
		SessionDBCmdHandler.updateDriverHWCGName(db, driverID, sessionName, cgName, sequenceName );
		
		DriverLocal driver = findDriver(driverID, sessionName, sequenceName);
		if(driver != null){
			driver.setHwConsistencyGroupName(cgName);
		}
		
		logExit(METHOD);
    }

    /**
     * This method updates the Secondary CG Name field in the driver_local record for the deviceId
     * that has a driver name = driverID and a session name = sessionName.
     *
     * @param  driverID:   the name of the driver.
     * @param  sessionName:  the session name that the current driver participates in.
	 * @param  cgName:     the new secondary CG Name that will be set in the driver_local table.
     * @param  sequenceName: the sequence name that the current driver participates in.
	 * @param db the dbCmdHandler for updating
     *
     * @exception CSMDBException:  DB exception happened.
     */
    @Override
	public void updateDriverSecondaryCGName(String driverID, String sessionName, String cgName, String sequenceName,
			DBCmdHandler db) throws CSMDBException
	    {
    	final String METHOD = "updateDriverSecondaryCGName";
		logEntry(METHOD, driverID, sessionName, cgName, sequenceName);
		
		waitForInitializationComplete();

		// The cache follows the db: it is updated only if this call returns, and a missing cached
		// driver is ignored.
		SessionDBCmdHandler.updateDriverSecondaryCGName(db, driverID, sessionName, cgName, sequenceName );

		DriverLocal driver = findDriver(driverID, sessionName, sequenceName);
		if(driver != null){
			driver.setSecondaryCGName(cgName);
		}
		logExit(METHOD);
	}

	/**
	 * This method updates the driver name field in the driver_local record for the driver
	 * that has a driver name = driverID and a session name = parentSessionName.
	 * 
	 * @param  driverID:   the name of the driver.
	 * @param  newDriverName:     the new driverID that will be set in the driver_local table.
	 * @param  parentSessionName:  the session name that the current driver participates in.
	 * @param  sequenceName:      the sequence name that the current driver participates in.
	 *
	 * @exception CSMDBException:  DB exception happened.
	 * @exception IllegalArgumentException: the new driver name is null or empty.
	 */

	@Override
	public void changeDriverName(String driverID, String newDriverName, String parentSessionName, String sequenceName) throws CSMDBException 
	{
		final String METHOD = "changeDriverName";
		logEntry(METHOD, driverID, newDriverName, parentSessionName, sequenceName);
		// Checked before waiting for initialization, so invalid input fails at once even while the
		// model is loading.
		if ((newDriverName == null) || "".equals(newDriverName)) {
			logExit(METHOD, "New naame is not valid");
			throw new IllegalArgumentException("Cannot set driver name to null or the empty string");
		}

		waitForInitializationComplete();

		// A fresh handler is owned by this method. A close failure is logged so it does not
		// replace an exception from the rename.
		DBCmdHandler db = new DBCmdHandler();
		try 
		{
			SessionDBCmdHandler.changeDriverName(db, driverID, newDriverName, parentSessionName, sequenceName);
			
			DriverLocal driver = findDriver(driverID, parentSessionName, sequenceName);
			if(driver != null){
				// The cached object is renamed in place after the db change succeeded.
				driver.setDriverName(newDriverName);
			}
			
		} finally
		{
			try 
			{
				db.close();
			} catch (CSMDBException e2)
			{
				logException(METHOD, e2);
			}
		}
		logExit(METHOD);
	}
	
	/**
	 * Only log messages if the associated flag is specified in the property file.
	 */
	private void logEntry(String methodName, Object... parms){
		// The argument array is built even when debug is off; only the log call is skipped.
		if(debug){Log.entry(this, methodName, parms);}
	}
	
	/**
	 * Only log messages if the associated flag is specified in the property file.
	 */
	private void logExit(String methodName, Object retValue){
		if(debug){Log.exit(this, methodName, retValue);}
	}
	
	/**
	 * Only log messages if the associated flag is specified in the property file.
	 */
	private void logExit(String methodName){
		if(debug){Log.exit(this, methodName);}
	}
	
	/**
	 * Log exceptions the repository encounters.  These are always logged.
	 */
	private void logException(String methodName, Throwable t){
		Log.exception(this, methodName, t);
	}
	
}
