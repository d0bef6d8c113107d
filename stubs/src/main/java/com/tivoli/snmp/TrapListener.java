/*
 * Stand-in for the maker's SNMP library (outside code): a receiver of the traps a TrapReceiver
 * gets.
 */
package com.tivoli.snmp;

/**
 * Handles the traps its filter passed.
 */
public interface TrapListener {

	void handle(SnmpTrap trap);
}
