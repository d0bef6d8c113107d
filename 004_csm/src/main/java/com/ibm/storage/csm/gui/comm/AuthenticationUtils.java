package com.ibm.storage.csm.gui.comm;

public class AuthenticationUtils {
	/**
	 * Removes the domain name.
	 * @return username without the domain portion of it.
	 */
	protected static String removeDomain(String username) {
		final String pattern = "[^/\\\\]+[/\\\\]";
		return (username != null )? username.replaceFirst(pattern, ""): null;
	}
}
