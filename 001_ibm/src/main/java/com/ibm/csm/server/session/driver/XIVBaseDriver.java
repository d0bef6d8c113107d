package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;

import java.util.Collection;

/**
 * This class represents an abstract base class for XIV Drivers.
 * 
 */
public abstract class XIVBaseDriver extends DriverControl {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized; getHwProxy fetches it again after deserialization.
	 */
	private transient XIVManager hwProxy = null;
	
	public XIVBaseDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState) {
		return null;
	}

	@Override
	public void changePairStates(Collection<PairEvent> events,
			StateChangeEventListener listener) {
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		return false;
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}
	
	protected IXIVHardwareClient getXIVHardwareClient() {
		// The serial number is taken from the driver name, so the driver name must carry the XIV
		// element ID.
		String serial = XIVElementHelper.getSerialNumberFromID(driverName);
		XIVManager xivMgr = this.getHwProxy();
		return xivMgr.findXIVHardwareClient(serial);
	}
	
	protected XIVManager getHwProxy() {
		// Fetched on first use, which also restores the manager on a deserialized driver.
		if (hwProxy == null) {
			hwProxy = CSM.getXivHwMgr();
		}
		return hwProxy;
	}
	
	/**
	 * Store the consistency group in the driver.  This will overwrite any existing name
	 * Use null if you do not want any consistency group name in place
	 * @param consistencyGroup
	 */
	protected void saveConsistencyGroup(XIVConsistencyGroup consistencyGroup) {
		SessionDBCmdHandler dbh = null;
		try {
			// Update the persisted name
			dbh = new SessionDBCmdHandler();
			// Passing null stores a null name; on reading, an empty name is also treated as no
			// group.
			if (consistencyGroup != null) {
				Repository.driver.updateDriverHWCGName(driverName, sessionName, consistencyGroup.toString(), sequenceName, dbh);
			} else {				
				Repository.driver.updateDriverHWCGName(driverName, sessionName, null, sequenceName, dbh);
			}
		} catch (CSMDBException e) {
			// Database errors are only logged, so callers cannot tell whether the name was saved.
			Log.exception(this, "exception updating cgName", e);
		} finally {
			// The handler is closed even when the update failed; a failure to close is only
			// logged.
			if (dbh != null) {
				try {
					dbh.close();
				} catch (CSMDBException e) {
					Log.exception(this, "exception closing connection", e);
				}
			}
		}
	}
	
	/**
	 * Returns the XIV Consistency Group associated with the driver
	 * @return XIVConsistencyGroup.  Returns null if one could not be found.
	 */
	protected XIVConsistencyGroup getConsistencyGroup() {
		String cgName = getHwConsistencyGroupName();
		if (cgName == null) {
			return null;
		} else {
			return XIVConsistencyGroup.parse(cgName);
		}
	}
	
	/**
	 * Finds the hardware consistency group name as a string
	 * @return
	 */
	protected String getHwConsistencyGroupName() {
		String cgName = Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
		// An empty stored name counts as no group, the same as null, so getConsistencyGroup
		// returns null for both.
		if ("".equals(cgName)) {
			return null;
		} else {
			return cgName;
		}
	}
}
