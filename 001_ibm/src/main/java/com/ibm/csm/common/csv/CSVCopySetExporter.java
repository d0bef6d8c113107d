/*
 * Queries the session and its copy sets through the client's session manager, then writes each row
 * through writeRow, which passes every value through quote. The writer encodes UTF-8 and is always
 * closed, which also closes the given stream. If either query fails, that query's result is
 * returned and the export ends before anything is written.
 */
package com.ibm.csm.common.csv;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.SessionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the copy sets of a session as CSV, in the layout CSVCopySetImporter reads: a comment row
 * (starting with #) with the session name, its copy type and the time of the export, a row with
 * the session's role names, then one row per copy set with the element id of each role.
 */
public class CSVCopySetExporter
{
	/** The first character of a comment row */
	public static final String COMMENT = "#";

	/**
	 * Private constructor; only the static method is used.
	 */
	private CSVCopySetExporter()
	{
	}

	/**
	 * Writes the copy sets of the session to the stream and closes it.
	 * 
	 * @param newline the characters that end each row
	 * @param locale the locale of the time in the comment row, or null for the default
	 * @return the result of the copy set query; when it failed nothing but the stream's closing
	 *         is done
	 */
	public static CmdResult exportCSVToStream(InternalClient client, String sessionName, OutputStream output,
			String newline, Locale locale) throws CSMException, IOException
	{
		// Wraps the caller's stream; closing this writer in the finally block also closes that
		// stream, on success, on an early return or on an exception.
		Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
		try {
			SessionInfo info = client.getSessionMgr().getSessionInfo(sessionName);
			// A session without copy rules has no roles to write, so its info is returned the same
			// way as a failed query.
			if (!info.isSuccessful() || info.getCopyRules() == null) {
				return info;
			}
			// Only the element id of each element is read from this result.
			CopysetInfo copysets = client.getSessionMgr().getAllCopysetsMinimal(sessionName);
			if (!copysets.isSuccessful()) {
				return copysets;
			}

			// Without a locale, DateFormat's default style and locale are used; with a locale, the
			// medium date and time style in that locale is used.
			DateFormat format = (locale == null) ? DateFormat.getDateTimeInstance()
					: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
			// The comment row puts # directly before the session name, so its first value starts
			// with # and the importer skips the row.
			writeRow(writer, new String[] { COMMENT + sessionName, info.getCopyRules().getShortName(),
					format.format(new Date()) }, newline);
			// The role names form the header row that the importer uses to map columns to roles.
			writeRow(writer, info.getCopyRules().getRoles(), newline);

			for (CopySet copyset : copysets.getCopysets()) {
				List<Element> elements = copyset.getElements();
				String[] row = new String[elements.size()];
				for (int i = 0; i < row.length; i++) {
					// Ids are written in the order getElements returns the elements, one column
					// each.
					row[i] = elements.get(i).getElementID();
				}
				writeRow(writer, row, newline);
			}
			return copysets;
		} finally {
			writer.close();
		}
	}

	private static void writeRow(Writer writer, String[] values, String newline) throws IOException
	{
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(',');
			}
			writer.write(quote(values[i]));
		}
		// A null newline falls back to a single line feed.
		writer.write(newline == null ? "\n" : newline);
	}

	/** Puts a value that holds a comma, a quote or a line break in quotes, doubling its quotes. */
	private static String quote(String value)
	{
		// A null value is written as an empty field.
		if (value == null) {
			return "";
		}
		// Values without a comma, a quote, a CR or an LF are written unchanged. For example, a,b
		// becomes "a,b" and ab"c becomes "ab""c".
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return '"' + value.replace("\"", "\"\"") + '"';
	}
}
