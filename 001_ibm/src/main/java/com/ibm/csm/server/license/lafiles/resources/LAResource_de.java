/*
 * Pairs the inputs LA_de and LI_de with the output German.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_de extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "German.txt";
	private final static String LI_FILE = "LI_de";
	private final static String LA_FILE = "LA_de";

	public LAResource_de() {
		// An unsupported charset makes forName throw, and LAFileResource then leaves German out of
		// its list.
		setCharacterSet(Charset.forName(LAResource_de.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
