package com.ibm.csm.server.util;

import com.ibm.csm.server.log.RMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.regex.Pattern;

public class ZipTools {

	/**
	 * Stays false in this class, so trace() never logs.
	 */
	private boolean DEBUG = false;

	/**
	 * Intended to be used as debugging method during testing.
	 *
	 * @param method Name of the calling method
	 * @param text Text to display
	 */
	public void trace(String method, String text) {
		if (DEBUG) {
			RMLog.log.trace(this, method, text);
		}
	}

	/**
	 * <p>Builds a zipfile from a directory.</p>
	 * <p>Example: zipDirectory("/etc/httpd","/usr/home/user/httpd.zip");</p>
	 *
	 * @param dirToZip - the name (full path) of the directory to zip
	 * @param exportFileName - the name (full path) of the resulting zip file
	 */
	public void zipDirectory(String dirToZip, String exportFileName) throws IOException {

		File export = new File(exportFileName);
		ZipOutputStream zipStream = null;

		try {

			zipStream = new ZipOutputStream(new FileOutputStream(export));

			File f = new File(dirToZip);
			// Strips the directory's own name from its path, so entries keep it as a prefix.
			// Example: "/etc/httpd" leaves "/etc/" as the starting path, giving entries like
			// "httpd/conf/a.conf".
			zipFile(f, zipStream, dirToZip.replaceFirst(f.getName(), ""));

		} finally {
			if (zipStream != null) {
				zipStream.close();
			}
		}
	}

	/**
	 * After parsing the input file parameter this method is called to build each
	 * individual entry for the zip file. If the File is a directory then this method
	 * will recursively go through that directory adding each file to the zip file.
	 *
	 * @param f - file or directory to be added to the zip file
	 * @param zStream - the ZipOutputStream used to compress the directory
	 * @param startingPath - path of the calling function, used to build the entry name
	 * @throws IOException
	 */
	private void zipFile(File f, ZipOutputStream zStream, String startingPath) throws IOException {

		if (f.isDirectory()) {
			// Empty directories produce no entry, since entries are written only for files.
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				zipFile(files[i], zStream, startingPath);
			}
		} else {
			trace("zipFile", "Zipping: " + f.getCanonicalPath());

			// Open the file for reading
			InputStream in = new FileInputStream(f);

			// Creates the entry name within the zip file.
			File startP = new File(startingPath);

			/*
			 * getCanonicalPath returns the path of the file, e.g.
			 * "c:\testdir\stuff.txt".
			 *
			 * replaceFirst() takes a regex, so the starting path is quoted as a
			 * literal before it is stripped from the file path.
			 */
			String s = Pattern.quote(startP.getCanonicalPath());
			// Example: starting path "/etc/" and file "/etc/httpd/conf/a.conf" give
			// "/httpd/conf/a.conf".
			String entryName = f.getCanonicalPath().replaceFirst(s, "");
			// Zip entry names use forward slashes on every platform.
			entryName = entryName.replace('\\', '/');

			// Example: "/httpd/conf/a.conf" becomes "httpd/conf/a.conf".
			if (entryName.startsWith("/"))
				entryName = entryName.replaceFirst("/", "");

			trace("zipFile", "Zip entry name: " + entryName);

			// Create a compression stream entry in the zip file with the given name
			ZipEntry entry = new ZipEntry(entryName);
			zStream.putNextEntry(entry);

			// Buffer the compressed data into the zip file
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				zStream.write(buf, 0, len);
			}

			// Close the entry and the file stream
			zStream.closeEntry();

			in.close();
		}
	}

	/**
	 * <p>Extracts a zipfile into a directory.</p>
	 * <p>Example: unzipDirectory("/usr/home/user/httpd.zip","c:");</p>
	 *
	 * @param fileToUnzip - the name (full path) of the zip file to unzip
	 * @param destDir - the of the destination directory for the unzip operation
	 */
	@SuppressWarnings("unchecked")
	public void unzipDirectory(String fileToUnzip, String destDir) throws FileNotFoundException, IOException {

		File zFile = new File(fileToUnzip);

		if (!zFile.exists())
			throw new FileNotFoundException(fileToUnzip + " does not exist.");

		if (zFile.isDirectory())
			throw new IllegalArgumentException("fileToUnzip cannot be a directory.");

		ZipFile zip = new ZipFile(zFile);
		try {

		// Entries must stay inside the destination directory
		String destPath = new File(destDir).getCanonicalPath() + File.separator;

		Enumeration enu = zip.entries();
		while (enu.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) enu.nextElement();

			String name = entry.getName();
			File outFile = new File(destDir + File.separator + name);

			// Canonical paths resolve ".." and symbolic links. Entries processed before a rejected
			// one stay on disk.
			if (!outFile.getCanonicalPath().startsWith(destPath))
				throw new IOException("Zip entry is outside of the target directory: " + name);

			if (entry.isDirectory()) {
				outFile.mkdirs();
				continue;
			}

			File dirs = outFile.getParentFile();
			// Parents are created here because a directory entry may be absent or may come after
			// its files.
			dirs.mkdirs();

			// An existing file at this path is overwritten.
			FileOutputStream fOut = new FileOutputStream(outFile);
			InputStream zIn = zip.getInputStream(entry);

			byte[] buffer = new byte[1024];
			int len;
			while ((len=zIn.read(buffer)) > 0) {
				fOut.write(buffer,0,len);
			}

			zIn.close();
			fOut.close();
		}
		} finally {
			zip.close();
		}
	}
}
