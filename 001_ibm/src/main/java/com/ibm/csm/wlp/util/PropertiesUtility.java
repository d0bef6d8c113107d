/*
 * Updates one key in a properties file while keeping every other line as written. The file is read
 * as lines, continued lines are grouped into logical lines, and java.util.Properties decides which
 * key each one sets. The value is written with its own escaping so that the line loads back to the
 * same key and value. The caller picks the charset, such as the ISO 8859-1 default or the EBCDIC
 * one.
 */
package com.ibm.csm.wlp.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Rewrites single values of a properties file in place: the other lines, comments and their order
 * stay as they are.
 */
public final class PropertiesUtility {

	/** The charset of properties files. */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

	/** The charset of properties files on z/OS (EBCDIC). */
	public static final Charset ZOS_CHARSET = Charset.isSupported("IBM1047") ? Charset.forName("IBM1047") : DEFAULT_CHARSET;

	private PropertiesUtility() {
	}

	/**
	 * Sets the key to the value in the file: the line that sets the key is replaced (later lines
	 * that set it again are dropped), or the setting is appended. A missing file is created.
	 */
	public static void setProperty(String key, String value, File file, Charset charset) throws IOException {
		// A missing file reads as no lines, so the setting becomes the file's only line.
		List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), charset) : new ArrayList<String>();
		String setting = escape(key, true) + "=" + escape(value, false);
		List<String> result = new ArrayList<String>(lines.size() + 1);
		boolean replaced = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// a logical line may go on over the next lines, each ending in an odd number of '\'
			int end = i;
			StringBuilder logical = new StringBuilder(line);
			// A last line that ends in a continuation has nothing to join, and its group ends
			// there.
			while (endsInContinuation(lines.get(end)) && end + 1 < lines.size()) {
				end++;
				logical.append('\n').append(lines.get(end));
			}
			// Keys are compared after Properties unescapes them, so an escaped spelling such as a\
			// b matches the key "a b".
			if (key.equals(keyOf(logical.toString()))) {
				if (!replaced) {
					// The first match is replaced in place, keeping its position; later matches
					// are dropped so the key is set once.
					result.add(setting);
					replaced = true;
				}
			} else {
				for (int j = i; j <= end; j++) {
					result.add(lines.get(j));
				}
			}
			// Skips the lines taken in as continuations; the loop's increment then moves past
			// them.
			i = end;
		}
		if (!replaced) {
			result.add(setting);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			// If the folder can't be made, Files.write below throws.
			parent.mkdirs();
		}
		// Each line ends with the platform line separator, and the file is replaced whole.
		Files.write(file.toPath(), result, charset);
	}

	private static boolean endsInContinuation(String line) {
		int n = 0;
		// Counts the trailing backslashes: with 2 the last one is an escaped backslash, while with
		// 3 one is left over to continue the line.
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		return n % 2 == 1;
	}

	/**
	 * @return the key that the logical line sets, or null for a comment or blank line
	 */
	private static String keyOf(String logicalLine) {
		String trimmed = logicalLine.trim();
		// Comment lines are ruled out before loading, since Properties would ignore them and
		// report no key.
		if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
			return null;
		}
		Properties p = new Properties();
		try {
			p.load(new java.io.StringReader(logicalLine));
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
		return p.isEmpty() ? null : (String) p.keys().nextElement();
	}

	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			// Unescaped, these would end the key or start a comment when read back, so they are
			// escaped in keys and values alike.
			case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			case ' ':
				// A space is escaped anywhere in a key, but in a value only at the start, where
				// Properties would drop it as leading whitespace.
				sb.append(isKey || i == 0 ? "\\ " : " ");
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
