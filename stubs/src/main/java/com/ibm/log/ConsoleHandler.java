/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 */
package com.ibm.log;

import java.util.logging.Handler;

/**
 * Writes events to standard output.
 */
public class ConsoleHandler extends StreamHandler {

	@Override
	protected Handler createHandler(java.util.logging.Formatter lines) {
		return new java.util.logging.StreamHandler(System.out, lines) {
			@Override
			public synchronized void close() {
				// Standard output stays open.
				flush();
			}
		};
	}
}
