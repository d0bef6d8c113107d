/*
 * Pairs the inputs LA_cs and LI_cs with the output Czech.txt, encoded in Cp912.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_cs extends LAResource {
	private final static String CHARSET_NAME = "Cp912";
	private final static String DESTINATION_FILE = "Czech.txt";
	private final static String LI_FILE = "LI_cs";
	private final static String LA_FILE = "LA_cs";

	public LAResource_cs() {
		// Cp912 is also set in pl and sl; if the JVM lacks it, forName throws and this language is
		// skipped.
		setCharacterSet(Charset.forName(LAResource_cs.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
