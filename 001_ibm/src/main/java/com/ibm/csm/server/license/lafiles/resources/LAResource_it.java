/*
 * Pairs the inputs LA_it and LI_it with the output Italian.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_it extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "Italian.txt";
	private final static String LI_FILE = "LI_it";
	private final static String LA_FILE = "LA_it";

	public LAResource_it() {
		// An unsupported charset makes forName throw, which removes Italian from the generated
		// set.
		setCharacterSet(Charset.forName(LAResource_it.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
