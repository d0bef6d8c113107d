package com.ibm.csm.server.security;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration read from a text file. Each entry is a name, then a brace block of module
 * lines, ending at a line containing "};". Names not found in the file get the default modules.
 */
public final class JAASConfiguration extends Configuration {
	private Hashtable<String, ArrayList<AppConfigurationEntry>> applicationConfigurationEntries = new Hashtable<String, ArrayList<AppConfigurationEntry>>();

	private final static String DEFAULT_CONFIG_FILE = "properties/csm.conf";
	private String configurationFile =
	  CSMConfiguration.get("security.configfile", DEFAULT_CONFIG_FILE);
	private final static String DEBUG_KEY = JAASConfiguration.class.getName() + ".debug";
	/**
	 * The debug flag is read once, when the instance is built.
	 */
	private boolean debug = CSMConfiguration.get(DEBUG_KEY, false);


	public JAASConfiguration() {
		super();
		parseConfigurationFile();
	}


	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		ArrayList<AppConfigurationEntry> entryInfo = applicationConfigurationEntries.get(name);
		// Unknown names, and all names when the file could not be read, get the certificate and
		// WebSphere defaults.
		if (entryInfo == null)
			return getDefaultAppConfigurationEntries();

		AppConfigurationEntry[] entries =
		  entryInfo.toArray(new AppConfigurationEntry[entryInfo.size()]);

