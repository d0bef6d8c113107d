/*
 * Pairs the inputs LA_lt and LI_lt with the output Lithuanian.txt, encoded in Cp921.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_lt extends LAResource {
	private final static String CHARSET_NAME = "Cp921";
	private final static String DESTINATION_FILE = "Lithuanian.txt";
	private final static String LI_FILE = "LI_lt";
	private final static String LA_FILE = "LA_lt";

	public LAResource_lt() {
		// No other language here uses Cp921; if forName fails, only this language is dropped.
		setCharacterSet(Charset.forName(LAResource_lt.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
