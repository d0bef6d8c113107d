/*
 * Applies a new license on the server, using base64 key-file content when it is present and the
 * tryBuyKey string otherwise. After a non-null result, it rechecks the HA license status and
 * records the result, and any failure is recorded as an exception. Available session types are
 * queried again after every run, whether or not the update succeeded.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.HAStatusHandler;

import javax.xml.bind.DatatypeConverter;

public class UpdateLicenseKeyCommand extends Command {

    private String tryBuyKey = null;
    private String keyFile = null;

    public UpdateLicenseKeyCommand(String tryBuyKey, String keyFile) {

        this.tryBuyKey = tryBuyKey;
        this.keyFile = keyFile;

    }

    @Override
    public void doWork() {

        logger.entry("doWork");

        LicenseResult result = null;
        try {
            // The key file wins when both values are given; when both are null, no call is made
            // and no result is added.
            if (keyFile != null) {
                // key file content is base64 encoded
                result = getClient().getSessionMgr().updateLicenseFile(DatatypeConverter.parseBase64Binary(keyFile));
            } else if (tryBuyKey != null) {
                result = getClient().getSessionMgr().updateLicense(tryBuyKey);
            }

        } catch (CSMException csme) {
            logger.error("doWork#" + this.taskId, "Error occurred while attempting to update license keys", csme);
            addException(csme);
        }
        if (result != null) {
        	// The HA check runs only after a result came back, before that result is added.
        	HAStatusHandler.checkForHALicense(); // check for an HA license
            addResult(result);
        }

        // Load/reload session types
    	CSMSystem.getInstance().sessHandler.queryAvailableSessionTypes();

        logger.exit("doWork");
    }

}
