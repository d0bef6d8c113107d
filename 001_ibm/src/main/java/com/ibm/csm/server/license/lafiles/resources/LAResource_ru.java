/*
 * Pairs the inputs LA_ru and LI_ru with the output Russian.txt, encoded in Cp915.
 */
package com.ibm.csm.server.license.lafiles.resources;

import java.nio.charset.Charset;

public class LAResource_ru extends LAResource {
	private final static String CHARSET_NAME = "Cp915";
	private final static String DESTINATION_FILE = "Russian.txt";
	private final static String LI_FILE = "LI_ru";
	private final static String LA_FILE = "LA_ru";

	public LAResource_ru() {
		// If forName throws for Cp915, the exception leaves this constructor and Russian is
		// skipped.
		setCharacterSet(Charset.forName(LAResource_ru.CHARSET_NAME));
		setLaFileName(LA_FILE);
		setLiFileName(LI_FILE);
		setDestinationFileName(DESTINATION_FILE);
	}
}
