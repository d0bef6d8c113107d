/*
 * Holds the two constant key strings for stored passwords, one for the old level and one for the
 * current level. The private constructor means the class is never instantiated.
 */
package com.ibm.csm.server;

/**
 * The key strings given to Schryption to protect the device and connection passwords stored in
 * the database. rbpkOldStr is the key of the previous encryption level; CSM re-encrypts stored
 * passwords from it to rbpkStr when the stored level changes.
 */
public final class RBPK {

	public static final String rbpkOldStr = "csm.rbpk.level0.storage.passwords";

	public static final String rbpkStr = "csm.rbpk.level1.storage.passwords";

	private RBPK() {
	}
}
