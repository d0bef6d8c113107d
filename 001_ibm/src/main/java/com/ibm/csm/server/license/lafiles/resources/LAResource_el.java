/*
 * Pairs the inputs LA_el and LI_el with the output Greek.txt, encoded in Cp813.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_el extends LAResource {
	private final static String CHARSET_NAME = "Cp813";
	private final static String DESTINATION_FILE = "Greek.txt";
	private final static String LI_FILE = "LI_el";
	private final static String LA_FILE = "LA_el";

	public LAResource_el() {
		// If the JVM does not provide Cp813, forName throws and no Greek file is written.
		setCharacterSet(Charset.forName(LAResource_el.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
