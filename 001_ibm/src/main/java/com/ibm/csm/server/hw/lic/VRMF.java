package com.ibm.csm.server.hw.lic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable class that represents a code level in the VRMF format.
 * The VRMF format is a four part level consisting of dot-separated version,
 * release, modification and fixpack in the following format: "v.r.m.f",
 * for a specific component.  Each segment of v, r, m and f is an integer.
 *
 * <br>
 *
 * <br><b>String Format</b>
 *
 * <p>
 * The string format is very specific in that all four parts of the code level
 * must be expressed in the format "v.r.m.f".  Example: "7.1.3.2" for v = 7, r = 1, m = 3,
 * and f = 2. This format is regarded as Version.Release.Modification.Fixpack.
 *
 * @see #parseString(String)
 */
public class VRMF implements CodeLevel
{
	/** Represents an unknown VRMF */
	public static final VRMF UNKNOWN = new VRMF(0, 0, 0, 0);

	private final int version;
	private final int release;
	private final int mod;
	private final int fix;

	/**
	 * Constructs a new VRMF with the given parameter values.
	 *
	 * <br>
	 * <b>Parameter Descriptions</b>
	 * <pre>
	 * &nbsp;&nbsp;&nbsp; v -- version (first field from the left)
	 *
	 * &nbsp;&nbsp;&nbsp; r -- release (second field from the left)
	 *
	 * &nbsp;&nbsp;&nbsp; m -- modification (third field from the left)
	 *
	 * &nbsp;&nbsp;&nbsp; f -- fixpack (fourth field from the left)
	 * </pre>
	 *
	 * @param v the version (v)
	 * @param r the release (r)
	 * @param m the modification (m)
	 * @param f the fixpack (f)
	 */
	public VRMF(int v, int r, int m, int f)
	{
		version = v;
		release = r;
		mod = m;
		fix = f;
	}

	/**
	 * Returns the fix value.
	 *
	 * @return the fix value
	 */
	@Override
	public int getFixpack() {
		return fix;
	}

	/**
	 * Returns the modification value.
	 *
	 * @return the modification value
	 */
	@Override
	public int getModification() {
		return mod;
	}

	/**
	 * Returns the release value.
	 *
	 * @return the release value
	 */
	@Override
	public int getRelease() {
		return release;
	}

	/**
	 * Returns the version value.
	 *
	 * @return the version value
	 */
	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * Compares two code levels by release, modification and fixpack.
	 * The version is not compared.
	 *
	 * @param other the other code level to compare
	 * @return 0 if they are the same
	 *         a positive value if this level is greater than the other
	 *         a negative value if this level is less than the other level
	 */
	@Override
	public int compareTo(CodeLevel other)
	{
		// First compare the release
		int releaseDifference = getRelease() - other.getRelease();

		if (releaseDifference != 0) {
			// The raw difference is returned, not -1 or 1, so callers must test only the sign.
			return releaseDifference;
		}

		// Compare modification next
		int modDifference = getModification() - other.getModification();

		if (modDifference != 0) {
			return modDifference;
		}

		// Compare fixpack next
		int fixDifference = getFixpack() - other.getFixpack();

		if (fixDifference != 0) {
			return fixDifference;
		}

		// The two levels are the same
		return 0;
	}

	/**
	 * Compares two code levels, ignoring version information.
	 *
	 * @param other the other code level
	 * @return 0 if they are the same
	 *         &gt;0 if this level is greater than the other code level
	 *         &lt;0 if this level is less than the other code level
	 * @see #compareTo(CodeLevel)
	 */
	public int compareToIgnoreVersion(CodeLevel other)
	{
		// This is the same as compareTo, which already ignores the version.
		return compareTo(other);
	}

	/**
	 * Checks if this CodeLevel is greater than a given CodeLevel.
	 *
	 * <br>
	 *
	 * <br><b>Example</b>
	 *
	 * <p>
	 * Lets say that your current level is 1.2.3.4.<br>
	 *
	 * This means that since your current level 1.2.3.4
	 * is greater than 1.0.0.0, this call will return
	 * true.
	 * @param codeLevel the CodeLevel to check
	 * @return true if this code level is greater than codeLevel.
	 *         false otherwise
	 */
	@Override
	public boolean isGreaterThan(CodeLevel codeLevel) {
		return compareTo(codeLevel) > 0;
	}

	/**
	 * Checks if this CodeLevel is less than a given CodeLevel.
	 *
	 * <br>
	 *
	 * <br><b>Example</b>
	 *
	 * <p>
	 * Lets say that your current level is 1.2.3.4.<br>
	 *
	 * This means that since your current level 1.2.3.4
	 * is less than 1.3.0.0, this call will return
	 * true.
	 * @param codeLevel the CodeLevel to check
	 * @return true if this code level is less than codeLevel.
	 *         false otherwise
	 */
	@Override
	public boolean isLessThan(CodeLevel codeLevel) {
		return compareTo(codeLevel) < 0;
	}

