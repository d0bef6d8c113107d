/*
 * Pairs the inputs LA_sl and LI_sl with the output Slovenian.txt, encoded in Cp912.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_sl extends LAResource {
	private final static String CHARSET_NAME = "Cp912";
	private final static String DESTINATION_FILE = "Slovenian.txt";
	private final static String LI_FILE = "LI_sl";
	private final static String LA_FILE = "LA_sl";

	public LAResource_sl() {
		// Shares Cp912 with cs and pl; forName throws if the runtime does not support it.
		setCharacterSet(Charset.forName(LAResource_sl.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
