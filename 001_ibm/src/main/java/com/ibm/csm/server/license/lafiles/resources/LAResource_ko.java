/*
 * Pairs the inputs LA_ko and LI_ko with the output Korean.txt, encoded in Cp949.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_ko extends LAResource {
	private final static String CHARSET_NAME = "Cp949";
	private final static String DESTINATION_FILE = "Korean.txt";
	private final static String LI_FILE = "LI_ko";
	private final static String LA_FILE = "LA_ko";

	public LAResource_ko() {
		// If the JVM lacks Cp949, forName throws and LAFileResource logs the error and skips
		// Korean.
		setCharacterSet(Charset.forName(LAResource_ko.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