	/**
	 * Checks if this code level is less than or equal to another
	 * code level while ignoring version checks.
	 *
	 * @param codeLevel the code level to check against
	 * @return true if this code level is less than or equal to the other
	 */
	public boolean isLessThanOrEqualToIgnoreVersion(CodeLevel codeLevel) {
		return compareToIgnoreVersion(codeLevel) <= 0;
	}

	/**
	 * Returns a String for this VRMF, such as "1.3.5.0"
	 *
	 * @return a String for this VRMF, such as "1.3.5.0"
	 */
	@Override
	public String getCodeLevelString() {
		return getVersion() + "." + getRelease() + "." + getModification() + "." + getFixpack();
	}

	/**
	 * Attempts to parse the string and return a VRMF value.
	 * If the string is not in the VRMF format "v.r.m.f", for
	 * valid version, release, modification, and fixpack values,
	 * then {@link #UNKNOWN} is returned.
	 *
	 * @param codeLevelString the string to parse into a VRMF
	 * @return the parsed VRMF, or {@link #UNKNOWN} if the string was not in the expected
	 *         VRMF format
	 */
	public static VRMF parseString(String codeLevelString)
	{
		if (!isValid(codeLevelString)) {
			return UNKNOWN;
		}

		// After the full pattern match, split always yields exactly four parts, so the index
		// defaults below are never used.
		String[] parts = codeLevelString.split("\\.");

		// A part with too many digits for an int still passes the pattern but fails parseInt and
		// becomes 0. For example, "99999999999.1.0.0" parses to 0.1.0.0.
		int version = getIntFromStringArray(parts, 0, 0);
		int release = getIntFromStringArray(parts, 1, 0);
		int mod = getIntFromStringArray(parts, 2, 0);
		int fix = getIntFromStringArray(parts, 3, 0);

		return new VRMF(version, release, mod, fix);
	}

	/**
	 * Returns a string representing this VRMF.
	 *
	 * @return a string representing this VRMF
	 * @see #getCodeLevelString()
	 */
	@Override
	public String toString() {
		return getCodeLevelString();
	}

	/**
	 * Returns a hash code representing this VRMF.  Values
	 * that are equal will have the same hash code.
	 *
	 * @return a hash code representing this VRMF
	 */
	@Override
	public int hashCode() {
		// The dotted string is hashed, so values equal in all four fields get equal hash codes,
		// which keeps hashCode consistent with equals.
		return toString().hashCode();
	}

	/**
	 * Checks whether this VRMF is equal to an object
	 * type.  If the other object is not a VRMF, then
	 * this will return false by default.  Otherwise,
	 * values for all four fields will be compared.
	 *
	 * @param obj the object to check for equality
	 * @return true if the object is equal to this VRMF
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Only VRMF instances can be equal. Another CodeLevel with the same four numbers is not
		// equal, even though compareTo returns 0.
		if (obj instanceof VRMF == false) {
			return false;
		}

		VRMF that = (VRMF) obj;

		return getVersion() == that.getVersion()
				&& getRelease() == that.getRelease()
				&& getModification() == that.getModification()
				&& getFixpack() == that.getFixpack();
	}

	/**
	 * The matches() call below requires the whole string to fit, so leading or trailing text,
	 * spaces and signs are all rejected.
	 */
	private static final Pattern VRMF_STRING_FORMAT_PATTERN = Pattern.compile(
			"([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Checks if a string is non-null and in the "v.r.m.f" format.
	 *
	 * @param source the string to check
	 * @return true if the string is non-null and in VRMF format, false otherwise
	 */
	private static boolean isValid(String source) {
		// Not a string, therefore false
		if (source == null) {
			return false;
		}

		Matcher matcher = VRMF_STRING_FORMAT_PATTERN.matcher(source);

		return matcher.matches();
	}

	/**
	 * Attempts to parse an integer at the particular index within an array of strings.
	 * If the string is not an integer, the supplied default is returned instead.
	 *
	 * @param strings the string array to use
	 * @param index the index of the string to use
	 * @param defaultValue the default return value if the string is not an integer
	 * @return the integer value of the string at the particular index or the default value
	 *         value in case of an exception or index out of range
	 */
	private static int getIntFromStringArray(String[] strings, int index, int defaultValue)
	{
		try {
			if (strings == null || index < 0 || index > strings.length - 1) {
				return defaultValue;
			}

			// Any Throwable is caught, so a bad part yields the default rather than an exception.
			return Integer.parseInt(strings[index]);
		} catch (Throwable t) {
			return defaultValue;
		}
	}
}
