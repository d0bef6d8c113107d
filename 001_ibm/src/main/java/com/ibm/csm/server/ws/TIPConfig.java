package com.ibm.csm.server.ws;

import com.ibm.csm.server.CSMConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * This class encapsulates TIP-specific SOAP configuration so we don't have to
 * know where things live.
 */
public class TIPConfig extends SOAPConfig {

	/**
	 * These paths are relative to the tip.home location and use the platform separator.
	 */
	public static final String TIP_PROFILE = "profiles" + File.separator
			+ "TIPProfile";

	public static final String TIP_PROPERTIES = TIP_PROFILE + File.separator
			+ "properties";

	public static final String TIP_CELL = TIP_PROFILE + File.separator
			+ "config" + File.separator + "cells" + File.separator + "TIPCell";

	public static final String TIP_HOME = "tip.home";

	/**
	 * Unlike the constants above, this uses '/' on every platform.
	 */
	public static final String WIM_CONFIG_URI = "cells/TIPCell/wim/config/wimconfig.xml";

	/**
	 * Create a new WebSphere configuration object and load the current
	 * configuration settings.
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public TIPConfig() throws FileNotFoundException, IOException,
			XPathExpressionException, SAXException,
			ParserConfigurationException {
		super();
	}

	@Override
	protected String getCell() {
		return TIP_CELL;
	}

	@Override
	protected String getLocation() {
		// Runs from the SOAPConfig constructor, so it reads only the static CSMConfiguration, not
		// fields of this class.
		return CSMConfiguration.get(TIP_HOME);
	}

	@Override
	protected String getProperties() {
		return TIP_PROPERTIES;
	}

}
