/*
 * Asks the ESS manager for a storage system's feature codes. When the answer reports multi-target
 * support, it adds a "MultiTarget" feature to that system. Other storage system types are left
 * untouched, and an unsuccessful result or a CSMException is only logged.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.StorageSystem;

import java.util.HashSet;
import java.util.Set;

public class QueryFeatureCodes extends Task {

	private static final String CLASS = "QueryFeatureCodes";

	private final StorageSystem storageSystem;

	public QueryFeatureCodes(StorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public void doWork() {
		final String METHOD = "doWork";

		if (storageSystem instanceof ESSStorageSystem) {
			final ESSStorageSystem ess = (ESSStorageSystem) storageSystem;
			try {
				final QueryFeatureCodeResult res = getClient().getESSMgr().queryFeatureCodes(
						ess.getDeviceName());
				logger.info(METHOD, "Device: " + ess.getDeviceName() + " result:" + res);
				if (res.isSuccessful()) {
					// Only multi-target support is read from the result; no other feature code is
					// turned into a feature here.
					if (res.isMultiTargetSupported()) {
						final Set<String> features = new HashSet<String>(1);
						features.add("MultiTarget");
						ess.addFeatures(features);
					}
				} else {
					logger.error(METHOD, res.toString());
				}
			} catch (final CSMException e) {
				logger.error(CLASS, METHOD, e);
			}
		}
	}

	@Override
	public void shutDown() {
	}

}
