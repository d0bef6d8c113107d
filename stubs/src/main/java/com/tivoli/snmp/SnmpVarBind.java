/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 */
package com.tivoli.snmp;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import com.tivoli.snmp.data.IPAddress;
import com.tivoli.snmp.data.OID;
import com.tivoli.snmp.data.OctetString;
import com.tivoli.snmp.data.TimeTicks;

/**
 * A variable of a trap: an OID and its value (Integer, OctetString, OID, TimeTicks, IPAddress).
 */
public class SnmpVarBind {

	private final OID oid;
	private final Object value;

	SnmpVarBind(OID oid, Object value) {
		this.oid = oid;
		this.value = value;
	}

	public OID get_oid() {
		return oid;
	}

	public Object get_value() {
		return value;
	}

	/**
	 * @throws IllegalArgumentException if the value is of no SNMP type
	 */
	VariableBinding toSnmp4j() {
		return new VariableBinding(oid.toSnmp4j(), toSnmp4j(value));
	}

	private static Variable toSnmp4j(Object value) {
		if (value instanceof Integer) {
			return new Integer32((Integer) value);
		} else if (value instanceof OctetString) {
			return ((OctetString) value).toSnmp4j();
		} else if (value instanceof OID) {
			return ((OID) value).toSnmp4j();
		} else if (value instanceof TimeTicks) {
			return ((TimeTicks) value).toSnmp4j();
		} else if (value instanceof IPAddress) {
			return ((IPAddress) value).toSnmp4j();
		}
		throw new IllegalArgumentException("No SNMP value: " + value);
	}

	/**
	 * @return the variable of a received binding, its value as this library's type
	 */
	static SnmpVarBind fromSnmp4j(VariableBinding binding) {
		Variable variable = binding.getVariable();
		Object value;
		if (variable instanceof Integer32) {
			value = ((Integer32) variable).getValue();
		} else if (variable instanceof org.snmp4j.smi.OctetString) {
			value = new OctetString(((org.snmp4j.smi.OctetString) variable).getValue());
		} else if (variable instanceof org.snmp4j.smi.OID) {
			value = new OID(((org.snmp4j.smi.OID) variable).getValue());
		} else if (variable instanceof org.snmp4j.smi.TimeTicks) {
			value = new TimeTicks(((org.snmp4j.smi.TimeTicks) variable).getValue());
		} else if (variable instanceof IpAddress) {
			value = new IPAddress(((IpAddress) variable).getInetAddress().getHostAddress());
		} else if (variable instanceof UnsignedInteger32 || variable instanceof Counter64) {
			value = variable.toLong();
		} else {
			value = variable.toString();
		}
		return new SnmpVarBind(new OID(binding.getOid().getValue()), value);
	}

	@Override
	public String toString() {
		return oid + " = " + value;
	}
}
