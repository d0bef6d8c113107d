/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 * Turns a log event into the line a handler writes.
 */
package com.ibm.log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.ibm.log.util.MessageCatalog;

/**
 * Formats log events as lines: by default the time, then the message and any stack trace.
 */
public class Formatter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The line separator of this platform. */
	protected String lineSep = System.lineSeparator();

	private String separator = " ";

	/** @return the text between the fields of a line */
	public String getSeparator() {
		return separator;
	}

	/** @return the text a handler writes at the top of each file it opens, or null for none */
	public String getHeader() {
		return null;
	}

	/** @return the line of an event, without line separator */
	public String format(LogEvent event) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date(event.getTimeStamp()));
		return time + getSeparator() + getText(event);
	}

	/** @return the message of an event followed by its stack trace, if any */
	protected String getText(LogEvent event) {
		String stackTrace = event.getStackTrace();
		return stackTrace == null ? getMessage(event) : getMessage(event) + stackTrace;
	}

	/**
	 * @return the text of an event filled with its inserts, or the message of its key in its
	 *         message file; an empty string for neither
	 */
	public String getMessage(LogEvent event) {
		if (event.getText() != null) {
			return new MessageCatalog((ResourceBundle) null).formatMessage(event.getText(), event.getInserts());
		}
		if (event.getMessageKey() != null) {
			return getMessageCatalog(event.getMessageFile()).getMessage(event.getMessageKey(), event.getInserts());
		}
		return "";
	}

	/**
	 * @param bundleName the base name of a resource bundle
	 * @return the catalog of that bundle; an empty catalog if there is no such bundle
	 */
	protected MessageCatalog getMessageCatalog(String bundleName) {
		ResourceBundle bundle = null;
		if (bundleName != null) {
			try {
				bundle = ResourceBundle.getBundle(bundleName);
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return new MessageCatalog(bundle);
	}
}
