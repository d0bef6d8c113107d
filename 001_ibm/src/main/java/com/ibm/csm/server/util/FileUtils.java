/*
 * Compares and deletes files and manages a scratch directory tree. The temporary root comes from
 * the csm.server.temp.directory configuration setting, or the relative path "temp", which resolves
 * against the working directory. makeTempDir creates that root on demand, then a new uniquely
 * named subdirectory inside it. cleanTemp removes the whole root recursively through
 * deleteFile(File). Failures are logged under the class object and reported as null, or swallowed,
 * rather than thrown.
 */
package com.ibm.csm.server.util;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtils {
	private static final String TEMP_DIRECTORY_PROPERTY = "csm.server.temp.directory";
	private static final String DEFAULT_TEMP_DIRECTORY = "temp";
	/**
	 * Passed as the logging source, because the static methods have no instance to give.
	 */
	private static final Object CLAZZ = FileUtils.class;
	
	/**
	 * Method to compare the contents of two files to determine if they are different or not.
	 * 
	 * @param f1
	 * @param f2
	 * @return true if the f1 and f2 contents are different
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean isDifferent(File f1, File f2) throws FileNotFoundException, IOException {
		FileInputStream f1_in = new FileInputStream(f1);
	    FileInputStream f2_in = new FileInputStream(f2);
	    int f1_data = 0;
	    int f2_data = 0;
	    
	    // Files of different lengths differ without any read. Both streams are closed first, and
	    // the nested finally closes the second even if closing the first throws.
	    if(f1.length() != f2.length()) {
	    	try {
				f1_in.close();
			} finally {
				f2_in.close();
			}
	    	return true;
	    }
	    
    	try {
			// The lengths are equal here, so both streams end together. The loop stops at the
			// first -1 from f1, and reaching the end means every byte matched. Each read() fetches
			// a single byte.
			while ((f1_data = f1_in.read()) >= 0 && (f2_data = f2_in.read()) >= 0) {
				if (f1_data != f2_data) {
					return true;
				}
			}
		} finally {
			try {
				f1_in.close();
			} finally {
				f2_in.close();
			}
		}

		return false;
	}

	/**
	 * Method to delete a file given the <strong>absoluteFile</strong> path. It will remove all files and directories if the 
	 * path points to a directory.
	 * 
	 * @param absoluteFile
	 */
	public static void deleteFile(final String absoluteFile) {
		File f = new File(absoluteFile);
		if(f.exists()) {
			deleteFile(f);
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Method to delete a file given the File handle. It will remove all files and directories if 
	 * the File is a directory.
	 * 
	 * @param f
	 */
	public static void deleteFile(final File f) {
		// Children are removed first because File.delete only removes empty directories. The
		// recursion walks the whole tree depth-first.
		if(f.isDirectory()) {
			// delete all sub items
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
		}

		// delete file or directory
		f.delete();
	}

	//--------------------------------------------------------------------------

	/**
	 * This method creates a new temporary directory.
	 * 
	 * @return newly created directory or null if a problem occurred
	 */
	public static File makeTempDir() {
		String METHOD = "makeTempDir";
		File temp = null;
		Path tempDir = getTempPath();
		
		// An existing non-directory at the temp path makes the method return null; it is not
		// replaced.
		if(Files.exists(tempDir)) {
			if(!Files.isDirectory(tempDir)) {
				Log.error(CLAZZ, METHOD, "The temporary file exists but it is not a directory!");
				return null;
			}
		} else {
			// create temp dir
			try {
				Files.createDirectory(tempDir);
			} catch (IOException e) {
				Log.error(CLAZZ, METHOD, "Unable to create temp directory.");
				Log.exception(CLAZZ, METHOD, e);
				return null;
			}
		}
		
		try {
			// A null prefix lets Files choose the entire name, so each call yields a distinct new
			// directory. On failure temp stays null.
			Path tempPath = Files.createTempDirectory(tempDir, null);
			temp = tempPath.toFile();
		} catch(IOException e) {
			Log.exception(CLAZZ, METHOD, e);
		}
		return temp;
	}

	//--------------------------------------------------------------------------

	/**
	 * This method deletes the temporary directory and everything in it.
	 */
	public static void cleanTemp() {
		String METHOD = "cleanTemp";
		
		try {
			Path tempDir = getTempPath();
			if(Files.exists(tempDir)) {
				deleteFile(tempDir.toFile());
			}
		} catch (Throwable t) {
			Log.error(CLAZZ, METHOD, "Unable to create temp directory.");
			Log.exception(CLAZZ, METHOD, t);
		}
	}

	//--------------------------------------------------------------------------
	
	private static Path getTempPath() {
		String tempDirName = CSMConfiguration.get(TEMP_DIRECTORY_PROPERTY, DEFAULT_TEMP_DIRECTORY);
		Path tempDir = Paths.get(tempDirName);
		return tempDir;
	}

}
