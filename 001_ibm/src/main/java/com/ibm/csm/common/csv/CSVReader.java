/*
 * readRow takes physical lines from nextLine, which counts them and drops a byte order mark from
 * the first line. It splits them with a small state machine that switches between quoted and
 * unquoted text. Callers read rows until null is returned and can ask for the line on which the
 * last row started.
 */
package com.ibm.csm.common.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated values from a UTF-8 stream, one row at a time. A value in double quotes
 * may hold commas, line breaks and doubled quotes (""); other values are trimmed. Blank lines are
 * skipped.
 */
public class CSVReader
{
	private final BufferedReader reader;
	/**
	 * The number of physical lines read so far, including blank lines and the extra lines a quoted
	 * value spans.
	 */
	private int lineNumber = 0;
	/**
	 * The line a row started on, so a quoted value that spans lines still reports its first line.
	 */
	private int rowLineNumber = 0;

	public CSVReader(InputStream input)
	{
		reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
	}

	/**
	 * @return the values of the next row, or null at the end of the stream
	 */
	public String[] readRow() throws IOException
	{
		String line;
		// Empty or whitespace-only lines are skipped before a row starts; inside a quoted value
		// they become part of the value.
		do {
			line = nextLine();
			if (line == null) {
				return null;
			}
		} while (line.trim().length() == 0);
		rowLineNumber = lineNumber;

		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				// An open quote at the end of a line joins the next line with a line feed,
				// whatever line ending the stream used, because readLine removes it.
				if (quoted) {
					// the quoted value goes on in the next line
					String next = nextLine();
					// If the stream ends inside a quoted value, the text read so far becomes the
					// last value.
					if (next == null) {
						break;
					}
					value.append('\n');
					line = next;
					i = 0;
					continue;
				}
				break;
			}
			char c = line.charAt(i++);
			if (quoted) {
				if (c == '"') {
					// A doubled quote inside quotes is one literal quote; a single quote ends the
					// quoted part.
					if (i < line.length() && line.charAt(i) == '"') {
						value.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					value.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				wasQuoted = true;
			} else if (c == ',') {
				// Once a value has contained a quote, it is kept untrimmed, including any
				// characters outside the quotes. For example, x, "a,b",y gives x, then " a,b" with
				// its leading space, then y.
				values.add(wasQuoted ? value.toString() : value.toString().trim());
				value.setLength(0);
				wasQuoted = false;
			} else {
				value.append(c);
			}
		}
		// The last value is added after the loop, so a line ending in a comma yields a trailing
		// empty value, and a line with no comma yields one value.
		values.add(wasQuoted ? value.toString() : value.toString().trim());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * @return the line number (starting at 1) of the row read last
	 */
	public int getCurrentLineNumber()
	{
		return rowLineNumber;
	}

	private String nextLine() throws IOException
	{
		String line = reader.readLine();
		if (line != null) {
			// A byte order mark is removed only from the very first line read.
			if (lineNumber == 0 && line.length() > 0 && line.charAt(0) == '\uFEFF') {
				line = line.substring(1);
			}
			lineNumber++;
		}
		return line;
	}
}
