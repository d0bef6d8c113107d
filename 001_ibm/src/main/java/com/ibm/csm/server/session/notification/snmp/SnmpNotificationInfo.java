package com.ibm.csm.server.session.notification.snmp;

import com.ibm.csm.server.session.notification.AlertInfo;
import com.tivoli.snmp.data.OID;

/**
 * Class to hold all of the information required to create the
 * variables in an SNMP trap.
 *
 */
public class SnmpNotificationInfo extends AlertInfo {
    
    /** Actual Trap Data **/
    /** The specific trap number. **/
	private int specificTrap;

	/** The OID of the trap. */
	private OID oid;

	/** The types of arguments to convert. */
	private int[] argTypes;

	/** The OIDs of each argument to be set in the trap. */
	private OID[] argOIDs;

	/**
	 * Constructor, takes all of the information about the trap
	 * 
	 * @param specificTrap
	 *            The specific Trap number
	 * @param oid
	 *            The oid of the trap
	 * @param argTypes
	 *            The argument types
	 * @param argOIDs
	 *            The OIDs of the args in the trap.
	 * @param hashnames Names to return from the hash.
	 */
	public SnmpNotificationInfo(final int specificTrap, final OID oid, final String[] hashnames,
			final int[] argTypes, final OID[] argOIDs) {
		//SUPER
		super(hashnames);
		//Set it.
		this.specificTrap = specificTrap;
		// The OID and arrays are kept by reference. Their lengths are not compared with each other
		// or with the hash names.
		this.oid = oid;
		this.argTypes = argTypes;
		this.argOIDs = argOIDs;
	}

	/**
	 * Gets the specific trap number.
	 * 
	 * @return specifc Trap Number
	 */
	public int getSpecificTrap() {
		return specificTrap;
	}

	/**
	 * Set the specific trap number
	 * 
	 * @param specificTrap
	 *            The specific Trap number
	 */
	public void setSpecificTrap(final int specificTrap) {
		// The setters change this shared instance, so every holder sees the new values.
		this.specificTrap = specificTrap;
	}

	/**
	 * Gets the {@link OID}
	 * 
	 * @return oid
	 */
	public OID getOid() {
		return oid;
	}

	/**
	 * Sets the OID
	 * 
	 * @param oid
	 *            The oid to set
	 */
	public void setOid(final OID oid) {
		this.oid = oid;
	}

	/**
	 * Gets the array of argument types.
	 * 
	 * @return argTypes
	 */
	public int[] getArgTypes() {
		// Returns the stored array, not a copy.
		return argTypes;
	}

	/**
	 * Sets the array of argument types.
	 * 
	 * @param argTypes
	 *            The argument types.
	 */
	public void setArgTypes(final int[] argTypes) {
		this.argTypes = argTypes;
	}

	/**
	 * Gets the array of the argument OIDs.
	 * 
	 * @return argOIDs
	 */
	public OID[] getArgOIDs() {
		return argOIDs;
	}

	/**
	 * Sets the array of the argument OIDs.
	 * 
	 * @param argOIDs
	 *            The argOIDs to set
	 */
	public void setArgOIDs(final OID[] argOIDs) {
		this.argOIDs = argOIDs;
	}
}
