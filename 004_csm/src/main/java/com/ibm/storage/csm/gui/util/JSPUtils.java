package com.ibm.storage.csm.gui.util;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspWriter;

public class JSPUtils {
	
	/**
	 * Writes the language encoding of the passed Locale object to the
	 * given writer. If the Locale is null, "en" is written.
	 * 
	 * @param out
	 *            the writer to print to
	 * @param locale
	 *            the Locale obj
	 */
	public static final void langEncoding(JspWriter out, Locale locale) {
		// On IOException nothing is written and no error is reported.
		try {
			out.print(langEncoding(locale));
		} catch (IOException e) {
			// Unless something is borked this shouldn't happen
		}
	}
	
	/**
	 * Get the language encoding from the passed Locale object. If null default
	 * to "en".
	 * 
	 * @param locale the Locale obj
	 */
	public static final String langEncoding(Locale locale) {
		if (locale == null)
			return "en";

		// For example, pt_BR gives "pt-BR"; a language-only locale such as "en" is unchanged.
		return locale.toString().replaceAll("_", "-");
	}

}
