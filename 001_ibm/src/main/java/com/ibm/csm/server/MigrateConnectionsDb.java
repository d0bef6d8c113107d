/*
 * Re-encrypts the PASSWORD column of every row in EC.CONNECTIONS. getAllConnections reads the
 * whole table, decrypting each password with the old Schryption into a descriptor. initiate then
 * encrypts each password with the new one and writes it back to its row by ID. A row that fails is
 * logged and clears the static success flag without stopping the run. An exception while reading
 * the table ends the run with false.
 */
package com.ibm.csm.server;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Migrates the passwords stored in the EC.CONNECTIONS table from the old
 * encryption to the new one.
 *
 *
 */
public class MigrateConnectionsDb {

	private static final String CLASS = "MigrateConnectionsDb";
	/**
	 * Reset to true at the start of each initiate. Set to false by initiate and by both helpers
	 * for any row that fails, so the return value covers failures in every step.
	 */
	private static boolean success;

	/**
	 * Re-encrypts all stored connection passwords.
	 *
	 * @param db
	 * @param schOld
	 * @param schNew
	 * @return true if every password was migrated
	 */
	public static boolean initiate(DBCmdHandler db, Schryption schOld, Schryption schNew) {

		final String METHOD = "initiate";
		success = true;

		Log.entry(CLASS, METHOD);

		try {
			// Every row is read and decrypted before any update is issued.
			Collection<ConnectionDescriptor> descriptorList = getAllConnections(db, schOld);
			for (ConnectionDescriptor descriptor : descriptorList) {

				if (descriptor != null) {
					try {
						encryptAndUpdatePassword(db, descriptor, schNew);
					} catch (Exception ex) {
						Log.exception(CLASS, METHOD,
								"Error during password encryption migration for "
										+ descriptor.getNameAsStorageConnection(),
								ex);
						Log.message(CLASS, METHOD, "IWNH1303E", new String[] { descriptor.getNameAsStorageConnection() });
						success = false;
					}
				}
			}
		} catch (Exception e) {
			Log.exception(CLASS, METHOD, "(IWNH1303E) Error during password encryption migration for XIV connections",
					e);
			// Rows already updated before the exception stay updated even though false is
			// returned.
			return false;
		}

		Log.exit(CLASS, METHOD);

		return success;
	}

	private static Collection<ConnectionDescriptor> getAllConnections(DBCmdHandler db, Schryption sch)
			throws CSMDBException, Exception {
		final String METHOD = "getAllConnections";

		Collection<ConnectionDescriptor> descriptors = new ArrayList<ConnectionDescriptor>();

		String selection = "SELECT * FROM EC.CONNECTIONS";

		Log.entry(CLASS, METHOD);
		ResultSet rs = db.query(selection);
		while (rs.next()) {
			int id = rs.getInt("ID");
			String hostName = rs.getString("HOSTNAME");
			int port = rs.getInt("PORT");
			String username = rs.getString("USERNAME");

			String encryptedPassword = rs.getString("PASSWORD");
			String displayName = rs.getString("DISPLAYNAME");
			String systemID = rs.getString("SYSTEMID");
			int nodeNumber = rs.getInt("NODE");
			int enabled = rs.getInt("ENABLED");

			String password = null;
			rs.getString("CONNECTIONTYPE");

			try {
				// A row whose password cannot be decrypted is skipped by the continue below. It
				// gets no descriptor and keeps its old ciphertext in the table.
				password = sch.deschrypt(encryptedPassword);
			} catch (SchryptionException e) {
				password = encryptedPassword;

				Log.exception(CLASS, METHOD,
						"(IWNH1302E) Error decrypting passwords for " + (hostName + ":" + port), e);
				Log.message(CLASS, METHOD, "IWNH1303E", new String[] { (hostName + ":" + port) });
				success = false;
				continue;
			}

			ConnectionDescriptor desc = new GenericConnectionDescriptor();
			desc.setID(id);
			desc.setSocketAddress(InetSocketAddress.createUnresolved(hostName, port));
			desc.setAuthentication(new PasswordAuthentication(username, password.toCharArray()));
			desc.setDisplayName(displayName);
			desc.setSystemID(systemID);
			desc.setNode(nodeNumber);
			// Any positive ENABLED value means enabled; 0 or a negative value means disabled.
			desc.setEnabled((enabled > 0));

			descriptors.add(desc);
		}

		Log.exit(CLASS, METHOD);

		return descriptors;
	}

	private static void encryptAndUpdatePassword(DBCmdHandler db, ConnectionDescriptor desc, Schryption schNew) {
		final String METHOD = "encryptAndUpdatePassword";
		Log.entry(CLASS, METHOD);

		// Keyed by the row ID, so each row gets its own newly encrypted password.
		String sqlStr = "UPDATE EC.CONNECTIONS SET PASSWORD = ? WHERE ID = ?";
		// This is the plain text recovered in getAllConnections.
		String unencrypted = new String(desc.getAuthentication().getPassword());

		try {
			Object[] values;
			// The values follow the placeholder order: the new ciphertext first, then the row ID.
			values = new Object[] { schNew.encrypt(unencrypted), desc.getID() };
			try {
				db.update(sqlStr, values, new int[] { 0 });
			} catch (CSMDBException e) {
				Log.exception(CLASS, METHOD,
						"Error during password encryption migration for " + desc.getNameAsStorageConnection(), e);
				Log.message(CLASS, METHOD, "IWNH1303E", new String[] { desc.getNameAsStorageConnection() });
				// Database and encryption errors are handled here, so the catch around this call
				// in initiate sees only other exceptions.
				success = false;
			}
		} catch (SchryptionException e) {
			Log.exception(CLASS, METHOD,
					"(IWNH1301E) Error encrypting passwords for " + desc.getNameAsStorageConnection(), e);
			Log.message(CLASS, METHOD, "IWNH1303E", new String[] { desc.getNameAsStorageConnection() });
			success = false;
		}

		Log.exit(CLASS, METHOD);
	}

}
