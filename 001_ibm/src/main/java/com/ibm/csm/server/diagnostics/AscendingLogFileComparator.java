package com.ibm.csm.server.diagnostics;

import java.io.File;
import java.util.Comparator;

/**
 *  Compares two log files to determine which is "newer"
 */
public class AscendingLogFileComparator implements Comparator<File> {

	/*
	 * For the diagnostics the comparison needs to be ordered such that the
	 * files with lower numbers are first. (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(File file1, File file2) {
		// Files with the same name, ignoring case, are ordered by their number ascending, so
		// number 1 comes before number 2.
		if (!file1.isDirectory() && !file2.isDirectory()) {
			LogFile logFile1 = new LogFile(file1);
			LogFile logFile2 = new LogFile(file2);

			if (logFile1.getName().equalsIgnoreCase(logFile2.getName())) {
				// names are equal, need number comparison
				long logNum1 = logFile1.getNumber();
				long logNum2 = logFile2.getNumber();
				if (logNum1 > logNum2) {
					return 1;
				} else if (logNum2 > logNum1) {
					return -1;
				} else {
					return 0;
				}
			} else {
				// Different names use case-sensitive order. If either file is a directory, plain
				// path order is used instead.
				return logFile1.getName().compareTo(logFile2.getName());
			}
		} else {
			return file1.compareTo(file2);
		}
	}
}
