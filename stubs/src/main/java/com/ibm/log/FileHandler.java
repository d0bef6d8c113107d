/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging's
 * rotating FileHandler.
 */
package com.ibm.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;

/**
 * Writes events to a set of rotating files in a folder: name.ext is written as name0.ext, and
 * when it reaches the maximum size the files move on to name1.ext ... up to the maximum count.
 */
public class FileHandler extends StreamHandler {

	private String fileName = "trace.log";
	private String fileDir = ".";
	private int maxFiles = 1;
	private int maxFileSize = 1024;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	public void setMaxFiles(int maxFiles) {
		this.maxFiles = maxFiles;
	}

	/**
	 * @param maxFileSize the size of a file, in kilobytes, at which the next one is begun
	 */
	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	@Override
	protected Handler createHandler(java.util.logging.Formatter lines) throws IOException {
		File dir = new File(fileDir == null ? "." : fileDir);
		dir.mkdirs();
		String name = fileName.replace("%", "%%");
		int dot = name.lastIndexOf('.');
		String pattern = dot > 0 ? name.substring(0, dot) + "%g" + name.substring(dot) : name + "%g";
		Handler handler = new java.util.logging.FileHandler(new File(dir, pattern).getPath().replace(File.separatorChar, '/'),
				Math.max(0, maxFileSize) * 1024, Math.max(1, maxFiles), true);
		handler.setFormatter(lines);
		return handler;
	}
}
