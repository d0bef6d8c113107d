package com.ibm.csm.server.ws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * <p>Provides the ability to load configuration files from a local location.</p>
 */
public class LocalConfig extends SOAPConfig {
	/** Relative path to the local WebSphere profile. */ 
	public static final String LOCAL_PROFILE		 = ".";
	
	/** Relative path to the location of the configuration files. */
	public static final String LOCAL_PROPERTIES		 = LOCAL_PROFILE + File.separator + "properties";
	
	/** Relative path to the location of the cell. */
	public static final String LOCAL_CELL 			 = LOCAL_PROFILE + File.separator + "config" + File.separator + "cells" + File.separator + "DefaultNode";

	/** Relative URIs to find the configuration files. */
	public static final String WIM_CONFIG_URI = "cells/DefaultNode/wim/config/wimconfig.xml";
	/**
	 * These are repository document URIs relative to the config root. They use forward slashes on
	 * every platform, unlike the LOCAL_* paths, which are built with File.separator.
	 */
	public static final String FILE_BASED_REGISTRY_URI = "cells/DefaultNode/fileRegistry.xml";
	public static final String WIM_CONFIG_BAK_URI = "cells/DefaultNode/wim/config/wimconfig.bak.xml";
			
	/**
	 * Every LOCAL_* path starts from ".", so all of them resolve against the process working
	 * directory.
	 */
	public LocalConfig() throws FileNotFoundException, IOException, XPathExpressionException, SAXException, ParserConfigurationException {
		super();
	}
	
	/** @return relative path to the location of the cell */
	@Override
	protected String getCell() { return LOCAL_CELL; }
	
	/** @return relative path to the location of the WebSphere profile */
	@Override
	protected String getLocation() { return LOCAL_PROFILE; }
	
	/** @return relative path to the location of the configuration files */
	@Override
	protected String getProperties() { return LOCAL_PROPERTIES; }
	
}
