/*
 * Pairs the inputs LA_en and LI_en with the output English.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_en extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "English.txt";
	private final static String LI_FILE = "LI_en";
	private final static String LA_FILE = "LA_en";

	public LAResource_en() {
		// Cp819 is shared with de, es, fr, in, it and pt; forName throws if it is unavailable.
		setCharacterSet(Charset.forName(LAResource_en.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
