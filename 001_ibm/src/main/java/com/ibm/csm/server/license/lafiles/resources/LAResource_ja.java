/*
 * Pairs the inputs LA_ja and LI_ja with the output Japanese.txt, encoded in Cp942.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_ja extends LAResource {
	private final static String CHARSET_NAME = "Cp942";
	private final static String DESTINATION_FILE = "Japanese.txt";
	private final static String LI_FILE = "LI_ja";
	private final static String LA_FILE = "LA_ja";

	public LAResource_ja() {
		// The text is read as UTF-16 and re-encoded in Cp942; characters it cannot map are
		// replaced.
		setCharacterSet(Charset.forName(LAResource_ja.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
