/*
 * Builds the list of language resources once and caches it. Each entry is created by reflection
 * from the class named by the prefix plus a language code. A language whose class fails to load or
 * construct is logged and left out.
 */
package com.ibm.csm.server.license.lafiles.resources;

import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides an summary of all files to be printed to the file system
 */
public class LAFileResource {
	private final static String RESOURCE_CLASS_PREFIX = "com.ibm.csm.server.license.lafiles.resources.LAResource_";

	private final static String CLASS_NAME = "LAFileResource";

	private static List<LAResource> laresource = null;
	/**
	 * The array order sets the order of the list and of the writes. Each code must match a class
	 * suffix exactly; for example, zh_TW maps to LAResource_zh_TW.
	 */
	private static String[] languages = { "en", "cs", "de", "el", "es", "fr", "in", "it", "ja", "ko", "lt", "pl", "pt", "ru", "sl", "tr", "zh", "zh_TW" };

	public static List<LAResource> getResources() { 
		init();
		return laresource; 
	}

	private static void init() {
		final String methodName = "init";
		// After the first call, later calls return the same list without reloading it.
		if (laresource == null) {
			final ArrayList<LAResource> initList = new ArrayList<LAResource>();
			for(String l : languages) {
				try {
					// Needs a public no-argument constructor; any failure here, including an
					// unknown charset, is caught below.
					final LAResource resource = (LAResource) Class.forName(LAFileResource.RESOURCE_CLASS_PREFIX + l).getConstructor().newInstance();
					initList.add(resource);
				} catch (Exception e) {
					Log.trace(CLASS_NAME, methodName, "Error loading language resource " + l);
					Log.exception(CLASS_NAME, methodName, e);
				}
			}
			laresource = Collections.unmodifiableList(initList);
		}
	}
}
