/*
 * Fills a cached table of copyset rows for one session, instead of returning copyset XML. The
 * constructor creates the table with one column per session role and registers it under the
 * caller's key at once. doWork resolves the filter into device and subsystem pairs, queries the
 * storage device handler, and turns each matching copyset into a row through the session. Its
 * output is only a result element carrying the table key. Besides a device, subsystem or volume
 * ID, the filter may be a comma-separated list of volume IDs.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.RemoveCopySetsTable;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

public class QueryCopySetsTableCommand extends Query {

	private Session mSession = null;
	private String mFilter = null;
	private CachedTable mTable = null;
	private ClientProcessor client = null;

	/**
	 * Query CopySets command constructor.
	 * 
	 * @param session to query for copysets.
	 * @param filter is the filter by which to find resources in the session.  It may be
	 * a device id, a subsystem id, a volume id or a comma separated list of volume ids;
	 * null or "*" selects all copysets in the session.
	 * @param client processor
	 * @param key is the id for table
	 */
	public QueryCopySetsTableCommand(Session session, String filter, ClientProcessor client, String key) {
		this.mSession = session;
		this.mFilter = filter;
		final CachedTableManager ctm = CachedTableManager.getInstance();
		// The table starts with zero rows, and its column count equals the number of roles in the
		// session.
		this.mTable = new RemoveCopySetsTable(0, session.getRoles().length);
		ctm.insertCachedTable(key, this.mTable);
		this.client = client;
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		final String[][] deviceFilter = getDeviceFilterInfo(mFilter);
		CopysetInfo copysetinfo = null;
		
		String[] volumes = null;
		// The split entries line up index by index with the rows from getDeviceFilterInfo, which
		// splits the same string the same way.
		if (mFilter != null && mFilter.contains(","))
			volumes = mFilter.split(",");
		
		try {
			// Rows are added while this thread holds the table's monitor, so other code that
			// synchronizes on the same table never sees it half filled.
			synchronized (mTable) {
				final StringBuffer text = new StringBuffer();
				if (deviceFilter != null) {
					String lastDevice = null, lastSubSystem = null;
					for(int i = 0; i < deviceFilter.length; i++) {
						// Each row is matched against its own volume ID from the list, or against
						// the whole filter when there is no list.
						String tempFilter = (volumes == null)?mFilter:volumes[i];
						final boolean singleCpSet = ElementIdUtils.isVolumeId(tempFilter);
						
						String currDevice = deviceFilter[i][0];
						String currSubSystem = deviceFilter[i][1];
						
						// only query again when the device or subsystem changes
						if ((currDevice != null && !currDevice.equals(lastDevice)) || 
								(currSubSystem != null && !currSubSystem.equals(lastSubSystem))) {
						
							logger.debug("doWork", "Querying for copysets in device: "
									+ currDevice + ", SUBSYSTEM = " + currSubSystem);
							copysetinfo = StorageDeviceHandler.getCopySets(mSession.getSessionName(),
									currDevice, currSubSystem, false);
							
							if (copysetinfo.getResultType() != 0) {
								addResult(copysetinfo);
								break;
							}
							// The last device and subsystem advance only after a successful query,
							// because a failed query breaks out of the loop first.
							lastDevice = currDevice;
							lastSubSystem = currSubSystem;
						}
						
						// The current result is recorded once per row, so a reused query result is
						// recorded again for each entry that shares it.
						addResult(copysetinfo);
						
						logger.debug("doWork", "Found " + copysetinfo.getCopysets().length + " copysets.");
						final CopySet[] copysets = copysetinfo.getCopysets();

						for( int j = 0; j < copysets.length; j++) {
							if (singleCpSet) {
								if (copysets[j].getCopySetID().equalsIgnoreCase(tempFilter)) {
									Row row = mTable.createRow();
									row = mSession.copySetToRow(copysets[j], row, client);
									// copySetToRow may return null, and then no row is added for
									// that copyset.
									if (row !=null)
										mTable.addRow(row);
								}
							} else {
								Row row = mTable.createRow();
								row = mSession.copySetToRow(copysets[j], row, client);
								if (row !=null)
									mTable.addRow(row);
							}
						}
					}
					if (copysetinfo == null || copysetinfo.getResultType() == 0) {
						// The output names only the table key; the rows themselves live in the
						// cached table that the constructor registered.
						setOutput("<result id=\"getCopySets\" key=\"" + mTable.getKey() + "\" ></result>");
					}
				} else { //query on all copysets in the session.
					logger.debug("doWork", "Querying for all copysets in the session: " + mSession);
					copysetinfo = StorageDeviceHandler.getCopySets(mSession.getSessionName(), null, null);
					addResult(copysetinfo);
					if (copysetinfo.getResultType() == 0) {
						final CopySet[] copysets = copysetinfo.getCopysets();
						for( int i = 0; i < copysets.length; i++) {
							Row row = mTable.createRow();
							row = mSession.copySetToRow(copysets[i], row, client);
							if (row !=null)
								mTable.addRow(row);
						}
						if (mTable != null)
							setOutput("<result id=\"getCopySets\" key=\"" + mTable.getKey() + "\" ></result>");
						else
							setOutput(text.toString());
					}
				}
			}
		}  catch (final Exception e) {
			logger.error("doWork", e.getMessage(), e);
			addException(e);
		}

		logger.exit("doWork");
	}

	private String[][] getDeviceFilterInfo(String filter) {
		logger.entry("getDeviceFilterInfo - filter = " + filter);

		if (filter == null) {
			return (String[][]) null;
		}

		String[][] results = (String[][]) null;

		if (filter.equalsIgnoreCase("*")) {
			return (String[][]) null;
		} 
		
		// A comma list is handled before the other ID forms. Every entry is treated as a volume
		// ID, with its device and subsystem parsed from it and no device lookup.
		if (filter.contains(",")) {
			final String[] volumes = filter.split(",");
			results = new String[volumes.length][2];
			for (int i = 0; i < volumes.length; i++) {
				results[i][0] = ElementIdUtils.getDeviceId(volumes[i]);
				results[i][1] = ElementIdUtils.getSubsystemIdFromVolumeId(volumes[i]);
			}
			return results;
		}

		if (ElementIdUtils.isDeviceId(filter)) {
			logger.debug("getDeviceFilterInfo", "the filter is at the ESS level");
			final StorageSystem storageSystem = CSMSystem.getHWManager()
					.getStorageSystem(filter);
			if (storageSystem == null) {
				logger.exit("getDeviceFilterInfo", "warning! Device is invalid: "
						+ filter, null);
				return (String[][]) null;
			}
			final HWQueryResult result = StorageDeviceHandler.getSubsystems(storageSystem.getName(),  mSession.getSessionName());
			results = new String[result.getElementIDs().length][2];
			for (int i = 0; i < result.getElementIDs().length; i++) {
				results[i][0] = storageSystem.getName();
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
		
		logger.exit("getDeviceFilterInfo", (results == null) ? "no results" : "results[0] = " + results[0][0]
				+ ", results[1] = " + results[0][1], null);

		return results;
	}

}
