/*
 * Pairs the inputs LA_pt and LI_pt with the output Portuguese.txt, encoded in Cp819.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_pt extends LAResource {
	private final static String CHARSET_NAME = "Cp819";
	private final static String DESTINATION_FILE = "Portuguese.txt";
	private final static String LI_FILE = "LI_pt";
	private final static String LA_FILE = "LA_pt";

	public LAResource_pt() {
		// The resource names must match files under license/full/ exactly, or LAFilePrinter logs
		// an error and writes nothing.
		setCharacterSet(Charset.forName(LAResource_pt.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
