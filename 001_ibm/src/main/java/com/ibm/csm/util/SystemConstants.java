/*
 * Reads both separators once, when the interface is first used, falling back to "\n" and "/".
 */
package com.ibm.csm.util;

/**
 * Separators of the platform the server runs on.
 */
public interface SystemConstants {

	String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	String FILE_SEPARATOR = System.getProperty("file.separator", "/");
}
