/*
 * Pairs the inputs LA_zh and LI_zh with the output Chinese.txt, encoded in Cp1381.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_zh extends LAResource {
	private final static String DESTINATION_FILE = "Chinese.txt";
	private final static String LI_FILE = "LI_zh";
	private final static String LA_FILE = "LA_zh";

	private final static String CHARSET_NAME = "Cp1381";

	public LAResource_zh() {
		// Characters that Cp1381 cannot map are replaced at encoding time; an unsupported charset
		// skips this language.
		setCharacterSet(Charset.forName(LAResource_zh.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
