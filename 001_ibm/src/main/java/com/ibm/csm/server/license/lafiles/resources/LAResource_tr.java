/*
 * Pairs the inputs LA_tr and LI_tr with the output Turkish.txt, encoded in Cp920.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_tr extends LAResource {
	private final static String CHARSET_NAME = "Cp920";
	private final static String DESTINATION_FILE = "Turkish.txt";
	private final static String LI_FILE = "LI_tr";
	private final static String LA_FILE = "LA_tr";

	public LAResource_tr() {
		// An unknown charset makes this constructor throw, so no Turkish file is produced.
		setCharacterSet(Charset.forName(LAResource_tr.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
