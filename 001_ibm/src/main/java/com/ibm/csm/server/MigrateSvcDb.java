/*
 * For each stored server location, decrypts the password with schOld, encrypts it with schNew and
 * writes the result back through ServerMappingHelper.updateServerLocation. An encryption failure
 * affects only its own location, while any other exception stops the whole run.
 */
package com.ibm.csm.server;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

/**
 * Migrates the stored SVC server location passwords from the old encryption to the new one.
 */
public class MigrateSvcDb {

	private static final String CLASS = "MigrateSvcDb";

	/**
	 * Re-encrypts the password of every SVC server location.
	 *
	 * @return true if every password was migrated
	 */
	public static boolean initiate(DBCmdHandler db, Schryption schOld, Schryption schNew) {
		final String METHOD = "initiate";
		boolean success = true;
		Log.entry(CLASS, METHOD);
		try {
			for (ServerLocationMapping serverLoc : ServerMappingHelper.getAllServerLocations()) {
				// Null entries and locations without a password are skipped, and they do not count
				// as failures.
				if (serverLoc == null || serverLoc.getPassword() == null) {
					continue;
				}
				try {
					// If either the decryption or the encryption throws, setPassword is not called
					// and the location is not written.
					serverLoc.setPassword(schNew.encrypt(schOld.deschrypt(serverLoc.getPassword())));
					// The &= keeps success false once any update fails, while the loop goes on to
					// the remaining locations.
					success &= ServerMappingHelper.updateServerLocation(db, serverLoc);
				} catch (SchryptionException ex) {
					Log.exception(CLASS, METHOD, "Error during password encryption migration for " + serverLoc.getServerLocation(), ex);
					Log.message(CLASS, METHOD, "IWNH1303E", new String[] { serverLoc.getServerLocation() });
					success = false;
				}
			}
		} catch (Exception e) {
			// Any other exception ends the run and returns false without the exit trace; locations
			// updated before it stay updated.
			Log.exception(CLASS, METHOD, "(IWNH1303E) Error during password encryption migration for SVC connections", e);
			return false;
		}
		Log.exit(CLASS, METHOD);
		return success;
	}
}
