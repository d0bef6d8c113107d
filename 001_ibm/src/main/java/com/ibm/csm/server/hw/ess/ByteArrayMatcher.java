/*
 * Tests a byte array against a list of position rules, each a ByteMatcher that needs the byte at
 * one index to equal, or to differ from, a given byte. Rules are added through chained calls, and
 * match is true only when every rule holds. The metadata is an opaque tag that the caller reads
 * after a match.
 */
package com.ibm.csm.server.hw.ess;

import java.util.LinkedList;
import java.util.List;

class ByteArrayMatcher {
	private List<ByteMatcher> matches;
	private Object metaData;

	private ByteArrayMatcher() {
		init();
	}

	public ByteArrayMatcher(Object metaData) {
		this();
		this.metaData = metaData;
	}

	/**
	 * create a matcher starting at byte 0
	 * 
	 * @param bytes
	 */
	public ByteArrayMatcher(byte[] bytes, Object metaData) {
		this();
		addMatches(bytes, 0);
		this.metaData = metaData;
	}

	private void init() {
		matches = new LinkedList<ByteMatcher>();
	}

	/**
	 * offset is the index for the first byte: two bytes at offset 4 add rules for indexes 4 and 5.
	 */
	public ByteArrayMatcher addMatches(final byte[] bytes, int offset) {
		for (byte b : bytes) {
			addMatch(b, offset++);
		}
		return this;
	}

	public ByteArrayMatcher addMatch(byte b, int index) {
		matches.add(new ByteMatcher(index, b, ByteMatcher.OPERATOR_MATCH));
		return this;
	}
	
	public ByteArrayMatcher addNotMatches(final byte[] bytes, int offset) {
		for (byte b : bytes) {
			addNotMatch(b, offset++);
		}
		return this;
	}

	public ByteArrayMatcher addNotMatch(byte b, int index) {
		matches.add(new ByteMatcher(index, b, ByteMatcher.OPERATOR_NOT_MATCH));
		return this;
	}

	/**
	 * With no rules this returns true; any rule whose index is past the end of the array fails, so
	 * a short array fails.
	 */
	public boolean match(byte[] bytes) {
		boolean match = true;
		for (ByteMatcher bm : matches) {
			match &= bm.match(bytes);
		}
		return match;
	}

	public Object getMetaData() {
		return metaData;
	}
	
	/**
	 * Subclasses may override this; the base class returns false.
	 */
	public boolean isQueryLSSConfig() {
		return false;
	}
}
