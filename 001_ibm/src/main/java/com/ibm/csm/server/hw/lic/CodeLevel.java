package com.ibm.csm.server.hw.lic;

/**
 * An instance of this interface is used to represent the level of an
 * installed component that is on the device.
 *
 * <br>
 *
 * <br><b>Versions and Releases</b>
 *
 * <p>
 * The version and release of a code level represents the main version
 * of a product. For example, 2.0.0.0 is version 2 release 0.
 */
public interface CodeLevel extends Comparable<CodeLevel>
{
	/**
	 * Returns the version of this code level.
	 * This is the first item as seen from left to right.
	 * For example, 2.0.0.0 is version 2.
	 *
	 * @return the version of this code level
	 * @see #getRelease()
	 * @see #getModification()
	 * @see #getFixpack()
	 */
	int getVersion();

	/**
	 * Returns the release of this code level.
	 * This is the second item as seen from left to right.
	 * For example, 2.0.0.0 is release 0.
	 *
	 * @return the release of this code level
	 * @see #getVersion()
	 * @see #getModification()
	 * @see #getFixpack()
	 */
	int getRelease();

	/**
	 * Returns the modification of this code level.
	 * This is the third item as seen from left to right.
	 * For example, 2.0.0.0 is modification 0.
	 *
	 * @return the modification of this code level
	 * @see #getVersion()
	 * @see #getRelease()
	 * @see #getFixpack()
	 */
	int getModification();

	/**
	 * Returns the fixpack of this code level.
	 * This is the fourth item as seen from left to right.
	 * For example, 2.0.0.0 is fixpack 0.
	 *
	 * @return the fixpack of this code level
	 * @see #getVersion()
	 * @see #getRelease()
	 * @see #getModification()
	 */
	int getFixpack();

	/**
	 * Checks if this CodeLevel is less than a given CodeLevel.
	 *
	 * @param codeLevel the CodeLevel to check
	 * @return true if this code level is less than codeLevel.
	 *         false otherwise
	 */
	boolean isLessThan(CodeLevel codeLevel);

	/**
	 * Checks if this CodeLevel is greater than a given CodeLevel.
	 *
	 * @param codeLevel the CodeLevel to check
	 * @return true if this code level is greater than codeLevel.
	 *         false otherwise
	 */
	boolean isGreaterThan(CodeLevel codeLevel);

	/**
	 *  Returns the value of this code level as a string.
	 *  <p>
	 *  Example: "1.2.3.4".
	 *
	 * @return the value of this code level as a string
	 * @see #getVersion()
	 * @see #getRelease()
	 * @see #getModification()
	 * @see #getFixpack()
	 */
	String getCodeLevelString();
}
