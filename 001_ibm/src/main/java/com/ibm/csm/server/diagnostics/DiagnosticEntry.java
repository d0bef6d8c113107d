package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.log.RMLog;

/**
 * This class represents any kind of entry for the configuration diagnostics
 * page. Any section of the configuration diagnostics can be included if this
 * class is extended.
 * 
 * The constructor may have taken a null file name; a null value is traced.
 */

public class DiagnosticEntry {

	protected String fileName;
	protected String diagnosticText;

	/**
	 * DiagnosticEntry constructor.
	 * 
	 * Stores the file name and starts with empty diagnostic text.
	 */
	public DiagnosticEntry(String _fileName) {
		setFileName(_fileName);
		// The text starts empty rather than null.
		setDiagnosticText("");
	}

	/**
	 * @param _diagnosticText
	 *            the diagnosticText to set
	 */
	public void setDiagnosticText(String _diagnosticText) {
		diagnosticText = _diagnosticText;
		// A null value is still stored; it is only traced.
		if (diagnosticText == null) {
			RMLog.log.trace(this,
					"setDiagnosticText(String _diagnosticText)", "null diagnosticText provided.");
		}
	}

	/**
	 * @return the diagnosticText
	 */
	public String getDiagnosticText() {
		return diagnosticText;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param _fileName
	 *            the fileName to set
	 */
	public void setFileName(String _fileName) {
		fileName = _fileName;
		if (fileName == null) {
			RMLog.log.trace(this,
					"setFileName(String _fileName)", "null filename provided.");
		}
	}

	/**
	 * Given 2 rectangles determine if they overlap. Return true if they do. NOTE: this only works with rectangles!
	 */
	public static boolean rectOverlap(float x1, float y1, float w1, float h1,
			float x2, float y2, float w2, float h2) {
		// Comparisons are strict, so rectangles whose edges just touch count as overlapping. For
		// example, x1=0, w1=2 and x2=2 overlap on x.
		boolean overlaps = true;
		if ((x1 + w1 < x2) || (y1 + h1 < y2) || (x1 > x2 + w2)
				|| (y1 > y2 + h2)) {
			overlaps = false;
		}
		return overlaps;
	}
}
