/*
 * Lists the plain files in the server's diagnostics folder and renders them as XML for the GUI,
 * each with its name and a size formatted for the client's locale. The folder is looked up again
 * on every call.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.server.diagnostics.DiagnosticsPackager;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The log packages the server wrote to its diagnostics folder, which the GUI lists and lets the
 * user download.
 */
public class DiagnosticsManager {

	/**
	 * @return the folder the server writes its log packages to
	 */
	public String getDiagnosticsPath() {
		return DiagnosticsPackager.getInstance().getPackageDirectory().getPath();
	}

	/**
	 * @return the log packages of the folder, by name
	 */
	private LogPackage[] getLogPackages() {
		// listFiles gives null when the path is not a readable folder, and that yields an empty
		// array, not an error.
		File[] files = new File(getDiagnosticsPath()).listFiles();
		List<LogPackage> packages = new ArrayList<LogPackage>();
		if (files != null) {
			// Files compare by path name, so packages come out in name order, with letter case
			// handled as the platform's file system handles it.
			Arrays.sort(files);
			for (File f : files) {
				// Subfolders are skipped.
				if (f.isFile()) {
					packages.add(new LogPackage(f.getName(), f.length()));
				}
			}
		}
		return packages.toArray(new LogPackage[packages.size()]);
	}

	/**
	 * @return the log packages as logPackage elements with their size in the client's locale
	 */
	public String getDiagnosticsFilesAsXML(ClientProcessor client) {
		StringBuffer xml = new StringBuffer();
		for (LogPackage p : getLogPackages()) {
			// A client without a locale gets the server's default locale.
			xml.append(XMLUtils.createOpenTag("logPackage", new String[] { "name", p.getName(), "size", p.getCapacity(client.getLocale() == null ? Locale.getDefault() : client.getLocale()) }));
			xml.append(XMLUtils.createCloseTag("logPackage"));
		}
		return xml.toString();
	}
}
