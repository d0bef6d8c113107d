/*
 * Fills a cached table with every copyset in a session, one row per copyset and one cell per
 * element. The constructor sizes the table, registers it under the caller's key and fetches the
 * CSM client from the default connection. doWork then asks the session manager for a minimal
 * copyset listing and writes each element as volume XML in the caller's locale. Single-role
 * sessions get an extra size column, and the output carries only the table key.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.SessionCopySetsTable;
import com.ibm.storage.csm.system.Session;

import java.util.List;

public class QuerySessionCopySetsTableCommand extends Query {

	private Session mSession = null;
	private CachedTable mTable = null;
	private ClientProcessor client = null;
	/**
	 * The field is static, so all instances share it, and each construction replaces it.
	 */
	private static InternalClient csmClient = null; 
	private final int roleCount;
	public static final int SIZE_INDEX = 1;
	
	/**
	 * Query CopySets command constructor.
	 * 
	 * @param session to query for copysets.
	 * @param client processor
	 * @param key is the id for table
	 */
	public QuerySessionCopySetsTableCommand(ClientProcessor client, Session session, String key) {
		this.mSession = session;
		final CachedTableManager ctm = CachedTableManager.getInstance();
		this.roleCount = session.getRoles().length;
		// if only 1 role, then add a size column
		if (roleCount == 1){
			this.mTable = new SessionCopySetsTable(0, this.roleCount+1, true);
		} else {
			this.mTable = new SessionCopySetsTable(0, this.roleCount, false);
		}
		ctm.insertCachedTable(key, this.mTable);
		this.client = client;
		getCSMClient();
	}

	private void getCSMClient() {
		final ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
		// The default connection must be a CSMConnectionAgent; any other agent makes this cast
		// throw ClassCastException out of the constructor.
		csmClient = ((CSMConnectionAgent)agent).getCSMClient();
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		CopysetInfo copysetinfo = null;
		try {
			synchronized (mTable) {
				logger.debug("doWork", "Querying for all copysets in the session: " + mSession);
				copysetinfo = csmClient.getSessionMgr().getAllCopysetsMinimal(mSession.getSessionName());
				addResult(copysetinfo);
				if (copysetinfo.getResultType() == 0) {
					final CopySet[] copysets = copysetinfo.getCopysets();
					for( int i = 0; i < copysets.length; i++) {
						List<Element> elements = copysets[i].getElements();
						// if only 1 role, then add a size column
						String rowData[] = new String[this.roleCount+(roleCount == 1?1:0)];
						
						for (int j = 0; j < elements.size(); j++){
							Element e = elements.get(j);
							Volume v = new Volume(e);
							Capacity capacity = Capacity.fromElement(e);
							rowData[j] = v.getAsXML(client.getLocale());
							// Each pass through the loop writes the size cell from that element's
							// capacity in GiB, so the last element's value is the one kept.
							if (this.roleCount == 1){
								rowData[SIZE_INDEX] = capacity.localizedString(client.getLocale(),
										"GiB");
							}
						}
						Row row = new Row(rowData);
						// Linking the copyset to its row keeps the copyset reachable from the
						// table.
						row.setLinkedObject(copysets[i]);
						mTable.addRow(row);
					}
					setOutput("<result id=\"getCopySets\" key=\"" + mTable.getKey() + "\" ></result>");
				}
			}
		}  catch (final Exception e) {
			logger.error("doWork", e.getMessage(), e);
			addException(e);
		}

		logger.exit("doWork");
	}
}
