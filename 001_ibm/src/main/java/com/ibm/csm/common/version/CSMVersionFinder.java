/*
 * Static, synchronized cache of component versions read from a properties resource.
 * getComponentVersion loads it on first use through this class's own loader. loadComponentVersions
 * can also be called with another class, which reloads from that class's loader and replaces the
 * whole map. Every copy of the resource the loader finds is read into one Properties object, so
 * when a key appears in several copies, the copy read last sets its value.
 */
package com.ibm.csm.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Finds the versions of the server's components in the resource RESOURCE that ships with them:
 * for each component a line NAME.version and a line NAME.buildlevel.
 */
public final class CSMVersionFinder
{
	public static final String RESOURCE = "com/ibm/csm/common/version/componentversions.properties";

	/** The version and build level of a component the resource does not name */
	public static final String UNKNOWN = "UNKNOWN";

	private static final String VERSION_SUFFIX = ".version";
	private static final String BUILD_LEVEL_SUFFIX = ".buildlevel";

	/**
	 * Null means the versions are not loaded yet; the map is replaced whole and never changed in
	 * place.
	 */
	private static Map<String, ComponentVersion> versions = null;

	private CSMVersionFinder()
	{
	}

	/**
	 * Reads the versions again from every copy of the resource that the class loader of the given
	 * class finds.
	 */
	public static synchronized void loadComponentVersions(Class<?> anchor)
	{
		ClassLoader loader = anchor.getClassLoader();
		// Classes from the bootstrap loader report a null loader, so the system loader is used for
		// them.
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		Properties props = new Properties();
		try {
			Enumeration<URL> resources = loader.getResources(RESOURCE);
			while (resources.hasMoreElements()) {
				InputStream in = resources.nextElement().openStream();
				try {
					// Loading into the same Properties object lets each copy overwrite the keys of
					// copies read before it.
					props.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// the versions read so far are kept; the others stay unknown
		}
		Map<String, ComponentVersion> found = new HashMap<String, ComponentVersion>();
		// Only keys that end in .version create entries, so a build level with no version key is
		// ignored. A key core.version with value v and no core.buildlevel gives
		// ComponentVersion(v, UNKNOWN); values are trimmed.
		for (String key : props.stringPropertyNames()) {
			if (key.endsWith(VERSION_SUFFIX)) {
				String name = key.substring(0, key.length() - VERSION_SUFFIX.length());
				found.put(name, new ComponentVersion(props.getProperty(key).trim(),
						props.getProperty(name + BUILD_LEVEL_SUFFIX, UNKNOWN).trim()));
			}
		}
		// The map is assigned only after it is complete, and both methods are synchronized, so
		// readers never see a half-built map; versions read before an IOException are still kept.
		versions = found;
	}

	/**
	 * @return the version of the named component; both values are UNKNOWN when the resource does
	 *         not name it. The versions are read first if they were not yet.
	 */
	public static synchronized ComponentVersion getComponentVersion(String componentName)
	{
		if (versions == null) {
			loadComponentVersions(CSMVersionFinder.class);
		}
		ComponentVersion version = versions.get(componentName);
		// Each miss returns a new UNKNOWN object, which is not cached.
		return (version == null) ? new ComponentVersion(UNKNOWN, UNKNOWN) : version;
	}
}