		if (debug) {
			String newline = System.getProperty("line.separator", "\n");
			StringBuffer debugText =
			  new StringBuffer("AppConfigurationEntries for ").append(name).append(" {")
				  .append(newline);
			for (int i = 0; i < entries.length; i++) {
				debugText.append("\t")
					.append("LoginModule: ")
					.append(entries[i].getLoginModuleName())
					.append(", ")
					.append(entries[i].getControlFlag())
					.append(newline);
			}
			debugText.append("}");
			Log.trace(this, "getAppConfigurationEntry(String)", debugText.toString());
		}
		return entries;
	}

	public void refresh() {
		// Entries are cleared first, so entries deleted from the file disappear. During reparsing,
		// lookups fall back to the defaults.
		applicationConfigurationEntries.clear();
		parseConfigurationFile();
	}

	private final void parseConfigurationFile() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(new File(configurationFile)));
			String line = "";

			// This will encapsulate a single entry that has been taken from the file.
			StringBuffer entry = new StringBuffer();
			while ((line = in.readLine()) != null) {
				String testLine = line;
				// If the line is blank or starts with as a comment, ignore it.
				if (testLine.trim().equalsIgnoreCase("") || testLine.trim().startsWith("//")) {
					continue;
				}
				// An entry ends at the first line containing "};". Text after the last terminator
				// in the file is discarded.
				entry.append("\n").append(line);

				// If the line contains the terminator, consume the entry and create an Entry from that text.
				if (line.indexOf("};") >= 0) {
					createEntry(entry);
					// create a new StringBuffer
					entry = new StringBuffer();
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			// A missing file leaves no entries, so every lookup uses the defaults.
			Log
			  .warning(
			    this,
			    "parseConfigurationData",
			    "Unable to locate security configuration file: " + configurationFile);
		}
		catch (IOException ioe) {
			Log.trace(this, "parseConfigurationData", "Error reading from file: "
			  + configurationFile);
			Log.exception(this, "parseConfigurationData", ioe);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					Log.exception(this, "parseConfigurationData", e);
				}
			}
		}
	}

	private void createEntry(StringBuffer entry) {
		String appConfigurationString = entry.toString();
		// Remove any java style comments that might exist.
		appConfigurationString = appConfigurationString.replaceAll("(/\\*.*?\\*/)", "");
		// Example: "\nCsm {\n a.B required k=v;\n};" splits into "\nCsm ", "\n a.B required k=v"
		// and "\n". The last token trims to blank and is skipped.
		StringTokenizer parser = new StringTokenizer(appConfigurationString, "{;}");

		ArrayList<AppConfigurationEntry> appConfigEntries = new ArrayList<AppConfigurationEntry>();
		// The first token is the name.
		String entryName = parser.nextToken().trim();
		while (parser.hasMoreTokens()) {
			String loginModuleEntry = parser.nextToken().trim();
			// Don't process blank entries.
			if ("".equalsIgnoreCase(loginModuleEntry)) {
				continue;
			}
			StringTokenizer loginModuleTokenizer = new StringTokenizer(loginModuleEntry, " \t");
			// First token is the classname.
			String classname = loginModuleTokenizer.nextToken().trim();
			// Second token is the control flag.
			String controlFlag = loginModuleTokenizer.nextToken().trim();

			AppConfigurationEntry.LoginModuleControlFlag flag = null;
			if ("required".equalsIgnoreCase(controlFlag)) {
				flag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
			}
			else if ("requisite".equalsIgnoreCase(controlFlag)) {
				flag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
			}
			else if ("sufficient".equalsIgnoreCase(controlFlag)) {
				flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
			}
			else {
				flag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
			}

			Hashtable<String, String> params = new Hashtable<String, String>();

			// the remaining contents are optional key and value pairs.
			while (loginModuleTokenizer.hasMoreTokens()) {
				// Tokens split on spaces and tabs, so pairs must be written key=value with no
				// space around "=".
				String keyValuePair = loginModuleTokenizer.nextToken().trim();
				// skip blank parts.
				if (keyValuePair.length() == 0) {
					continue;
				}
				// Only the text between the first and second "=" is kept; k=a=b stores a.
				String[] keyValue = keyValuePair.split("=");
				if (keyValue.length > 1) {
					if (keyValue[1].endsWith(",")) { // eat the comma delimiters on values
						keyValue[1] = keyValue[1].substring(0, keyValue[1].length() - 1);
					}
					// values that start with a double-quote signify that it is a multi-part value.
					// This won't parse values with commas in them, unfortunately.
					if (keyValue[1].startsWith("\"")) {
						// Example: path="a b" arrives as path="a and b". These are joined into "a
						// b" and the quotes are stripped below, giving a b. Runs of blanks inside
						// the quotes become one space.
						while (loginModuleTokenizer.hasMoreTokens()
						  && !keyValue[1].endsWith("\"")) {
							String nextToken = loginModuleTokenizer.nextToken();
							keyValue[1] = keyValue[1] + " " + nextToken;
						}
					}
					// if the value is enclosed in double quotes, strip them.
					if (keyValue[1].startsWith("\"") && keyValue[1].endsWith("\"")) {
						keyValue[1] = keyValue[1].substring(1, keyValue[1].length() - 1);
					}
					params.put(keyValue[0], keyValue[1]);
				}
				else {
					// A bare key such as debug is stored as debug=true.
					params.put(keyValue[0], "true");
				}
			}

			// Legacy class names are mapped before the entry is built, so old configuration files
			// keep working.
			classname = getLegacyModuleLoginName(classname);

			AppConfigurationEntry applicationConfigurationEntry =
			  new AppConfigurationEntry(classname, flag, params);
			appConfigEntries.add(applicationConfigurationEntry);
		}
		// A later entry with the same name replaces the earlier one.
		applicationConfigurationEntries.put(entryName, appConfigEntries);
	}

	/**
	 * Converts LoginModule class names from the legacy names to the equivalent current names.
	 * @param classname The classname to lookup.
	 * @return The converted classname, or the <code>classname</code> passed in if no lookup is needed.
	 */
	private String getLegacyModuleLoginName(String classname) {
		if ("com.ibm.csm.server.security.WebSphereUserRegistry".equals(classname)) {
			return WebSphereLoginModule.class.getCanonicalName();
		}
		else if ("com.ibm.csm.server.security.LTPALoginModule".equals(classname)) {
			return WebSphereLoginModule.class.getCanonicalName();
		}
		else if ("com.ibm.csm.server.security.DisabledUserRegistry".equals(classname)) {
			return UserNameOnlyLoginModule.class.getCanonicalName();
		}	
		return classname;
	}

	private final AppConfigurationEntry[] getDefaultAppConfigurationEntries() {
		AppConfigurationEntry certificateLoginModule =
		  new AppConfigurationEntry(CertificateLoginModule.class.getCanonicalName(),
		    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, new Hashtable<String, String>());
		AppConfigurationEntry websphereLoginModule =
		  new AppConfigurationEntry(WebSphereLoginModule.class.getCanonicalName(),
		    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, new Hashtable<String, String>());
		return new AppConfigurationEntry[] {certificateLoginModule, websphereLoginModule};
	}
}
