/*
 * Pairs the inputs LA_es and LI_es with the output Spanish.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_es extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "Spanish.txt";
	private final static String LI_FILE = "LI_es";
	private final static String LA_FILE = "LA_es";

	public LAResource_es() {
		// If this constructor throws, as forName does for an unknown charset, Spanish is skipped.
		setCharacterSet(Charset.forName(LAResource_es.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
