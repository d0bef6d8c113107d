/*
 * Re-encrypts the two cluster passwords of each stored server location. initiate loads every
 * location through ServerMappingHelper and skips server types 3 and 4. For each remaining
 * location, updatePasswordEncryption decrypts with the old Schryption and encrypts with the new
 * one on the mapping object, and only then is the location written back. A failure for one
 * location makes the result false but does not stop the rest. A failure to load the list returns
 * false at once.
 */
package com.ibm.csm.server;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.util.Collection;

/**
 * Migrates the stored ESS server location passwords from the old encryption to the new one.
 *
 *
 */
public class MigrateEssDb {

	private static final String CLASS = "MigrateEssDb";

	/**
	 * Re-encrypts the cluster passwords of all server locations.
	 * 
	 * @param db
	 * @param schOld
	 * @param schNew
	 * @return true if every password was migrated
	 */
	public static boolean initiate(DBCmdHandler db, Schryption schOld, Schryption schNew) {

		final String METHOD = "initiate";

		// A local flag, so each run starts fresh and only initiate sets it.
		boolean success = true;

		Log.entry(CLASS, METHOD);

		try {
			Collection<ServerLocationMapping> serverLocList = ServerMappingHelper.getAllServerLocations();
			for (ServerLocationMapping serverLoc : serverLocList) {

				// server types 4 and 3 are not migrated here
				if (serverLoc != null && serverLoc.getServerType() != 4
						&& serverLoc.getServerType() != 3) {
					try {
						// A location is written back only when both decrypting and encrypting
						// succeeded. Otherwise its stored passwords in the database are left as
						// they were.
						boolean updated = updatePasswordEncryption(serverLoc, schOld, schNew);
						if (updated) {
							ServerMappingHelper.updateServerLocation(db, serverLoc);
						} else {
							success = false;
						}
					} catch (Exception ex) {
						Log.exception(CLASS, METHOD,
								"Error during password encryption migration for " + serverLoc.getServerLocation(), ex);
						Log.message(CLASS, METHOD, "IWNH1303E", new String[] { serverLoc.getServerLocation() });
						success = false;
					}
				}
			}
		} catch (Exception e) {
			Log.exception(CLASS, METHOD, "(IWNH1303E) Error during password encryption migration for ESS connections",
					e);
			return false;
		}

		Log.exit(CLASS, METHOD);

		return success;
	}

	private static boolean updatePasswordEncryption(ServerLocationMapping loc, Schryption schOld, Schryption schNew) {
		final String METHOD = "updatePasswordEncryption";

		String pwTextCluster0 = null;
		String pwTextCluster1 = null;

		Log.entry(CLASS, METHOD);

		try {
			// A null password stays null and is not re-encrypted. Both passwords are decrypted
			// before either is encrypted, so a decrypt failure leaves the mapping object
			// unchanged.
			pwTextCluster0 = loc.getPasswordCluster0() != null ? schOld.deschrypt(loc.getPasswordCluster0()) : null;
			pwTextCluster1 = loc.getPasswordCluster1() != null ? schOld.deschrypt(loc.getPasswordCluster1()) : null;
		} catch (SchryptionException e) {
			Log.exception(CLASS, METHOD, "(IWNH1302E) Error decrypting passwords for " + loc.getServerLocation(), e);
			Log.message(CLASS, METHOD, "IWNH1303E", new String[] { loc.getServerLocation() });
			Log.exit(CLASS, METHOD);
			return false;
		}

		try {
			if (pwTextCluster0 != null) {
				loc.setPasswordCluster0(schNew.encrypt(pwTextCluster0));
			}
			if (pwTextCluster1 != null) {
				loc.setPasswordCluster1(schNew.encrypt(pwTextCluster1));
			}
		} catch (SchryptionException e) {
			Log.exception(CLASS, METHOD, "(IWNH1301E) Error encrypting passwords for " + loc.getServerLocation(), e);
			Log.message(CLASS, METHOD, "IWNH1303E", new String[] { loc.getServerLocation() });
			Log.exit(CLASS, METHOD);
			return false;
		}

		Log.exit(CLASS, METHOD);

		return true;
	}

}
