/*
 * Asks the ESS manager for candidate z/OS storage systems and outputs one empty StorageSystem
 * element per candidate. Each element gives the candidate's element ID as name, a type derived
 * from that ID, and the manufacturer as vendor. Output is set only when the result type is zero.
 * Any returned result is recorded, whether it succeeded or not.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.util.XMLUtils;

public class QueryZOSCandidatesTask extends Command {

	private static final String STORAGE_TAG = "StorageSystem";

	@Override
	public void doWork() {
		logger.entry("doWork");
		final InternalClient client = getClient();
		if (client == null) {
			return;
		}

		ServerMappingResult result = null;
		try {
			result = client.getESSMgr().getCandidateZOSStorageSystems();
			if (result.getResultType() == 0) {
				final StringBuffer xml = new StringBuffer();
				final ServerMappingResult[] candidates = result.getTheResults();
				for (int i = 0; i < candidates.length; i++) {
					final ZOSEssServerConfig serverConfig = (ZOSEssServerConfig) candidates[i].getServerConfig();
					final String elementID = serverConfig.getDeviceElementID();
					// The type comes from the element ID prefix: "DS6000…" gives DS6000, "DS8000…"
					// gives DS8000, and anything else stays ESS.
					String type = "ESS";
					if (elementID.startsWith("DS6000")) {
						type = "DS6000";
					} else if (elementID.startsWith("DS8000")) {
						type = "DS8000";
					}
					logger.info("doWork()", "Found candidate: " + elementID);
					xml.append(XMLUtils.createOpenTag(STORAGE_TAG, new String[] { "name", elementID,
							"type", type, "vendor",
							serverConfig.getManufacturer() }));
					xml.append(XMLUtils.createCloseTag(STORAGE_TAG));
				}

				setOutput(xml.toString());
			}
		} catch (final Exception csme) {
			logger.error("doWork", "Exception: ", csme);
			addException(csme);
		}
		// Recording happens after the try block, so a result obtained before a later exception is
		// still recorded.
		if (result != null) {
			addResult(result);
		}

		logger.exit("doWork");
	}

	@Override
	public void shutDown() {

	}
}
