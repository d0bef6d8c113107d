/*
 * Turns message ids and inserts into text and XML for display. getProviderName picks the bundle
 * from the id's prefix, and getMessage looks up the text and formats it with MessageFormat. The
 * XML helpers wrap the escaped text in a message element with the result type and, in the long
 * form, a localized timestamp. A null locale falls back to the JVM default throughout.
 */
package com.ibm.storage.csm.gui.messages;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the messages the GUI shows, read from the resource bundle of the component the
 * message id names: IWNG from the GUI's CGMessages, IWNH from HWMessages, IWNE from ECMessage and
 * all others from the server's RMMessages. A message missing from its bundle is shown as its id
 * and inserts.
 */
public final class MessageProvider {

	private MessageProvider() {
	}

	/**
	 * @return the name of the resource bundle that holds the text of the message
	 */
	public static String getProviderName(String msgKey) {
		// GUIMsg.ID is tested first, then the product id followed by H or E. A null key or any
		// other prefix goes to RMMessages.
		if (msgKey != null && msgKey.startsWith(GUIMsg.ID)) {
			return GUIMsg.GUI_MSG_FILE;
		}
		if (msgKey != null && msgKey.startsWith(GUIMsg.PRODUCT_ID + "H")) {
			return "HWMessages";
		}
		if (msgKey != null && msgKey.startsWith(GUIMsg.PRODUCT_ID + "E")) {
			return "ECMessage";
		}
		return "RMMessages";
	}

	public static String getProviderName(CmdResult result) {
		return getProviderName(result == null ? null : result.getMsgKey());
	}

	public static String getMessage(String msgKey, String[] inserts) {
		return getMessage(msgKey, inserts, Locale.getDefault());
	}

	/**
	 * @return the message id followed by its text in the locale, with the inserts filled in
	 */
	public static String getMessage(String msgKey, String[] inserts, Locale locale) {
		String text = null;
		try {
			// A missing bundle and a key absent from it both raise MissingResourceException, which
			// leads to the fallback below.
			text = ResourceBundle.getBundle(getProviderName(msgKey), locale == null ? Locale.getDefault() : locale)
					.getString(msgKey);
		} catch (MissingResourceException e) {
			text = null;
		}
		Object[] args = (inserts == null) ? new Object[0] : inserts;
		if (text == null) {
			// The fallback text is the key followed by the inserts. Key K with inserts a and b
			// gives "K a, b"; with no inserts it gives just K.
			StringBuffer buf = new StringBuffer(String.valueOf(msgKey));
			for (int i = 0; i < args.length; i++) {
				buf.append(i == 0 ? " " : ", ").append(args[i]);
			}
			return buf.toString();
		}
		// MessageFormat replaces {0}, {1} and so on with the inserts in order. In the bundle text
		// a single quote starts a quoted section, so literal apostrophes must be doubled.
		return msgKey + " " + new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(args);
	}

	/**
	 * The text of a message for a page that links message ids to their help; the id leads the text.
	 */
	public static String getMessageWithHelpLinks(String msgKey, String[] inserts, Locale locale) {
		return getMessage(msgKey, inserts, locale);
	}

	/**
	 * @return the result as a message element: its id, its type (0 informational, 1 warning, 2
	 *         error) and its text
	 */
	public static String getMessageAsXML(CmdResult result, Locale locale) {
		return XMLUtils.createOpenTag("message", new String[] { "id", result.getMsgKey(), "type", String.valueOf(result.getResultType()) })
				+ XMLUtils.escapeString(getMessage(result.getMsgKey(), result.getInserts(), locale))
				+ XMLUtils.createCloseTag("message");
	}

	/**
	 * @return the result as a message element that also carries the time of the result, in the
	 *         client's locale; empty for a result without a message id
	 */
	public static String getLongMessageAsXML(ClientProcessor client, CmdResult result) {
		// A result without a message id produces no element at all, so a console entry for it
		// carries no message text.
		if (result == null || result.getMsgKey() == null) {
			return "";
		}
		Locale locale = (client == null) ? null : client.getLocale();
		// A result without its own date is stamped with the current time.
		Date date = (result.getBaseDate() == null) ? new Date() : result.getBaseDate();
		return XMLUtils.createOpenTag("message", new String[] { "id", result.getMsgKey(), "type", String.valueOf(result.getResultType()),
				"timestamp", getFormattedDate(locale, date) })
				+ XMLUtils.escapeString(getMessage(result.getMsgKey(), result.getInserts(), locale))
				+ XMLUtils.createCloseTag("message");
	}

	/**
	 * @return the current date and time in the locale's medium form
	 */
	public static String getFormattedDate(Locale locale) {
		return getFormattedDate(locale, new Date());
	}

	public static String getFormattedDate(Locale locale, Date date) {
		// A new DateFormat is made on each call, so no formatter is shared between threads;
		// DateFormat is not thread-safe.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale == null ? Locale.getDefault() : locale)
				.format(date);
	}
}
