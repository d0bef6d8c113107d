/*
 * Pairs the inputs LA_in and LI_in with the output Indonesian.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_in extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "Indonesian.txt";
	private final static String LI_FILE = "LI_in";
	private final static String LA_FILE = "LA_in";

	public LAResource_in() {
		// The code in is what LAFileResource lists, so the class suffix must stay in exactly.
		setCharacterSet(Charset.forName(LAResource_in.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
