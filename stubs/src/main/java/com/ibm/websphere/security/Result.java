/*
 * Stand-in for the app server's user registry (outside code): the names a query found.
 */
package com.ibm.websphere.security;

import java.util.List;

/**
 * The user or group names a registry query found.
 */
public class Result {

	private final List<String> list;

	/**
	 * Only a list constructor and getList here. The registry's Result also has a no-argument
	 * constructor, setList and a more-results flag (hasMore, setHasMore), which this stub lacks.
	 */
	public Result(List<String> list) {
		this.list = list;
	}

	public List<String> getList() {
		return list;
	}
}
