/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;

import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;

/**
 * An SNMP v2c notification: a trap, or an inform that the manager acknowledges.
 */
public class SnmpV2Trap {

	/** The PDU type number of an inform request. */
	static final int INFORM = 6;

	public OctetString communityString;
	/** The PDU type number: 6 for an inform, else a trap. */
	public int operation = 7;

	private final List<SnmpVarBind> varBinds = new ArrayList<SnmpVarBind>();

	/**
	 * Adds a variable.
	 * 
	 * @param value an Integer, OctetString, OID, TimeTicks or IPAddress
	 * @throws IllegalArgumentException if the value is of no SNMP type
	 */
	public void addVarBind(OID oid, Object value) {
		SnmpVarBind varBind = new SnmpVarBind(oid, value);
		varBind.toSnmp4j();
		varBinds.add(varBind);
	}

	/** @return the PDU that sends this notification */
	PDU toSnmp4j() {
		PDU pdu = new PDU();
		pdu.setType(operation == INFORM ? PDU.INFORM : PDU.TRAP);
		for (SnmpVarBind varBind : varBinds) {
			pdu.add(varBind.toSnmp4j());
		}
		return pdu;
	}

	@Override
	public String toString() {
		return (operation == INFORM ? "SNMPv2 inform " : "SNMPv2 trap ") + varBinds;
	}
}
