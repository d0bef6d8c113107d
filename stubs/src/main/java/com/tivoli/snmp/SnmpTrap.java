/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDUv1;
import org.snmp4j.smi.VariableBinding;

import com.tivoli.snmp.data.IPAddress;
import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;
import com.tivoli.snmp.data.TimeTicks;

/**
 * An SNMP v1 trap: its header fields and its variables.
 */
public class SnmpTrap {

	public OctetString communityString;
	public OID enterprise;
	public IPAddress agentAddr;
	public int genericTrap;
	public int specificTrap;
	public TimeTicks timeStamp;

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

	/** @return the first variable, or null if there is none */
	public SnmpVarBind firstVarBind() {
		return varBinds.isEmpty() ? null : varBinds.get(0);
	}

	/**
	 * @return the trap a received v1 PDU holds
	 */
	static SnmpTrap fromSnmp4j(PDUv1 pdu, org.snmp4j.smi.OctetString community) {
		SnmpTrap trap = new SnmpTrap();
		trap.communityString = new OctetString(community.getValue());
		trap.enterprise = new OID(pdu.getEnterprise().getValue());
		trap.agentAddr = new IPAddress(pdu.getAgentAddress().getInetAddress().getHostAddress());
		trap.genericTrap = pdu.getGenericTrap();
		trap.specificTrap = pdu.getSpecificTrap();
		trap.timeStamp = new TimeTicks(pdu.getTimestamp());
		for (VariableBinding binding : pdu.getVariableBindings()) {
			trap.varBinds.add(SnmpVarBind.fromSnmp4j(binding));
		}
		return trap;
	}

	@Override
	public String toString() {
		return "SNMPv1 trap enterprise=" + enterprise + " agent=" + agentAddr + " generic=" + genericTrap + " specific=" + specificTrap
				+ " time=" + timeStamp + " " + varBinds;
	}
}
