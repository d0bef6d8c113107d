/*
 * Stand-in for the maker's logging toolkit (outside code): message catalogs over
 * java.util.ResourceBundle and java.text.MessageFormat.
 */
package com.ibm.log.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * The messages of one resource bundle, looked up by key and filled with inserts.
 */
public class MessageCatalog {

	private final ResourceBundle bundle;

	/**
	 * @param bundle the messages; null for a catalog that only formats given texts
	 */
	public MessageCatalog(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @return the message pattern of key, or null if the catalog does not hold it
	 */
	public String getUnformattedMessage(String key) {
		if (bundle == null || key == null || !bundle.containsKey(key)) {
			return null;
		}
		return bundle.getString(key);
	}

	/**
	 * @return the message of key filled with the inserts; for a key the catalog does not hold, the
	 *         key followed by the inserts
	 */
	public String getMessage(String key, Object[] inserts) {
		String pattern = getUnformattedMessage(key);
		if (pattern == null) {
			return inserts == null || inserts.length == 0 ? key : key + " " + Arrays.toString(inserts);
		}
		try {
			return MessageFormat.format(pattern, inserts);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	/**
	 * @return text with its {0}, {1} ... placeholders filled by the inserts; text as it is when
	 *         there are no inserts or it is no valid pattern
	 */
	public String formatMessage(String text, Object[] inserts) {
		if (text == null || inserts == null || inserts.length == 0) {
			return text;
		}
		try {
			return MessageFormat.format(text, inserts);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
