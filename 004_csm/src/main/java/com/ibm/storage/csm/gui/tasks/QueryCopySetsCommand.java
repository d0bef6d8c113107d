/*
 * Builds an XML string of the copysets in one session, narrowed by a filter. getDeviceFilterInfo
 * first turns the filter into rows of device name and subsystem ID. doWork then queries the
 * storage device handler for each row, records each result, and appends the XML for every matching
 * copyset. When there are no rows, the whole session is queried instead. Exceptions are logged and
 * recorded on the query.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

public class QueryCopySetsCommand extends Query {

	private Session mSession = null;
	private String mFilter = null;

	/**
	 * Query CopySets command constructor.
	 * 
	 * @param session to query for copysets.
	 * @param filter is the filter by which to find resources in the session.  It may be
	 * a device id, a subsystem id or a volume id; null or "*" selects all copysets
	 * in the session.
	 */
	public QueryCopySetsCommand(Session session, String filter) {
		mSession = session;
		mFilter = filter;
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		// Null here means every copyset in the session is queried. That happens for a null or "*"
		// filter, and also for an unknown device or a filter that matches no ID form.
		final String[][] deviceFilter = getDeviceFilterInfo(mFilter);
		CopysetInfo copysetinfo = null;
		try {
			final StringBuffer text = new StringBuffer();
			if (deviceFilter != null) {
				for(int i = 0; i < deviceFilter.length; i++) {
					// A volume filter yields a single row, so this branch asks for the copyset of
					// that volume ID rather than for the whole subsystem.
					final boolean singleCpSet = ElementIdUtils.isVolumeId(mFilter);

					if (singleCpSet) {
						logger.debug("doWork", "Query copyset " + mFilter);
						copysetinfo = StorageDeviceHandler.getCopySet(mSession.getSessionName(),
								mFilter);
					} else {
						logger.debug("doWork", "Querying for copysets in device: "
								+ deviceFilter[i][0] + ", SUBSYSTEM = " + deviceFilter[i][1]);
						copysetinfo = StorageDeviceHandler.getCopySets(mSession.getSessionName(),
								deviceFilter[i][0], deviceFilter[i][1], false);
					}
					
					// Any nonzero result type counts as a failure. The result is still recorded so
					// the caller sees it, and the remaining rows are skipped.
					if (copysetinfo.getResultType() != 0) {
						addResult(copysetinfo);
						break;
					}
					addResult(copysetinfo);
					
					logger.debug("doWork", "Found " + copysetinfo.getCopysets().length + " copysets.");
					final CopySet[] copysets = copysetinfo.getCopysets();

					for( int j = 0; j < copysets.length; j++) {
						if (singleCpSet) {
							// With a volume filter, only copysets whose ID matches the filter,
							// ignoring case, are written out.
							if (copysets[j].getCopySetID().equalsIgnoreCase(mFilter)) {
								text.append(mSession.copySetToXML(copysets[j], getUser()));
							}
						} else {
							text.append(mSession.copySetToXML(copysets[j], getUser()));
						}
					}
				}
				// copysetinfo is still null when a device reports no subsystems, and the output is
				// then an empty string. After a failing row, no output is set.
				if (copysetinfo == null || copysetinfo.getResultType() == 0) {
					setOutput(text.toString());
				}
			} else { //query on all copysets in the session.
				logger.debug("doWork", "Querying for all copysets in the session: " + mSession);
				copysetinfo = StorageDeviceHandler.getCopySets(mSession.getSessionName(), null, null);
				addResult(copysetinfo);
				if (copysetinfo.getResultType() == 0) {
					final CopySet[] copysets = copysetinfo.getCopysets();
					for( int i = 0; i < copysets.length; i++) {
						text.append(mSession.copySetToXML(copysets[i], getUser()));
					}
					setOutput(text.toString());
				}
			}
		}  catch (final Exception e) {
			logger.error("doWork", e.getMessage(), e);
			addException(e);
		}

		logger.exit("doWork");
	}

	/**
	 * Maps the filter to {device name, subsystem ID} pairs. A device ID expands to one pair per
	 * subsystem that the device handler reports for this session. A subsystem ID yields its device
	 * plus itself. A volume ID yields its device and subsystem, both parsed from the ID. Null,
	 * "*", an unknown device and an unrecognized filter all return null.
	 */
	private String[][] getDeviceFilterInfo(String filter) {
		logger.entry("getDeviceFilterInfo - filter = " + filter);

		if (filter == null) {
			return (String[][]) null;
		}

		String[][] results = (String[][]) null;

		if (filter.equalsIgnoreCase("*")) {
			return (String[][]) null;
		} 

		if (ElementIdUtils.isDeviceId(filter)) {
			logger.debug("getDeviceFilterInfo", "the filter is at the ESS level");
			final StorageSystem device = CSMSystem.getHWManager()
					.getStorageSystem(filter);
			if (device == null) {
				logger.exit("getDeviceFilterInfo", "warning! Device is invalid: "
						+ filter, null);
				return (String[][]) null;
			}
			final HWQueryResult result = StorageDeviceHandler.getSubsystems(device.getName(),  mSession.getSessionName());
			results = new String[result.getElementIDs().length][2];
			for (int i = 0; i < result.getElementIDs().length; i++) {
				results[i][0] = device.getName();
				results[i][1] = result.getElementIDs()[i];
			}
			logger.exit("getDeviceFilterInfo", "multiple results being returned", null);
			return results;
		} else if (ElementIdUtils.isSubsystemId(filter)) {
			logger.debug("getDeviceFilterInfo", "Filter " + filter + " is a subsystem.");
			results = new String[1][2];
			results[0][0] = ElementIdUtils.getDeviceId(filter);
			results[0][1] = filter;
		} else if (ElementIdUtils.isVolumeId(filter)) {
			logger.debug("getDeviceFilterInfo", "Filter " + filter + " is a volume.");
			results = new String[1][2];
			results[0][0] = ElementIdUtils.getDeviceId(filter);
			results[0][1] = ElementIdUtils.getSubsystemIdFromVolumeId(filter);
		}
		
		if (results == null) {
			logger.exit("getDeviceFilterInfo", "Filter " + filter + " is not recognized.", null);
			return results;
		}
		logger.exit("getDeviceFilterInfo", "results[0] = " + results[0][0]
				+ ", results[1] = " + results[0][1], null);

		return results;
	}

}
