package com.ibm.csm.wlp.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * File helpers for the app-server configuration files the server writes.
 */
public final class FileTools {

	private FileTools() {
	}

	/**
	 * Lets only the owner read and write the file, since it holds user names and passwords.
	 */
	public static void secureFileAccess(File file) throws IOException {
		secureFileAccess(file.toPath());
	}

	/**
	 * Lets only the owner read and write the file, since it holds user names and passwords.
	 */
	public static void secureFileAccess(Path path) throws IOException {
		if (Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class)) {
			Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
			return;
		}
		File file = path.toFile();
		// Taking away read or execute access fails where the file system has no such permission,
		// and then there is none to take, so these two results don't count.
		file.setReadable(false, false);
		file.setExecutable(false, false);
		boolean done = file.setReadable(true, true)
				&& file.setWritable(false, false) && file.setWritable(true, true);
		if (!done) {
			throw new IOException("Can't restrict the access to " + path);
		}
	}
}
