/*
 * Pairs the inputs LA_fr and LI_fr with the output French.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_fr extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "French.txt";
	private final static String LI_FILE = "LI_fr";
	private final static String LA_FILE = "LA_fr";

	public LAResource_fr() {
		// The charset must be set first, because LAFilePrinter calls encode on it without a null
		// check.
		setCharacterSet(Charset.forName(LAResource_fr.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
