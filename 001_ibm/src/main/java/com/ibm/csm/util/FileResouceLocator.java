/*
 * Resolves a settings file name to a path on each call, reading CSM_HOME and the system properties
 * anew every time, without checking that the file exists.
 */
package com.ibm.csm.util;

import java.io.File;

/**
 * Finds the server's own files: its settings live in the config folder of CSM_HOME when that
 * variable is set, else in the properties folder of the server (the system property server.root,
 * else the working folder).
 */
public final class FileResouceLocator {

	private FileResouceLocator() {
	}

	/**
	 * @return the file of that name in the server's settings folder; it need not exist
	 */
	public static File findPropFile(String fileName) {
		String home = System.getenv("CSM_HOME");
		if (home != null) {
			return new File(new File(home, "config"), fileName);
		}
		// With neither server.root nor user.dir set, the folder is "./properties".
		String serverHome = System.getProperty("server.root", System.getProperty("user.dir", "."));
		return new File(new File(serverHome, "properties"), fileName);
	}
}
