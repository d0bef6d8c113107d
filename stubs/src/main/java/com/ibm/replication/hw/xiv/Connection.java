/*
 * Stand-in for the XIV client API (a device client library): how a service reaches the system of
 * its client; fails while the client is not connected.
 */
package com.ibm.replication.hw.xiv;

public interface Connection {
	InMemoryXIV system() throws XIVException;
}
