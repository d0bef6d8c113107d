/*
 * Writes one license text file per language into the install's license directory. LAFileResource
 * supplies the per-language resources. For each resource, the code reads the agreement file and
 * the information file from the classpath folder license/full/, joins them with a blank line,
 * encodes the result in that resource's charset and writes the bytes. If a resource is missing or
 * cannot be read, the error is logged and only that language is skipped. A failure to create a
 * directory or write a file stops the loop, and files already written are kept.
 */
package com.ibm.csm.server.license.lafiles;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.lafiles.resources.LAFileResource;
import com.ibm.csm.server.license.lafiles.resources.LAResource;
import com.ibm.csm.server.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Takes the license resource files and prints them to the file system
 */
public class LAFilePrinter {
	private static final String LICENSE_FULL_PATH = "license/full/";

	/**
	 * Resolved once, when the class loads: the install.dir configuration value, falling back to
	 * the server.root system property and then to ".".
	 */
	private static final String INSTALL_DIR = CSMConfiguration. get("install.dir", System.getProperty("server.root", "."));

	/**
	 * For example, an install.dir of /opt/csm gives /opt/csm/license on Unix.
	 */
	private static final String LICENSE_DIR = INSTALL_DIR + File.separator + "license";

	public static void writeFiles() throws IOException {
		final String methodName = "writeFiles";

		final List<LAResource> resources = LAFileResource.getResources();

		for(LAResource r : resources) {
			final String destFileName = r.getDestinationFileName();
			final String laFileName = r.getLaFileName();
			final String liFileName = r.getLiFileName();
			final Charset charset = r.getCharacterSet();

			// Class loader paths have no leading slash and start at the classpath root, so LA_de
			// resolves as license/full/LA_de.
			final URL laUrl = LAFilePrinter.class.getClassLoader().getResource(LICENSE_FULL_PATH + laFileName);
			final URL liUrl = LAFilePrinter.class.getClassLoader().getResource(LICENSE_FULL_PATH + liFileName);

			if (laUrl == null) {
				Log.error(LAFilePrinter.class, methodName, "Unable to retrieve resouce " + laFileName);
			}

			if (liUrl == null) {
				Log.error(LAFilePrinter.class, methodName, "Unable to retrieve resouce " + liFileName);
			}

			// Both parts are required; a language with only one of them writes no file at all.
			if(laUrl != null && liUrl != null) {
				String licenseText = "";
				try {
					licenseText = getText(laUrl);
					// getText already ends each line with a separator, so this extra one leaves an
					// empty line between the two texts.
					licenseText += System.lineSeparator(); // Add a blank line
					licenseText += getText(liUrl);
				} catch(IOException e) {
					Log.trace(LAFilePrinter.class, methodName, "Error read license agreement for " + destFileName);
					Log.exception(LAFilePrinter.class, methodName, e);
					// Moves on to the next language and discards any text read so far.
					continue;
				}

				// Make the license file encoded with the correct character set
				final ByteBuffer byteBuffer = charset.encode(licenseText);
				// Charset.encode replaces characters the charset cannot map, so remaining() is the
				// exact byte count of the encoded output.
				final byte[] data = new byte[byteBuffer.remaining()];
				byteBuffer.get(data);

				final Path destPath = Paths.get(LICENSE_DIR, destFileName);

				// Creates the parent directories only when the file is absent; an existing file is
				// overwritten below.
				if(Files.notExists(destPath)) {
					Files.createDirectories(destPath.getParent());
				}

				// With no options given, Files.write creates the file or truncates an existing
				// one.
				Files.write(destPath, data);
			}
		}
	}

	/**
	 * Decodes the resource as UTF-16 and rewrites every line ending as the platform separator,
	 * including after the last line. An empty resource yields "".
	 */
	private static String getText(URL url) throws IOException {
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_16));
		StringBuilder builder = new StringBuilder();

		String str;
		while (null != (str = reader.readLine())) {
			builder.append(str);
			builder.append(System.lineSeparator());
		}

		reader.close();

		return builder.toString();
	}
}
