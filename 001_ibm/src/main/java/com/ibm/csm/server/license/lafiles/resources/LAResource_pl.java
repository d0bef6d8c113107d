/*
 * Pairs the inputs LA_pl and LI_pl with the output Polish.txt, encoded in Cp912.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_pl extends LAResource {
	private final static String CHARSET_NAME = "Cp912";
	private final static String DESTINATION_FILE = "Polish.txt";
	private final static String LI_FILE = "LI_pl";
	private final static String LA_FILE = "LA_pl";

	public LAResource_pl() {
		// Cp912 is shared with cs and sl; an unavailable charset drops all three languages.
		setCharacterSet(Charset.forName(LAResource_pl.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
