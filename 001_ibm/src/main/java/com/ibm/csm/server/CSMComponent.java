/*
 * Contract of a server part with startup and shutdown hooks; neither takes arguments or returns a
 * result.
 */
package com.ibm.csm.server;

/**
 * A part of the server that CSM starts and stops.
 */
public interface CSMComponent {

	public void startup();

	public void shutdown();
}
