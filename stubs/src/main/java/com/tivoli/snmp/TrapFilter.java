/*
 * Stand-in for the maker's SNMP library (outside code): chooses the traps a TrapListener gets.
 */
package com.tivoli.snmp;

/**
 * Chooses the traps its listener handles.
 */
public interface TrapFilter {

	/** @return true to hand the trap to the listener */
	boolean filter(SnmpTrap trap);
}
