/*
 * Pairs the inputs LA_zh_TW and LI_zh_TW with the output Chinese_TW.txt, encoded in Cp950.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_zh_TW extends LAResource {
	private final static String CHARSET_NAME = "Cp950";
	private final static String DESTINATION_FILE = "Chinese_TW.txt";
	private final static String LI_FILE = "LI_zh_TW";
	private final static String LA_FILE = "LA_zh_TW";

	public LAResource_zh_TW() {
		// LAFileResource finds this class through the code zh_TW, so the class suffix must stay
		// zh_TW exactly.
		setCharacterSet(Charset.forName(LAResource_zh_TW.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
